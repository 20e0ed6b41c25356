/*
 * Calls the repository's resetToday with the given patient's id and nothing else.
 */
package care.ssgs.app

class ResetTodayAction(private val activity: MainActivity, private val patient: Patient) {
    suspend fun run() { activity.getRepo().resetToday(patient.id) }
}
