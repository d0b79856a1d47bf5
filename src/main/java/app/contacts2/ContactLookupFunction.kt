/*
 * Packs several callbacks into one function class, chosen by variant, with three untyped slots
 * that each branch casts to its own types before acting on input. Variants 0 and 1 query one
 * account's raw contacts for a batch of contact ids and append the results to a caller-owned
 * collection. Variant 2 edits a preferences store that keeps host names in string-set groups, with
 * a running count kept in check by eviction. The remaining variants forward a call, bridge a
 * Deferred into a CompletableDeferred, or launch a coroutine after a matching error.
 */
package app.contacts2

import accounts.AccountInfo
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import com.google.android.gms.internal.firebase_auth_api.A0_2
import common.Prefs
import cursor.ContactCursorHelper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import storage.Storage
import java.util.concurrent.CancellationException

class ContactLookupFunction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val variant: Int,
) : (Any?) -> Any? {

    /**
     * Maps to variant 2, with host, groupName and groupKey in the three slots.
     */
    constructor(storage: Storage, host: String, groupName: String, groupKey: Preferences.Key<Set<String>>) :
        this(host, groupName, groupKey, 2)

    /**
     * Maps to the else branch through variant 6, with target in the third slot and deferred in the
     * second.
     */
    constructor(owner: z.k0_2, deferred: Deferred<*>, ignored: z.f0_2, target: z.x0_2) :
        this(owner, deferred, target, 6)

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun invoke(input: Any?): Any? {
        when (variant) {
            0 -> {
                val account = first as AccountInfo
                val contentResolver = second as ContentResolver
                val contactIds = third as LinkedHashSet<String>
                val batch = input as List<String>
                // One "?" placeholder per id; the ids follow the account arguments
                val conditions = mutableListOf(
                    "account_type = ?",
                    "account_name = ?",
                    "contact_id IN (" + batch.joinToString(",") { "?" } + ")",
                )
                // Arguments must follow placeholder order: type, name, then each batch id, so a
                // batch of 3 ids gives 5 arguments.
                val args = mutableListOf(account.type, account.name)
                args.addAll(batch)
                // A null cursor leaves contactIds unchanged; use closes the cursor after reading.
                val found = contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf("contact_id"),
                    conditions.joinToString(" AND "),
                    args.toTypedArray(),
                    null,
                )?.use { query ->
                    val ids = if (!query.moveToFirst()) {
                        emptyList<String?>()
                    } else {
                        buildList {
                            do {
                                add(ContactCursorHelper.getStringOrNull(query, "contact_id"))
                            } while (query.moveToNext())
                        }
                    }
                    // Nulls are dropped and duplicates removed, since several raw contacts can
                    // share one contact id; the LinkedHashSet also ignores ids collected in
                    // earlier batches.
                    ids.filterNotNull().toSet().toList()
                }
                contactIds.addAll(found ?: emptyList())
                return Unit
            }
            1 -> {
                val account = first as AccountInfo
                val contentResolver = second as ContentResolver
                val rawIds = third as ArrayList<Long>
                val batch = input as List<String>
                // One "?" placeholder per id; the ids follow the account arguments
                val conditions = mutableListOf(
                    "account_type = ?",
                    "account_name = ?",
                    "contact_id IN (" + batch.joinToString(",") { "?" } + ")",
                )
                val args = mutableListOf(account.type, account.name)
                args.addAll(batch)
                // Same account and contact-id filter as variant 0, but each matching raw contact's
                // own _id is read as a Long and appended without deduplication.
                val found = contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf("_id"),
                    conditions.joinToString(" AND "),
                    args.toTypedArray(),
                    null,
                )?.use { query ->
                    val ids = if (!query.moveToFirst()) {
                        emptyList<Long?>()
                    } else {
                        buildList {
                            do {
                                add(ContactCursorHelper.getLongOrNull(query, "_id"))
                            } while (query.moveToNext())
                        }
                    }
                    ids.filterNotNull()
                }
                rawIds.addAll(found ?: emptyList())
                return Unit
            }
            2 -> {
                val host = first as String
                val groupName = second as String
                val groupKey = third as Preferences.Key<Set<String>>
                val prefStore = input as MutablePreferences
                val zero = 0L
                val countKey = Storage.countKey
                val lastHostKey = Storage.lastHostKey
                var oldestKeyName = ""
                // When the host matches the last recorded host, neither the count nor lastHostKey
                // changes; only its group membership may.
                if (Prefs.getOrDefault(prefStore, lastHostKey, "") == host) {
                    val currentKey = Storage.findGroupKey(prefStore, host)
                    // The host is moved only when currentKey.name differs from groupName.
                    // Storage.removeHost runs before the host is added to groupKey's set.
                    if (currentKey != null && currentKey.name != groupName) {
                        Storage.removeHost(prefStore, host)
                        val hosts = HashSet<String>(Prefs.getOrDefault(prefStore, groupKey, HashSet<String>()))
                        hosts.add(host)
                        prefStore.set(groupKey, hosts)
                    }
                } else {
                    // Any other host is added to groupKey's set, the count goes up by one and the
                    // host becomes the last host.
                    var count = Prefs.getOrDefault(prefStore, countKey, zero)
                    // At the limit of 30, drop the lowest-sorting entry of all stored sets
                    if (count + 1L == 30L) {
                        val storedCount = Prefs.getOrDefault(prefStore, countKey, zero)
                        var oldestSet: Set<String> = HashSet()
                        var oldest: String? = null
                        // Keeps the lowest-sorting string across every string-set preference,
                        // together with its key name and set; equal items are skipped, so the
                        // first one found wins.
                        for (entry in prefStore.asMap().entries) {
                            val value = entry.value
                            if (value is Set<*>) {
                                val strings = value as Set<String>
                                for (item in strings) {
                                    if (oldest != null && oldest.compareTo(item) <= 0) {
                                        continue
                                    }
                                    oldestKeyName = (entry.key as Preferences.Key<*>).name
                                    oldestSet = strings
                                    oldest = item
                                }
                            }
                        }
                        val remaining = HashSet<String>(oldestSet)
                        remaining.remove(oldest)
                        // Rewrites that set, without the evicted string, under a string-set key
                        // built from the saved name.
                        prefStore.set(stringSetPreferencesKey(oldestKeyName), remaining)
                        count = storedCount - 1L
                        prefStore.set(countKey, count)
                    }
                    val hosts = HashSet<String>(Prefs.getOrDefault(prefStore, groupKey, HashSet<String>()))
                    hosts.add(host)
                    prefStore.set(groupKey, hosts)
                    prefStore.set(countKey, count + 1L)
                    prefStore.set(lastHostKey, host)
                }
                return null
            }
            3 -> {
                val authApi = first as A0_2
                val service = second as J.x_2
                val context = third as Context
                val result = input as Void?
                authApi.f(service, S.d_2.a(context))
                return result
            }
            4 -> {
                val plugin = first as h6.d_2
                val request = second as j6.d_2
                val reply = third as H8.p_2
                // The !! throws if f is null, and reply.success is then never reached.
                plugin.f!!.e(request)
                reply.success(null)
                return Unit
            }
            5 -> {
                val deferred = first as Deferred<*>
                val completion = second as CompletableDeferred<Unit>
                val callback = third as (Any?) -> Any?
                val throwable = input as Throwable?
                if (throwable != null) {
                    if (throwable is CancellationException) {
                        completion.cancel(throwable)
                    } else {
                        completion.completeExceptionally(throwable)
                    }
                } else {
                    // getCompleted is reached only when no error was passed in; if callback
                    // throws, completion is never completed.
                    callback.invoke(deferred.getCompleted())
                    completion.complete(Unit)
                }
                return Unit
            }
            else -> {
                val owner = first as z.k0_2
                val target = third as z.x0_2
                val throwable = input as Throwable?
                if (throwable !is J.a0_2 || throwable.a != 3) {
                    throw NullPointerException()
                }
                // Launch returns without waiting for the block, which receives owner and target.
                owner.b.e.launch(block = z.g0_2(owner, target, null, null) as suspend CoroutineScope.() -> Unit)
                return Unit
            }
        }
    }
}
