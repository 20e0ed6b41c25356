/*
 * Pure date and time rules for dose schedules: occurs decides whether a schedule applies on a
 * local date, instant turns that date plus the schedule's time into epoch milliseconds, and next
 * combines both to find the upcoming dose. prnWarning and canTransition check limits for as-needed
 * doses and whether a status change is allowed.
 */
package care.ssgs.app

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

object ScheduleMath {
    fun occurs(s: DoseSchedule, date: LocalDate): Boolean {
        val start = LocalDate.parse(s.startDate)
        // A disabled schedule, a date before the start date, or a date after a non-blank end date
        // never occurs.
        if (!s.enabled || date < start || (s.endDate.isNotBlank() && date > LocalDate.parse(s.endDate))) return false
        // Monthly clamps to short months, so a schedule started on the 31st fires on the 30th of a
        // 30-day month; unknown types, including prn, give false.
        return when (s.scheduleType) {
            "once" -> date == start
            "daily" -> true
            "weekly" -> date.dayOfWeek == start.dayOfWeek
            "monthly" -> date.dayOfMonth == minOf(start.dayOfMonth, date.lengthOfMonth())
            "meal" -> true
            else -> false
        }
    }

    fun instant(s: DoseSchedule, date: LocalDate, zone: ZoneId): Long =
        date.atTime(LocalTime.parse(s.scheduledTime)).atZone(zone).toInstant().toEpochMilli()

    fun next(s: DoseSchedule, after: Long, zone: ZoneId): Long? {
        if (s.scheduleType == "prn" || s.scheduledTime.isBlank()) return null
        var d = Instant.ofEpochMilli(after).atZone(zone).toLocalDate()
        // Scans 371 consecutive local days, starting with the day that contains after, and returns
        // the first instant strictly later than after, so a time on that day that has already
        // passed is skipped.
        repeat(371) { i -> val day = d.plusDays(i.toLong()); if (occurs(s, day)) instant(s, day, zone).let { if (it > after) return it } }
        return null
    }

    fun prnWarning(events: List<DoseEvent>, ids: Set<String>, now: Long, quantity: Double, minHours: Double, limit: Double): Boolean {
        val taken = events.filter { it.scheduledDoseId in ids && it.status == "taken" && it.recordedAt != null }
        // A recordedAt later than now gives a negative gap, which also counts as too recent.
        if (taken.any { now - it.recordedAt!! < (minHours * 3600_000).toLong() }) return true
        // A limit of 0 or below turns this check off; otherwise, with limit 4, doses taken in the
        // last 24 hours summing to 3, and a quantity of 2, the total is 5, which exceeds 4 and
        // raises the warning.
        if (limit > 0 && taken.filter { now - it.recordedAt!! in 0..<86_400_000 }.sumOf { it.actualQuantity } + quantity > limit) return true
        return false
    }

    fun canTransition(old: String, new: String, correction: Boolean): Boolean {
        if (new !in setOf("taken", "skipped", "snoozed", "pending")) return false
        // Only a correction may change a dose that is already taken, skipped or cancelled.
        return correction || old !in setOf("taken", "skipped", "cancelled")
    }
}
