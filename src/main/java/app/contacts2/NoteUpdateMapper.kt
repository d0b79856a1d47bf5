/*
 * Builds an update that sets the NOTE column of one ContactsContract.Data row to the note text as
 * given, picking the row by the data id in metadata.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import contacts.NoteRow

class NoteUpdateMapper : Function1<NoteRow, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = NoteUpdateMapper()
  }

  override fun invoke(noteRow: NoteRow): ContentProviderOperation {
    // A missing or non-numeric id throws IllegalStateException.
    val dataId = noteRow.metadata?.dataId?.toLongOrNull()?.toString() ?: throw IllegalStateException("Cannot update note without dataId in metadata")
    val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data._ID} = ?", arrayOf<String>(dataId))
    builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, noteRow.text)
    return builder.build()
  }
}
