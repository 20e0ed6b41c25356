package care.ssgs.app

import androidx.room.withTransaction
import com.google.gson.Gson
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(private val db: CareDb, val dao: CareDao, val gson: Gson) {
    private val mutex = Mutex()
    /** Records a PRN (as-needed) dose for a verified medication. When the per-medication
     *  interval / daily-limit warning applies, nothing is written and false is returned.
     *  Otherwise the dose, an initial wellbeing row and the dose's audit row are recorded
     *  and true is returned.
     *
     *  [actualAt] backdates a missed PRN dose. Null = "right now"; anything else must be
     *  positive and not later than the present. */
    suspend fun recordPrn(
        s: DoseSchedule,
        condition: String,
        conditionNote: String,
        actualAt: Long?,
    ): Boolean = mutex.withLock {
        // The mutex and transaction together keep the check and the insert atomic: two concurrent
        // PRN calls cannot both pass the limit check, and any exception below rolls back every
        // write.
        db.withTransaction {
            // Throws if the medication row is gone, so nothing is recorded.
            val m = dao.medications().first { it.id == s.medicationId }
            require(m.verificationStatus == "verified")

            val nowMs = System.currentTimeMillis()
            // The warning covers the doses of every schedule of this medication.
            val scheds = dao.schedules().filter { x -> x.medicationId == m.id }
            val medicationScheduleIds = scheds.map { it.id }.toSet()
            val evsForWarning = dao.events()
            // The limit is checked at the dose's own time, so a backdated dose is measured against
            // doses around that moment.
            val safetyTime = actualAt ?: nowMs
            val limitReached = ScheduleMath.prnWarning(
                evsForWarning,
                medicationScheduleIds,
                safetyTime,
                s.quantity,
                m.minIntervalHours,
                m.dailyLimit,
            )
            // Limit reached: record nothing.
            if (limitReached) return@withTransaction false

            // Backdating a missed PRN dose: accept a validated past timestamp, otherwise
            // stamp "now" (an administered dose can't be in the future).
            require(actualAt == null || (actualAt > 0L && actualAt <= nowMs))
            // The same id keys the event, its wellbeing row and both audit rows.
            val id = uid()
            val at = actualAt ?: nowMs
            val e = DoseEvent(
                id = id,
                scheduledDoseId = s.id,
                scheduledAt = at,
                actualAt = at,
                status = "taken",
                quantityTaken = s.quantity,
                snapshot = "${m.genericName} · ${m.strength} · ${s.quantity} ${m.dosageUnit}",
            )
            // Checked before any insert, so a bad condition or a note over 2000 characters writes
            // nothing.
            require(
                condition in listOf(
                    "wellbeing_good",
                    "wellbeing_nausea",
                    "wellbeing_dizzy",
                    "wellbeing_unwell",
                    "wellbeing_unknown",
                ) && conditionNote.length <= 2000
            )
            dao.insertEvent(e)
            // Log the initial wellbeing condition as its own audit row.
            val wb = Wellbeing(id, condition, conditionNote, nowMs)
            dao.audit(Audit(eventId = id, action = "wellbeing", before = "", after = gson.toJson(wb)))
            dao.audit(Audit(eventId = id, action = "prn", before = "", after = gson.toJson(e)))
            true
        }
    }

    // ── reminders ──
    suspend fun reminder(r: Reminder) {
        require(r.title.isNotBlank())
        db.withTransaction {
            // Read before the overwrite; for a new reminder this is null, and the audit "before"
            // becomes "null".
            val o = dao.reminders().firstOrNull { it.id == r.id }
            dao.reminder(r)
            // Cancel this reminder's not-yet-reconciled (pending or snoozed) doses; taken,
            // missed and other settled doses stay untouched.
            dao.events()
                .filter { ev -> ev.scheduledDoseId == r.id && ev.status in listOf("pending", "snoozed") }
                .forEach { ev ->
                    dao.updateEvent(
                        ev.copy(status = "cancelled", expiryAtAdmin = null),
                    )
                }
            dao.audit(
                Audit(eventId = r.id, action = "reminder_edit", before = gson.toJson(o), after = gson.toJson(r))
            )
        }
    }

}
