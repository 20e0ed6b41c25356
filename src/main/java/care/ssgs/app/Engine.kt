package care.ssgs.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Turns the plan into alarms, notifications, ringing and the widget. */
object Engine {
    const val CHANNEL = "care_reminders"
    private const val HEARTBEAT = 15 * 60_000L

    /**
     * Materializes doses, sets the next exact alarm and a heartbeat, notifies what is due, rings and redraws the widget.
     * Returns once that work is done (its failure is thrown here), so a receiver can keep its broadcast alive until then.
     */
    suspend fun refresh(c: Context): Job = withContext(Dispatchers.IO) { launch {
        channel(c)
        c.repo.materialize()
        val s = c.repo.snapshot()
        val now = System.currentTimeMillis()
        val open = s.events.filter { live(s, it) }
        val alarms = c.getSystemService(AlarmManager::class.java)
        open.filter { due(it) > now }.minByOrNull { due(it) }?.let { next ->
            if (exact(c)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due(next), intent(c, next.id, "due"))
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due(next), intent(c, next.id, "due"))
        }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + HEARTBEAT, intent(c, "heartbeat", "heartbeat"))
        // Doses are missed an hour after they are due, so only that hour is notified; each time it is due, once.
        open.filter { due(it) in now - 3_600_000L..now && (it.notifiedAt ?: 0L) < due(it) }.forEach { if (mark(c, it.id)) post(c, s, it) }
        if (PersistentAlarm.due(c, s, now).isNotEmpty()) PersistentAlarm.start(c)
        CareWidget.update(c)
    } }

    /** Shows the notification of one open event, with the actions AlarmReceiver handles. */
    suspend fun notify(c: Context, id: String) {
        channel(c)
        val s = c.repo.snapshot()
        s.events.firstOrNull { it.id == id && live(s, it) }?.let { if (mark(c, id)) post(c, s, it) }
    }

    /** Records when an event still open was notified, so a later refresh does not post it again once acted on. */
    private suspend fun mark(c: Context, id: String): Boolean = c.repo.mutex.withLock {
        c.repo.db.withTransaction {
            c.repo.dao.event(id)?.takeIf { it.status in listOf("pending", "snoozed") }?.also { c.repo.dao.updateEvent(it.copy(notifiedAt = System.currentTimeMillis())) } != null
        }
    }

    fun cancelNotice(c: Context, id: String) = NotificationManagerCompat.from(c).cancel(id.hashCode())

    fun open(c: Context): PendingIntent =
        PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Opens the screen on the intake check of this event. */
    fun confirmOpen(c: Context, eventId: String): PendingIntent =
        PendingIntent.getActivity(c, eventId.hashCode(), Intent(c, MainActivity::class.java).setData(Uri.parse("ssgscare://confirm/${Uri.encode(eventId)}"))
            .putExtra(MainActivity.CONFIRM, eventId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun intent(c: Context, id: String, action: String): PendingIntent =
        PendingIntent.getBroadcast(c, "$action/$id".hashCode(), Intent(c, AlarmReceiver::class.java).setData(Uri.parse("ssgscare://alarm/$action/${Uri.encode(id)}"))
            .putExtra("id", id).putExtra("action", action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun notifications(c: Context): Boolean = NotificationManagerCompat.from(c).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    fun exact(c: Context): Boolean = Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    private fun due(e: DoseEvent) = e.snoozedUntil ?: e.scheduledAt

    // Open doses of verified, active plans with a clock time, and open events of enabled reminders.
    fun live(s: Snapshot, e: DoseEvent): Boolean {
        val schedule = s.schedules.firstOrNull { it.id == e.scheduledDoseId }
        val medication = s.medications.firstOrNull { it.id == schedule?.medicationId }
        return e.status in listOf("pending", "snoozed") && PersistentAlarm.timed(schedule, e) &&
            if (schedule == null) s.reminders.any { it.id == e.scheduledDoseId && it.enabled }
            else schedule.enabled && medication != null && medication.active && medication.verificationStatus == VERIFIED &&
                s.plans.any { it.id == schedule.treatmentPlanId && it.verificationStatus == VERIFIED }
    }

    private fun post(c: Context, s: Snapshot, e: DoseEvent) {
        if (!notifications(c)) return
        val ui = localized(c)
        val schedule = s.schedules.firstOrNull { it.id == e.scheduledDoseId }
        val medication = s.medications.firstOrNull { it.id == schedule?.medicationId }
        val reminder = s.reminders.firstOrNull { it.id == e.scheduledDoseId }
        val patient = s.patients.firstOrNull { it.id == (medication?.patientId ?: reminder?.patientId) }
        val title = if (medication != null) "${patient?.displayName} · ${medName(medication, ui)} · ${formatQuantity(schedule!!.quantity)} ${display(ui, medication.dosageUnit)}"
            else "${patient?.displayName} · ${display(ui, reminder?.title ?: e.label)}"
        val notice = NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_care).setContentTitle(title)
            .setContentText(stamp(due(e), patient?.timezone ?: "Asia/Bangkok")).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setOnlyAlertOnce(true).setContentIntent(open(c))
            .addAction(0, ui.getString(if (medication != null) R.string.taken else R.string.done), if (medication != null) confirmOpen(c, e.id) else intent(c, e.id, "done"))
            .addAction(0, ui.getString(R.string.snooze), intent(c, e.id, "snoozed"))
            .addAction(0, ui.getString(R.string.ring_not_taken), intent(c, e.id, "skipped"))
        runCatching { NotificationManagerCompat.from(c).notify(e.id.hashCode(), notice.build()) }
    }

    /** The reminder channel rings with the app's own alarm tone. */
    private fun channel(c: Context) {
        val manager = c.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL) != null) return
        manager.createNotificationChannel(NotificationChannel(CHANNEL, c.getString(R.string.reminders), NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(Uri.parse("android.resource://${c.packageName}/${R.raw.care_dingdong}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        })
    }
}
