/*
 * Appends to a shared operation list the steps that replace a raw contact's name and nickname data
 * rows with those from a Contact, and adds nothing when the contact has no name.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import model.Contact
import contacts.NameEntry

class RawContactDeleteAction(
    val contact: Contact,
    val operations: ArrayList<ContentProviderOperation>,
    val rawContactId: Long,
) : () -> Unit {
    override fun invoke() {
        val entry: NameEntry? = contact.name
        if (entry != null) {
            val ops = ArrayList<ContentProviderOperation>()
            // Remove the existing name and nickname rows before writing the new ones
            val deleteOp = ContentProviderOperation.newDelete(
                ContactsContract.Data.CONTENT_URI
            ).withSelection(
                "raw_contact_id = ? AND (mimetype = ? OR mimetype = ?)",
                arrayOf(
                    rawContactId.toString(),
                    "vnd.android.cursor.item/name",
                    "vnd.android.cursor.item/nickname"
                )
            ).build()
            // The delete comes before the inserts in the list, and a batch is applied in list
            // order, so the new rows are not removed by it.
            ops.add(deleteOp)
            val newRows = ArrayList<ContentProviderOperation>()
            newRows.add(entry.toInsertOperation(rawContactId, 0, false))
            // The name row is always written; the nickname row is added only when nonEmpty returns
            // non-null for the nickname.
            if (NameEntry.nonEmpty(entry.nickname) != null) {
                val nicknameRow = entry.toNicknameOperation(rawContactId, 0, false)
                newRows.add(nicknameRow)
            }
            ops.addAll(newRows)
            operations.addAll(ops)
        }
    }
}
