/*
 * Calls the repository's activateLemon with the stored value, then switches to the main thread to
 * ask for one permission.
 */
package care.ssgs.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivateLemonAction(private val activity: MainActivity, private val first: String) {
    suspend fun run() {
        activity.getRepo().activateLemon(first)
        withContext(Dispatchers.Main) {
            // The exact check runs only when notifications are already allowed, so each run
            // requests at most one permission.
            if (!Engine.notifications(activity)) activity.permissions()
            else if (!Engine.exact(activity)) activity.exactPermission()
        }
    }
}
