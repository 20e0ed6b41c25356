/*
 * Tests the pure time rules for alarms, the widget, meal windows and schedule dates on hand-built
 * Snapshots, without the repository. Times are UTC epoch milliseconds from at(), and event ids use
 * the schedule-id@millis form. Every snapshot has one UTC patient, a verified medication "m" and a
 * pending medication "u". Only the schedules and events each test passes vary. The ring-status
 * test instead works on the Robolectric context and changes one system condition at a time.
 */
package care.ssgs.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Rules the background jobs rest on: what rings, the ring status, the widget's order, meal days and schedule dates. */
@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    @get:Rule val cleanup = Cleanup()
    private val day = LocalDate.of(2026, 1, 5) // a Monday
    /**
     * Epoch milliseconds for an hour and minute in UTC on day, or on another date d.
     */
    private fun at(h: Int, m: Int = 0, d: LocalDate = day) = d.atTime(h, m).toInstant(ZoneOffset.UTC).toEpochMilli()
    private val med = Medication("m", "p", "Drug", strength = "1 mg", verificationStatus = VERIFIED)
    private fun schedule(id: String, time: String, type: String = "daily", meal: String = "", medication: String = "m") =
        DoseSchedule(id, medication, "plan", 1.0, time, type, "2026-01-01", "", meal)
    /**
     * Ids take the same schedule@millis form that materialize gives.
     */
    private fun event(s: String, at: Long, status: String = "pending", snoozed: Long? = null) = DoseEvent("$s@$at", s, at, status = status, snoozedUntil = snoozed)
    private fun snapshot(schedules: List<DoseSchedule>, events: List<DoseEvent>, reminders: List<Reminder> = emptyList()) =
        Snapshot(patients = listOf(Patient("p", "P", timezone = "UTC")), medications = listOf(med, med.copy(id = "u", verificationStatus = "pending")),
            plans = listOf(TreatmentPlan("plan", "p", "Drug", "2026-01-01", "", VERIFIED)), schedules = schedules, events = events,
            reminders = reminders, vaccinations = emptyList(), audits = emptyList())

    @Test fun persistentAlarmRingsDueTimedVerifiedEventsSinceItWasEnabled() {
        val c = TestData.app
        // The persistent alarm counts as enabled from 01:00, so the 00:30 event comes before it
        // and is left out.
        c.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putLong("persistent_since", at(1)).commit()
        val schedules = listOf(schedule("t", "07:00"), schedule("prn", "", "prn"), schedule("meal", "", "meal", "breakfast"), schedule("x", "07:00", medication = "u"))
        val reminders = listOf(Reminder("r", "p", "Call", scheduledAt = at(6), enabled = true), Reminder("off", "p", "Off", scheduledAt = at(6)))
        val mealSnoozed = event("meal", at(2), "snoozed", at(8, 30))
        val s = snapshot(schedules, listOf(event("t", at(7)), event("t", at(8), "snoozed", at(9, 30)), event("t", at(0, 30)), event("t", at(6), "taken"),
            event("prn", at(8)), event("meal", at(3)), mealSnoozed, event("x", at(7)), event("r", at(6)), event("off", at(6))), reminders)
        // Due at 09:00, in scheduledAt order: mealSnoozed, whose snooze to 08:30 has passed, then
        // the enabled reminder at 06:00, then t at 07:00. Left out are t at 08:00 snoozed to
        // 09:30, t at 00:30, the taken t at 06:00, the prn event, the unsnoozed meal at 03:00, x
        // on the pending medication, and the disabled reminder.
        assertEquals(listOf(mealSnoozed.id, "r@${at(6)}", "t@${at(7)}"), PersistentAlarm.due(c, s, at(9)).map { it.id })
        // A reminder event, with no schedule, counts as timed; a meal event without a snooze does
        // not.
        assertTrue(PersistentAlarm.timed(null, event("r", at(6))))
        assertFalse(PersistentAlarm.timed(schedules[2], event("meal", at(3))))
    }

    @Test fun ringStatusReportsTheFirstMissingCondition() {
        val c = TestData.app
        val nm = c.getSystemService(NotificationManager::class.java)
        // Refresh runs first, so status reads the state it leaves behind. Exact alarms are then
        // the first missing condition.
        runBlocking { Engine.refresh(c).join() }
        assertEquals("ring_exact_needed", PersistentAlarm.status(c))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("ring_sound_needed", PersistentAlarm.status(c)) // the alarm stream is muted
        // Raising the alarm stream to volume 3 leaves nothing missing.
        c.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        assertEquals("ring_ready", PersistentAlarm.status(c))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // Priority-only Do Not Disturb, which needs the policy access grant before it can be set,
        // is reported as ring_dnd.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertEquals("ring_dnd", PersistentAlarm.status(c))
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // With the other conditions met, a stored ring_error value is reported as ring_failed.
        c.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putString("ring_error", "playback_failed").commit()
        assertEquals("ring_failed", PersistentAlarm.status(c))
    }

    @Test fun widgetOrdersDueDosesMealsThenLaterOnes() {
        val schedules = listOf(schedule("a", "09:10"), schedule("b", "08:30"), schedule("g", "07:00"), schedule("e", "12:00"),
            schedule("c", "", "meal", "breakfast"), schedule("d", "", "meal", "dinner"), schedule("prn", "", "prn"))
        val s = snapshot(schedules, listOf(event("a", at(9, 10)), event("b", at(8, 30)), event("g", at(7)), event("e", at(12)), event("c", at(0)),
            event("d", at(0)), event("prn", at(8)), event("b", at(6), "snoozed", at(7, 30)), event("g", at(6), "taken"), event("c", at(0, d = day.minusDays(1)))))
        fun ids(now: Long) = WidgetModel.doses(s, "p", now).map { it.event.scheduledDoseId }
        // At 09:00 the order is: due timed doses by time (g 07:00, b 08:30, a 09:10), then
        // breakfast c while its window is open, then the later dose e at 12:00, then dinner d.
        // Each schedule appears once and prn not at all.
        assertEquals(listOf("g", "b", "a", "c", "e", "d"), ids(at(9)))
        // In the afternoon the breakfast dose is past its window and sorts last.
        assertEquals(listOf("g", "b", "a", "e", "d", "c"), ids(at(14)))
        val rows = WidgetModel.doses(s, "p", at(9)).associateBy { it.event.scheduledDoseId }
        // At 09:00, dose a is ten minutes ahead and can be taken. Dose e at 12:00 cannot be taken
        // then, but can at 11:45, fifteen minutes early. Dinner d can be taken in the morning.
        assertTrue(rows.getValue("a").canTake(at(9)))
        assertFalse(rows.getValue("e").canTake(at(9)))
        assertTrue(rows.getValue("e").canTake(at(11, 45)))
        assertTrue(rows.getValue("d").canTake(at(9)))
    }

    @Test fun mealDosesKeepTheirDayAndWindow() {
        val breakfast = schedule("c", "", "meal", "breakfast"); val dinner = schedule("d", "", "meal", "dinner")
        val e = event("c", at(0))
        // With no snooze, breakfast orders at 08:00 and dinner at 18:00 on the event's day. A
        // snooze to 10:00 replaces that time.
        assertEquals(at(8), DayOrder.order(breakfast, e, "UTC"))
        assertEquals(at(18), DayOrder.order(dinner, e, "UTC"))
        assertEquals(at(10), DayOrder.order(breakfast, e.copy(snoozedUntil = at(10)), "UTC"))
        // Breakfast is still current at 11:00, but not at 12:00 or on the next day.
        assertTrue(DayOrder.now(breakfast, e, "UTC", at(11)))
        assertFalse(DayOrder.now(breakfast, e, "UTC", at(12)))
        assertFalse(DayOrder.now(breakfast, e, "UTC", at(9, d = day.plusDays(1))))
        assertTrue(DayOrder.mealNow(dinner, e, "UTC", at(19)))
        // A timed dose snoozed to 10:00 is not current at 09:00.
        assertFalse(DayOrder.now(schedule("t", "07:00"), event("t", at(7), snoozed = at(10)), "UTC", at(9)))
    }

    @Test fun schedulesOccurOnTheirDatesAndNextIsStrictlyLater() {
        val daily = schedule("s", "08:00").copy(startDate = "2026-01-05", endDate = "2026-01-10")
        // Both the start and end dates are inclusive: the 4th and the 11th are out, the 5th and
        // the 10th are in.
        assertEquals(listOf(false, true, true, false), listOf(4, 5, 10, 11).map { ScheduleMath.occurs(daily, LocalDate.of(2026, 1, it)) })
        assertFalse(ScheduleMath.occurs(daily.copy(enabled = false), day))
        // A once schedule occurs only on its start date; a weekly one repeats on the start
        // weekday.
        assertFalse(ScheduleMath.occurs(daily.copy(scheduleType = "once"), day.plusDays(1)))
        assertTrue(ScheduleMath.occurs(daily.copy(scheduleType = "weekly", endDate = ""), day.plusDays(7)))
        assertFalse(ScheduleMath.occurs(daily.copy(scheduleType = "weekly", endDate = ""), day.plusDays(8)))
        val monthly = daily.copy(scheduleType = "monthly", startDate = "2026-01-31", endDate = "")
        // Monthly from the 31st falls on the last day of shorter months, such as Feb 28 and Apr
        // 30. March has a 31st, so March 30 is not a dose day.
        assertEquals(listOf(true, true, false), listOf("2026-02-28", "2026-04-30", "2026-03-30").map { ScheduleMath.occurs(monthly, LocalDate.parse(it)) })
        val utc = ZoneOffset.UTC
        // next is strictly after the given time: from 07:59 it is 08:00, and from 08:00 it is the
        // same time the next day.
        assertEquals(at(8), ScheduleMath.next(daily, at(7, 59), utc))
        assertEquals(at(8, d = day.plusDays(1)), ScheduleMath.next(daily, at(8), utc))
        // In Asia/Bangkok (UTC+7), 08:00 local is 01:00 UTC. At 08:00 UTC it is already 15:00
        // local, so the next dose is at 01:00 UTC on the 6th.
        assertEquals(at(1, d = day.plusDays(1)), ScheduleMath.next(daily, at(8), ZoneId.of("Asia/Bangkok")))
        // Weekly from 09:00 on the start Monday gives the following Monday at 08:00.
        assertEquals(at(8, d = day.plusDays(7)), ScheduleMath.next(daily.copy(scheduleType = "weekly", endDate = ""), at(9), utc))
        // After the last slot on the end date there is no next one; prn and meal schedules have no
        // fixed time and never get one.
        assertNull(ScheduleMath.next(daily, at(9, d = day.plusDays(5)), utc))
        assertNull(ScheduleMath.next(schedule("prn", "", "prn"), at(9), utc))
        assertNull(ScheduleMath.next(schedule("meal", "", "meal", "dinner"), at(9), utc))
    }
}
