/*
 * Dispatches calls on the contacts method channel. The method name's position in METHODS becomes a
 * mode number, and a new ContactsPlugin built with that mode and the shared executor handles the
 * call. Names not in the list are answered as not implemented.
 */
package app.contacts

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executors

/** The contacts plugin's method channel: each method name selects a [ContactsPlugin] mode. */
class ContactsChannel(private val context: Context) : MethodCallHandler {
    /**
     * One single-thread executor is handed to every ContactsPlugin this handler creates, so
     * anything they submit to it runs one task at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onMethodCall(call: MethodCall, sink: Result) {
        // indexOf gives -1 for an unknown name; for example, "getContact" gives mode 5.
        val mode = METHODS.indexOf(call.method)
        if (mode < 0) sink.notImplemented() else ContactsPlugin(context, executor, mode).handle(call, sink)
    }

    /**
     * The order of METHODS is the mode numbering, so inserting or moving a name shifts every later
     * mode.
     */
    companion object {
        const val CHANNEL = "com.morna.hubmy/contacts"

        /** By mode. */
        val METHODS = listOf(
            "bulkAdd", "addContact", "deleteContacts", "deleteContact", "getAllContacts", "getContact",
            "updateContacts", "updateContact", "addContactsToGroup", "createGroup", "deleteGroup", "listGroups",
            "listContactGroups", "getGroup", "removeContactsFromGroup", "renameGroup", "openAppSettings", "getProfile",
            "getRingtones", "getDefaultRingtoneUri", "getRingtone", "setDefaultRingtone", "getSimContacts", "getAccounts",
            "getDefaultAccount", "setDefaultAccount", "blockNumbers", "getBlockedNumbers", "canBlockNumbers", "isBlocked",
        )
    }
}
