/*
 * Stores and changes care data (patients, medications, treatment plans, dose schedules, dose
 * events, reminders, vaccinations) through the Room DAO, and most changes also write an Audit row
 * holding Gson JSON of the state before and after. Most writes that touch dose events hold mutex
 * and run inside db.withTransaction, so callers are serialized and a failing require rolls back
 * the whole change. materialize turns enabled, verified schedules and reminders into DoseEvent
 * rows with predictable ids, and later marks overdue ones as missed; action and recordPrn then
 * change or add events. savePlan swaps a medication's schedules and settles their open events, and
 * activateLemon builds on it. snapshot and restore move the whole dataset out and back in.
 */
package care.ssgs.app

import android.content.Context
import androidx.room.withTransaction
import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Medication, plan and patient ids that seed writes and that activateLemon and
 * applyConfirmedLemonHandover look up.
 */
const val ACYCLOVIR = "acyclovir"
const val AMOXICILLIN = "amoxicillin"
const val LEMON = "lemon"
/**
 * Compared against verificationStatus; materialize, action and recordPrn also compare against the
 * literal "verified", so the two must stay equal.
 */
const val VERIFIED = "verified"
/**
 * Parses the firstAt argument of activateLemon, for example "2024-01-05 18:00", as a local
 * date-time with no zone.
 */
val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

class Repository(
    val context: Context,
    val db: CareDb
) {
    val dao = db.dao()
    val gson = Gson()
    // Serializes the methods that change dose events or schedules, so that materialize cannot
    // interleave with a user action; kotlinx Mutex is not reentrant, so nothing that already holds
    // it may call savePlan.
    val mutex = Mutex()
    // A separate lock because applyConfirmedLemonHandover reaches savePlan, which takes mutex;
    // holding mutex there instead would deadlock.
    private val confirmationMutex = Mutex()

    // Reads every table inside one database transaction.
    suspend fun snapshot(): Snapshot = db.withTransaction {
        // Inside a transaction the eight reads see one consistent state, which is why action can
        // call this while its own transaction is open.
        Snapshot(
            patients = dao.patients(),
            medications = dao.medications(),
            plans = dao.plans(),
            schedules = dao.schedules(),
            events = dao.events(),
            reminders = dao.reminders(),
            vaccinations = dao.vaccinations(),
            audits = dao.audits()
        )
    }


    // Re-opens every non-cancelled event of this patient whose scheduled instant falls on today's
    // date in the patient's own zone, clearing recorded time, quantity, notes and snooze; first
    // throws if the patient id is unknown.
    suspend fun resetToday(patientId: String): Unit = mutex.withLock {
        db.withTransaction {
            val patient = dao.patients().first { it.id == patientId }
            val zone = ZoneId.of(patient.timezone)
            val today = LocalDate.now(zone)
            val medicationIds = dao.medications().filter { it.patientId == patientId }.map { it.id }.toSet()
            val scheduleById = dao.schedules().filter { it.medicationId in medicationIds }.associateBy { it.id }
            // Only events of this patient's medication schedules are matched, so reminder events,
            // whose scheduledDoseId is a reminder id, are left alone.
            dao.events().filter { it.scheduledDoseId in scheduleById && it.status != "cancelled" && Instant.ofEpochMilli(it.scheduledAt).atZone(zone).toLocalDate() == today }.forEach { old ->
                val schedule = scheduleById[old.scheduledDoseId]
                // As-needed (PRN) doses are cancelled rather than re-opened
                val new = old.copy(recordedAt = null, status = if (schedule?.scheduleType == "prn") "cancelled" else "pending", actualQuantity = 0.0, notes = "", snoozedUntil = null)
                dao.updateEvent(new)
                dao.audit(Audit(entityId = old.id, operation = "day_reset", before = gson.toJson(old), after = gson.toJson(new)))
            }
            // Written even when no event matched, with the patient id in entityId.
            dao.audit(Audit(entityId = patientId, operation = "day_reset_summary", before = today.toString(), after = patient.timezone))
        }
    }
    // Fills an empty database with one patient, three medications with plans and schedules, a
    // follow-up reminder and a marker audit row.
    suspend fun seed() {
        db.withTransaction {
            // Any existing patient makes seeding a no-op, so calling it on every start is
            // harmless.
            if (dao.patients().isNotEmpty()) return@withTransaction
            val patient = Patient(LEMON, "Lemon", "zh-CN")
            dao.patient(patient)
            addMedication(patient, "acyclovir", "Acyclovir", "阿昔洛韦", "400 mg", "tablet", 2.0, "2026-11-23", listOf("06:00","10:00","14:00","18:00","22:00"), "daily", 140, "seed_acyclovir")
            addMedication(patient, "amoxicillin", "Amoxicillin", "阿莫西林", "500 mg", "capsule", 2.0, "2026-11-12", listOf("",""), "meal", 12, "seed_amoxicillin")
            addMedication(patient, "paracetamol", "Paracetamol", "对乙酰氨基酚", "500 mg", "tablet", 1.0, "", listOf(""), "prn", 10, "seed_paracetamol")
            // advanceHours = 24 makes materialize also create an event one day before the
            // reminder's midnight start.
            dao.reminder(Reminder("rabies-followup", patient.id, "seed_rabies", "medical", LocalDate.of(2026,11,13).atStartOfDay(ZoneId.of(patient.timezone)).toInstant().toEpochMilli(), "once", "pending", "seed_rabies_note", advanceHours = 24))
            dao.audit(Audit(entityId = LEMON, operation = "seed_unverified", before = "", after = "2026-11-10"))
        }
    }

    // Plan and schedule rows reuse key as their id, and each schedule gets the id "key-index";
    // applyConfirmedLemonHandover relies on that prefix to recognize untouched seed schedules.
    private suspend fun addMedication(patient: Patient, key: String, name: String, nameZh: String, strength: String, form: String, dose: Double, startDate: String, times: List<String>, frequency: String, quantity: Int, seedTag: String) {
        dao.medication(Medication(key, patient.id, name, nameZh, strength, form, instructions = seedTag, dispensed = quantity))
        dao.plan(TreatmentPlan(key, patient.id, name, "2026-11-10", startDate))
        // For "meal" schedules the first time slot becomes breakfast and every later one dinner;
        // other frequencies get an empty meal relation.
        times.forEachIndexed { index, time -> dao.schedule(DoseSchedule("$key-$index", key, key, dose, time, frequency, "2026-11-10", startDate, if (frequency == "meal") (if (index == 0) "breakfast" else "dinner") else "")) }
    }

    // Validates before opening the transaction: a blank name fails require, and ZoneId.of throws
    // for a timezone it can't parse, so nothing is written.
    suspend fun patient(p: Patient) {
        require(p.displayName.isNotBlank())
        ZoneId.of(p.timezone)
        db.withTransaction {
            dao.patient(p)
            dao.audit(Audit(entityId = p.id, operation = "patient", before = "", after = gson.toJson(p)))
        }
    }


    // All checks run before the lock. Example: schedules of type "prn" skip the time parse but
    // then require dailyLimit and minIntervalHours above zero; a "meal" schedule with a blank time
    // is also exempt from the parse, while "daily" at "25:00" fails it.
    suspend fun savePlan(m: Medication, plan: TreatmentPlan, schedules: List<DoseSchedule>) { require(m.genericName.isNotBlank() && m.strength.isNotBlank()); require(schedules.isNotEmpty()); LocalDate.parse(plan.startDate).also { start -> require(plan.endDate.isBlank() || LocalDate.parse(plan.endDate) >= start) }; schedules.forEach { require(it.quantity>0 && it.quantity.isFinite()) ; if(it.scheduleType=="prn"||(it.scheduleType=="meal"&&it.scheduledTime.isBlank())) return@forEach; require(runCatching{LocalTime.parse(it.scheduledTime)}.isSuccess) }; if(schedules.any{it.scheduleType=="prn"}) require(m.dailyLimit>0 && m.minIntervalHours>0); mutex.withLock { db.withTransaction {
        // Plan edits are atomic. Resolved events are kept; pending or snoozed events of the old schedules are marked missed or cancelled, the old schedules are deactivated, then the new ones are saved.
        val oldMedication=dao.medications().firstOrNull{it.id==m.id}; val oldPlan=dao.plans().firstOrNull{it.id==plan.id}; val oldSchedules=dao.schedules().filter{it.medicationId==m.id}
        // The ids come from reading after the medication and plan writes, so they are the
        // schedules as they stood before the new list is saved below.
        dao.medication(m); dao.plan(plan); val scheduleIds=dao.schedules().filter{it.medicationId==m.id}.map{it.id}.toSet()
        // Old schedules are disabled rather than deleted, so their events and history still
        // resolve; materialize skips disabled schedules.
        dao.schedules().filter{it.id in scheduleIds}.forEach { dao.schedule(it.copy(enabled=false)) }
        // An open event already past its time becomes "missed", a future one "cancelled". For
        // example, with now at 12:00, a pending 10:00 event is missed and a pending 14:00 event is
        // cancelled. now is read again for each event.
        dao.events().filter{it.scheduledDoseId in scheduleIds && it.status in listOf("pending","snoozed")}.forEach { event->val now=System.currentTimeMillis(); val cancelled=event.copy(status=if(event.scheduledAt<now) "missed" else "cancelled", snoozedUntil=null); dao.updateEvent(cancelled); dao.audit(Audit(entityId=event.id,operation="plan_event_reconcile",before=gson.toJson(event),after=gson.toJson(cancelled))) }
        // The new schedules are written after the old ones are disabled, so a new row reusing an
        // old id ends up with the new values.
        schedules.forEach { dao.schedule(it) }; dao.audit(Audit(entityId=m.id,operation="verified_plan_edit",before=gson.toJson(listOf(oldMedication,oldPlan,oldSchedules)),after=gson.toJson(listOf(m,plan,schedules))))
    }}}

    // Changes the status of one existing event. It returns false for an unknown id, a transition
    // ScheduleMath rejects, an unverified or inactive medication, or an unacknowledged alcohol
    // notice. It throws, rolling back, for a blank correction note, a future or non-positive
    // actualAt, or an unknown condition.
    suspend fun action(
        id: String,
        status: String,
        correction: Boolean = false,
        note: String = "",
        alcoholAcknowledged: Boolean = false,
        condition: String? = null,
        conditionNote: String = "",
        actualAt: Long? = null,
    ): Boolean = mutex.withLock {
        db.withTransaction {
            // The false results leave the database unchanged, because nothing has been written
            // before them.
            val event = dao.event(id) ?: return@withTransaction false
            if (!ScheduleMath.canTransition(event.status, status, correction)) return@withTransaction false
            require(!(correction && note.isBlank()))
            val schedule = dao.schedules().firstOrNull { it.id == event.scheduledDoseId }
            // Reminder events have no matching schedule, so they skip the medication check and, if
            // taken, record a quantity of 1.0.
            if (schedule != null) {
                val medication = dao.medications().firstOrNull { it.id == schedule.medicationId } ?: return@withTransaction false
                if (medication.verificationStatus != "verified" || !medication.active) return@withTransaction false
            }
            // Taking a dose with a pending alcohol notice needs an explicit acknowledgement
            if (status == "taken" && !correction && !alcoholAcknowledged) {
                // Runs snapshot inside this open transaction, so the notice is judged on current
                // rows.
                if (AlcoholNotice.forEvent(snapshot(), event) != null) return@withTransaction false
            }
            val now = System.currentTimeMillis()
            // actualAt only backdates recordedAt; the snooze window and the wellbeing timestamp
            // still use now.
            require(actualAt == null || (actualAt > 0L && actualAt <= now))
            // Any status other than "taken" zeroes actualQuantity, and any status other than
            // "snoozed" clears snoozedUntil, so re-recording an event never keeps stale values.
            val updated = event.copy(
                recordedAt = actualAt ?: now,
                status = status,
                actualQuantity = if (status == "taken") schedule?.quantity ?: 1.0 else 0.0,
                notes = note,
                // A snooze lasts ten minutes
                snoozedUntil = if (status == "snoozed") now + 600000 else null,
            )
            // The condition is validated before the update is written, so a bad value throws and
            // leaves the event unchanged.
            if (condition != null) {
                require(condition in listOf("wellbeing_good", "wellbeing_nausea", "wellbeing_dizzy", "wellbeing_unwell", "wellbeing_unknown"))
                require(conditionNote.length <= 2000)
            }
            dao.updateEvent(updated)
            // A wellbeing row is written only for a taken dose; a condition sent with another
            // status is validated and then dropped.
            if (status == "taken" && condition != null) {
                dao.audit(Audit(entityId = id, operation = "wellbeing", before = "", after = gson.toJson(Wellbeing(id, condition, conditionNote, now))))
            }
            // Every successful change leaves exactly one action or correction row, with the full
            // event JSON before and after.
            dao.audit(Audit(entityId = id, operation = if (correction) "correction" else "action", before = gson.toJson(event), after = gson.toJson(updated)))
            true
        }
    }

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
        db.withTransaction {
            // first throws if the schedule's medication no longer exists, and the require makes an
            // unverified medication throw rather than return false.
            val m = dao.medications().first { it.id == s.medicationId }
            require(m.verificationStatus == "verified")

            val nowMs = System.currentTimeMillis()
            // The warning covers the doses of every schedule of this medication.
            val scheds = dao.schedules().filter { x -> x.medicationId == m.id }
            val medicationScheduleIds = scheds.map { it.id }.toSet()
            val evsForWarning = dao.events()
            // The interval and daily-limit check is made at the backdated time when one is given,
            // so a dose logged as three hours ago is compared with the doses around that moment.
            val safetyTime = actualAt ?: nowMs
            // ScheduleMath.prnWarning receives every event plus the ids of all schedules of this
            // medication; a true result means nothing is inserted and false is returned.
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
            // A fresh id is used because PRN doses are not materialized from a schedule;
            // scheduledAt and recordedAt both take the dose time.
            val id = uid()
            val at = actualAt ?: nowMs
            val e = DoseEvent(
                id = id,
                scheduledDoseId = s.id,
                scheduledAt = at,
                recordedAt = at,
                status = "taken",
                actualQuantity = s.quantity,
                label = "${m.genericName} · ${m.strength} · ${s.quantity} ${m.dosageUnit}",
            )
            // Checked after the event is built but before any write, so an unknown condition or a
            // note over 2000 characters throws with nothing stored.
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
            // The wellbeing row is stamped with the time of recording, not the backdated dose
            // time.
            dao.audit(Audit(entityId = id, operation = "wellbeing", before = "", after = gson.toJson(wb)))
            dao.audit(Audit(entityId = id, operation = "prn", before = "", after = gson.toJson(e)))
            true
        }
    }

    // ── reminders ──
    suspend fun reminder(r: Reminder) {
        // Saves a reminder and cancels its open events, so materialize re-creates them from the
        // edited timing on its next run.
        require(r.title.isNotBlank())
        db.withTransaction {
            // Read before the write, so the audit's before field holds the previous reminder, or
            // JSON null for a new one.
            val o = dao.reminders().firstOrNull { it.id == r.id }
            dao.reminder(r)
            // Cancel this reminder's not-yet-reconciled (pending or snoozed) doses; taken,
            // missed and other settled doses stay untouched.
            dao.events()
                .filter { ev -> ev.scheduledDoseId == r.id && ev.status in listOf("pending", "snoozed") }
                .forEach { ev ->
                    dao.updateEvent(
                        ev.copy(status = "cancelled", snoozedUntil = null),
                    )
                }
            dao.audit(
                Audit(entityId = r.id, operation = "reminder_edit", before = gson.toJson(o), after = gson.toJson(r))
            )
        }
    }

    // Rejects blank names, unverified records and future administration times before any write.
    suspend fun vaccine(v: VaccinationRecord) {
        require(v.vaccineName.isNotBlank() && v.verified && v.administeredAt <= System.currentTimeMillis())
        db.withTransaction {
            dao.vaccine(v)
            dao.audit(Audit(entityId = v.id, operation = "vaccination_record", before = "", after = gson.toJson(v)))
        }
    }


    // Turns schedules and reminders into dose events and marks overdue events as missed.
    suspend fun materialize(now: Long = System.currentTimeMillis()) {
        // Runs in three passes within one transaction: schedule events, reminder events, then
        // overdue events marked as missed.
        mutex.withLock {
        db.withTransaction {
            val byId = dao.patients().associateBy { it.id }
            val medMap = dao.medications().associateBy { it.id }; val planMap = dao.plans().associateBy { it.id }
            dao.schedules().forEach { s ->
                val med = medMap[s.medicationId] ?: return@forEach; val p = byId[med.patientId] ?: return@forEach
                // A schedule produces nothing unless its medication is active and verified, its
                // plan is verified, the schedule is enabled and it is not PRN.
                if (!med.active || med.verificationStatus != "verified") return@forEach
                if (planMap[s.treatmentPlanId]?.verificationStatus != "verified" || !s.enabled || s.scheduleType == "prn") return@forEach
                val zone = ZoneId.of(p.timezone); val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
                // Generation restarts from the day of the latest past event, so each run only
                // fills days since the last run instead of the whole plan.
                val latest = dao.events().filter { it.scheduledDoseId == s.id && it.scheduledAt <= now }.maxByOrNull { it.scheduledAt }
                // With no past event, generation begins at the schedule's start date.
                val start = latest?.let { Instant.ofEpochMilli(it.scheduledAt).atZone(zone).toLocalDate() } ?: LocalDate.parse(s.startDate)
                // The range runs from start to tomorrow inclusive. For example, start on Monday
                // and today on Wednesday give DAYS.between = 3 and the days Monday through
                // Thursday; a start after tomorrow gives no days.
                val days = ChronoUnit.DAYS.between(start, today.plusDays(1)).takeIf { it >= 0 }?.let { (0..it).map(start::plusDays) }.orEmpty()
                val dates = days.filter { ScheduleMath.occurs(s, it) }
                // A meal dose with no fixed time is placed at local midnight of its day; the
                // others use ScheduleMath.instant.
                val occurrences = dates.map { day -> if (s.scheduleType == "meal" && s.scheduledTime.isBlank()) day.atStartOfDay(zone).toInstant().toEpochMilli() else ScheduleMath.instant(s, day, zone) }
                (occurrences + listOfNotNull(ScheduleMath.next(s, now, zone))).distinct().forEach { at ->
                    dao.insertEvent(DoseEvent("${s.id}@$at", s.id, at, label = "${med.genericName} · ${med.strength} · ${s.quantity} ${med.dosageUnit}"))
                }
            }
            // Only enabled reminders are expanded; each is turned into a one-off synthetic
            // DoseSchedule so it can share ScheduleMath.next.
            dao.reminders().filter { it.enabled }.forEach { r ->
                val patient = byId[r.patientId]
                // A reminder whose patient is missing falls back to a fixed zone instead of being
                // skipped.
                val zone = ZoneId.of(patient?.timezone ?: "Asia/Bangkok")
                val zoned = Instant.ofEpochMilli(r.scheduledAt).atZone(zone)
                // The reminder's local time and local date become the synthetic schedule's time
                // and start date, and its recurrence rule becomes the schedule type.
                val synthetic = DoseSchedule(r.id, "", "", 1.0, zoned.toLocalTime().toString(), r.recurrenceRule, zoned.toLocalDate().toString(), r.endDate)
                // Passing now - 1 lets an occurrence due exactly at now still count as next.
                val next = ScheduleMath.next(synthetic, now - 1, zone)
                (if (r.recurrenceRule == "once") listOf(r.scheduledAt) else listOfNotNull(next)).forEach { due ->
                    (if (r.advanceHours > 0) listOf(due, due - r.advanceHours * 3_600_000L) else listOf(due)).forEach { at ->
            val event = DoseEvent("${r.id}@$at", r.id, at, label = r.title)
                        // Event ids are "reminderId@epochMillis", so the same due time always maps
                        // to the same row.
                        val current = dao.event(event.id)
            // A cancelled event that is still due is overwritten with a freshly built event, which
            // re-opens reminders cancelled by an edit in reminder().
            if (current?.status == "cancelled" && at >= now) dao.updateEvent(event) else dao.insertEvent(event)
                    }
                }
            }
            // Re-read after the inserts above, so events created in this same run are considered
            // too.
            val scheduleById = dao.schedules().associateBy { it.id }
            dao.events().filter { event ->
                val schedule = scheduleById[event.scheduledDoseId]
                // Meal doses without a fixed time stay open until the end of the patient's day.
                val deadline = if (schedule?.scheduleType == "meal" && schedule.scheduledTime.isBlank() && event.snoozedUntil == null) {
                    // Meal events with no fixed time stay open until the next local midnight. For
                    // example, a dose at the start of Tuesday is not missed until the start of
                    // Wednesday in the patient's zone.
                    val med = medMap[schedule.medicationId]
                    val patient = byId[med?.patientId]!!
                    Instant.ofEpochMilli(event.scheduledAt).atZone(ZoneId.of(patient.timezone)).toLocalDate()
                        .plusDays(1).atStartOfDay(ZoneId.of(patient.timezone)).toInstant().toEpochMilli()
                } else (event.snoozedUntil ?: event.scheduledAt) + 3_600_000L
                // Timed events get one hour of grace after scheduledAt, or after snoozedUntil if
                // snoozed. Events for which PersistentAlarm both applies and reports timed are
                // never marked missed here.
                event.status in listOf("pending", "snoozed") && deadline < now &&
                    (!PersistentAlarm.applies(context, event) || !PersistentAlarm.timed(schedule, event))
            }.forEach {
                // The missed audit stores only the bare status strings, not the event JSON.
                dao.updateEvent(it.copy(status = "missed", snoozedUntil = null)); dao.audit(Audit(operation = "missed", entityId = it.id, before = it.status, after = "missed"))
            }
        }
        }
    }


    // Runs its check-and-apply at most once: the marker audit written at the end, or an existing
    // restore_requires_verification row, makes every later call return early.
    suspend fun applyConfirmedLemonHandover() {
        confirmationMutex.withLock {
            val snapshot = snapshot()
            // Reads through snapshot outside mutex; confirmationMutex keeps two calls from both
            // passing this check.
            if (snapshot.audits.any { it.operation in listOf("confirmed_handover_20261110", "restore_requires_verification") }) return
            val targets = snapshot.medications.filter { it.id in listOf(ACYCLOVIR, AMOXICILLIN) && it.verificationStatus != VERIFIED }
            // Only unverified ACYCLOVIR or AMOXICILLIN rows are targets; each must belong to
            // LEMON, be active, have no plan-edit or pause audit, and have only schedules whose
            // ids start with its own id followed by "-".
            val allAreUnchangedSeeds = targets.isEmpty() || targets.all { medication ->
                if (medication.patientId != LEMON || !medication.active) return@all false
                // A verified plan edit or a pause on this medication means the seed plan was touched.
                if (snapshot.audits.any { it.entityId == medication.id && it.operation in listOf("verified_plan_edit", "pause") }) return@all false
                val medicationSchedules = snapshot.schedules.filter { it.medicationId == medication.id }
                if (medicationSchedules.isEmpty()) return@all true
                // Seeded schedules carry IDs prefixed with the medication ID; every schedule of the target is checked.
                medicationSchedules.all { it.id.startsWith("${medication.id}-") }
            }
            // If any target was changed, or none exists, nothing is activated, but the marker
            // audit below is still written.
            if (targets.isNotEmpty() && allAreUnchangedSeeds) activateLemon("2026-11-10 18:00")
            dao.audit(
                Audit(
                    entityId = LEMON,
                    operation = "confirmed_handover_20261110",
                    before = "",
                    after = "User confirmed Acyclovir 400 mg x2 at 06/10/14/18/22 and Amoxicillin 500 mg x2 after breakfast/dinner; start 2026-11-10 18:00 Asia/Bangkok. No inferred meal clock times. Applied only to untouched seed plans.",
                ),
            )
        }
    }

    // Verifies and reschedules the unverified LEMON medications from firstAt onward through
    // savePlan; it throws if none qualify, or if a plan has an unreadable end date or one before
    // firstAt's date, or if a name or strength differs from the expected pair.
    suspend fun activateLemon(firstAt: String) {
        val first = LocalDateTime.parse(firstAt, DATE_TIME)
        val date = first.toLocalDate()
        val snapshot = snapshot()
        val targets = listOf(ACYCLOVIR, AMOXICILLIN).mapNotNull { id ->
            snapshot.medications.find {
                it.id == id &&
                    it.patientId == LEMON &&
                    it.verificationStatus != VERIFIED
            }
        }
        // The targets are checked first, so a failing require stops the call before any plan is
        // saved.
        require(targets.isNotEmpty())
        targets.forEach { medication ->
            val plan = snapshot.plans.first { it.id == medication.id }
            require(
                date <= LocalDate.parse(
                    plan.endDate,
                ),
            )
            require(
                (medication.id == ACYCLOVIR && medication.genericName == "Acyclovir" && medication.strength == "400 mg") ||
                    (medication.id == AMOXICILLIN && medication.genericName == "Amoxicillin" && medication.strength == "500 mg"),
            )
        }
        targets.forEach { medication ->
            val plan = snapshot.plans.first { it.id == medication.id }
            require(
                date <= LocalDate.parse(
                    plan.endDate,
                ),
            )
            // AMOXICILLIN gets two blank times, which savePlan accepts for meal schedules and
            // materialize places at local midnight.
            val clock = if (medication.id == ACYCLOVIR) listOf("06:00", "10:00", "14:00", "18:00", "22:00") else listOf("", "")
            val rows = clock.mapIndexed { index, t ->
                val startDate = if (medication.id == ACYCLOVIR) {
                    // A clock time before firstAt starts the next day. With firstAt at 18:00, the
                    // 06:00, 10:00 and 14:00 rows start the day after, while 18:00 and 22:00 start
                    // on that date.
                    if (LocalTime.parse(t) < first.toLocalTime()) date.plusDays(1) else date
                } else {
                    // The breakfast row waits a day when firstAt is at or after noon, and the
                    // dinner row always starts on firstAt's date.
                    if (index == 0 && first.toLocalTime() >= LocalTime.NOON) date.plusDays(1) else date
                }
                DoseSchedule(
                    medicationId = medication.id,
                    treatmentPlanId = plan.id,
                    quantity = 2.0,
                    scheduledTime = t,
                    scheduleType = if (medication.id == ACYCLOVIR) "daily" else "meal",
                    startDate = startDate.toString(),
                    endDate = plan.endDate,
                    mealRelation = if (medication.id == AMOXICILLIN) if (index == 0) "breakfast" else "dinner" else "",
                )
            }
            // Each medication is saved in its own savePlan transaction, so a failure on the second
            // one leaves the first already activated.
            savePlan(
                medication.copy(active = true, verificationStatus = VERIFIED),
                plan.copy(startDate = date.toString(), verificationStatus = VERIFIED),
                rows,
            )
        }
    }


    // Deactivates a medication and cancels its open events. Schedules stay enabled, but
    // materialize skips schedules whose medication is inactive; first throws on an unknown id.
    suspend fun pause(id: String) {
        mutex.withLock {
            db.withTransaction {
                val med = dao.medications().first { it.id == id }
                val stopped = med.copy(active = false)
                dao.medication(stopped)

                val scheduleIds = dao.schedules()
                    .filter { it.medicationId == id }
                    .map { it.id }
                    .toSet()

                // Past-due open events are cancelled too, not marked missed, unlike in savePlan.
                dao.events()
                    .filter { it.scheduledDoseId in scheduleIds && it.status in listOf("pending", "snoozed") }
                    .forEach { dao.updateEvent(it.copy(status = "cancelled", snoozedUntil = null)) }

                dao.audit(
                    Audit(
                        entityId = id,
                        operation = "pause",
                        before = gson.toJson(med),
                        after = gson.toJson(stopped)
                    )
                )
            }
        }
    }


    // Replaces the data with a parsed backup after checks that every reference points at a row
    // inside the same backup.
    suspend fun restore(json: String) {
        // Reject oversized backups before parsing.
        require(json.length < 20_000_000)
        val snapshot = gson.fromJson(json, Snapshot::class.java)
        // Only backups whose version field is 2 are accepted.
        require(snapshot.version == 2)
        require(snapshot.patients.isNotEmpty())
        snapshot.patients.forEach { patient ->
            require(patient.displayName.isNotBlank())
            ZoneId.of(patient.timezone)
        }
        val patientIds = snapshot.patients.map { it.id }.toSet()
        val medicationIds = snapshot.medications.map { it.id }.toSet()
        val planIds = snapshot.plans.map { it.id }.toSet()
        // An event may point at either a schedule or a reminder, so both id sets are merged for
        // the check below.
        val scheduleAndReminderIds = (snapshot.schedules.map { it.id } + snapshot.reminders.map { it.id }).toSet()
        snapshot.medications.forEach { require(it.patientId in patientIds) }
        snapshot.plans.forEach { require(it.patientId in patientIds) }
        snapshot.schedules.forEach { require(it.medicationId in medicationIds && it.treatmentPlanId in planIds) }
        snapshot.events.forEach { require(it.scheduledDoseId in scheduleAndReminderIds) }
        snapshot.reminders.forEach { require(it.patientId in patientIds) }
        snapshot.vaccinations.forEach { require(it.patientId in patientIds) }
        // These parse calls throw on a bad date or time, which rejects the backup just as a failed
        // require does.
        snapshot.schedules.forEach { schedule ->
            LocalDate.parse(schedule.startDate)
            if (schedule.endDate.isNotBlank()) LocalDate.parse(schedule.endDate)
            if (schedule.scheduledTime.isNotBlank()) LocalTime.parse(schedule.scheduledTime)
            require(schedule.quantity > 0)
        }
        // Every check above runs before the lock is taken, so a malformed snapshot throws without
        // touching the database; a failure inside restoreFrom rolls the whole transaction
        // back.
        mutex.withLock { db.withTransaction { restoreFrom(snapshot) } }
    }

}
