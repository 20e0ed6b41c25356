/*
 * Holds one vaccination dose for a patient; id defaults to uid(), optional fields to empty
 * strings.
 */
package care.ssgs.app

data class VaccinationRecord(
    val id: String = uid(),
    val patientId: String,
    val vaccineName: String,
    val administeredAt: Long,
    val facility: String,
    val verified: Boolean,
    val nextDueDate: String = "",
    val notes: String = ""
)
