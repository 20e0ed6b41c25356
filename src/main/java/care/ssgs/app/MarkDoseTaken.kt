/*
 * Passes the dose event's id and the status string "taken" to the repository's action call.
 */
package care.ssgs.app

suspend fun markDoseTaken(activity: MainActivity, event: DoseEvent) {
    activity.getRepo().action(event.id, "taken")
}
