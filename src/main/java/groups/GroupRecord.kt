package groups

import accounts.AccountInfo

/** A contact group (a Groups row); contactCount is null when not read. */
data class GroupRecord(val id: String, val title: String, val account: AccountInfo?, val contactCount: Int?) {
    fun toMap(): Map<String, Any?> =
        mapOf("id" to id, "name" to title, "account" to account?.toMap(), "contactCount" to contactCount)
}
