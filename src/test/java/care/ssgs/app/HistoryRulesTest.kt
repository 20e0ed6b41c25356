package care.ssgs.app

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules behind reset today, the report and CSV, and restoring a backup. */
@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    @get:Rule val cleanup = Cleanup()
    @Test fun resetTodayReopensTodaysDosesAndCancelsAsNeededOnes() {
        val daily = TestData.event(TestData.dueNow())
        val prn = TestData.dueNow("Paracet", prn = true)
        TestData.io {
            val schedule = snapshot().schedules.single { it.medicationId == prn.id }
            recordPrn(schedule, "wellbeing_good", "", null)
            action(daily.id, "taken")
            val tomorrow = snapshot().events.single { it.scheduledDoseId == daily.scheduledDoseId && it.id != daily.id }
            action(tomorrow.id, "skipped", correction = true, note = "away")
            resetToday(LEMON)
            val s = snapshot()
            assertEquals("pending", s.events.single { it.id == daily.id }.status)
            assertEquals("cancelled", s.events.single { it.scheduledDoseId == schedule.id }.status)
            assertEquals("skipped", s.events.single { it.id == tomorrow.id }.status)
            assertEquals(LocalDate.now(ZoneId.of("Asia/Bangkok")).toString(), s.audits.last { it.operation == "day_reset_summary" }.before)
        }
    }

    @Test fun reportAndCsvOfRecordedDoses() {
        val e = TestData.event(TestData.dueNow("=cmd|' /C calc'!A0"))
        val s = TestData.io {
            action(e.id, "taken", condition = "wellbeing_dizzy", conditionNote = "said \"fine\"")
            snapshot()
        }
        val report = report(TestData.app, s, s.patients.single { it.id == LEMON })
        assertTrue(report.contains("How is the patient?: Dizzy · said \"fine\""))
        assertTrue(report.contains("· Taken · 1.0"))
        val row = csv(s).split("\r\n").single { it.startsWith("\"${e.id}\"") }
        assertTrue(row, row.contains(",\"'=cmd|' /C calc'!A0 · 200 mg · 1.0 tablet\","))
        assertTrue(row, row.endsWith(",\"wellbeing_dizzy\",\"said \"\"fine\"\"\""))
    }

    @Test fun restoreValidatesFirstAndAddsAuditsOnce() {
        val json = TestData.io { seed(); gson.toJson(snapshot()) }
        fun refused(text: String) = assertThrows(Exception::class.java) { runBlocking { TestData.repo.restore(text) } }
        refused(json.replace("\"version\":2", "\"version\":3"))
        refused(json.replace("\"timezone\":\"Asia/Bangkok\"", "\"timezone\":\"Mars/Base\""))
        refused(json.replace("\"patientId\":\"lemon\"", "\"patientId\":\"ghost\""))
        TestData.io {
            restore(json)
            restore(json) // the backup's own audits are skipped the second time, or their ids would clash
            val s = snapshot()
            assertEquals(2, s.audits.count { it.operation == "restore_requires_verification" })
            assertTrue(s.medications.all { it.verificationStatus == "pending" })
            assertTrue(s.reminders.none { it.enabled })
        }
    }
}
