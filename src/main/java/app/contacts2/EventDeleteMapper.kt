/*
 * Turns an event entry into a delete operation: requireDataId reads the id from its metadata,
 * tagged "event", and deleteOperation builds the result.
 */
package app.contacts2

import android.content.ContentProviderOperation
import app.codecs.deleteOperation
import app.codecs.requireDataId
import contacts.EventEntry

class EventDeleteMapper : Function1<EventEntry, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = EventDeleteMapper()
  }

  override fun invoke(eventEntry: EventEntry): ContentProviderOperation {
    val dataId = requireDataId(eventEntry.metadata, "event")
    return deleteOperation(dataId)
  }
}
