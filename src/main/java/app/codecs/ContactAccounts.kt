/*
 * Reads raw contact, account and group data from the contacts provider. Account and raw-contact-id
 * lookups go through RawContactAccountLoader and ContactLookupFunction, which write into
 * collections the caller creates and then reads back. Group memberships are first gathered from
 * Data rows in chunks; each group is then read from the Groups table through GroupQueries.
 * RawContactCleaner deletes photo data rows, restricted to the given raw contacts.
 */
package app.codecs

import accounts.AccountInfo
import android.content.ContentResolver
import android.content.ContentUris
import android.os.Build
import android.provider.ContactsContract
import app.contacts2.ContactLookupFunction
import app.contacts2.ContactQueries
import app.contacts2.RawContactAccountLoader
import cursor.ContactCursorHelper
import groups.GroupRecord
import models.Contact

/** Raw contact and account lookups. */
object ContactAccounts {
    /** The provider's default account for new contacts, or null. */
    fun default(resolver: ContentResolver): AccountInfo? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) null
        else ContactsContract.Settings.getDefaultAccount(resolver)?.let { AccountInfo(it.type, it.name) }

    /** The accounts of the contact's raw contacts. */
    @Suppress("UNCHECKED_CAST")
    fun accountsOf(resolver: ContentResolver, contactId: String): List<AccountInfo> {
        // Loader kind 0 fills this map keyed by contact id; the entry for the id is read as a set
        // of accounts, and a missing entry gives an empty list.
        val byContact = LinkedHashMap<String, Any?>()
        RawContactAccountLoader(resolver, byContact, 0).invoke(listOf(contactId))
        return (byContact[contactId] as Set<AccountInfo>?)?.toList() ?: emptyList()
    }

    /** The contact's raw contact ids, only those of [account] when it is given. */
    @Suppress("UNCHECKED_CAST")
    fun rawContactIds(resolver: ContentResolver, contactId: String, account: AccountInfo?): List<Long> {
        if (account != null) {
            val ids = ArrayList<Long>()
            // With an account, kind 1 of the lookup function appends only that account's raw
            // contact ids to ids.
            ContactLookupFunction(account, resolver, ids, 1).invoke(listOf(contactId))
            return ids
        }
        // Seeded with an empty list under the id for the loader to fill; the final cast expects
        // that entry to be a non-null list.
        val byContact = LinkedHashMap<String, Any?>(mapOf(contactId to ArrayList<Long>()))
        RawContactAccountLoader(resolver, byContact, 1).invoke(listOf(contactId))
        return byContact[contactId] as List<Long>
    }

    /** The raw contact an update writes to: the one in the default account if there is one, else the first. */
    fun targetRawContactId(
        resolver: ContentResolver,
        existing: Contact,
        contactId: String,
        rawContactIds: List<Long>,
        defaultAccount: () -> AccountInfo?,
    ): Long {
        // With no default account the first id is used; first() throws NoSuchElementException when
        // rawContactIds is empty.
        val account = defaultAccount() ?: return rawContactIds.first()
        // Ids [7, 9] with default-account ids [9] give 9; with default-account ids [12] nothing
        // matches, so the result is 7.
        return rawContactIds(resolver, contactId, account).firstOrNull { it in rawContactIds } ?: rawContactIds.first()
    }

    /** Each contact's groups, by contact id. */
    fun loadGroups(resolver: ContentResolver, contactIds: List<String>): Map<String, List<GroupRecord>> {
        val groupIds = LinkedHashMap<String, MutableList<String>>()
        // Each query binds at most 901 arguments: the mimetype plus up to 900 ids.
        for (chunk in contactIds.chunked(900)) {
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf("contact_id", "data1"),
                "mimetype = ? AND contact_id IN (${ContactQueries.placeholders(chunk, 3)})",
                arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) + chunk,
                null,
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows missing either column are skipped.
                    val contactId = ContactCursorHelper.getStringOrNull(c, "contact_id") ?: continue
                    val groupId = ContactCursorHelper.getStringOrNull(c, "data1") ?: continue
                    val ids = groupIds.getOrPut(contactId) { ArrayList() }
                    // A group listed twice for a contact is kept once, in first-seen order.
                    if (groupId !in ids) ids.add(groupId)
                }
            }
        }
        // Found groups are cached, so each is read once per call; getOrPut treats a stored null as
        // absent, so a missing group is queried again for every contact that names it.
        val groups = HashMap<String, GroupRecord?>()
        // Contacts without membership rows have no key in the result.
        return groupIds.mapValues { (_, ids) ->
            ids.mapNotNull { id -> groups.getOrPut(id) { GroupQueries.getGroup(resolver, id, false) } }
        }
    }
}

object GroupQueries {
    /** The group (null when missing or deleted), with its member count when asked. */
    fun getGroup(resolver: ContentResolver, groupId: String, withContactCount: Boolean): GroupRecord? {
        // A non-numeric id returns null without querying.
        val id = groupId.toLongOrNull() ?: return null
        return resolver.query(
            ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id),
            arrayOf("_id", "title", "account_type", "account_name"),
            "deleted = 0",
            null,
            null,
        )?.use { c ->
            if (!c.moveToFirst()) return null
            // The group gets an account only when both type and name are present.
            val type = ContactCursorHelper.getStringOrNull(c, "account_type")
            val name = ContactCursorHelper.getStringOrNull(c, "account_name")
            GroupRecord(
                groupId,
                ContactCursorHelper.getStringOrNull(c, "title") ?: "",
                if (type != null && name != null) AccountInfo(type, name) else null,
                if (withContactCount) memberCount(resolver, groupId) else null,
            )
        }
    }

    /** How many contacts have a membership row of the group. */
    fun memberCount(resolver: ContentResolver, groupId: String): Int? =
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf("contact_id"),
            "mimetype = ? AND data1 = ?",
            arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId),
            null,
        )?.use { c ->
            val ids = HashSet<String?>()
            // Counts distinct contact ids, so a contact with several membership rows for the group
            // counts once; a null cursor makes the result null.
            while (c.moveToNext()) ids.add(ContactCursorHelper.getStringOrNull(c, "contact_id"))
            ids.size
        }
}

object RawContactCleaner {
    /** Deletes the photo rows of the contact's raw contacts. */
    fun removePhoto(resolver: ContentResolver, contactId: Long, rawContactIds: List<Long>) {
        // Binds the contact id, the photo mimetype and then each raw contact id, in the order of
        // the ? marks in the selection.
        resolver.delete(
            ContactsContract.Data.CONTENT_URI,
            "contact_id = ? AND mimetype = ? AND raw_contact_id IN (${rawContactIds.joinToString(",") { "?" }})",
            arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) +
                rawContactIds.map { it.toString() },
        )
    }
}
