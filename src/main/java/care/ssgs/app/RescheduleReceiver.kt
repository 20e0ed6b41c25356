/*
 * Reruns Engine.refresh on the app's coroutine scope after boot, clock or time zone changes, app
 * updates and exact-alarm permission changes, keeping the broadcast open until it finishes.
 */
package care.ssgs.app

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) return
        // Keeps the broadcast alive until the refresh has run.
        val pending = goAsync()
        (c.applicationContext as CareApp).scope.launch {
            // runCatching swallows refresh errors, and finally releases the held broadcast even if
            // the coroutine is cancelled.
            try { runCatching { Engine.refresh(c) } } finally { pending.finish() }
        }
    }
}
