/*
 * Applies the operations as one batch on the contacts provider authority, copied into the
 * ArrayList that applyBatch needs.
 */
package batch

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver

object BatchApplier {
    fun applyBatch(resolver: ContentResolver, ops: List<ContentProviderOperation>): Array<ContentProviderResult> =
        resolver.applyBatch("com.android.contacts", ArrayList(ops))
}
