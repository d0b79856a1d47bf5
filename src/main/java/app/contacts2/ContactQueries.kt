package app.contacts2

import accounts.AccountInfo
import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract
import app.codecs.ContactAccounts
import app.codecs.ContactDataReader
import builders.ContactBuilder
import cursor.ContactCursorHelper
import models.Contact
import java.io.FileNotFoundException

/** The contacts provider query layer: contacts, their data rows, photos and identifiers. */
object ContactQueries {
    @Suppress("UNCHECKED_CAST")
    internal fun placeholders(ids: List<String>, kind: Int) = ids.joinToString(",", transform = FieldExtractor(kind) as (String) -> String)

    /** True when the photo is the only data wanted: the contact row's thumbnail URI then covers it. */
    fun wantsPhoto(mimeTypes: Set<String>): Boolean = mimeTypes == ContactProjections.buildMimeTypes(setOf("photoThumbnail"))

    /**
     * Contacts sorted by display name, optionally filtered by display name (filter "displayName":
     * a substring) and by an account, at most [limit].
     */
    fun getAll(resolver: ContentResolver, properties: Set<String>, filter: Map<String, Any?>?, account: AccountInfo?, limit: Int?): List<Contact> {
        val name = filter?.get("displayName") as String?
        var ids = resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf("_id"),
            if (name != null) "display_name LIKE ?" else null,
            if (name != null) arrayOf("%$name%") else null,
            "display_name",
        )?.use { c -> buildList { while (c.moveToNext()) add(c.getLong(0).toString()) } } ?: emptyList()
        if (account != null) {
            val inAccount = LinkedHashSet<String>()
            ids.chunked(900).forEach { ContactLookupFunction(account, resolver, inAccount, 0).invoke(it) }
            ids = ids.filter { it in inAccount }
        }
        if (limit != null) ids = ids.take(limit)
        val mimeTypes = ContactProjections.buildMimeTypes(properties)
        val photo = wantsPhoto(mimeTypes)
        val builders = loadContacts(resolver, ids, properties, photo)
        val accounts = LinkedHashMap<String, Any?>()
        ids.chunked(900).forEach { RawContactAccountLoader(resolver, accounts, 0).invoke(it) }
        @Suppress("UNCHECKED_CAST")
        builders.forEach { (id, b) -> b.rawContacts = (accounts[id] as Set<AccountInfo>?)?.toList() ?: emptyList() }
        val projection = ContactProjections.buildDataProjection(properties)
        if (account != null) {
            val out = ArrayList<Contact>()
            ids.chunked(900).forEach(ContactBatchLoader(mimeTypes, photo, resolver, account, properties, projection, builders, out))
            return out
        }
        val out = LinkedHashMap<String, Contact?>()
        ids.chunked(900).forEach(ContactBatchLoader(mimeTypes, photo, resolver, properties, projection, builders, emptyMap(), out))
        return ids.mapNotNull { out[it] }
    }

    /** One contact by id (or by lookup key when [lookup]), its data read from [rawContactIds] or [account] when given. */
    fun getById(resolver: ContentResolver, id: String, properties: Set<String>, account: AccountInfo?, rawContactIds: List<Long>?, lookup: Boolean): Contact? {
        val contactId = if (!lookup) id else resolver.query(
            ContactsContract.Contacts.CONTENT_URI, arrayOf("_id"), "lookup = ?", arrayOf(id), null,
        )?.use { c -> if (c.moveToFirst()) c.getLong(0).toString() else null } ?: return null
        val mimeTypes = ContactProjections.buildMimeTypes(properties)
        val photo = wantsPhoto(mimeTypes)
        val builders = loadContacts(resolver, listOf(contactId), properties, photo)
        val builder = builders[contactId] ?: return null
        builder.rawContacts = ContactAccounts.accountsOf(resolver, contactId)
        val projection = ContactProjections.buildDataProjection(properties)
        if (account != null) {
            val out = ArrayList<Contact>()
            ContactBatchLoader(mimeTypes, photo, resolver, account, properties, projection, builders, out).invoke(listOf(contactId))
            return out.firstOrNull()
        }
        val out = LinkedHashMap<String, Contact?>()
        val rawIds = mapOf(contactId to (rawContactIds ?: emptyList()).map { it.toString() })
        ContactBatchLoader(mimeTypes, photo, resolver, properties, projection, builders, rawIds, out).invoke(listOf(contactId))
        return out[contactId]
    }

    /** Builders for the contacts' rows of the Contacts table, in the order of [contactIds]. */
    fun loadContacts(resolver: ContentResolver, contactIds: List<String>, properties: Set<String>, loadPhotoThumbnail: Boolean): LinkedHashMap<String, ContactBuilder> {
        val found = HashMap<String, ContactBuilder>()
        for (chunk in contactIds.chunked(900)) {
            resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                ContactProjections.buildContactProjection(properties, loadPhotoThumbnail),
                "_id IN (${placeholders(chunk, 2)})",
                chunk.toTypedArray(),
                null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val builder = ContactBuilder(ContactCursorHelper.getStringOrNull(c, "_id")!!)
                    ContactDataReader.read(c, properties, builder)
                    if (loadPhotoThumbnail) loadPhoto(builder, resolver, ContactCursorHelper.getStringOrNull(c, "photo_thumb_uri"))
                    found[builder.id] = builder
                }
            }
        }
        return contactIds.filter { it in found }.associateWithTo(LinkedHashMap()) { found[it]!! }
    }

    /**
     * Adds the data rows of the wanted [mimeTypes] to the builders: of one contact or of a list,
     * only of the given raw contacts or account when those are given.
     */
    fun fillRawData(
        resolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIds: List<String>?,
        account: AccountInfo?,
        properties: Set<String>,
        dataProjection: List<String>,
        mimeTypes: Set<String>,
        builders: Map<String, ContactBuilder>,
    ) {
        val selection = arrayListOf("mimetype IN (${placeholders(mimeTypes.toList(), 2)})")
        val args = ArrayList(mimeTypes)
        if (contactId != null) {
            selection.add("contact_id = ?")
            args.add(contactId)
        }
        if (contactIds != null) {
            selection.add("contact_id IN (${placeholders(contactIds, 2)})")
            args.addAll(contactIds)
        }
        if (!rawContactIds.isNullOrEmpty()) {
            selection.add("raw_contact_id IN (${placeholders(rawContactIds, 3)})")
            args.addAll(rawContactIds)
        }
        if (account != null) {
            selection.add("account_type = ? AND account_name = ?")
            args.addAll(listOf(account.type, account.name))
        }
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            dataProjection.distinct().toTypedArray(),
            selection.joinToString(" AND "),
            args.toTypedArray(),
            "_id",
        )?.use { c ->
            while (c.moveToNext()) builders[ContactCursorHelper.getStringOrNull(c, "contact_id")]?.addData(c)
        }
        // A user name or relation listed by several raw contacts is kept once.
        for (builder in builders.values) {
            builder.socialMedias = builder.socialMedias.distinctBy(FieldExtractor(0))
            builder.relations = builder.relations.distinctBy(FieldExtractor(1))
        }
    }

    /** Reads the thumbnail the contact row's photo URI points at. */
    fun loadPhoto(builder: ContactBuilder, resolver: ContentResolver, photoThumbnailUri: String?) {
        if (photoThumbnailUri == null) return
        builder.photoThumbnail = readBytes(resolver, Uri.parse(photoThumbnailUri))
    }

    /** The bytes of a photo file, or null when there is none. */
    fun readBytes(resolver: ContentResolver, uri: Uri): ByteArray? = try {
        resolver.openAssetFileDescriptor(uri, "r")?.use { it.createInputStream().readBytes() }
    } catch (e: FileNotFoundException) {
        null
    }

    /** Each contact's raw contact ids (its lookup key comes with the contact row). */
    @Suppress("UNCHECKED_CAST")
    fun fillIdentifiers(resolver: ContentResolver, contactIds: List<String>, builders: Map<String, ContactBuilder>) {
        val byContact = LinkedHashMap<String, Any?>()
        contactIds.forEach { byContact[it] = ArrayList<Long>() }
        contactIds.chunked(900).forEach { RawContactAccountLoader(resolver, byContact, 1).invoke(it) }
        for (id in contactIds) builders[id]?.rawContactIds = (byContact[id] as List<Long>).map { it.toString() }
    }
}
