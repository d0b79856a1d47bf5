/*
 * Translates between contact-type names and the integer types the contacts provider stores, with
 * one TypeHolder object per data kind. toTypeAndLabel maps a name to a type and label for writes,
 * and pairOf does the same. labelOf goes back from a stored type to a name for reads. Each names
 * list needs a "custom" entry, because both directions fall back to it.
 */
package contacttypes

import contactlabels.DataTypeLabel

/**
 * Maps a type name to the provider's TYPE value (its position in [names] plus [first]) and back.
 * An unknown name is stored as the custom type with the name as its label.
 */
open class TypeHolder(private val names: List<String>, private val first: Int = 0) {
    fun toTypeAndLabel(type: String, label: String?): Pair<Int, String?> {
        val index = names.indexOf(type)
        return when {
            index < 0 -> (names.indexOf("custom") + first) to (label ?: type)
            type == "custom" -> (index + first) to label
            else -> (index + first) to null
        }
    }

    fun pairOf(type: String, label: String?): Pair<Int, String?> = toTypeAndLabel(type, label)

    fun labelOf(type: Int?, label: String?): DataTypeLabel {
        // A null type and an out-of-range type both read as custom. Example with SocialTypeHolder
        // (first -1): type 3 gives index 4, "skype", with the label dropped, and type -1 gives
        // "custom" with its label kept.
        val name = names.getOrNull((type ?: names.indexOf("custom") + first) - first) ?: "custom"
        return DataTypeLabel(name, if (name == "custom") label else null)
    }
}

object PhoneTypeHolder : TypeHolder(listOf("custom", "home", "mobile", "work", "faxWork", "faxHome", "pager", "other",
    "callback", "car", "companyMain", "isdn", "main", "otherFax", "radio", "telex", "ttyTdd", "workMobile",
    "workPager", "assistant", "mms"))

object EmailTypeHolder : TypeHolder(listOf("custom", "home", "work", "other", "mobile"))

object AddressTypeHolder : TypeHolder(listOf("custom", "home", "work", "other"))

object EventTypeHolder : TypeHolder(listOf("custom", "anniversary", "other", "birthday"))

object RelationTypeHolder : TypeHolder(listOf("custom", "assistant", "brother", "child", "domesticPartner", "father",
    "friend", "manager", "mother", "parent", "partner", "referredBy", "relative", "sister", "spouse"))

object WebsiteTypeHolder : TypeHolder(listOf("custom", "homepage", "blog", "profile", "home", "work", "ftp", "other"))

/** Instant-messaging protocols (Im.PROTOCOL, custom is -1). */
object SocialTypeHolder : TypeHolder(listOf("custom", "aim", "msn", "yahoo", "skype", "qq", "googleTalk", "icq",
    "jabber", "netMeeting"), -1)
