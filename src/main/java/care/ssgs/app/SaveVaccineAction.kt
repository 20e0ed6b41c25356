/*
 * Forwards the vaccination record to the repository's vaccine call and does nothing more.
 */
package care.ssgs.app

class SaveVaccineAction(private val activity: MainActivity, private val record: VaccinationRecord) {
    suspend fun run() { activity.getRepo().vaccine(record) }
}
