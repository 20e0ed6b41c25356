/*
 * Holds one patient's medication as an immutable value, tied to its patient by patientId.
 */
package care.ssgs.app

/**
 * Omitting id calls uid() for each new instance, while copy() keeps the existing id.
 */
data class Medication(val id: String = uid(), val patientId: String, val genericName: String,
                      val localizedName: String = "", val strength: String,
                      val dosageUnit: String = "tablet", val route: String = "oral",
                      val instructions: String = "", val active: Boolean = true,
                      val verificationStatus: String = "pending", val dispensed: Int = 0,
                      val minIntervalHours: Double = 0.0, val dailyLimit: Double = 0.0)
