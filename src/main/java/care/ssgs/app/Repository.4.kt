package care.ssgs.app

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(ctx: Context) {
    private val db = Room.databaseBuilder(ctx, CareDb::class.java, "ssgs.db").addMigrations(CareDb.MIGRATION_1_2, CareDb.MIGRATION_2_3).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING).build()
    val dao = db.care(); private val mutex = Mutex()

    /**
     * Validation runs before taking the lock, so bad input throws without writing. An empty
     * endDate means open-ended, and "prn" doses need a positive daily limit and a positive minimum
     * interval.
     */
    suspend fun savePlan(m: Medication, plan: TreatmentPlan, schedules: List<DoseSchedule>) { require(m.genericName.isNotBlank() && m.strength.isNotBlank()); require(schedules.isNotEmpty()); LocalDate.parse(plan.startDate).also { start -> require(plan.endDate.isBlank() || LocalDate.parse(plan.endDate) >= start) }; schedules.forEach { require(it.quantity>0 && it.quantity.isFinite()) ; if(it.scheduleType=="prn"||(it.scheduleType=="meal"&&it.scheduledTime.isBlank())) return@forEach; require(runCatching{LocalTime.parse(it.scheduledTime)}.isSuccess) }; if(schedules.any{it.scheduleType=="prn"}) require(m.dailyLimit>0 && m.minIntervalHours>0); mutex.withLock { db.withTransaction {
        // Plan edits are atomic. Resolved events are kept; pending or snoozed events of the old schedules are marked missed or cancelled, the old schedules are deactivated, then the new ones are saved.
        val oldMedication=dao.medications().firstOrNull{it.id==m.id}; val oldPlan=dao.plans().firstOrNull{it.id==plan.id}; val oldSchedules=dao.schedules().filter{it.medicationId==m.id}
        // The IDs are read before the new schedules are written, so only the schedules that
        // already existed get deactivated.
        dao.medication(m); dao.plan(plan); val scheduleIds=dao.schedules().filter{it.medicationId==m.id}.map{it.id}.toSet()
        dao.schedules().filter{it.id in scheduleIds}.forEach { dao.schedule(it.copy(active=false)) }
        // Each event is checked against the time when it is reached. A dose whose time has passed
        // becomes "missed", and a later one becomes "cancelled".
        dao.events().filter{it.scheduledDoseId in scheduleIds && it.status in listOf("pending","snoozed")}.forEach { event->val now=System.currentTimeMillis(); val cancelled=event.copy(status=if(event.scheduledAt<now) "missed" else "cancelled", snoozedUntil=null); dao.updateEvent(cancelled); dao.audit(Audit(entityId=event.id,action="plan_event_reconcile",oldValue=gson.toJson(event),newValue=gson.toJson(cancelled))) }
        schedules.forEach { dao.schedule(it) }; dao.audit(Audit(entityId=m.id,action="verified_plan_edit",oldValue=gson.toJson(listOf(oldMedication,oldPlan,oldSchedules)),newValue=gson.toJson(listOf(m,plan,schedules))))
    }}}
}
