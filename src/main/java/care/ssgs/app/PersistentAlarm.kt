package care.ssgs.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.core.content.ContextCompat

object PersistentAlarm {
    const val NOTICE = 9417
    @Volatile var running = false
    @Volatile var sounding = false
    // Epoch start of persistent ringing; events before it are never ringed.
    fun since(c: Context): Long = c.getSharedPreferences("alarms", Context.MODE_PRIVATE)
        .getLong("persistent_since", Long.MAX_VALUE)

    fun enable(c: Context) {
        // Set once: only events from this moment on ring.
        val prefs = c.getSharedPreferences("alarms", Context.MODE_PRIVATE)
        // Calling enable again keeps the first start point, so earlier events stay excluded.
        if (!prefs.contains("persistent_since")) {
            // commit, not apply: the start point is written synchronously.
            prefs.edit().putLong("persistent_since", System.currentTimeMillis()).commit()
        }
    }

    /**
     * Until enable has run, since() is Long.MAX_VALUE, so no event applies.
     */
    fun applies(c: Context, e: DoseEvent) = e.scheduledAt >= since(c)

    // PRN schedules never ring; meal schedules ring only with a set time or when snoozed.
    fun timed(s: DoseSchedule?, e: DoseEvent): Boolean =
        s?.scheduleType != "prn" &&
            (s?.scheduleType != "meal" || s!!.scheduledTime.isNotBlank() || e.snoozedUntil != null)

    // Due events, sorted by scheduled time. Scheduled doses need a verified, active
    // medication and a verified plan; other events need an enabled reminder.
    fun due(c: Context, s: Snapshot, now: Long = System.currentTimeMillis()): List<DoseEvent> =
        s.events.filter { e ->
            // A snoozed event is due at snoozedUntil, not scheduledAt. For example, an event at
            // 08:00 snoozed to 08:10 is due at 08:10. Sorting still uses scheduledAt.
            applies(c, e) && (e.snoozedUntil ?: e.scheduledAt) <= now && Engine.live(s, e)
        }.sortedBy { it.scheduledAt }

    // Lets our channel bypass DND when it was requested and policy access is already granted
    // (no new prompt is shown).
    fun applyDndException(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        if (c.getSharedPreferences("alarms", Context.MODE_PRIVATE)
                .getBoolean("dnd_requested", false) && nm.isNotificationPolicyAccessGranted) {
            // A missing channel is skipped, and any failure while updating it is swallowed.
            nm.getNotificationChannel("care_reminders")?.let { ch ->
                runCatching { ch.setBypassDnd(true); nm.createNotificationChannel(ch) }
            }
        }
    }

    fun dndException(c: Context): Boolean {
        val nm = c.getSystemService(NotificationManager::class.java)
        return nm.isNotificationPolicyAccessGranted &&
            nm.getNotificationChannel("care_reminders")?.canBypassDnd() == true
    }

    // Sound is not delivered when notifications are off, the channel has no sound,
    // its importance is below default, or the alarm stream is muted.
    fun soundAllowed(c: Context): Boolean {
        val ch = c.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("care_reminders")
        // When ch?.sound is non-null, ch is non-null, so the importance check cannot throw.
        return Engine.notifications(c) && ch?.sound != null &&
            ch.importance >= NotificationManager.IMPORTANCE_DEFAULT &&
            c.getSystemService(AudioManager::class.java)
                .getStreamVolume(AudioManager.STREAM_ALARM) > 0
    }

    /**
     * Any exception from starting the service is caught here, so callers never see it.
     */
    fun start(c: Context) = try {
        ContextCompat.startForegroundService(c, Intent(c, RingingService::class.java))
    } catch (e: Exception) {
        // The failure is recorded and reported by status().
        c.getSharedPreferences("alarms", Context.MODE_PRIVATE)
            .edit().putString("ring_error", e.javaClass.simpleName).apply()
    }

    fun status(c: Context): String {
        val nm = c.getSystemService(NotificationManager::class.java)
        return when {
            // Checks run in order and the first failing one is reported, so ring_failed shows only
            // when everything else passes.
            !Engine.exact(c) -> "ring_exact_needed"
            !soundAllowed(c) -> "ring_sound_needed"
            // Any filter other than ALL counts as DND, even if the channel can bypass it.
            nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL -> "ring_dnd"
            c.getSharedPreferences("alarms", Context.MODE_PRIVATE).contains("ring_error") -> "ring_failed"
            else -> "ring_ready"
        }
    }
}
