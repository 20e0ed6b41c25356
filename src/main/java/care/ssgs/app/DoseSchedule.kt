/*
 * Describes how much of a medication to take, and when.
 */
package care.ssgs.app

/**
 * With type "meal" and a blank scheduledTime, DayOrder places doses by mealRelation.
 */
data class DoseSchedule(val id: String = uid(), val medicationId: String, val treatmentPlanId: String, val quantity: Double,
                        val scheduledTime: String, val scheduleType: String = "daily", val startDate: String,
                        val endDate: String, val mealRelation: String = "", val enabled: Boolean = true)
