package care.ssgs.app

import android.content.Context
import androidx.room.withTransaction
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(val context: Context, private val db: CareDb, val dao: CareDao) {
    private val mutex = Mutex()

    // Turns schedules and reminders into dose events and marks overdue events as missed.
    suspend fun materialize(now: Long) {
        // The mutex keeps overlapping calls from running at once, and the transaction makes each
        // pass apply in full or not at all.
        mutex.withLock {
        db.withTransaction {
            val byId = dao.patients().associateBy { it.id }
            val medMap = dao.medications().associateBy { it.id }; val planMap = dao.plans().associateBy { it.id }
            dao.schedules().forEach { s ->
                val med = medMap[s.medicationId] ?: return@forEach; val p = byId[med.patientId] ?: return@forEach
                if (!med.active || med.verificationStatus != "verified") return@forEach
                if (planMap[s.treatmentPlanId]?.verificationStatus != "verified" || !s.enabled || s.scheduleType == "prn") return@forEach
                val zone = ZoneId.of(p.timezone); val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
                // Generation resumes from the day of the latest past event for this schedule, or
                // from startDate if there is none.
                val latest = dao.events().filter { it.scheduledDoseId == s.id && it.scheduledAt <= now }.maxByOrNull { it.scheduledAt }
                val start = latest?.let { Instant.ofEpochMilli(it.scheduledAt).atZone(zone).toLocalDate() } ?: LocalDate.parse(s.startDate)
                // The range runs through tomorrow. If start is today, between gives 1, so 0..1
                // yields today and tomorrow. A start after tomorrow gives an empty list.
                val days = ChronoUnit.DAYS.between(start, today.plusDays(1)).takeIf { it >= 0 }?.let { (0..it).map(start::plusDays) }.orEmpty()
                val dates = days.filter { ScheduleMath.occurs(s, it) }
                // Meal doses without a fixed time are placed at the patient's local midnight.
                val occurrences = dates.map { day -> if (s.scheduleType == "meal" && s.scheduledTime.isBlank()) day.atStartOfDay(zone).toInstant().toEpochMilli() else ScheduleMath.instant(s, day, zone) }
                (occurrences + listOfNotNull(ScheduleMath.next(s, now, zone))).distinct().forEach { at ->
                    dao.insertEvent(DoseEvent("${s.id}@$at", s.id, at, note = "${med.genericName} · ${med.strength} · ${s.quantity} ${med.dosageUnit}"))
                }
            }
            dao.reminders().filter { it.enabled }.forEach { r ->
                val patient = byId[r.patientId]
                val zone = ZoneId.of(patient?.timezone ?: "Asia/Bangkok")
                val zoned = Instant.ofEpochMilli(r.scheduledAt).atZone(zone)
                val synthetic = DoseSchedule(r.id, "", "", 1.0, zoned.toLocalTime().toString(), r.recurrenceRule, zoned.toLocalDate().toString(), r.endDate)
                val next = ScheduleMath.next(synthetic, now - 1, zone)
                (if (r.recurrenceRule == "once") listOf(r.scheduledAt) else listOfNotNull(next)).forEach { due ->
                    (if (r.advanceHours > 0) listOf(due, due - r.advanceHours * 3_600_000L) else listOf(due)).forEach { at ->
            val event = DoseEvent("${r.id}@$at", r.id, at, note = r.title)
                        val current = dao.event(event.id)
            // A future occurrence that was cancelled is rewritten through updateEvent. All others
            // go through insertEvent.
            if (current?.status == "cancelled" && at >= now) dao.updateEvent(event) else dao.insertEvent(event)
                    }
                }
            }
            val scheduleById = dao.schedules().associateBy { it.id }
            dao.events().filter { event ->
                val schedule = scheduleById[event.scheduledDoseId]
                // Meal doses without a fixed time stay open until the end of the patient's day.
                val deadline = if (schedule?.scheduleType == "meal" && schedule.scheduledTime.isBlank() && event.snoozedUntil == null) {
                    val med = medMap[schedule.medicationId]
                    val patient = byId[med?.patientId]!!
                    Instant.ofEpochMilli(event.scheduledAt).atZone(ZoneId.of(patient.timezone)).toLocalDate()
                        .plusDays(1).atStartOfDay(ZoneId.of(patient.timezone)).toInstant().toEpochMilli()
                } else (event.snoozedUntil ?: event.scheduledAt) + 3_600_000L
                event.status in listOf("pending", "snoozed") && deadline < now &&
                    (!PersistentAlarm.applies(context, event) || !PersistentAlarm.timed(schedule, event))
            }.forEach {
                dao.updateEvent(it.copy(status = "missed", snoozedUntil = null)); dao.audit(Audit(actionType = "missed", entityId = it.id, beforeValue = it.status, afterValue = "missed"))
            }
        }
        }
    }

}
