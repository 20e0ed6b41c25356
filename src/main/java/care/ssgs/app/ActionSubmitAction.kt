/*
 * Forwards the stored id, status and note to the repository's action call, always passing true.
 */
package care.ssgs.app

class ActionSubmitAction(
    private val activity: MainActivity,
    private val id: String,
    private val status: String,
    private val note: String
) {
    suspend fun run() { activity.getRepo().action(id, status, true, note) }
}
