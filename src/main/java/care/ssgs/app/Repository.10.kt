package care.ssgs.app

import androidx.room.withTransaction
import com.google.gson.Gson
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

class Repository(private val db:CareDb, val dao:CareDao, val gson:Gson){
    private val mutex=Mutex()

    suspend fun pause(id: String) {
        mutex.withLock {
            db.withTransaction {
                // An unknown id throws NoSuchElementException and aborts the transaction.
                val med = dao.medications().first { it.id == id }
                val stopped = med.copy(active = false)
                dao.medication(stopped)

                val scheduleIds = dao.schedules()
                    .filter { it.medicationId == id }
                    .map { it.id }
                    .toSet()

                // Only pending and snoozed doses are cancelled; other recorded statuses stay as
                // history.
                dao.events()
                    .filter { it.scheduledDoseId in scheduleIds && it.status in listOf("pending", "snoozed") }
                    .forEach { dao.updateEvent(it.copy(status = "cancelled", snoozedUntil = null)) }

                dao.audit(
                    Audit(
                        entityId = id,
                        action = "pause",
                        before = gson.toJson(med),
                        after = gson.toJson(stopped)
                    )
                )
            }
        }
    }


    suspend fun restore(json: String) {
        // Reject oversized backups before parsing.
        require(json.length < 20_000_000)
        val snapshot = gson.fromJson(json, Snapshot::class.java)
        require(snapshot.version == 2)
        require(snapshot.patients.isNotEmpty())
        snapshot.patients.forEach { patient ->
            require(patient.displayName.isNotBlank())
            // Parsed only to validate: an unknown zone ID throws here.
            ZoneId.of(patient.timezone)
        }
        val patientIds = snapshot.patients.map { it.id }.toSet()
        val medicationIds = snapshot.medications.map { it.id }.toSet()
        val planIds = snapshot.plans.map { it.id }.toSet()
        val scheduleAndReminderIds = (snapshot.schedules.map { it.id } + snapshot.reminders.map { it.id }).toSet()
        snapshot.medications.forEach { require(it.patientId in patientIds) }
        snapshot.plans.forEach { require(it.patientId in patientIds) }
        snapshot.schedules.forEach { require(it.medicationId in medicationIds && it.treatmentPlanId in planIds) }
        // A dose event may point at either a schedule or a reminder id, so both sets are checked
        // together.
        snapshot.events.forEach { require(it.scheduledDoseId in scheduleAndReminderIds) }
        snapshot.reminders.forEach { require(it.patientId in patientIds) }
        snapshot.vaccinations.forEach { require(it.patientId in patientIds) }
        snapshot.schedules.forEach { schedule ->
            LocalDate.parse(schedule.startDate)
            // A blank end date or time is accepted and skipped.
            if (schedule.endDate.isNotBlank()) LocalDate.parse(schedule.endDate)
            if (schedule.scheduledTime.isNotBlank()) LocalTime.parse(schedule.scheduledTime)
            require(schedule.quantity > 0)
        }
        // Every check above runs before the lock is taken, so a malformed snapshot throws without
        // touching the database; a failure inside restoreSnapshot rolls the whole transaction
        // back.
        mutex.withLock { db.withTransaction { restoreSnapshot(snapshot, this@Repository) } }
    }

}
