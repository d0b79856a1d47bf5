/*
 * Runs one Android contacts operation per Flutter method call, chosen by the constructor's mode.
 * The operations cover adding, reading, updating and deleting contacts, managing groups,
 * ringtones, accounts and blocked numbers. Each branch reads its arguments from the MethodCall,
 * works through the ContentResolver, and answers on the Result with succeed or fail; some update
 * and group paths throw IllegalStateException instead. Bulk add and bulk update collect
 * ContentProviderOperations into batches of at most 200 and flush a batch before the next contact
 * would push it past that limit. Photo writes come only after the operations that create or target
 * the raw contact have been applied, because the photo URI needs the raw contact id.
 */
package app.contacts

import accounts.AccountInfo
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.ContactsContract.Groups
import args.ArgReader
import batch.BatchApplier
import builders.ContactBuilder
import app.codecs.ContactAccounts
import app.codecs.ContactDataReader
import app.codecs.ContactDecoder
import app.codecs.GroupQueries
import app.codecs.RawContactCleaner
import app.codecs.RawContactOperations
import app.codecs.RingtoneMapper
import contacts.PhoneNumber
import groups.GroupRecord
import io.flutter.plugin.common.MethodCall
import labels.DataTypeLabel
import models.Contact
import plugin.BasePlugin
import plugin.long
import plugin.string
import app.contacts2.ContactProjections
import app.contacts2.ContactQueries
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ExecutorService

/**
 * Handles one contacts, groups, ringtone or blocked-number operation,
 * selected by [mode].
 */
class ContactsPlugin(
    context: Context,
    executor: ExecutorService,
    val mode: Int,
) : BasePlugin(context, executor) {

    /**
     * The mode picks a single branch per call, and any value not matched from 0 to 28, negatives
     * included, falls to the blocked-number check. Inline branches return right after replying.
     * Branches that delegate to private methods leave the reply to those methods. Any exception
     * from a branch propagates out of execute.
     */
    override fun execute(call: MethodCall, reply: Result) {
        val ctx = context
        when (mode) {
            0 /* BULK_ADD */ -> {
                // The !! makes a missing contacts argument throw before anything is decoded or
                // written.
                val contactsData = call.argument<List<Map<String, Any?>>>("contacts")!!
                val resolver = ctx.contentResolver

                // Every map is decoded before the first batch is built, so an exception from
                // decoding happens before any write reaches the provider.
                val contacts = contactsData.map { ContactDecoder.decode(it) }
                val accountMap = call.argument<Map<String, Any?>>("account")
                val accountName = accountMap?.get("name") as? String
                val accountType = accountMap?.get("type") as? String
                // An explicit account is used only when both name and type are non-empty. For
                // example, name "a" with type "" gives null, and the default account is used
                // instead.
                val explicitAccount = if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
                    AccountInfo(accountType, accountName)
                } else {
                    null
                }
                // The elvis operator queries the default account only when no explicit account was
                // given. One account then serves every contact in the call.
                val defaultAccount = explicitAccount ?: ContactAccounts.default(resolver)

                // Collects aggregated contact ids, not raw contact ids, as strings across all
                // flushes, in the order the contacts were given.
                val resultIds = ArrayList<String>()
                // Lets the provider yield between the contacts of a bulk insert.
                val yieldHook = { builder: ContentProviderOperation.Builder -> builder.withYieldAllowed(true) }

                // Operations of the current batch, the index of each contact's raw contact
                // insert, the batch's contacts and their photos by position in the batch.
                var pendingOps = ArrayList<ContentProviderOperation>()
                var rawContactOpIndexes = ArrayList<Int>()
                var batchContacts = ArrayList<Contact>()
                var batchPhotos = ArrayList<Pair<Int, ByteArray>>()
                // Set by the first flush that reports a failure. After that, flush and the contact
                // loop return at once, so the reply is answered only once.
                var failed = false

                // Applies the pending operations and reads back the raw contact ids. It maps those
                // ids to aggregated contact ids, applies per-contact options, writes photos,
                // records the ids, and then empties all four buffers. It does nothing when the
                // batch is empty or a failure was already reported.
                fun flush() {
                    if (pendingOps.isEmpty() || failed) return

                    // The results are in the same order as pendingOps. The recorded start index of
                    // each contact therefore points at the result of that contact's first
                    // operation, which is taken as its raw contact insert.
                    val results = BatchApplier.applyBatch(resolver, pendingOps)
                    // For example, three contacts with 4, 3 and 5 operations give start indexes 0,
                    // 4 and 7. The raw contact id is the last path segment of each of those result
                    // URIs.
                    val rawContactIds = rawContactOpIndexes.map { index ->
                        ContentUris.parseId(results[index].uri!!)
                    }

                    // One query covers the whole batch, with one placeholder per raw id. For
                    // example, three ids give "_id IN (?,?,?)" with the ids as string arguments.
                    val contactIdsByRawId: Map<Long, Long> = if (rawContactIds.isNotEmpty()) {
                        resolver.query(
                            ContactsContract.RawContacts.CONTENT_URI,
                            arrayOf("_id", "contact_id"),
                            "_id IN (${rawContactIds.joinToString(",") { "?" }})",
                            rawContactIds.map { it.toString() }.toTypedArray(),
                            null,
                        )?.use { c ->
                            val rows: List<Pair<Long, Long>?> = if (!c.moveToFirst()) {
                                // No rows yields an empty map, so every raw id of the batch counts
                                // as missing below.
                                emptyList()
                            } else {
                                buildList {
                                    do {
                                        val rawId = c.long("_id")
                                        // A row whose _id or contact_id is null becomes a null
                                        // entry. It is dropped by filterNotNull, and its raw id is
                                        // then reported as missing.
                                        add(if (rawId != null) c.long("contact_id")?.let { rawId to it } else null)
                                    } while (c.moveToNext())
                                }
                            }
                            rows.filterNotNull().toMap()
                        } ?: emptyMap()
                    } else {
                        // Not reached when each contact contributes its insert, but it keeps the
                        // map defined when no start indexes were recorded.
                        emptyMap()
                    }

                    // A single unresolved raw id fails the whole call. The operations of this
                    // batch and of earlier batches have already been applied, and the ids
                    // collected so far are not sent.
                    if (rawContactIds.any { !contactIdsByRawId.containsKey(it) }) {
                        val missing = rawContactIds.count { !contactIdsByRawId.containsKey(it) }
                        fail("Failed to get contact IDs for $missing raw contact(s)", reply)
                        failed = true
                        return
                    }

                    val contactOps = ArrayList<ContentProviderOperation>()
                    // The zip pairs contacts and raw ids by position. Both lists were appended in
                    // the same order, one entry per contact.
                    for ((contact, rawContactId) in batchContacts.zip(rawContactIds)) {
                        // The !! holds because the check above guarantees every raw id of the
                        // batch has a contact id. A null result means the contact needs no option
                        // update.
                        val op = RawContactOperations.buildContactOptions(contactIdsByRawId[rawContactId]!!, contact)
                        if (op != null) {
                            contactOps.add(op)
                        }
                    }
                    if (contactOps.isNotEmpty()) {
                        // Options go out in separate applyBatch calls on the contacts authority,
                        // at most 200 operations each. The chunk is copied into an ArrayList
                        // because applyBatch takes that type.
                        for (chunk in contactOps.chunked(200)) {
                            resolver.applyBatch("com.android.contacts", ArrayList(chunk))
                        }
                    }

                    // The photo index is the contact's position in batchContacts, which is also
                    // its position in rawContactIds. For example, a photo recorded at index 2 is
                    // written to the third raw contact of the batch.
                    for ((index, photoData) in batchPhotos) {
                        val rawContactId = rawContactIds[index]
                        // The raw contact's display_photo URI is opened read-write and the bytes
                        // are written to its output stream. A null descriptor skips the photo
                        // without failing the call.
                        resolver.openAssetFileDescriptor(
                            Uri.withAppendedPath(
                                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                "display_photo",
                            ),
                            "rw",
                        )?.use { descriptor ->
                            descriptor.createOutputStream().use { stream -> stream.write(photoData) }
                        }
                    }

                    // The !! holds because of the missing-id check above. The ids are appended in
                    // batch order, so resultIds follows the input order across batches.
                    resultIds.addAll(rawContactIds.map { contactIdsByRawId[it]!!.toString() })
                    // Fresh buffers restart offsets at zero, so the next contact's start index is
                    // 0.
                    pendingOps = ArrayList()
                    rawContactOpIndexes = ArrayList()
                    batchPhotos = ArrayList()
                    batchContacts = ArrayList()
                }

                for (contact in contacts) {
                    // Stops the loop once a flush has replied with a failure.
                    if (failed) return
                    // The size before adding is the index where this contact's first operation
                    // will land in the batch.
                    var startIndex = pendingOps.size
                    // The operations are built for a given offset, so they must be rebuilt
                    // whenever that offset changes, as happens after a flush.
                    var ops = RawContactOperations.build(
                        contact,
                        defaultAccount,
                        startIndex,
                        pendingOps.size,
                        yieldHook,
                    )

                    // Flush the current batch when this contact would push it over the limit.
                    if (pendingOps.isNotEmpty() && ops.size + pendingOps.size > 200) {
                        // For example, 190 pending operations plus a contact needing 15 makes 205,
                        // which is more than 200. The batch is flushed, and the contact is rebuilt
                        // at offset 0. A contact alone in an empty batch is never split, even
                        // above 200, because the size check needs pending operations.
                        flush()
                        if (failed) return
                        startIndex = pendingOps.size
                        ops = RawContactOperations.build(
                            contact,
                            defaultAccount,
                            startIndex,
                            pendingOps.size,
                            yieldHook,
                        )
                    }

                    // Recorded before the operations are appended, so it matches the offset the
                    // operations were built for.
                    rawContactOpIndexes.add(startIndex)
                    pendingOps.addAll(ops)
                    batchContacts.add(contact)

                    val photo = contact.photo
                    // The full-size photo is preferred, and the thumbnail is used only when the
                    // photo has no full data.
                    val photoBytes = if (photo?.data != null) photo.data else photo?.thumbnail
                    if (photoBytes != null) {
                        // Just after the add, the size minus one is this contact's position in the
                        // batch, the index flush uses to find its raw contact id.
                        batchPhotos.add((batchContacts.size - 1) to photoBytes)
                    }
                }

                // Flush the remaining.
                flush()
                // Success is sent only when no flush failed. It carries the ids of every contact
                // in input order.
                if (!failed) {
                    succeed(reply, resultIds)
                }
                return
            }
            1 -> {
                // Single add: the same account rule as the bulk path, then one batch built at
                // offset 0 with no yield hook.
                val contact = ContactDecoder.decode(call.argument<Map<String, Any?>>("contact")!!)
                val accountMap = call.argument<Map<String, Any?>>("account")
                val accountName = accountMap?.get("name") as? String
                val accountType = accountMap?.get("type") as? String
                var account = if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
                    AccountInfo(accountType, accountName)
                } else {
                    null
                }
                if (account == null) {
                    account = ContactAccounts.default(ctx.contentResolver)
                }

                val ops = RawContactOperations.build(contact, account, 0, 0, null)
                // The first result is taken as the raw contact insert. Its URI's last path segment
                // is the new raw contact id.
                val rawContactUri = BatchApplier.applyBatch(ctx.contentResolver, ops)[0].uri!!
                val rawContactId = ContentUris.parseId(rawContactUri)

                // The aggregated contact id is assigned by the provider, so it is read back from
                // the raw contact row. If there is no row, the result is null.
                val contactId: Long? = ctx.contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf("contact_id"),
                    "_id = ?",
                    arrayOf(rawContactId.toString()),
                    null,
                )?.use { c ->
                    if (c.moveToFirst()) c.long("contact_id") else null
                }

                // With no contact id the call fails, and the raw contact already inserted remains.
                if (contactId != null) {
                    val optionsOp = RawContactOperations.buildContactOptions(contactId, contact)
                    if (optionsOp != null) {
                        // A single options operation makes exactly one chunk and one applyBatch
                        // call.
                        for (chunk in listOf(optionsOp).chunked(200)) {
                            ctx.contentResolver.applyBatch("com.android.contacts", ArrayList(chunk))
                        }
                    }

                    val photo = contact.photo
                    val photoBytes = if (photo?.data != null) photo.data else photo?.thumbnail
                    if (photoBytes != null) {
                        ctx.contentResolver.openAssetFileDescriptor(
                            Uri.withAppendedPath(
                                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                "display_photo",
                            ),
                            "rw",
                        )?.use { descriptor ->
                            descriptor.createOutputStream().use { stream -> stream.write(photoBytes) }
                        }
                    }
                    // Replies with the aggregated contact id, not the raw contact id.
                    succeed(reply, contactId.toString())
                } else {
                    fail("Failed to get contact ID after creation", reply)
                }
                return
            }
            2 -> {
                // Entries that are not strings are dropped without error. An empty result replies
                // success with no query.
                val ids = call.argument<Iterable<Any?>>("ids")!!.mapNotNull { it as? String }
                if (ids.isEmpty()) {
                    succeed(reply, null)
                } else {
                    val resolver = ctx.contentResolver
                    try {
                        // Deletes raw contacts by contact id in chunks of up to 900 placeholders
                        // each. For example, 2000 ids take three deletes of 900, 900 and 200.
                        for (batch in ids.chunked(900)) {
                            val selection = "contact_id IN (" + batch.joinToString(",") { "?" } + ")"
                            resolver.delete(ContactsContract.RawContacts.CONTENT_URI, selection, batch.toTypedArray())
                        }
                        succeed(reply, null)
                    } catch (e: Exception) {
                        fail("Failed to delete contacts: ${e.message}", reply)
                    }
                }
                return
            }
            3 -> {
                val id = call.argument<String>("id")!!
                // Deletes by the contact URI with the id appended, and replies success whatever
                // the number of deleted rows.
                ctx.contentResolver.delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id), null, null)
                succeed(reply, null)
                return
            }
            4 -> {
                // A missing properties argument becomes an empty set. Entries that are not strings
                // are dropped.
                val propertyNames = call.argument<List<Any?>>("properties")?.mapNotNull { it as? String }
                val properties: Set<String> = propertyNames?.toSet() ?: emptySet()
                val filter = call.argument<Map<String, Any?>>("filter")
                val accountMap = call.argument<Map<String, Any?>>("account")
                val accountName = accountMap?.get("name") as? String
                val accountType = accountMap?.get("type") as? String
                val account = if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
                    AccountInfo(accountType, accountName)
                } else {
                    null
                }
                val limit = call.argument<Int>("limit")
                // Filtering, account restriction and the optional limit are all passed to
                // ContactQueries.getAll, and each result is sent as a map.
                val contacts = ContactQueries.getAll(ctx.contentResolver, properties, filter, account, limit)
                succeed(reply, contacts.map { it.toMap() })
                return
            }
            5 -> {
                val id = call.argument<String>("id")!!
                val propertyNames = call.argument<List<Any?>>("properties")?.mapNotNull { it as? String }
                val properties: Set<String> = propertyNames?.toSet() ?: emptySet()
                val accountMap = call.argument<Map<String, Any?>>("account")
                val accountName = accountMap?.get("name") as? String
                val accountType = accountMap?.get("type") as? String
                val account = if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
                    AccountInfo(accountType, accountName)
                } else {
                    null
                }
                // The as? Long cast keeps only elements that arrive as Long. Elements of any other
                // type, Int included, are dropped.
                val rawContactIds = call.argument<List<Any?>>("rawContactIds")?.mapNotNull { it as? Long }
                val lookup = call.argument<Boolean>("lookup") ?: false
                // A null result is reported as a failure naming the requested id.
                val contact = ContactQueries.getById(ctx.contentResolver, id, properties, account, rawContactIds, lookup)
                if (contact != null) {
                    succeed(reply, contact.toMap())
                } else {
                    fail("Contact with ID $id not found", reply)
                }
                return
            }
            6 -> {
                val contactsData = call.argument<List<Map<String, Any?>>>("contacts")!!
                val resolver = ctx.contentResolver
                val contacts = contactsData.map { ContactDecoder.decode(it) }
                // Contacts with a null id are left out of every lookup here, but the update loop
                // fails the call when it reaches one.
                val contactIds = contacts.mapNotNull { it.id }
                // When no contact has an id, the call replies success without touching the
                // provider.
                if (contactIds.isEmpty()) {
                    succeed(reply, null)
                    return
                }

                // All contacts must carry the same, non-empty set of fetched properties.
                var properties: Set<String> = emptySet()
                // The first contact sets the property set, and every other contact must have
                // metadata with exactly the same non-empty set. Each violation throws rather than
                // replying with fail.
                if (contacts.isNotEmpty()) {
                    val firstMetadata = contacts.first().metadata
                        ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
                    properties = firstMetadata.properties
                    if (properties.isEmpty()) {
                        throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
                    }
                    for (other in contacts.drop(1)) {
                        val otherMetadata = other.metadata
                            ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
                        val otherProperties = otherMetadata.properties
                        if (otherProperties.isEmpty()) {
                            throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
                        }
                        if (otherProperties != properties) {
                            throw IllegalStateException("All contacts must have the same set of properties in metadata. All contacts must be fetched with the same properties parameter.")
                        }
                    }
                }

                // Raw contact ids of every contact, looked up in chunks.
                val rawIdsByContact: Map<String, MutableList<Long>> = if (contactIds.isEmpty()) {
                    emptyMap()
                } else {
                    // Every id gets an empty list first, so the map keeps the input order. A
                    // contact with no raw contacts still has a key that the emptiness check below
                    // can find.
                    val byContact = LinkedHashMap<String, MutableList<Long>>()
                    for (id in contactIds) {
                        byContact[id] = ArrayList()
                    }
                    // Raw contacts are looked up in chunks of up to 900 contact ids. This keeps
                    // each query's placeholder count bounded the same way the mode 2 delete does.
                    contactIds.chunked(900).forEach { chunk ->
                        resolver.query(
                            ContactsContract.RawContacts.CONTENT_URI,
                            arrayOf("_id", "contact_id"),
                            "contact_id IN (${chunk.joinToString(",") { "?" }})",
                            chunk.toTypedArray(),
                            null,
                        )?.use { c ->
                            while (c.moveToNext()) {
                                val rawId = c.long("_id")
                                // contact_id is read as a string to match the string keys. Rows
                                // for ids that were not requested are ignored by the ?. call.
                                val ownerId = c.string("contact_id")
                                if (rawId != null && ownerId != null) {
                                    byContact[ownerId]?.add(rawId)
                                }
                            }
                        }
                    }
                    byContact
                }

                // Fails the whole update before any write when any contact has no raw contacts,
                // and lists every such id.
                val withoutRawContacts = contactIds.filter { rawIdsByContact[it].isNullOrEmpty() }
                if (withoutRawContacts.isNotEmpty()) {
                    fail("No raw contacts found for contact(s): " + withoutRawContacts.joinToString(", "), reply)
                    return
                }

                // Current state of the contacts, read with the same properties.
                var existingContacts: Map<String, Contact> = emptyMap()
                if (contactIds.isNotEmpty()) {
                    val loaded = LinkedHashMap<String, Contact>()
                    // The current state is reloaded with the same properties the caller fetched,
                    // so each update is compared against matching fields.
                    val mimeTypes = ContactProjections.buildMimeTypes(properties)
                    val loadPhotoThumbnail = ContactQueries.wantsPhoto(mimeTypes)
                    val dataProjection = ContactProjections.buildDataProjection(properties)
                    val builders = ContactQueries.loadContacts(resolver, contactIds, properties, loadPhotoThumbnail)
                    if (builders.isNotEmpty()) {
                        contactIds.chunked(900).forEach { chunk ->
                            if (mimeTypes.isNotEmpty() && !loadPhotoThumbnail) {
                                ContactQueries.fillRawData(
                                    resolver,
                                    null,
                                    chunk,
                                    null,
                                    null,
                                    properties,
                                    dataProjection,
                                    mimeTypes,
                                    builders,
                                )
                            }
                            for (id in chunk) {
                                val builder = builders[id] ?: continue
                                // Each contact's raw contact accounts are attached before build,
                                // so the existing contact carries them.
                                builder.rawContacts = ContactAccounts.accountsOf(resolver, id)
                                loaded[id] = builder.build(properties, resolver)
                            }
                        }
                        // Stays empty when loadContacts returned nothing, and then every id is
                        // reported as not found below.
                        existingContacts = loaded
                    }
                }

                val notFound = contactIds.filter { !existingContacts.containsKey(it) }
                if (notFound.isNotEmpty()) {
                    fail("Contact(s) not found: " + notFound.joinToString(", "), reply)
                    return
                }

                // Update operations, photos to write as raw contact id and bytes, and photo
                // removals as contact id and raw ids. Both photo lists wait until every batch has
                // been applied.
                var pendingOps = ArrayList<ContentProviderOperation>()
                val photoUpdates = ArrayList<Pair<Long, ByteArray>>()
                val photoRemovals = ArrayList<Pair<Long, List<Long>>>()
                var failed = false
                // The default account is read once and reused for every contact, unlike mode 7,
                // which looks it up inside its lambda.
                val defaultAccount = ContactAccounts.default(resolver)

                // Applies the pending operations in chunks of 200, and on any exception replies
                // with fail and sets failed. The buffer is emptied in both cases.
                fun flush() {
                    if (pendingOps.isNotEmpty() && !failed) {
                        try {
                            for (chunk in pendingOps.chunked(200)) {
                                resolver.applyBatch("com.android.contacts", ArrayList(chunk))
                            }
                        } catch (e: Exception) {
                            fail("Failed to apply batch: ${e.message}", reply)
                            failed = true
                        }
                        pendingOps = ArrayList()
                    }
                }

                for (contact in contacts) {
                    if (failed) return
                    val contactId = contact.id
                    if (contactId == null) {
                        fail("Contact ID is required for update", reply)
                        failed = true
                        return
                    }
                    // The !! holds for both maps because the raw contact and not-found checks
                    // above returned early for any missing id.
                    val rawIds = rawIdsByContact[contactId]!!
                    val existing = existingContacts[contactId]!!
                    // The lambda gives the default account only when targetRawContactId asks for
                    // one.
                    val rawContactId = ContactAccounts.targetRawContactId(resolver, existing, contactId, rawIds) {
                        defaultAccount
                    }
                    val ops = RawContactOperations.buildUpdate(resolver, existing, contact, properties, rawContactId)
                    // Same 200-operation rule as the bulk add. buildUpdate takes no offset, so the
                    // operations are kept as built after a flush.
                    if (pendingOps.isNotEmpty() && ops.size + pendingOps.size > 200) {
                        flush()
                        if (failed) return
                    }
                    pendingOps.addAll(ops)

                    val photo = contact.photo
                    val photoBytes = if (photo?.data != null) photo.data else photo?.thumbnail
                    if (photoBytes != null) {
                        // The photo is queued against the raw contact chosen for this update, not
                        // against the contact id.
                        photoUpdates.add(rawContactId to photoBytes)
                    } else {
                        // The update has no photo but the contact had one: remove it.
                        val existingPhoto = existing.photo
                        // A photo is removed only when the update carries no photo and the loaded
                        // contact had a thumbnail or full photo.
                        if (existingPhoto?.thumbnail != null || existingPhoto?.data != null) {
                            // toLong throws NumberFormatException for a non-numeric id. All raw
                            // ids of the contact are passed to removePhoto.
                            photoRemovals.add(contactId.toLong() to rawIds)
                        }
                    }
                }

                // Applies the last partial batch, then stops if it failed, so no photo is written
                // after a failed batch.
                flush()
                if (failed) return

                // Photo writes run after every update batch has been applied, so they target raw
                // contacts already updated.
                for ((rawContactId, photoData) in photoUpdates) {
                    resolver.openAssetFileDescriptor(
                        Uri.withAppendedPath(
                            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                            "display_photo",
                        ),
                        "rw",
                    )?.use { descriptor ->
                        descriptor.createOutputStream().use { stream -> stream.write(photoData) }
                    }
                }
                for ((contactId, rawIds) in photoRemovals) {
                    RawContactCleaner.removePhoto(resolver, contactId, rawIds)
                }
                succeed(reply, null)
                return
            }
            7 -> {
                // Single update: same metadata and property checks as mode 6, but a missing id
                // replies with fail, while missing metadata or properties throws.
                val contact = ContactDecoder.decode(call.argument<Map<String, Any?>>("contact")!!)
                val contactId = contact.id
                if (contactId == null) {
                    fail("Contact ID is required for update", reply)
                } else {
                    val metadata = contact.metadata
                        ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
                    val properties = metadata.properties
                    if (properties.isEmpty()) {
                        throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
                    }
                    val resolver = ctx.contentResolver
                    // Lists the contact's raw contacts with a null account argument. An empty list
                    // fails before anything is read or written.
                    val rawContactIds = ContactAccounts.rawContactIds(resolver, contactId, null)
                    if (rawContactIds.isEmpty()) {
                        fail("No raw contacts found for contact: $contactId", reply)
                    } else {
                        // Reloads the contact with the caller's properties, limited to those raw
                        // contact ids and without lookup, to compare against the update.
                        val existing = ContactQueries.getById(resolver, contactId, properties, null, rawContactIds, false)
                        if (existing == null) {
                            fail("Contact not found: $contactId", reply)
                        } else {
                            val rawContactId = ContactAccounts.targetRawContactId(
                                resolver,
                                existing,
                                contactId,
                                rawContactIds,
                            ) { ContactAccounts.default(resolver) }
                            val ops = RawContactOperations.buildUpdate(resolver, existing, contact, properties, rawContactId)
                            // Nothing is sent when the update produced no operations, but the
                            // photo step below still runs.
                            if (ops.isNotEmpty()) {
                                for (chunk in ops.chunked(200)) {
                                    resolver.applyBatch("com.android.contacts", ArrayList(chunk))
                                }
                            }

                            val photo = contact.photo
                            val photoBytes = if (photo?.data != null) photo.data else photo?.thumbnail
                            if (photoBytes != null) {
                                resolver.openAssetFileDescriptor(
                                    Uri.withAppendedPath(
                                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                        "display_photo",
                                    ),
                                    "rw",
                                )?.use { descriptor ->
                                    descriptor.createOutputStream().use { stream -> stream.write(photoBytes) }
                                }
                            } else {
                                // The update has no photo but the contact had one: remove it.
                                val existingPhoto = existing.photo
                                if (existingPhoto?.thumbnail != null || existingPhoto?.data != null) {
                                    // The photo is removed from all the raw contacts listed above,
                                    // by the contact id converted to Long.
                                    RawContactCleaner.removePhoto(resolver, contactId.toLong(), rawContactIds)
                                }
                            }
                            succeed(reply, null)
                        }
                    }
                }
                return
            }
            8 -> {
                val groupId = call.argument<String>("groupId")!!
                val contactIds = call.argument<Iterable<Any?>>("contactIds")!!.mapNotNull { it as? String }
                val resolver = ctx.contentResolver
                // An empty id list replies success without checking that the group exists.
                if (contactIds.isNotEmpty()) {
                    // A missing group or a group with no account throws. The account is needed to
                    // pick which raw contacts can join.
                    val group = GroupQueries.getGroup(resolver, groupId, false)
                        ?: throw IllegalStateException("Group not found: $groupId")
                    val groupAccount = group.account
                        ?: throw IllegalStateException("Group has no account: $groupId")

                    // One membership row per raw contact in the group's account.
                    val ops = ArrayList<ContentProviderOperation>()
                    for (contactId in contactIds) {
                        // Only raw contacts in the group's account are used. A contact with none
                        // there throws before any membership row is written.
                        val rawIds = ContactAccounts.rawContactIds(resolver, contactId, groupAccount)
                        if (rawIds.isEmpty()) {
                            throw IllegalStateException(
                                "No raw contacts found for contact: $contactId matching group account: " +
                                    "${groupAccount.type}/${groupAccount.name}",
                            )
                        }
                        for (rawId in rawIds) {
                            // Each membership is a data row with the group_membership mime type
                            // and the group id in data1, one row per matching raw contact.
                            val operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue("raw_contact_id", rawId)
                                .withValue("mimetype", "vnd.android.cursor.item/group_membership")
                                .withValue("data1", groupId)
                                .withYieldAllowed(true)
                                .build()
                            ops.add(operation)
                        }
                    }
                    // Only OperationApplicationException is wrapped in IllegalStateException.
                    // Chunks applied before a failure remain.
                    try {
                        if (ops.isNotEmpty()) {
                            for (chunk in ops.chunked(200)) {
                                resolver.applyBatch("com.android.contacts", ArrayList(chunk))
                            }
                        }
                    } catch (e: android.content.OperationApplicationException) {
                        throw IllegalStateException("Failed to add contacts to group: ${e.message}", e)
                    }
                }
                succeed(reply, null)
                return
            }
            9 -> {
                val name = call.argument<String>("name")!!
                val accountMap = call.argument<Map<String, Any?>>("account")
                val accountName = accountMap?.get("name") as? String
                val accountType = accountMap?.get("type") as? String
                // Same account rule as the add modes. The default account fills in when none is
                // given, and the account columns are set only if an account results.
                var account = if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
                    AccountInfo(accountType, accountName)
                } else {
                    null
                }
                if (account == null) {
                    account = ContactAccounts.default(ctx.contentResolver)
                }

                val values = ContentValues().apply {
                    put(Groups.TITLE, name)
                    // Marking the group visible matches the GROUP_VISIBLE = 1 filter used when
                    // listing groups, so the new group shows up there.
                    put(Groups.GROUP_VISIBLE, 1)
                    if (account != null) {
                        put(Groups.ACCOUNT_TYPE, account.type)
                        put(Groups.ACCOUNT_NAME, account.name)
                    }
                }
                val uri = ctx.contentResolver.insert(Groups.CONTENT_URI, values)
                // The group id is the last path segment of the inserted URI, and a new group is
                // reported with a member count of 0.
                val group: GroupRecord? = if (uri == null) {
                    fail("Failed to create group", reply)
                    null
                } else {
                    val lastPathSegment = uri.lastPathSegment
                    if (lastPathSegment != null) {
                        GroupRecord(lastPathSegment, name, account, 0)
                    } else {
                        fail("Failed to get group ID", reply)
                        null
                    }
                }
                if (group != null) {
                    succeed(reply, group.toMap())
                }
                return
            }
            10 -> deleteGroup(call, reply)
            11 -> listGroups(call, reply)
            12 -> listContactGroups(call, reply)
            13 -> {
                val groupId = call.argument<String>("groupId")!!
                val withContactCount = ArgReader.getBoolean(call, "withContactCount", false)
                // An unknown group replies success with null rather than failing.
                val group = GroupQueries.getGroup(ctx.contentResolver, groupId, withContactCount)
                succeed(reply, group?.toMap())
                return
            }
            14 -> removeContactsFromGroup(call, reply)
            15 -> renameGroup(call, reply)
            16 -> openAppSettings(call, reply)
            17 -> getProfile(call, reply)
            18 -> getRingtones(call, reply)
            19 -> getDefaultRingtoneUri(call, reply)
            20 -> getRingtone(call, reply)
            21 -> setDefaultRingtone(call, reply)
            22 -> getSimContacts(call, reply)
            23 -> getAccounts(call, reply)
            24 -> getDefaultAccount(call, reply)
            25 -> setDefaultAccount(call, reply)
            26 -> blockNumbers(call, reply)
            27 -> getBlockedNumbers(call, reply)
            28 -> canBlockNumbers(call, reply)
            else -> {
                val number = call.argument<String>("number")!!
                // Mode values not listed above come here and reply whether the given number is
                // blocked.
                succeed(reply, android.provider.BlockedNumberContract.isBlocked(ctx, number))
                return
            }
        }
    }

    /**
     * Only numeric ids are accepted. For example, "abc" fails with the format message before any
     * delete, and zero deleted rows is reported as a failure.
     */
    private fun deleteGroup(call: MethodCall, reply: Result) {
        val groupId = call.argument<String>("groupId")!!
        val groupIdLong = groupId.toLongOrNull()
        if (groupIdLong != null) {
            val uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupIdLong)
            val rowsDeleted = context.contentResolver.delete(uri, null, null)
            if (rowsDeleted == 0) {
                fail("Group not found or could not be deleted", reply)
            } else {
                succeed(reply, null)
            }
        } else {
            fail("Invalid group ID format", reply)
        }
    }

    private fun listGroups(call: MethodCall, reply: Result) {
        // Account entries that are not maps, lack a string name or type, or have an empty one are
        // dropped. An empty or missing list applies no account filter.
        val accountInfos = call.argument<List<Any?>>("accounts")?.mapNotNull {
            val m = it as? Map<String?, Any?> ?: return@mapNotNull null
            val name = m["name"] as? String ?: return@mapNotNull null
            val type = m["type"] as? String ?: return@mapNotNull null
            if (name.isNotEmpty() && type.isNotEmpty()) AccountInfo(type, name) else null
        }
        val withContactCount = ArgReader.getBoolean(call, "withContactCount", false)

        val resolver = context.contentResolver
        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()

        if (!accountInfos.isNullOrEmpty()) {
            // Builds one clause per account joined by OR, with arguments in type, name order. For
            // example, two accounts give "((account_type = ? AND account_name = ?) OR
            // (account_type = ? AND account_name = ?))" with arguments t1, n1, t2, n2.
            val accountStrings = accountInfos.map { "(account_type = ? AND account_name = ?)" }
            selectionParts.add("(" + accountStrings.joinToString(" OR ") + ")")
            accountInfos.forEach { account ->
                selectionArgs.add(account.type)
                selectionArgs.add(account.name)
            }
        }

        // Auto-add, favorites, deleted and hidden groups are excluded. listContactGroups applies
        // the same four conditions.
        selectionParts.add("${ContactsContract.Groups.AUTO_ADD} = 0")
        selectionParts.add("${ContactsContract.Groups.FAVORITES} = 0")
        selectionParts.add("${ContactsContract.Groups.DELETED} = 0")
        selectionParts.add("${ContactsContract.Groups.GROUP_VISIBLE} = 1")

        val selection = selectionParts.joinToString(" AND ")
        // The selection arguments are null when no account filter was added, since only the
        // account clause uses placeholders.
        val args = if (selectionArgs.isEmpty()) null else selectionArgs.toTypedArray()

        val groups = mutableListOf<GroupRecord>()
        // Groups are sorted by title in the query.
        resolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(Groups._ID, Groups.TITLE, Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME),
            selection,
            args,
            Groups.TITLE,
        )?.use { c ->
            if (c.moveToFirst()) {
                do {
                    // A null id or title becomes an empty string.
                    val id = c.string(Groups._ID) ?: ""
                    val title = c.string(Groups.TITLE) ?: ""
                    val acctType = c.string(Groups.ACCOUNT_TYPE)
                    val acctName = c.string(Groups.ACCOUNT_NAME)
                    // An account is attached only when both the account type and name are present.
                    val account = if (acctType != null && acctName != null
                    ) AccountInfo(acctType, acctName) else null

                    // With counts requested, memberCount runs one extra query per group.
                    val count = if (withContactCount) {
                        GroupQueries.memberCount(resolver, id)
                    } else null

                    groups.add(GroupRecord(id, title, account, count))
                } while (c.moveToNext())
            }
        }

        val groupMaps = groups.map { group -> group.toMap() }
        succeed(reply, groupMaps)
    }

    private fun listContactGroups(call: MethodCall, reply: Result) {
        val contactId = call.argument<String>("contactId")!!
        val resolver = context.contentResolver

        // Pull raw group membership rows for the contact.
        val membershipRows = mutableListOf<String>()
        // Reads the group ids stored in data1 of the contact's group_membership rows. A null value
        // becomes an empty string, which is filtered out next.
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.DATA1),
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                do {
                    membershipRows.add(c.string(ContactsContract.Data.DATA1) ?: "")
                } while (c.moveToNext())
            }
        }

        val groupIds = membershipRows.filter { id -> id.isNotEmpty() }

        val groups = mutableListOf<GroupRecord>()
        // With no memberships, no group query runs and an empty list is sent.
        if (groupIds.isNotEmpty()) {
            // One placeholder per membership id plus the same exclusions as listGroups. The
            // membership ids are the only arguments.
            val selection = "${Groups._ID} IN (${groupIds.joinToString(",") { "?" }}) " +
                "AND ${Groups.AUTO_ADD} = 0 " +
                "AND ${Groups.FAVORITES} = 0 " +
                "AND ${Groups.DELETED} = 0 " +
                "AND ${Groups.GROUP_VISIBLE} = 1"

            resolver.query(
                ContactsContract.Groups.CONTENT_URI,
                arrayOf(Groups._ID, Groups.TITLE, Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME),
                selection,
                groupIds.toTypedArray(),
                Groups.TITLE,
            )?.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val id = c.string(Groups._ID) ?: ""
                        val title = c.string(Groups.TITLE) ?: ""
                        val acctType = c.string(Groups.ACCOUNT_TYPE)
                        val acctName = c.string(Groups.ACCOUNT_NAME)
                        val account = if (acctType != null && acctName != null
                        ) AccountInfo(acctType, acctName) else null

                        // Contact groups never carry a member count.
                        groups.add(GroupRecord(id, title, account, null))
                    } while (c.moveToNext())
                }
            }
        }

        val groupMaps = groups.map { group -> group.toMap() }
        succeed(reply, groupMaps)
    }

    private fun removeContactsFromGroup(call: MethodCall, reply: Result) {
        val groupId = call.argument<String>("groupId")!!
        // Entries that are not strings are dropped.
        val contactIds = call.argument<Iterable<Any?>>("contactIds")!!.mapNotNull { it as? String }

        val resolver = context.contentResolver
        val joinedIds = contactIds.joinToString(",") { "?" }
        val selection = "${ContactsContract.Data.MIMETYPE} = ? " +
            "AND ${ContactsContract.Data.DATA1} = ? " +
            "AND ${ContactsContract.Data.CONTACT_ID} IN ($joinedIds)"
        // The arguments follow the placeholder order: mime type, group id, then each contact id.
        val selectionArgs = arrayOf(
            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
            groupId,
        ) + contactIds
        // Deletes the group's membership data rows for those contacts. Success is sent whatever
        // the number of rows removed.
        resolver.delete(ContactsContract.Data.CONTENT_URI, selection, selectionArgs)
        succeed(reply, null)
    }

    private fun renameGroup(call: MethodCall, reply: Result) {
        val groupId = call.argument<String>("groupId")!!
        val name = call.argument<String>("name")!!

        // The id is appended as given without a numeric check, and zero updated rows is reported
        // as a failure.
        val uri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId)
        val values = ContentValues().apply {
            put(Groups.TITLE, name)
        }

        val rowsUpdated = context.contentResolver.update(uri, values, null, null)
        if (rowsUpdated == 0) {
            fail("Group not found or could not be updated", reply)
        } else {
            succeed(reply, null)
        }
    }

    private fun openAppSettings(call: MethodCall, reply: Result) {
        val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.fromParts("package", context.packageName, null)
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The activity is started from a task posted to handler, and the reply is sent only after
        // startActivity returns.
        handler.post {
            context.startActivity(intent)
            succeed(reply, null)
        }
    }

    private fun getProfile(call: MethodCall, reply: Result) {
        val propertyNames = call.argument<List<Any?>?>("properties")?.mapNotNull { it as? String }
        // Only an absent properties argument means every property. An empty list gives an empty
        // set.
        val properties = propertyNames?.toSet() ?: ContactProjections.ALL_PROPERTIES

        val resolver = context.contentResolver

        val mimeTypes = ContactProjections.buildMimeTypes(properties)
        val loadPhotoThumbnail = ContactQueries.wantsPhoto(mimeTypes)
        val dataProjection = ContactProjections.buildDataProjection(properties)

        // Basic contact projection.
        val profileContacts = LinkedHashMap<String, ContactBuilder>()
        var contactId: String? = null
        // Only the first profile row is read, so at most one profile contact is built.
        resolver.query(
            ContactsContract.Profile.CONTENT_URI,
            ContactProjections.buildContactProjection(
                properties,
                includePhoto = loadPhotoThumbnail,
            ),
            null,
            null,
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                // A null id becomes an empty string and is still used as the builder key.
                val rid = c.string(ContactsContract.Contacts._ID) ?: ""
                val contact = profileContacts.getOrPut(rid) { ContactBuilder(rid) }
                ContactDataReader.read(c, properties, contact)

                if (loadPhotoThumbnail) {
                    ContactQueries.loadPhoto(contact, resolver, c.string(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                }

                // Left null when the profile query returns no row or a null cursor. In that case
                // nothing further is read and the reply is null.
                contactId = rid
            }
        }

        var profileContact: Contact? = null
        if (contactId != null) {
            // Read the data rows unless the contact query already covered them.
            if (mimeTypes.isNotEmpty() && !loadPhotoThumbnail) {
                ContactQueries.fillRawData(
                    resolver,
                    contactId!!,
                    null,
                    null,
                    null,
                    properties,
                    dataProjection,
                    mimeTypes,
                    profileContacts,
                )
            }

            val contact = profileContacts[contactId!!]
            if (contact != null) {
                // The raw contact accounts are attached before build so the profile carries them.
                contact.rawContacts = ContactAccounts.accountsOf(resolver, contactId!!)

                // Identifiers are filled only when asked for, with a separate query for the
                // profile id.
                if (properties.contains("identifiers")) {
                    ContactQueries.fillIdentifiers(resolver, listOf(contactId!!), profileContacts)
                }

                profileContact = contact.build(properties, resolver)
            }
        }

        // Null when there is no profile.
        succeed(reply, profileContact?.toMap())
    }

    private fun getRingtones(call: MethodCall, reply: Result) {
        val typeStr = (call.argument<String?>("type"))?.lowercase()
        // Missing or unrecognised types, compared in lowercase, list every ringtone type.
        val type = when (typeStr) {
            "ringtone" -> android.media.RingtoneManager.TYPE_RINGTONE
            "notification" -> android.media.RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> android.media.RingtoneManager.TYPE_ALARM
            else -> android.media.RingtoneManager.TYPE_ALL
        }
        val withMetadata = ArgReader.getBoolean(call, "withMetadata", false)

        val manager = android.media.RingtoneManager(context)
        // The type must be set before the cursor is read, so the cursor lists only that type.
        manager.setType(type)

        val ringtones = mutableListOf<Any?>()
        // Rows are read by RingtoneManager's fixed column indexes: 0 is the row id, 1 is the title
        // and 2 is the collection URI.
        manager.cursor?.use { cursor ->
            while (cursor.moveToNext()) {
                // Title and metadata only when requested.
                val uri = ContentUris.withAppendedId(Uri.parse(cursor.getString(2)), cursor.getLong(0))
                // Without metadata, only the URI reaches the map and the title is left null.
                val title = if (withMetadata) cursor.getString(1) else null
                val metadata = if (withMetadata) RingtoneMapper.readMetadata(context, uri) else null
                val map = RingtoneMapper.toMap(context, uri, title, metadata, withMetadata)
                ringtones.add(map)
            }
        }

        succeed(reply, ringtones)
    }

    private fun getDefaultRingtoneUri(call: MethodCall, reply: Result) {
        // A required type argument, unlike getRingtones. Unknown values fall back to TYPE_ALL.
        val typeStr = call.argument<String>("type")!!.lowercase()
        val type = when (typeStr) {
            "ringtone" -> android.media.RingtoneManager.TYPE_RINGTONE
            "notification" -> android.media.RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> android.media.RingtoneManager.TYPE_ALARM
            else -> android.media.RingtoneManager.TYPE_ALL
        }
        val uri = android.media.RingtoneManager.getDefaultUri(type)
        // A null default URI is sent as null.
        succeed(reply, uri?.toString())
    }

    private fun getRingtone(call: MethodCall, reply: Result) {
        val ringtoneUri = call.argument<String>("ringtoneUri")!!
        val uri = Uri.parse(ringtoneUri)
        // Defaults to true here, while getRingtones defaults withMetadata to false.
        val withMetadata = ArgReader.getBoolean(call, "withMetadata", true)

        // Title is derived from a Ringtone handle, which is only loaded
        // when metadata is requested.
        val ringtone = if (withMetadata) android.media.RingtoneManager.getRingtone(context, uri) else null
        val title = ringtone?.getTitle(context)

        val metadata = if (withMetadata) RingtoneMapper.readMetadata(context, uri) else null
        succeed(reply, RingtoneMapper.toMap(context, uri, title, metadata, withMetadata))
    }

    private fun setDefaultRingtone(call: MethodCall, reply: Result) {
        val typeStr = call.argument<String>("type")!!.lowercase()
        // Same type mapping as getDefaultRingtoneUri, so an unknown type writes the TYPE_ALL
        // default.
        val type = when (typeStr) {
            "ringtone" -> android.media.RingtoneManager.TYPE_RINGTONE
            "notification" -> android.media.RingtoneManager.TYPE_NOTIFICATION
            "alarm" -> android.media.RingtoneManager.TYPE_ALARM
            else -> android.media.RingtoneManager.TYPE_ALL
        }
        val uriStr = call.argument<String?>("ringtoneUri")
        // A missing ringtoneUri passes a null URI to setActualDefaultRingtoneUri.
        val uri = uriStr?.let { Uri.parse(it) }
        android.media.RingtoneManager.setActualDefaultRingtoneUri(
            context,
            type,
            uri,
        )
        succeed(reply, null)
    }

    private fun getSimContacts(call: MethodCall, reply: Result) {
        val resolver = context.contentResolver
        val simContacts = mutableListOf<Contact?>()

        // Reads the SIM's ADN table by its content URI with id, name and number columns.
        resolver.query(
            Uri.parse("content://icc/adn"),
            arrayOf("_id", "name", "number"),
            null,
            null,
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = c.string("_id")
                    // Rows without an id, or with both name and number empty, are skipped.
                    if (id != null) {
                        var name = c.string("name") ?: ""
                        val number = c.string("number") ?: ""

                        if (name.isNotEmpty() || number.isNotEmpty()) {
                            // A SIM entry with a number but no name uses the number as its display
                            // name.
                            if (name.isEmpty()) {
                                name = number
                            }

                            // A non-empty number becomes a single phone labelled mobile. Otherwise
                            // the contact has no phones.
                            val phones = if (number.isNotEmpty()
                            ) {
                                listOf(
                                    PhoneNumber(
                                        number = number,
                                        label = DataTypeLabel("mobile"),
                                    ),
                                )
                            } else {
                                emptyList()
                            }

                            simContacts.add(
                                Contact(
                                    id = id,
                                    displayName = name,
                                    phones = phones,
                                ),
                            )
                        }
                    }
                } while (c.moveToNext())
            }
        }

        succeed(reply, simContacts.filterNotNull().map { c -> c.toMap() })
    }

    private fun getAccounts(call: MethodCall, reply: Result) {
        val accountManager = android.accounts.AccountManager.get(context)
        // Lists every account the AccountManager returns to this app, without filtering to contact
        // accounts.
        val androidAccounts = accountManager.accounts

        val accountInfos = androidAccounts.map { acc ->
            AccountInfo(
                type = acc.type,
                name = acc.name,
            )
        }

        val accountMaps = accountInfos.map { account -> account.toMap() }
        succeed(reply, accountMaps)
    }

    private fun getDefaultAccount(call: MethodCall, reply: Result) {
        val resolver = context.contentResolver
        val defaultAccount = ContactAccounts.default(resolver)
        // Replies null when no default account is found.
        succeed(reply, defaultAccount?.toMap())
    }

    private fun setDefaultAccount(call: MethodCall, reply: Result) {
        // Below API 33, the call fails without starting anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            fail("Only available on Android 13+ (API 33+)", reply)
            return
        }

        val intent = android.content.Intent("android.provider.action.SET_DEFAULT_ACCOUNT").apply {
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Opens the system screen for choosing the default account.
        handler.post {
            context.startActivity(intent)
            succeed(reply, null)
        }
    }

    private fun blockNumbers(call: MethodCall, reply: Result) {
        val numbers = call.argument<Iterable<Any?>>("numbers")!!.mapNotNull { it as? String }

        for (number in numbers) {
            // The SIM country is preferred, with an empty SIM value falling back to the network
            // country. Both lookups run again for each number.
            val telephonyManager = context.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
            val countryIso = telephonyManager?.simCountryIso?.ifEmpty { null } ?: telephonyManager?.networkCountryIso

            // With no country, no E.164 form is stored. formatNumberToE164 returns null when it
            // cannot format, and that also leaves the column unset.
            val e164Number = countryIso?.let {
                android.telephony.PhoneNumberUtils.formatNumberToE164(number, it.uppercase())
            }

            val values = android.content.ContentValues().apply {
                put("original_number", number)
                if (e164Number != null) {
                    put("e164_number", e164Number)
                }
            }

            // Inserts one blocked-number row per number. The returned URI is ignored, and success
            // is sent after the loop.
            context.contentResolver.insert(
                android.provider.BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                values,
            )
        }

        succeed(reply, null)
    }

    private fun getBlockedNumbers(call: MethodCall, reply: Result) {
        val resolver = context.contentResolver
        val blockedNumbers = mutableListOf<PhoneNumber?>()

        val uri = android.provider.BlockedNumberContract.BlockedNumbers.CONTENT_URI
        val projection = arrayOf(
            android.provider.BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
            android.provider.BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER,
        )

        resolver.query(uri, projection, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val originalNumber = c.string(android.provider.BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER)
                    val e164Number = c.string(android.provider.BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER)

                    // Rows with neither number are skipped. The displayed number falls back to the
                    // E.164 form, and then to an empty string.
                    if (originalNumber != null || e164Number != null) {
                        blockedNumbers.add(
                            PhoneNumber(
                                number = originalNumber ?: e164Number ?: "",
                                normalizedNumber = e164Number,
                            ),
                        )
                    }
                } while (c.moveToNext())
            }
        }

        val numbers = blockedNumbers.filterNotNull().map { blockedNumber -> blockedNumber.toMap() }
        succeed(reply, numbers)
    }

    private fun canBlockNumbers(call: MethodCall, reply: Result) {
        try {
            // Replies the platform's answer on whether the current user may block numbers.
            succeed(reply, android.provider.BlockedNumberContract.canCurrentUserBlockNumbers(context))
        } catch (e: Exception) {
            // Report false when the check fails.
            succeed(reply, false)
        }
    }
}
