/*
 * Builds an update for one event row in ContactsContract.Data, picked by the numeric data id in
 * metadata. It rewrites START_DATE from formatDate and applies the type and label from
 * EventTypeHolder.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import app.codecs.withTypeLabel
import contacts.EventEntry
import contacttypes.EventTypeHolder

class EventUpdateMapper : Function1<EventEntry, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = EventUpdateMapper()
  }

  override fun invoke(eventEntry: EventEntry): ContentProviderOperation {
    val contactsType = EventTypeHolder.toTypeAndLabel(eventEntry.label.type, eventEntry.label.label)

    // A null or non-numeric id throws IllegalStateException before the builder is made, while "05"
    // becomes "5".
    val dataId = eventEntry.metadata?.dataId?.toLongOrNull()?.toString() ?: throw IllegalStateException("Cannot update event without dataId in metadata")
    val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data._ID} = ?", arrayOf<String>(dataId))
    builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, eventEntry.formatDate())
    withTypeLabel(builder, contactsType)
    return builder.build()
  }
}
