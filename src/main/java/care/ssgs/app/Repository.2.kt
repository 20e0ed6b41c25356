package care.ssgs.app

import androidx.room.withTransaction
import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(private val db: CareDb, val dao: CareDao) {
    private val mutex = Mutex()
    val gson = Gson()

    suspend fun resetToday(patientId: String): Unit = mutex.withLock {
        db.withTransaction {
            // Throws if the patient is missing; the transaction then writes nothing.
            val patient = dao.patients().first { it.id == patientId }
            val zone = ZoneId.of(patient.timezone)
            val today = LocalDate.now(zone)
            val medicationIds = dao.medications().filter { it.patientId == patientId }.map { it.id }.toSet()
            val scheduleById = dao.schedules().filter { it.medicationId in medicationIds }.associateBy { it.id }
            // The day is taken in the patient's timezone, not the device's. Already-cancelled
            // events are skipped, so a reset never reopens them.
            dao.events().filter { it.scheduledDoseId in scheduleById && it.status != "cancelled" && Instant.ofEpochMilli(it.scheduledAt).atZone(zone).toLocalDate() == today }.forEach { old ->
                val schedule = scheduleById[old.scheduledDoseId]
                // As-needed (PRN) doses are cancelled rather than re-opened
                val new = old.copy(administeredAt = null, status = if (schedule?.scheduleType == "prn") "cancelled" else "pending", quantity = 0.0, notes = "", administeredBy = null)
                dao.updateEvent(new)
                dao.audit(Audit(eventId = old.id, actionType = "day_reset", oldValue = gson.toJson(old), newValue = gson.toJson(new)))
            }
            // Written even when no event matched, with the patient id in eventId.
            dao.audit(Audit(eventId = patientId, actionType = "day_reset_summary", oldValue = today.toString(), newValue = patient.timezone))
        }
    }
}
