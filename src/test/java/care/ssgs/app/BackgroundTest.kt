package care.ssgs.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

/** Alarms, notices, rescheduling, persistent ringing and the widget through the receivers, the service and the widget provider. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val cleanup = Cleanup()
    private val c get() = TestData.app
    private val am get() = c.getSystemService(AlarmManager::class.java)
    private val nm get() = c.getSystemService(NotificationManager::class.java)

    @Before fun allow() {
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        until { alarm("heartbeat") != null } // the app's own start refresh has run
    }

    @Test fun alarmsNotifyAndNoticeActionsReachTheRepository() {
        val e = TestData.event(TestData.dueNow())
        val r = Reminder(patientId = LEMON, title = "Call the clinic", scheduledAt = System.currentTimeMillis() - 60_000, enabled = true)
        TestData.io { reminder(r); materialize() }
        refresh()
        val due = alarm("due")!!
        assertEquals(AlarmManager.RTC_WAKEUP, due.type)
        assertEquals(e.scheduledAt + 86_400_000, due.triggerAtTime)
        assertEquals(0, due.windowLengthMs)
        am.cancel(due.operation!!)
        alarm("heartbeat")!!.operation!!.send()
        until { alarm("due") != null }
        due.operation!!.send()
        val done = "${r.id}@${r.scheduledAt}"
        until { notice(shadowOf(due.operation).savedIntent.getStringExtra("id")!!) != null && notice(e.id) != null && notice(done) != null }
        val (taken, snooze, notTaken) = notice(e.id)!!.actions.map { it.actionIntent!! }
        assertTrue(shadowOf(taken).isActivity)
        assertEquals(e.id, shadowOf(taken).savedIntent.getStringExtra(MainActivity.CONFIRM))
        snooze.send()
        until { status(e.id) == "snoozed" && notice(e.id) == null }
        notTaken.send()
        until { status(e.id) == "skipped" }
        notice(done)!!.actions[0].actionIntent!!.send()
        until { status(done) == "taken" && notice(done) == null }
    }

    @Test fun rescheduleRefreshesOnItsFiveBroadcastsOnly() {
        val beat = alarm("heartbeat")!!.operation!!
        listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).forEach {
            am.cancel(beat)
            c.sendBroadcast(Intent(it))
            until { alarm("heartbeat") != null }
        }
        am.cancel(beat)
        RescheduleReceiver().onReceive(c, Intent(Intent.ACTION_DATE_CHANGED)) // the manifest never routes it here
        Thread.sleep(500); idle()
        assertNull(alarm("heartbeat"))
    }

    @Test fun dueDoseRingsUntilActedOn() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        c.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        c.getSharedPreferences("alarms", 0).edit().putLong("persistent_since", 0).commit()
        val e = TestData.event(TestData.dueNow())
        refresh()
        val start = shadowOf(c).nextStartedService
        assertEquals(RingingService::class.java.name, start.component!!.className)
        val ringing = Robolectric.buildService(RingingService::class.java, start).create().startCommand(0, 1)
        until { PersistentAlarm.sounding && notice(PersistentAlarm.NOTICE)!!.actions != null }
        val n = notice(PersistentAlarm.NOTICE)!!
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.contains("Ibuprofen"))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(e.id, shadowOf(n.actions[0].actionIntent).savedIntent.getStringExtra(MainActivity.CONFIRM))
        TestData.io { action(e.id, "skipped") }
        until { shadowOf(ringing.get()).isStoppedBySelf }
        ringing.destroy()
        assertFalse(PersistentAlarm.sounding)
    }

    @Test fun widgetShowsTheNextDoseAndIsLockedWithTheApp() {
        val e = TestData.event(TestData.dueNow())
        val widgets = shadowOf(AppWidgetManager.getInstance(c))
        val provider = ComponentName(c, CareWidgetProvider::class.java)
        widgets.bindAppWidgetId(7, provider)
        widgets.bindAppWidgetId(8, provider)
        AppWidgetManager.getInstance(c).updateAppWidgetOptions(8, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) })
        c.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7, 8)))
        until { text(7, R.id.widget_title) == "Ibuprofen" && text(8, R.id.widget_title) == "Ibuprofen" }
        assertEquals("SSGS CARE · Lemon", text(7, R.id.widget_header))
        assertTrue(text(7, R.id.widget_time).startsWith("Due · "))
        assertEquals(View.GONE, widgets.getViewFor(8).findViewById<View>(R.id.widget_header).visibility)
        assertTrue(text(8, R.id.widget_time).startsWith("1 ${c.getString(R.string.tablet)} · "))
        assertEquals("Taken", text(7, R.id.widget_take))
        widgets.getViewFor(7).findViewById<View>(R.id.widget_take).performClick()
        assertEquals(e.id, shadowOf(c).nextStartedActivity.getStringExtra(MainActivity.CONFIRM))
        // A tap on the dose books it only while the app is unlocked, and clears its notice.
        c.getSharedPreferences("settings", 0).edit().putBoolean("lock", true).commit()
        CareWidget.action(c, e.id).send()
        until { text(7, R.id.widget_title) == "Unlock" }
        assertEquals("Unlock the app to see doses", text(7, R.id.widget_detail))
        assertEquals("pending", status(e.id))
        assertTrue(notice(e.id) != null)
        c.getSharedPreferences("settings", 0).edit().putBoolean("lock", false).commit()
        CareWidget.action(c, e.id).send()
        until { status(e.id) == "taken" && notice(e.id) == null }
    }

    private fun refresh() = runBlocking { Engine.refresh(c).join() }
    private fun alarm(action: String) = shadowOf(am).scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.getStringExtra("action") == action }
    private fun notice(id: String) = notice(id.hashCode())
    private fun notice(id: Int): Notification? = shadowOf(nm).getNotification(id)
    private fun status(id: String) = TestData.io { dao.event(id)!!.status }
    private fun text(widget: Int, view: Int) = shadowOf(AppWidgetManager.getInstance(c)).getViewFor(widget).findViewById<TextView>(view).text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Lets the main looper (broadcasts, the service's loop) and the app's background scope run until cond holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!runCatching(cond).getOrDefault(false)) { check(System.currentTimeMillis() < end) { "timed out" }; idle(); Thread.sleep(20) }
    }
}
