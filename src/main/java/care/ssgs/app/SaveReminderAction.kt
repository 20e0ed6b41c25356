/*
 * Forwards the given reminder to the repository's reminder call and does nothing more.
 */
package care.ssgs.app

class SaveReminderAction(private val activity: MainActivity, private val reminder: Reminder) {
    suspend fun run() { activity.getRepo().reminder(reminder) }
}
