/*
 * Tests the repository rules that recording a dose rests on, plus materialize and the 1→2 database
 * migration. Each dose test builds a due event with TestData, then calls action with different
 * status, correction, note, condition, actualAt and alcohol arguments. The assertions expect false
 * when the current state refuses a change, and IllegalArgumentException when an argument itself is
 * invalid. The migration test builds a version-1 file by hand and reopens it through Room.
 */
package care.ssgs.app

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the dose jobs rest on: action transitions, the alcohol acknowledgement, materialize, migration 1→2. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    @get:Rule val cleanup = Cleanup()
    @Test fun actionTransitionsAndCorrections() {
        val e = TestData.event(TestData.dueNow())
        TestData.io {
            // A pending event can be taken once; taking it again returns false.
            assertTrue(action(e.id, "taken"))
            assertFalse("taken once", action(e.id, "taken"))
            assertFalse("no such status", action(e.id, "missed", correction = true, note = "x"))
            // A correction back to pending needs a note. With the note "wrong patient" it is
            // accepted and audited as a correction.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { action(e.id, "pending", correction = true) } }
            assertTrue(action(e.id, "pending", correction = true, note = "wrong patient"))
            assertEquals("correction", snapshot().audits.last { it.entityId == e.id }.operation)
            // An unknown condition value and an actual time a minute in the future are argument
            // errors, not refusals.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { action(e.id, "taken", condition = "fair") } }
            assertThrows(IllegalArgumentException::class.java) { runBlocking { action(e.id, "taken", actualAt = System.currentTimeMillis() + 60_000) } }
            // Once the event's medication is paused, further changes are refused, even as a
            // correction.
            pause(snapshot().schedules.first { it.id == e.scheduledDoseId }.medicationId)
            assertFalse("paused medication", action(e.id, "taken", correction = true, note = "late"))
        }
    }

    @Test fun takingAfterAlcoholNeedsTheAcknowledgement() {
        val e = TestData.event(TestData.dueNow())
        val now = System.currentTimeMillis()
        TestData.io {
            // The beer was consumed an hour ago, inside the 24 h window, so the event carries the
            // consumed notice.
            saveDrink(DrinkLog(patientId = LEMON, name = "Beer", orderedAt = now - 7_200_000, timezone = "Asia/Bangkok",
                status = "drink_consumed", consumedAt = now - 3_600_000, alcohol = true))
            assertEquals("alcohol_consumed_notice", AlcoholNotice.forEvent(snapshot(), e))
            // Taking the dose without the acknowledgement flag is refused. With the flag, the
            // chosen condition is stored as the event's wellbeing.
            assertFalse(action(e.id, "taken"))
            assertTrue(action(e.id, "taken", alcoholAcknowledged = true, condition = "wellbeing_good"))
            assertEquals("wellbeing_good", wellbeing(snapshot(), e.id)!!.condition)
        }
    }

    @Test fun materializeMakesTodayAndTomorrowAndMissesOverdueDoses() {
        val now = Instant.now()
        // Both times are cut to whole minutes, so they match HH:mm schedule times and the event
        // ids built from them.
        val past = now.minus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES)
        val later = now.plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES)
        // Starting the plan yesterday in UTC keeps today and tomorrow within it.
        val start = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString()
        val p = Patient(displayName = "Test", timezone = "UTC")
        val m = Medication(patientId = p.id, genericName = "Drug", strength = "1 mg", verificationStatus = VERIFIED)
        val plan = TreatmentPlan(patientId = p.id, name = "Drug", startDate = start, endDate = "", verificationStatus = VERIFIED)
        fun at(i: Instant) = DoseSchedule(medicationId = m.id, treatmentPlanId = plan.id, quantity = 1.0,
            scheduledTime = i.atZone(ZoneOffset.UTC).toLocalTime().toString(), startDate = start, endDate = "")
        val overdue = at(past); val coming = at(later)
        TestData.io {
            patient(p)
            savePlan(m, plan, listOf(overdue, coming))
            materialize()
            val events = snapshot().events
            // An event id is the schedule id, "@", then the occurrence's epoch milliseconds. The
            // slot two hours past is marked missed, and the one two hours ahead stays pending.
            assertEquals("missed", events.first { it.id == "${overdue.id}@${past.toEpochMilli()}" }.status)
            assertEquals("pending", events.first { it.id == "${coming.id}@${later.toEpochMilli()}" }.status)
            val days = events.filter { it.scheduledDoseId == coming.id }.map { Instant.ofEpochMilli(it.scheduledAt).atZone(ZoneOffset.UTC).toLocalDate() }
            // The coming slot has events on today and tomorrow, the start date plus one and plus
            // two days.
            assertTrue(days.containsAll(listOf(LocalDate.parse(start).plusDays(1), LocalDate.parse(start).plusDays(2))))
            assertEquals("Drug · 1 mg · 1.0 tablet", events.first { it.scheduledDoseId == coming.id }.label)
        }
    }

    @Test fun migrationAddsTheLabelToVersion1Events() {
        val c = TestData.app
        // Version 2's tables, taken back to version 1: DoseEvent without its label.
        Room.databaseBuilder(c, CareDb::class.java, "v1.db").build().apply { openHelper.writableDatabase; close() }
        SQLiteDatabase.openDatabase(c.getDatabasePath("v1.db").path, null, 0).use { db ->
            db.execSQL("ALTER TABLE DoseEvent DROP COLUMN label")
            // Nine values fill the columns left after the label is dropped, in table order.
            db.execSQL("INSERT INTO DoseEvent VALUES ('e1', 's1', 1, NULL, 'pending', 0, '', NULL, NULL)")
            // Setting the user version to 1 makes Room run migration1to2 the next time it opens
            // the file.
            db.version = 1
        }
        val db = Room.databaseBuilder(c, CareDb::class.java, "v1.db").addMigrations(CareDb.migration1to2).build()
        // The first DAO call opens the database and runs the migration; the old row reads back
        // with an empty label.
        runBlocking { assertEquals("", db.dao().event("e1")!!.label) }
        db.close()
    }
}
