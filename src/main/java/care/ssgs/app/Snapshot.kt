/*
 * Groups every entity list into one immutable value, tagged with a version number that defaults to
 * 2.
 */
package care.ssgs.app

data class Snapshot(val version: Int = 2, val patients: List<Patient>, val medications: List<Medication>, val plans: List<TreatmentPlan>, val schedules: List<DoseSchedule>, val events: List<DoseEvent>, val reminders: List<Reminder>, val vaccinations: List<VaccinationRecord>, val audits: List<Audit>)
