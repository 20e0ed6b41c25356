/*
 * Records a named plan for a patient; id defaults to uid(), and verificationStatus starts as
 * pending.
 */
package care.ssgs.app

data class TreatmentPlan(val id: String = uid(), val patientId: String, val name: String, val startDate: String, val endDate: String, val verificationStatus: String = "pending")
