/*
 * Queries raw contacts for a batch of contact IDs and writes the results into a shared map keyed
 * by contact ID, with kind choosing what is collected. Kind 0 gathers each contact's account type
 * and name pairs into a set, creating it on the first hit. Any other kind appends raw contact row
 * IDs to lists the caller has already put in the map. Both close the cursor through use and return
 * Unit, and a null cursor records nothing.
 */
package app.contacts2

import accounts.AccountInfo
import android.content.ContentResolver
import android.provider.ContactsContract
import cursors.ContactCursorHelper
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * The map holds sets for kind 0 and lists for the other kind, so a map shared between kinds would
 * fail the casts.
 */
class RawContactAccountLoader(
    @JvmField val resolver: ContentResolver,
    @JvmField val map: LinkedHashMap<String, Any?>,
    @JvmField val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (kind) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val list = p0 as List<String>
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf("contact_id", "account_type", "account_name"),
                "contact_id IN (${list.joinToString(",") { "?" }}) AND account_type IS NOT NULL AND account_name IS NOT NULL",
                list.toTypedArray(),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val contactId =
                            ContactCursorHelper.getStringOrNull(cursor, "contact_id")
                        if (contactId != null) {
                            val accountType =
                                ContactCursorHelper.getStringOrNull(cursor, "account_type")
                            val accountName =
                                ContactCursorHelper.getStringOrNull(cursor, "account_name")
                            // The query already excludes NULL accounts, and this check also skips
                            // empty strings.
                            if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
                                // The set is created only when a contact has at least one account,
                                // so contacts without one get no key.
                                val result = map.getOrPut(contactId) { LinkedHashSet<Any?>() }
                                @Suppress("UNCHECKED_CAST")
                                (result as MutableSet<AccountInfo>).add(
                                    AccountInfo(
                                        accountType,
                                        accountName
                                    )
                                )
                            }
                        }
                    } while (cursor.moveToNext())
                }
            }
            Unit
        }

        else -> {
            @Suppress("UNCHECKED_CAST")
            val list = p0 as List<String>
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf("contact_id", "_id"),
                "contact_id IN (${list.joinToString(",") { "?" }})",
                list.toTypedArray(),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val contactId =
                            ContactCursorHelper.getStringOrNull(cursor, "contact_id")
                        if (contactId != null) {
                            val number =
                                ContactCursorHelper.getNumberOrNull(cursor, "_id")
                            if (number != null) {
                                @Suppress("UNCHECKED_CAST")
                                (map[contactId] as MutableList<Long>?)?.add(number.toLong())
                            }
                        }
                    } while (cursor.moveToNext())
                }
            }
            Unit
        }
    }
}
