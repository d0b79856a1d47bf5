/*
 * Drives the contacts channel end to end through the harness: adding with every field, bulk add
 * split into provider batches, listing with filter, account and limit, lookup-key fetch, updates
 * that change, remove and append rows, metadata validation errors, and chunked deletes. Each test
 * builds argument maps shaped like Dart's, calls ok or err, and reads results back through
 * getContact. Provider.batches and the shadow resolver's delete statements show how the work was
 * split.
 */
package app.contacts

import app.contacts2.ContactProjections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsPluginTest : ContactsHarness() {
    /**
     * Every known property, so get fetches whole contacts.
     */
    private val all = ContactProjections.ALL_PROPERTIES.toList()
    private val photo = byteArrayOf(1, 2, 3)
    /**
     * The address street is padded with spaces and the second event has no year; the first test
     * checks both, trimmed and null.
     */
    private val full = mapOf(
        "name" to mapOf("firstName" to "Ann", "lastName" to "Lee", "nickname" to "Annie"),
        "phone" to listOf(mapOf("number" to "555-0101", "label" to "work")),
        "email" to listOf(mapOf("address" to "ann@example.com", "label" to "custom", "customLabel" to "club")),
        "address" to listOf(mapOf("street" to " 1 Main St ", "city" to "Springfield", "label" to "home")),
        "organization" to listOf(mapOf("company" to "Acme", "title" to "Boss")),
        "website" to listOf(mapOf("url" to "https://ann.example", "label" to "blog")),
        "socialMedia" to listOf(mapOf("userName" to "ann_l", "label" to "skype")),
        "event" to listOf(mapOf("year" to 1990, "month" to 3, "day" to 7, "label" to "birthday"),
            mapOf("month" to 12, "day" to 24, "label" to "anniversary")),
        "relation" to listOf(mapOf("name" to "Bob", "label" to "spouse")),
        "note" to listOf(mapOf("note" to "hello")),
        "favorite" to true, "ringtone" to "content://media/internal/audio/media/1", "sendToVoicemail" to true,
        "photo" to photo,
    )

    @Suppress("UNCHECKED_CAST")
    private fun rows(c: Map<String, Any?>, key: String) = c[key] as List<Map<String, Any?>>

    @Test
    fun addsOneContactWithEveryFieldAndReadsItBack() {
        val id = ok("addContact", mapOf("contact" to full, "account" to mapOf("type" to "com.test", "name" to "me")))
        val c = get(id, *all.toTypedArray())
        assertEquals("Ann Lee", c["displayName"])
        // Only String values of the name map are compared, so other name entries in the reply do
        // not matter.
        assertEquals(mapOf("firstName" to "Ann", "lastName" to "Lee", "nickname" to "Annie"),
            (c["name"] as Map<*, *>).filterValues { it is String })
        assertEquals("555-0101" to "work", rows(c, "phone")[0].let { it["number"] to it["label"] })
        assertEquals("club", rows(c, "email")[0]["customLabel"])
        assertEquals("1 Main St", rows(c, "address")[0]["street"])
        assertEquals("Acme", rows(c, "organization")[0]["company"])
        assertEquals("blog", rows(c, "website")[0]["label"])
        assertEquals("ann_l" to "skype", rows(c, "socialMedia")[0].let { it["userName"] to it["label"] })
        // The year-less anniversary comes back with a null year.
        assertEquals(listOf(1990, null), rows(c, "event").map { it["year"] })
        assertEquals("spouse", rows(c, "relation")[0]["label"])
        assertEquals("hello", rows(c, "note")[0]["note"])
        assertEquals(listOf(true, "content://media/internal/audio/media/1", true),
            listOf(c["favorite"], c["ringtone"], c["sendToVoicemail"]))
        // Bytes written as photo are read back under photoThumbnail.
        assertArrayEquals(photo, c["photoThumbnail"] as ByteArray)
        assertEquals(listOf(mapOf("type" to "com.test", "name" to "me")), c["accounts"])
    }

    @Test
    fun bulkAddRepliesIdsInInputOrderAcrossBatchesOf200() {
        // Contacts here carry no account, so each is expected to land in this default account
        // (checked below).
        android.provider.ContactsContract.Settings.setDefaultAccount(resolver, android.accounts.Account("dflt", "com.test"))
        val phones = { n: Int -> (1..n).map { mapOf("number" to "555-$it") } }
        // Four contacts with 90, 90, 90 and 250 phone rows.
        val contacts = listOf(90, 90, 90, 250).mapIndexed { i, n -> mapOf("name" to mapOf("firstName" to "C$i"), "phone" to phones(n)) }
        val ids = ok("bulkAdd", mapOf("contacts" to contacts)) as List<*>
        // The expected split means each contact costs its phones plus two operations (90 to 92,
        // 250 to 252). Two contacts share 184 because a third would reach 276, which is over 200.
        // The 250-phone contact is not split and stays whole at 252.
        assertEquals(listOf(184, 92, 252), provider.batches)
        assertEquals(4, ids.size)
        ids.forEachIndexed { i, id ->
            val c = get(id, "name", "phone")
            assertEquals("C$i", c["displayName"])
            // Phone rows are compared by number and order only.
            assertEquals(contacts[i]["phone"], rows(c, "phone").map { mapOf("number" to it["number"]) })
            assertEquals(listOf(mapOf("type" to "com.test", "name" to "dflt")), c["accounts"])
        }
    }

    @Test
    fun getsAllWithFilterAccountAndLimitAndOneByLookup() {
        val a = ok("addContact", mapOf("contact" to mapOf("name" to mapOf("firstName" to "Zed")), "account" to mapOf("type" to "t", "name" to "x")))
        ok("addContact", mapOf("contact" to mapOf("name" to mapOf("firstName" to "Amy"))))
        ok("addContact", mapOf("contact" to mapOf("name" to mapOf("firstName" to "Abe"))))
        val names = { args: Map<String, Any?> -> (ok("getAllContacts", args) as List<*>).map { (it as Map<*, *>)["displayName"] } }
        // Without filters, results come back sorted by display name.
        assertEquals(listOf("Abe", "Amy", "Zed"), names(mapOf("properties" to listOf("name"))))
        assertEquals(listOf("Abe", "Amy"), names(mapOf("filter" to mapOf("displayName" to "A"))))
        // The limit applies after sorting, so only Abe remains.
        assertEquals(listOf("Abe"), names(mapOf("limit" to 1)))
        // Only Zed was added with account t/x.
        assertEquals(listOf("Zed"), names(mapOf("account" to mapOf("type" to "t", "name" to "x"))))
        val ids = get(a, "identifiers")["identifiers"] as Map<*, *>
        // In lookup mode, id is the lookup key, and the raw contact ids, which are read back as
        // strings, are sent as Longs.
        val byLookup = ok("getContact", mapOf("id" to ids["lookupKey"], "lookup" to true, "properties" to listOf("name"),
            "rawContactIds" to (ids["rawContactIds"] as List<*>).map { (it as String).toLong() })) as Map<*, *>
        assertEquals(a, byLookup["id"])
        assertEquals("Contact with ID 999 not found", err("getContact", mapOf("id" to "999")))
    }

    @Test
    fun updatesChangedRemovedAndNewRowsNameAndPhoto() {
        val id = ok("addContact", mapOf("contact" to full))
        // A full fetched copy, metadata included, since update rejects contacts without it.
        val c = get(id, *all.toTypedArray()).toMutableMap()
        c["name"] = mapOf("firstName" to "Anna")
        // The existing phone row keeps its metadata but gets a new number, so it is updated in
        // place.
        c["phone"] = rows(c, "phone").map { it + ("number" to "555-9999") }
        // An empty list removes every email row.
        c["email"] = emptyList<Any>()
        // The appended address has no metadata, so it is inserted as a new row.
        c["address"] = rows(c, "address") + mapOf("city" to "Shelbyville", "label" to "work")
        c["photo"] = null
        c["photoThumbnail"] = null
        c["favorite"] = false
        ok("updateContact", mapOf("contact" to c))
        val u = get(id, *all.toTypedArray())
        assertEquals("Anna", u["displayName"])
        assertEquals(listOf("555-9999"), rows(u, "phone").map { it["number"] })
        // Unchanged row metadata shows that the phone row was updated rather than replaced.
        assertEquals(rows(c, "phone")[0]["metadata"], rows(u, "phone")[0]["metadata"])
        assertEquals(emptyList<Any>(), u["email"])
        assertEquals(listOf("Springfield", "Shelbyville"), rows(u, "address").map { it["city"] })
        assertNull(u["photoThumbnail"])
        assertEquals(false, u["favorite"])
        val phones = (1..250).map { mapOf("number" to "$it") }
        // 250 phones plus one more operation come out as batches of 200 and 51, so updates are
        // split at 200 operations.
        ok("updateContacts", mapOf("contacts" to listOf(u + ("photo" to photo) + ("phone" to phones))))
        assertEquals(listOf(200, 51), provider.batches.takeLast(2))
        assertEquals(250, rows(get(id, "phone"), "phone").size)
        assertArrayEquals(photo, get(id, "photoThumbnail")["photoThumbnail"] as ByteArray)
    }

    @Test
    fun updateChecksMetadataAndMissingContacts() {
        val id = ok("addContact", mapOf("contact" to mapOf("name" to mapOf("firstName" to "A"))))
        val fetched = get(id, "name")
        // Two invalid shapes: one with no metadata and one whose metadata lists no properties.
        val noMeta = fetched - "metadata"
        val noProps = fetched + ("metadata" to mapOf("properties" to emptyList<String>()))
        // updateContact and updateContacts must give the same validation messages.
        for (method in listOf("updateContact", "updateContacts")) {
            val arg = { c: Map<String, Any?> -> if (method == "updateContact") mapOf("contact" to c) else mapOf("contacts" to listOf(c)) }
            assertEquals("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.",
                err(method, arg(noMeta)))
            assertEquals("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.",
                err(method, arg(noProps)))
        }
        // The two contacts were fetched with different property sets (name against phone).
        assertEquals("All contacts must have the same set of properties in metadata. All contacts must be fetched with the same properties parameter.",
            err("updateContacts", mapOf("contacts" to listOf(fetched, get(id, "phone")))))
        // The unknown-id message is plural for updateContacts and singular for updateContact.
        assertEquals("No raw contacts found for contact(s): 999", err("updateContacts", mapOf("contacts" to listOf(fetched + ("id" to "999")))))
        assertEquals("No raw contacts found for contact: 999", err("updateContact", mapOf("contact" to fetched + ("id" to "999"))))
    }

    @Test
    fun deletesOneAndManyInChunks() {
        val ids = (1..3).map { ok("addContact", mapOf("contact" to mapOf("name" to mapOf("firstName" to "N$it")))) }
        // An empty id list succeeds with a null result.
        assertNull(ok("deleteContacts", mapOf("ids" to emptyList<String>())))
        ok("deleteContact", mapOf("id" to ids[0]))
        // 951 unknown ids plus the two remaining real ones make 953, sent as 900 and then 53
        // selection args.
        ok("deleteContacts", mapOf("ids" to (1000..1950).map { "$it" } + ids.drop(1)))
        // mapNotNull drops statements without selection args, so the single deleteContact adds no
        // entry here.
        assertEquals(listOf(900, 53), shadowOf(resolver).deleteStatements.mapNotNull { it.selectionArgs?.size })
        assertEquals(emptyList<Any>(), ok("getAllContacts"))
    }
}
