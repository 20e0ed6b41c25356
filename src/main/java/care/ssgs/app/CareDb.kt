/*
 * Defines the Room database over eight entity tables at schema version 2, opened by file name with
 * the 1-to-2 migration registered.
 */
package care.ssgs.app

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Patient::class, Medication::class, DoseSchedule::class, DoseEvent::class,
                TreatmentPlan::class, Reminder::class, VaccinationRecord::class, Audit::class],
    version = 2, exportSchema = false)
abstract class CareDb : RoomDatabase() {
    abstract fun dao(): CareDao
    companion object {
        /**
         * Each call builds a new database instance.
         */
        fun open(c: Context): CareDb =
            Room.databaseBuilder(c, CareDb::class.java, "ssgs-care.db")
                .addMigrations(migration1to2)
                .build()

        // v1 -> v2: add DoseEvent.label in place; NOT NULL with a '' default backfills existing rows.
        val migration1to2 = object : Migration(1, 2) {
            // With no destructive fallback set, Room would fail on a version 1 file without this
            // step.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE DoseEvent ADD COLUMN label TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
