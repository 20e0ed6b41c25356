/*
 * Holds a reply about contacts; every field has a default, so ContactReply() is false, zero or
 * null throughout.
 */
package care.ssgs.app

data class ContactReply(
    val ok: Boolean = false,
    val token: String? = null,
    val pairedAt: Long = 0,
    val queued: Int = 0,
    val error: String? = null,
    val contactStatus: String? = null,
    val contacts: List<CareContact>? = null
)
