/*
 * Holds one reminder as an immutable value; only patientId, title and scheduledAt are required,
 * and copy() keeps the existing id.
 */
package care.ssgs.app

data class Reminder(
    val id: String = uid(),
    val patientId: String,
    val title: String,
    val category: String = "general",
    val scheduledAt: Long,
    val recurrenceRule: String = "once",
    val status: String = "pending",
    val notes: String = "",
    val enabled: Boolean = false,
    val endDate: String = "",
    val advanceHours: Int = 0
)
