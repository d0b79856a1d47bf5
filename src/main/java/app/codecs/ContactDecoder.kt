/*
 * Converts contacts between the map form exchanged over the method channel and the Contact model,
 * and copies Contacts-table cursor columns into a ContactBuilder. decode reads each list property,
 * using a per-kind default label when none is given and taking the row's data id from its metadata
 * map; encode writes the same keys back, with each label flattened into label and customLabel
 * entries. Missing list properties decode to empty lists, while missing required values such as an
 * event's month or an account's type throw.
 */
package app.codecs

import accounts.AccountInfo
import android.database.Cursor
import builders.ContactBuilder
import contactlabels.DataTypeLabel
import contacts.ContactRow
import contacts.ContactValue
import contacts.EmailEntry
import contacts.EventEntry
import contacts.NameEntry
import contacts.NoteRow
import contacts.OrganizationRow
import contacts.PhoneNumber
import contacts.PostalAddress
import contacts.RelationRow
import contacts.RowValue
import cursor.ContactCursorHelper
import groups.GroupRecord
import models.Contact
import models.ContactIdentifiers
import models.ContactMetadata
import models.ContactPhoto

/**
 * The plugin's map format of a contact: keys are the property names of
 * ContactProjections.ALL_PROPERTIES plus id, displayName, photo, accounts, groups, identifiers and
 * metadata; rows are lists of maps, each with its own metadata (its data id).
 */
object ContactDecoder {
    /**
     * A null value gives an empty list; an element that is not a map throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Any?.maps(): List<Map<String, Any?>> = (this as List<Any?>?)?.map { it as Map<String, Any?> } ?: emptyList()

    /**
     * Casts rather than converts, so a non-string value throws ClassCastException.
     */
    private fun Map<String, Any?>.str(key: String) = this[key] as String?

    private fun Map<String, Any?>.int(key: String) = (this[key] as Number?)?.toInt()

    /**
     * A missing label falls back to the kind's default: a phone map without "label" gets "mobile",
     * an email gets "home".
     */
    private fun Map<String, Any?>.label(default: String) = DataTypeLabel(str("label") ?: default, str("customLabel"))

    /**
     * Only dataId is kept from a row's metadata; a row without metadata has no data id, so
     * RawContactOperations.buildUpdate inserts it as a new row.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.meta() = (this["metadata"] as Map<String, Any?>?)?.let { ContactValue(it.str("dataId")) }

    /**
     * Returned as an array so encode can spread it with * into each row's mapOf.
     */
    private fun labelMap(label: DataTypeLabel) = arrayOf("label" to label.type, "customLabel" to label.label)

    /**
     * Both type and name are required; !! throws when either is missing.
     */
    private fun account(map: Map<String, Any?>?) = map?.let { AccountInfo(it.str("type")!!, it.str("name")!!) }

    @Suppress("UNCHECKED_CAST")
    fun decode(map: Map<String, Any?>): Contact = Contact(
        id = map.str("id"),
        displayName = map.str("displayName"),
        name = (map["name"] as Map<String, Any?>?)?.let {
            // Arguments are positional, so their order must follow NameEntry's constructor.
            NameEntry(it.str("firstName"), it.str("middleName"), it.str("lastName"), it.str("prefix"), it.str("suffix"),
                it.str("phoneticFirst"), it.str("phoneticMiddle"), it.str("phoneticLast"), it.str("nickname"), it.meta())
        },
        phones = map["phone"].maps().map {
            // A phone without a number gets an empty string rather than null.
            PhoneNumber(it.str("number") ?: "", it.label("mobile"), it.str("normalizedNumber"), it["isPrimary"] as Boolean?, it.meta())
        },
        emails = map["email"].maps().map { EmailEntry(it.str("address"), it["isPrimary"] as Boolean?, it.label("home"), it.meta()) },
        addresses = map["address"].maps().map {
            PostalAddress(it.str("formatted"), it.label("home"), it.str("street"), it.str("city"), it.str("state"),
                it.str("postalCode"), it.str("country"), it.str("poBox"), it.str("neighborhood"), it.meta())
        },
        organizations = map["organization"].maps().map {
            OrganizationRow(it.str("company"), it.str("title"), it.str("department"), it.str("jobDescription"),
                it.str("symbol"), it.str("phoneticName"), it.str("officeLocation"), it.meta())
        },
        websites = map["website"].maps().map { contacts.Contact(it.str("url"), it.label("homepage"), it.meta()) },
        socialMedias = map["socialMedia"].maps().map { ContactRow(RowValue(it.str("userName"), it.label("custom")), it.meta()) },
        events = map["event"].maps().map { EventEntry(it.int("year"), it.int("month")!!, it.int("day")!!, it.label("birthday"), it.meta()) },
        relations = map["relation"].maps().map { RelationRow(RowValue(it.str("name"), it.label("custom")), it.meta()) },
        notes = map["note"].maps().map { NoteRow(it.str("note"), it.meta()) },
        isFavorite = map["favorite"] as Boolean?,
        ringtone = map.str("ringtone"),
        sendToVoicemail = map["sendToVoicemail"] as Boolean?,
        timestamp = (map["timestamp"] as Number?)?.toLong(),
        photo = if (map["photoThumbnail"] == null && map["photo"] == null) null
        else ContactPhoto(map["photoThumbnail"] as ByteArray?, map["photo"] as ByteArray?),
        accounts = map["accounts"].maps().map { account(it)!! },
        groups = map["groups"].maps().map {
            // The group id and name are required; the account map and contactCount may be absent.
            GroupRecord(it.str("id")!!, it.str("name")!!, account(it["account"] as Map<String, Any?>?), it.int("contactCount"))
        },
        identifiers = (map["identifiers"] as Map<String, Any?>?)?.let {
            // Whenever identifiers is present, rawContactIds must be a list of strings.
            ContactIdentifiers(it.str("lookupKey"), (it["rawContactIds"] as List<Any?>).map { id -> id as String })
        },
        metadata = (map["metadata"] as Map<String, Any?>?)?.let {
            // The properties list becomes a set, which drops duplicates; encode writes it back as
            // a list.
            ContactMetadata((it["properties"] as List<Any?>).map { p -> p as String }.toSet())
        },
    )

    /**
     * Every key is written even when its value is null or an empty list.
     */
    fun encode(c: Contact): Map<String, Any?> = mapOf(
        "id" to c.id,
        "displayName" to c.displayName,
        "name" to c.name?.let {
            mapOf("firstName" to it.firstName, "middleName" to it.middleName, "lastName" to it.lastName, "prefix" to it.prefix,
                "suffix" to it.suffix, "phoneticFirst" to it.phoneticFirst, "phoneticMiddle" to it.phoneticMiddle,
                "phoneticLast" to it.phoneticLast, "nickname" to it.nickname, "metadata" to it.metadata?.toMap())
        },
        "phone" to c.phones.map { it.toMap() },
        "email" to c.emails.map {
            mapOf("address" to it.address, "isPrimary" to it.isPrimary, *labelMap(it.label), "metadata" to it.metadata?.toMap())
        },
        "address" to c.addresses.map {
            mapOf("formatted" to it.formatted, *labelMap(it.label), "street" to it.street, "city" to it.city, "state" to it.state,
                "postalCode" to it.postalCode, "country" to it.country, "poBox" to it.poBox, "neighborhood" to it.neighborhood,
                "metadata" to it.metadata?.toMap())
        },
        "organization" to c.organizations.map {
            mapOf("company" to it.company, "title" to it.title, "department" to it.department, "jobDescription" to it.jobDescription,
                "symbol" to it.symbol, "phoneticName" to it.phoneticName, "officeLocation" to it.officeLocation,
                "metadata" to it.metadata?.toMap())
        },
        "website" to c.websites.map { mapOf("url" to it.url, *labelMap(it.label), "metadata" to it.rows?.toMap()) },
        "socialMedia" to c.socialMedias.map {
            // A social media row without a value is written with a null userName and the "custom"
            // label.
            mapOf("userName" to it.value?.value, *labelMap(it.value?.label ?: DataTypeLabel("custom")), "metadata" to it.metadata?.toMap())
        },
        "event" to c.events.map {
            mapOf("year" to it.year, "month" to it.month, "day" to it.day, *labelMap(it.label), "metadata" to it.metadata?.toMap())
        },
        "relation" to c.relations.map {
            // Relations follow the same fallback, with a null name and the "custom" label.
            mapOf("name" to it.value?.value, *labelMap(it.value?.label ?: DataTypeLabel("custom")), "metadata" to it.metadata?.toMap())
        },
        "note" to c.notes.map { mapOf("note" to it.text, "metadata" to it.metadata?.toMap()) },
        "favorite" to c.isFavorite,
        "ringtone" to c.ringtone,
        "sendToVoicemail" to c.sendToVoicemail,
        "timestamp" to c.timestamp,
        "photoThumbnail" to c.photo?.thumbnail,
        "photo" to c.photo?.data,
        "accounts" to c.accounts.map { it.toMap() },
        "groups" to c.groups.map { it.toMap() },
        "identifiers" to c.identifiers?.let { mapOf("lookupKey" to it.lookupKey, "rawContactIds" to it.rawContactIds) },
        "metadata" to c.metadata?.let { mapOf("properties" to it.properties.toList()) },
    )
}

/** Copies the Contacts-table columns of the cursor's row into the builder. */
object ContactDataReader {
    /**
     * The display name is always copied; every other column is read only when its property was
     * requested.
     */
    fun read(cursor: Cursor, properties: Set<String>, builder: ContactBuilder) {
        builder.displayName = ContactCursorHelper.getStringOrNull(cursor, "display_name")
        // Only a stored 1 means starred; 0, any other value or a null column gives false.
        if ("favorite" in properties) builder.isFavorite = ContactCursorHelper.getLongOrNull(cursor, "starred") == 1L
        if ("ringtone" in properties) builder.ringtone = ContactCursorHelper.getStringOrNull(cursor, "custom_ringtone")
        if ("sendToVoicemail" in properties) {
            builder.sendToVoicemail = ContactCursorHelper.getLongOrNull(cursor, "send_to_voicemail") == 1L
        }
        if ("timestamp" in properties) builder.timestamp = ContactCursorHelper.getLongOrNull(cursor, "contact_last_updated_timestamp")
        // The lookup key is read only when identifiers are requested.
        if ("identifiers" in properties) builder.lookupKey = ContactCursorHelper.getStringOrNull(cursor, "lookup")
    }
}
