package accounts

/** The account (type and name) a raw contact or group belongs to. */
data class AccountInfo(val type: String, val name: String) {
    fun toMap(): Map<String, Any?> = mapOf("type" to type, "name" to name)
}
