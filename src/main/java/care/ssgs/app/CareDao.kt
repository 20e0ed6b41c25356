/*
 * Declares Room data access for the care database. Inserts for the six record types use REPLACE,
 * so a row with an existing primary key is overwritten. Dose events are inserted, updated and
 * looked up by id, and audit rows are appended. Each table can be read whole as a one-shot suspend
 * list; patients and dose events can also be observed as a Flow.
 */
package care.ssgs.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CareDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun patient(x: Patient)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun medication(x: Medication)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun schedule(x: DoseSchedule)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun plan(x: TreatmentPlan)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun reminder(x: Reminder)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun vaccine(x: VaccinationRecord)

    /**
     * A plain insert keeps the default ABORT strategy, so a duplicate id throws instead of
     * overwriting; the returned Long is the SQLite row id.
     */
    @Insert suspend fun insertEvent(x: DoseEvent): Long
    @Update suspend fun updateEvent(x: DoseEvent)
    /**
     * Returns null when no event has that id.
     */
    @Query("SELECT * FROM DoseEvent WHERE id = :id") suspend fun event(id: String): DoseEvent?

    @Insert suspend fun audit(x: Audit)

    // Observed lists re-emit whenever Room invalidates the underlying table.
    @Query("SELECT * FROM Patient ORDER BY name") fun patientsFlow(): Flow<List<Patient>>
    @Query("SELECT * FROM DoseEvent") fun eventsFlow(): Flow<List<DoseEvent>>

    @Query("SELECT * FROM Patient ORDER BY name") suspend fun patients(): List<Patient>
    @Query("SELECT * FROM Medication") suspend fun medications(): List<Medication>
    @Query("SELECT * FROM DoseSchedule") suspend fun schedules(): List<DoseSchedule>
    @Query("SELECT * FROM DoseEvent") suspend fun events(): List<DoseEvent>
    @Query("SELECT * FROM TreatmentPlan") suspend fun plans(): List<TreatmentPlan>
    @Query("SELECT * FROM Reminder") suspend fun reminders(): List<Reminder>
    @Query("SELECT * FROM VaccinationRecord") suspend fun vaccinations(): List<VaccinationRecord>
    /**
     * Newest entries come first.
     */
    @Query("SELECT * FROM Audit ORDER BY at DESC") suspend fun audits(): List<Audit>
}
