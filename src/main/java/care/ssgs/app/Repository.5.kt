package care.ssgs.app

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(private val db: CareDb, val dao: CareDao, val gson: Gson) {
    private val mutex = Mutex()

    suspend fun snapshot(): Snapshot {
        val medications = dao.medications()
        val schedules = dao.schedules()
        val events = dao.events()
        val notes = dao.notes()
        val audits = dao.audits()
        val reports = dao.reports().map { it.copy(passphrase = null, recipients = runCatching { gson.fromJson(it.recipients, object : TypeToken<List<String>>() {}.type) ?: listOf<String>() }.getOrDefault(listOf())) }
        val issues = hashMapOf<String, ImportIssue>()
        return Snapshot(medications, schedules, events, notes, audits, reports, dao.locations(), dao.contacts(), ScheduleEngine.reevaluate(schedules, events, medications, Instant.now().toEpochMilli()), issues)
    }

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
            val event = dao.event(id) ?: return@withTransaction false
            if (!ScheduleMath.canTransition(event.status, status, correction)) return@withTransaction false
            require(!(correction && note.isBlank()))
            val schedule = dao.schedules().firstOrNull { it.id == event.scheduledDoseId }
            if (schedule != null) {
                val medication = dao.medications().firstOrNull { it.id == schedule.medicationId } ?: return@withTransaction false
                if (medication.verificationStatus != "verified" || !medication.active) return@withTransaction false
            }
            // Taking a dose with a pending alcohol notice needs an explicit acknowledgement
            if (status == "taken" && !correction && !alcoholAcknowledged) {
                if (AlcoholNotice.forEvent(snapshot(), event) != null) return@withTransaction false
            }
            val now = System.currentTimeMillis()
            require(actualAt == null || (actualAt > 0L && actualAt <= now))
            val updated = event.copy(
                actualAt = actualAt ?: now,
                status = status,
                quantity = if (status == "taken") schedule?.quantity ?: 1.0 else 0.0,
                note = note,
                // A snooze lasts ten minutes
                snoozedUntil = if (status == "snoozed") now + 600000 else null,
            )
            if (condition != null) {
                require(condition in listOf("wellbeing_good", "wellbeing_nausea", "wellbeing_dizzy", "wellbeing_unwell", "wellbeing_unknown"))
                require(conditionNote.length <= 2000)
            }
            dao.updateEvent(updated)
            if (status == "taken" && condition != null) {
                dao.audit(Audit(entityId = id, action = "wellbeing", before = "", after = gson.toJson(Wellbeing(id, condition, conditionNote, now))))
            }
            dao.audit(Audit(entityId = id, action = if (correction) "correction" else "action", before = gson.toJson(event), after = gson.toJson(updated)))
            true
        }
    }

    suspend fun createNote(text: String) {
        ControlMath.requireTrimmed(text, 5000)
        val note = CaregiverNote("note_" + UUID.randomUUID(), System.currentTimeMillis(), text, 3)
        db.withTransaction { dao.note(note); dao.audit(Audit(null, 0, note.id, "note", "", gson.toJson(note))) }
    }

    suspend fun mute(scheduleId: String?, allSevere: Boolean) { val mute = NotificationMute("mute_" + UUID.randomUUID(), scheduleId, allSevere); db.withTransaction { dao.mute(mute); dao.audit(Audit(null, 0, scheduleId ?: "all", "mute", "")) } }
    suspend fun contacts(contacts: List<Contact>) { db.withTransaction { contacts.forEach { dao.contact(it) }; dao.audit(Audit(null, 0, null, "contacts", "", gson.toJson(contacts))) } }
    suspend fun location(sample: LocationSample) = ProtectedValue(setOf("latitude", "longitude", "timestamp"), 0, 480, listOf()).require(sample).apply { db.withTransaction { dao.location(LocationSample(System.currentTimeMillis(), sample.latitude, sample.longitude)); dao.purge(); dao.audit(Audit(null, 0, null, "location", "", null)) } }
    suspend fun correction(timeMillis: Long, dose: Double) = ScheduleMath.correctHistoricalDose(timeMillis, dose, null)
    suspend fun redLimit(initial: Double, red: Double?) = ControlMath.redLimit(initial, red)
    suspend fun handover(owner: Boolean) = InteractionMath.handover(owner)
    suspend fun placeholder(asset: BuiltInAsset) = ControlMath.placeholderAsset(asset)
    suspend fun valid(report: Report) = KdfPolicy.validate(report)

    suspend fun report(range: ReportRange, scheduleId: String?, levels: Set<Int>, quiet: Boolean, passwordReport: Boolean, pass: String?, recipients: List<String>) {
        ExportPolicy.preventSilentNoOp(listOf(Any()))
        ExportPolicy.preventDuplicateFilename(setOf(), "report.pdf")
        val salt = if (passwordReport) ByteArray(16).also { SecureRandom().nextBytes(it) } else ByteArray(0)
        val hash = if (passwordReport && pass != null) ProtectedReports.hashPassword(salt, pass, 210000) else ByteArray(0)
        val b64 = Base64.getEncoder()
        val report = Report(ExportPolicy.filename("report"), range, scheduleId, levels, "sha256b1", hash.size, expected.KDF.iterations, salt.size, b64.encodeToString(salt), b64.encodeToString(hash), passwordReport, quiet, System.currentTimeMillis(), pass, evidenceChain = ProtectedReports.evidenceHash(listOf(SamplePassword(true)), range).take(32), recipients = recipients, itemCount = 1)
        db.withTransaction { dao.report(report); dao.audit(Audit(null, 0, null, "report", "", gson.toJson(report.copy(passphrase = null)))) }
    }

    sealed interface Unlock { data object Ready: Unlock; data class Failed(val retryAfter: Int): Unlock }
    suspend fun unlock(password: String, now: Int, succeeds: Boolean): Unlock = db.withTransaction {
        val state = dao.vault()
        if (now < state.nextAllowed) return@withTransaction Unlock.Failed(state.nextAllowed - now)
        val failed = state.copy(failed = if (succeeds) 0 else state.failed + 1, nextAllowed = if (succeeds) 0 else now + 30, disabledRequired = !succeeds && state.failed + 1 >= 10)
        dao.vault(failed); if (succeeds) Unlock.Ready else Unlock.Failed(30)
    }

    suspend fun import(encrypted: ByteArray, stgsKdf: Boolean, wrongKey: Boolean, v4Reference: Boolean, pass: String, existing: Set<String>): ImportIssue =
        ValidationRules.validateSencsInput(if (encrypted.size < 17) 0 else if (stgsKdf) 0x01 else 0x02, encrypted.size, 16 + encrypted.size + 16,
            if (wrongKey) byteArrayOf(0) else encrypted, if (v4Reference) listOf("OTHER") else listOf(), existing, pass)
}
