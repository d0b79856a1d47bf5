/*
 * Drives contact-related method calls through ContactsHarness. ok is used where a call must
 * succeed and yields its result; err is used where it must fail and yields the error message. The
 * tests cover groups, the user profile, ringtones, SIM contacts, accounts, number blocking and
 * opening app settings. Each first seeds Robolectric's content resolver or a system-service
 * shadow, then checks both the reply and the side effect through the platform API.
 */
package app.contacts

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ContactsExtrasTest : ContactsHarness() {
    /**
     * Adds a contact with only a first name, optionally under an account map of type and name, and
     * returns its id as a String.
     */
    private fun add(first: String, account: Map<String, String>? = null) =
        ok("addContact", mapOf("contact" to mapOf("name" to mapOf("firstName" to first)), "account" to account)) as String

    @Test
    fun groupsLifecycle() {
        val acct = mapOf("type" to "t", "name" to "x")
        val g = ok("createGroup", mapOf("name" to "Friends", "account" to acct)) as Map<*, *>
        // A new group reports its id, name and account, with a contactCount of 0.
        assertEquals(mapOf("id" to g["id"], "name" to "Friends", "account" to acct, "contactCount" to 0), g)
        // Without an account argument, the group's account is null.
        assertNull((ok("createGroup", mapOf("name" to "Loose")) as Map<*, *>)["account"])
        val a = add("A", acct)
        val b = add("B", mapOf("type" to "t", "name" to "other"))
        ok("addContactsToGroup", mapOf("groupId" to g["id"], "contactIds" to listOf(a)))
        // b's raw contact is under account t/other, so a group in account t/x finds nothing to
        // add.
        assertEquals("No raw contacts found for contact: $b matching group account: t/x",
            err("addContactsToGroup", mapOf("groupId" to g["id"], "contactIds" to listOf(b))))
        // An empty id list succeeds with null even for an unknown group. Only a non-empty list
        // makes the call fail on the missing group.
        assertNull(ok("addContactsToGroup", mapOf("groupId" to "999", "contactIds" to emptyList<String>())))
        assertEquals("Group not found: 999", err("addContactsToGroup", mapOf("groupId" to "999", "contactIds" to listOf(a))))
        val titles = { args: Map<String, Any?> -> (ok("listGroups", args) as List<*>).map { (it as Map<*, *>)["name"] to it["contactCount"] } }
        // Without withContactCount the counts are null. Filtering by account keeps only Friends,
        // whose count is now 1.
        assertEquals(listOf("Friends" to null, "Loose" to null), titles(emptyMap()))
        assertEquals(listOf("Friends" to 1), titles(mapOf("accounts" to listOf(acct), "withContactCount" to true)))
        ok("renameGroup", mapOf("groupId" to g["id"], "name" to "Pals"))
        // Renaming an unknown id is reported as an error rather than ignored.
        assertEquals("Group not found or could not be updated", err("renameGroup", mapOf("groupId" to "999", "name" to "n")))
        assertEquals(listOf("Pals"), (ok("listContactGroups", mapOf("contactId" to a)) as List<*>).map { (it as Map<*, *>)["name"] })
        assertEquals(1, (ok("getGroup", mapOf("groupId" to g["id"], "withContactCount" to true)) as Map<*, *>)["contactCount"])
        // The contact's map from get carries its groups, and the rename shows up there too.
        assertEquals("Pals", ((get(a, "name")["groups"] as List<*>)[0] as Map<*, *>)["name"])
        ok("removeContactsFromGroup", mapOf("groupId" to g["id"], "contactIds" to listOf(a)))
        assertEquals(emptyList<Any>(), ok("listContactGroups", mapOf("contactId" to a)))
        // A non-numeric id fails the format check. A numeric but unknown id fails at delete.
        assertEquals("Invalid group ID format", err("deleteGroup", mapOf("groupId" to "abc")))
        assertEquals("Group not found or could not be deleted", err("deleteGroup", mapOf("groupId" to "999")))
        ok("deleteGroup", mapOf("groupId" to g["id"]))
        // getGroup on a deleted id answers null, not an error.
        assertNull(ok("getGroup", mapOf("groupId" to g["id"])))
    }

    @Test
    fun profileWithRequestedPropertiesOrNull() {
        // With no profile rows yet, getProfile answers null.
        assertNull(ok("getProfile"))
        // One profile raw contact is created, then a structured name with its given name in data2
        // and a phone with its number in data1.
        val raw = resolver.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, ContentValues())!!
        for ((mime, value) in listOf("name" to "Me", "phone_v2" to "555-0000")) {
            resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("raw_contact_id", raw.lastPathSegment!!.toLong())
                put("mimetype", "vnd.android.cursor.item/$mime")
                put(if (mime == "name") "data2" else "data1", value)
            })
        }
        val p = ok("getProfile", mapOf("properties" to listOf("name"))) as Map<*, *>
        // Asking only for name leaves phone as an empty list even though a phone row exists.
        // displayName comes from the given name.
        assertEquals("Me" to emptyList<Any>(), p["displayName"] to p["phone"])
        // Without properties, the phone is included.
        assertEquals(listOf("555-0000"), ((ok("getProfile") as Map<*, *>)["phone"] as List<*>).map { (it as Map<*, *>)["number"] })
        // The profile contact is not listed among ordinary contacts.
        assertEquals(emptyList<Any>(), ok("getAllContacts"))
    }

    @Test
    fun ringtonesListGetDefaultAndSetDefault() {
        // Two internal audio rows are inserted, one flagged is_ringtone and one is_notification,
        // and their content uris are kept as strings.
        val uris = listOf("Bell" to "is_ringtone", "Ding" to "is_notification").map { (title, kind) ->
            resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ContentValues().apply {
                put("title", title)
                put("_display_name", "$title.ogg")
                put(kind, 1)
            }).toString()
        }
        // Filtered to ringtones, only Bell comes back, as a map holding just its uri.
        assertEquals(listOf(mapOf("uri" to uris[0])), ok("getRingtones", mapOf("type" to "ringtone")))
        val listed = ok("getRingtones", mapOf("withMetadata" to true)) as List<*>
        // With no type and withMetadata, both rows are listed in insertion order with their
        // titles.
        assertEquals(listOf("Bell", "Ding"), listed.map { (it as Map<*, *>)["title"] })
        val one = ok("getRingtone", mapOf("ringtoneUri" to uris[1])) as Map<*, *>
        assertEquals("Ding" to "Ding.ogg", one["title"] to (one["metadata"] as Map<*, *>)["displayName"])
        // The notification default is answered as the settings' default notification uri, in
        // string form.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), ok("getDefaultRingtoneUri", mapOf("type" to "notification")))
        ok("setDefaultRingtone", mapOf("type" to "ringtone", "ringtoneUri" to uris[0]))
        // The new default is read back through RingtoneManager, so the call wrote the system
        // setting.
        assertEquals(Uri.parse(uris[0]), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))
    }

    @Test
    fun simContactsFallBackToNumberAndSkipEmptyRows() {
        // Three SIM rows are inserted: one named, one with only a number, and one empty.
        for ((name, number) in listOf("Sim A" to "111", "" to "222", "" to "")) {
            resolver.insert(Uri.parse("content://icc/adn"), ContentValues().apply { put("name", name); put("number", number) })
        }
        val sims = (ok("getSimContacts") as List<*>).map { it as Map<*, *> }
        // The number-only row uses its number as its display name, and the empty row is left out.
        assertEquals(listOf("Sim A", "222"), sims.map { it["displayName"] })
        // SIM numbers are labelled mobile.
        assertEquals("mobile", ((sims[0]["phone"] as List<*>)[0] as Map<*, *>)["label"])
    }

    @Test
    fun accountsListDefaultAndSetDefault() {
        shadowOf(AccountManager.get(activity)).addAccount(Account("me", "com.t"))
        assertEquals(listOf(mapOf("type" to "com.t", "name" to "me")), ok("getAccounts"))
        // There is no default account until one is set through ContactsContract.Settings.
        assertNull(ok("getDefaultAccount"))
        ContactsContract.Settings.setDefaultAccount(resolver, Account("me", "com.t"))
        assertEquals(mapOf("type" to "com.t", "name" to "me"), ok("getDefaultAccount"))
        ok("setDefaultAccount")
        // On the current SDK level, setDefaultAccount starts the system screen for picking the
        // default account.
        assertEquals(ContactsContract.Settings.ACTION_SET_DEFAULT_ACCOUNT, shadowOf(activity.application).nextStartedActivity.action)
        // SDK_INT is forced to 32 to reach the version check. finally puts 35 back even if the
        // assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            assertEquals("Only available on Android 13+ (API 33+)", err("setDefaultAccount"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun blocksInE164AndChecks() {
        val phone = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // The SIM country picks the region for parsing, so US turns "(650) 253-0000" into
        // +16502530000.
        phone.setSimCountryIso("us")
        ok("blockNumbers", mapOf("numbers" to listOf("(650) 253-0000")))
        // With an empty SIM country, the network country, GB, is used: "020 7946 0018" becomes
        // +442079460018.
        phone.setSimCountryIso("")
        phone.setNetworkCountryIso("gb")
        ok("blockNumbers", mapOf("numbers" to listOf("020 7946 0018")))
        assertEquals(listOf(mapOf("number" to "(650) 253-0000", "normalizedNumber" to "+16502530000"),
            mapOf("number" to "020 7946 0018", "normalizedNumber" to "+442079460018")),
            (ok("getBlockedNumbers") as List<*>).map { (it as Map<*, *>).filterKeys { k -> k == "number" || k == "normalizedNumber" } })
        // A number written differently still matches through its normalized form.
        assertEquals(true, ok("isBlocked", mapOf("number" to "650-253-0000")))
        assertEquals(false, ok("isBlocked", mapOf("number" to "555-1212")))
        assertEquals(true, ok("canBlockNumbers"))
    }

    @Test
    fun opensAppSettingsThenReplies() {
        // The reply is null once the app's own details screen is started, with a package: uri
        // naming the app.
        assertNull(ok("openAppSettings"))
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.morna.hubmy", started.action to started.dataString)
    }
}
