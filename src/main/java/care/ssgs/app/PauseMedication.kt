/*
 * Asks the repository to pause a medication, identified only by its id.
 */
package care.ssgs.app

suspend fun pauseMedication(activity: MainActivity, medication: Medication) {
    activity.getRepo().pause(medication.id)
}
