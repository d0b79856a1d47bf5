/*
 * Turns a note row into a delete operation: requireDataId reads the id from its metadata, tagged
 * "note", and deleteOperation builds the result.
 */
package app.contacts2

import android.content.ContentProviderOperation
import app.codecs.deleteOperation
import app.codecs.requireDataId
import contacts.NoteRow

class NoteDeleteMapper : Function1<NoteRow, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = NoteDeleteMapper()
  }

  override fun invoke(noteRow: NoteRow): ContentProviderOperation {
    val dataId = requireDataId(noteRow.metadata, "note")
    return deleteOperation(dataId)
  }
}
