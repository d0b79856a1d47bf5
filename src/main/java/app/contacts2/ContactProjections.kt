/*
 * Turns a set of requested property names into what a contacts query needs: the columns to read
 * from contacts, the columns to read from data rows, and the MIME types that select those data
 * rows. Each builder checks the same property names on its own, so passing one set to all three
 * keeps the columns and MIME filter in step.
 */
package app.contacts2

import adapters.FunctionAdapter

object ContactProjections {
    /**
     * Fifteen names; "identifiers" is not among them, so the lookup column below is added only
     * when a caller asks for it explicitly.
     */
    @JvmField
    val ALL_PROPERTIES = setOf(
        "name", "phone", "email", "address", "organization", "website",
        "socialMedia", "event", "relation", "note", "favorite", "ringtone", "sendToVoicemail", "timestamp",
        "photoThumbnail"
    )

    @JvmStatic
    fun buildContactProjection(properties: Set<String>, includePhoto: Boolean): Array<String> {
        val list = buildList {
            add("_id")
            add("display_name")
            if (properties.contains("favorite"))
            {
                add("starred")
            }
            if (properties.contains("ringtone"))
            {
                add("custom_ringtone")
            }
            if (properties.contains("sendToVoicemail"))
            {
                add("send_to_voicemail")
            }
            if (properties.contains("timestamp"))
            {
                add("contact_last_updated_timestamp")
            }
            if (properties.contains("identifiers"))
            {
                add("lookup")
            }
            // The photo column depends only on includePhoto, not on the properties set.
            if (includePhoto)
            {
                add("photo_thumb_uri")
            }
        }
        return list.toTypedArray()
    }

    @JvmStatic
    fun buildDataProjection(properties: Set<String>): List<String> {
        return buildList {
            add("contact_id")
            add("mimetype")
            add("_id")
            add("raw_contact_id")
            // photoThumbnail is the only property here that adds a single column other than data1.
            if (properties.contains("photoThumbnail"))
            {
                add("data15")
            }
            if (properties.contains("name"))
            {
                addAll(listOf("data4", "data2", "data5", "data3", "data6", "data7", "data9", "data8", "data1"))
            }
            if (properties.contains("phone"))
            {
                addAll(listOf("data1", "data4", "data2", "data3", "is_primary"))
            }
            if (properties.contains("email"))
            {
                addAll(listOf("data1", "data2", "data3", "is_primary"))
            }
            if (properties.contains("address"))
            {
                addAll(listOf("data1", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data2", "data3"))
            }
            if (properties.contains("organization"))
            {
                addAll(listOf("data1", "data4", "data5", "data6", "data7", "data8", "data9"))
            }
            if (properties.contains("website"))
            {
                addAll(listOf("data1", "data2", "data3"))
            }
            if (properties.contains("socialMedia"))
            {
                addAll(listOf("data1", "data5", "data6"))
            }
            if (properties.contains("event"))
            {
                addAll(listOf("data1", "data2", "data3"))
            }
            if (properties.contains("relation"))
            {
                addAll(listOf("data1", "data2", "data3"))
            }
            if (properties.contains("note"))
            {
                add("data1")
            }
        }
    }

    @JvmStatic
    fun buildMimeTypes(properties: Set<String>): Set<String> {
        // Properties stored on the contact itself (favorite, ringtone, sendToVoicemail, timestamp)
        // add no MIME type, so a set holding only those gives an empty result.
        return buildSet {
            if (properties.contains("photoThumbnail"))
            {
                add("vnd.android.cursor.item/photo")
            }
            // A name request also pulls in nickname rows.
            if (properties.contains("name"))
            {
                add("vnd.android.cursor.item/name")
                add("vnd.android.cursor.item/nickname")
            }
            if (properties.contains("phone"))
            {
                add("vnd.android.cursor.item/phone_v2")
            }
            if (properties.contains("email"))
            {
                add("vnd.android.cursor.item/email_v2")
            }
            if (properties.contains("address"))
            {
                add("vnd.android.cursor.item/postal-address_v2")
            }
            if (properties.contains("organization"))
            {
                add("vnd.android.cursor.item/organization")
            }
            if (properties.contains("website"))
            {
                add("vnd.android.cursor.item/website")
            }
            if (properties.contains("socialMedia"))
            {
                add("vnd.android.cursor.item/im")
            }
            if (properties.contains("event"))
            {
                add("vnd.android.cursor.item/contact_event")
            }
            if (properties.contains("relation"))
            {
                add("vnd.android.cursor.item/relation")
            }
            if (properties.contains("note"))
            {
                add("vnd.android.cursor.item/note")
            }
        }
    }

    /**
     * Returns one mapped value per element of the list, in the same order.
     */
    @JvmStatic
    fun <T, R> mapChunked(list: List<T>, mapper: (T) -> R): List<R> {
        val f: (T) -> R = mapper
        // The mapper is wrapped in a FunctionAdapter with 1 before the list is mapped through it.
        return list.map(FunctionAdapter(f, 1))
    }
}
