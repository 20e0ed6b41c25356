package care.ssgs.app

import java.time.Instant
import java.time.ZoneId

object DayOrder {
    // A meal-bound dose without a fixed time that has not been snoozed.
    fun meal(s: DoseSchedule?, e: DoseEvent) = s?.scheduleType == "meal" && s.scheduledTime.isBlank() && e.snoozedUntil == null

    // Due on the event's own day: dinner doses from 18:00, other meal doses before noon.
    fun mealNow(s: DoseSchedule?, e: DoseEvent, zone: String, now: Long) =
        meal(s, e) && Instant.ofEpochMilli(e.scheduledAt).atZone(ZoneId.of(zone)).toLocalDate() ==
            Instant.ofEpochMilli(now).atZone(ZoneId.of(zone)).toLocalDate() &&
            if (s?.mealRelation == "dinner") Instant.ofEpochMilli(now).atZone(ZoneId.of(zone)).hour >= 18
            else Instant.ofEpochMilli(now).atZone(ZoneId.of(zone)).hour < 12

    // Meal doses sort at 18:00 (dinner) or 08:00 on their day; others by snooze or scheduled time.
    fun order(s: DoseSchedule?, e: DoseEvent, zone: String): Long =
        if (meal(s, e)) {
            // A meal dose scheduled at 21:30 sorts at 08:00 that same local day, or at 18:00 if
            // dinner.
            Instant.ofEpochMilli(e.scheduledAt).atZone(ZoneId.of(zone)).toLocalDate()
                .atTime(if (s?.mealRelation == "dinner") 18 else 8, 0)
                .atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
        } else e.snoozedUntil ?: e.scheduledAt

    /**
     * Meal doses are due only inside their half-day window on their own day; other doses are due
     * once the snooze or scheduled time is reached.
     */
    fun now(s: DoseSchedule?, e: DoseEvent, zone: String, now: Long) =
        if (meal(s, e)) mealNow(s, e, zone, now) else (e.snoozedUntil ?: e.scheduledAt) <= now
}
