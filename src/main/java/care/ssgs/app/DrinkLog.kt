package care.ssgs.app

import java.time.ZoneId

data class DrinkLog(
    val id: String = uid(),
    val patientId: String,
    val name: String,
    val orderedAt: Long,
    val timezone: String,
    val status: String = "drink_ordered",
    val consumedAt: Long? = null,
    val amount: String = "",
    val photoBase64: String? = null,
    val alcohol: Boolean = false,
) {
    fun validate() {
        require(id.isNotBlank() && patientId.isNotBlank() && name.isNotBlank() && name.length <= 200 && amount.length <= 200)
        // The result is discarded: ZoneId.of throws on an unknown or malformed zone, which rejects
        // the log.
        ZoneId.of(timezone)
        photoBase64?.let { require(it.length <= 400_000 && it.matches(Regex("[A-Za-z0-9+/=]*"))) }
        require(status in listOf("drink_ordered", "drink_consumed", "drink_cancelled"))
        require(orderedAt > 0)
        // consumedAt is required, and not earlier than orderedAt, only for drink_consumed; every
        // other status must leave it null.
        require(status == "drink_consumed" && consumedAt != null && consumedAt >= orderedAt
            || status != "drink_consumed" && consumedAt == null)
    }
}
