/*
 * Records one dose occurrence, starting as pending with no recorded time.
 */
package care.ssgs.app

/**
 * DayOrder uses snoozedUntil, when set, instead of scheduledAt to order and gate the dose.
 */
data class DoseEvent(val id: String, val scheduledDoseId: String, val scheduledAt: Long, val recordedAt: Long? = null,
                     val status: String = "pending", val actualQuantity: Double = 0.0, val notes: String = "",
                     val snoozedUntil: Long? = null, val notifiedAt: Long? = null, val label: String = "")
