/*
 * Handles an alarm broadcast for a dose event by reading its id and action extras and acting on
 * them in the app's coroutine scope, ending with Engine.refresh. goAsync keeps the broadcast
 * pending until finish runs in the finally block.
 */
package care.ssgs.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val pending = goAsync()
        val scope = (c.applicationContext as CareApp).scope
        scope.launch {
            try {
                // A missing id returns before the refresh, though finish still runs.
                val id = i.getStringExtra("id") ?: return@launch
                when (val action = i.getStringExtra("action")) {
                    "snoozed", "skipped" -> {
                        // A true result from the repository cancels the notice; false calls
                        // Engine.notify instead.
                        if (c.repo.action(id, action!!)) Engine.cancelNotice(c, id) else Engine.notify(c, id)
                    }
                    "done" -> {
                        val s = c.repo.snapshot()
                        // Record as taken only when the event matches none of the known schedules
                        if (s.schedules.none { it.id == c.repo.dao.event(id)?.scheduledDoseId }) { c.repo.action(id, "taken"); Engine.cancelNotice(c, id) }
                    }
                    "taken" -> Engine.notify(c, id)
                    else -> if (id != "heartbeat") Engine.notify(c, id)
                }
                Engine.refresh(c)
            } finally {
                pending.finish()
            }
        }
    }
}
