package care.ssgs.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Jobs 5 and 15–18 through the main screen: correction, reset today, report, exports, import and calendar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp", shadows = [PrintSpy::class])
class HistoryTest {
    @get:Rule val cleanup = Cleanup()
    @get:Rule val screen = createEmptyComposeRule()

    private fun open() = screen.openLoaded(cleanup)

    /** Answers the document picker the screen just opened with this file. */
    private fun pick(scenario: ActivityScenario<MainActivity>, action: String, file: File) = scenario.onActivity { activity ->
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun correctionOfARecordedDose() {
        val e = TestData.event(TestData.dueNow())
        TestData.io { action(e.id, "taken") }
        open()
        screen.clickIn("Ibuprofen · 200 mg", "Correction")
        screen.click("Pending")
        screen.type("Correction note", "given to the wrong patient")
        screen.clickLast("Save")
        screen.waitUntil(30_000) { TestData.event(TestData.io { snapshot() }.medications.first { it.genericName == "Ibuprofen" }).status == "pending" }
        assertEquals("given to the wrong patient", TestData.io { dao.event(e.id)!! }.notes)
    }

    @Test fun resetTodayAfterConfirming() {
        val e = TestData.event(TestData.dueNow())
        TestData.io { action(e.id, "skipped") }
        open()
        screen.click("Reset today")
        screen.show("Set today's doses back to open. As-needed doses of today are cancelled.")
        screen.clickLast("Reset today")
        screen.waitUntil(30_000) { TestData.io { dao.event(e.id)!! }.status == "pending" }
    }

    @Test fun reportToClipboardShareAndPrint() {
        val scenario = open()
        screen.click("Copy")
        val clip = TestData.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("SSGS Care — Report\nLemon · Asia/Bangkok"))
        assertTrue(clip.contains("Acyclovir (Acyclovir) · 400 mg · Verified"))
        screen.click("Share")
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(clip.substringAfter("\n").substringAfter("\n").substringAfter("\n"),
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.substringAfter("\n").substringAfter("\n").substringAfter("\n"))
        }
        screen.click("Print")
        val job = PrintSpy.jobs.single()
        assertEquals("SSGS Care · Lemon", job.first)
        // Robolectric has no PDF renderer, so the job is checked up to its layout.
        var info: PrintDocumentInfo? = null
        job.second.onLayout(null, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), null,
            object : PrintDocumentAdapter.LayoutResultCallback() { override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i } }, null)
        assertEquals("ssgs-care-report.pdf", info!!.name)
    }

    @Test fun csvAndJsonExports() {
        val scenario = open()
        val csv = File(TestData.app.cacheDir, "out.csv")
        screen.click("Export CSV")
        pick(scenario, Intent.ACTION_CREATE_DOCUMENT, csv)
        screen.waitUntil(30_000) { csv.length() > 0 }
        assertTrue(csv.readText().startsWith("\uFEFFevent_id,patient,medication_or_reminder"))
        val json = File(TestData.app.cacheDir, "out.json")
        screen.click("Export JSON")
        pick(scenario, Intent.ACTION_CREATE_DOCUMENT, json)
        screen.waitUntil(30_000) { json.length() > 0 }
        val backup = Gson().fromJson(json.readText(), Snapshot::class.java)
        assertEquals(2, backup.version)
        assertEquals(listOf("Lemon"), backup.patients.map { it.displayName })
    }

    @Test fun importABackupAfterTheNote() {
        val scenario = open()
        val otto = Patient(id = "otto", displayName = "Otto")
        val pill = Medication(id = "pill", patientId = "otto", genericName = "Pill", strength = "1 mg", verificationStatus = VERIFIED)
        val good = File(TestData.app.cacheDir, "good.json").apply {
            writeText(Gson().toJson(Snapshot(patients = listOf(otto), medications = listOf(pill), plans = emptyList(), schedules = emptyList(),
                events = emptyList(), reminders = emptyList(), vaccinations = emptyList(), audits = emptyList())))
        }
        val bad = File(TestData.app.cacheDir, "bad.json").apply { writeText("{\"version\": 1}") }
        screen.click("Import backup")
        screen.show("Importing adds the backup to this phone. Restored plans must be verified again and reminders turned on again.")
        screen.clickLast("Import backup")
        pick(scenario, Intent.ACTION_OPEN_DOCUMENT, bad)
        screen.show("Please check the entries.")
        assertTrue(TestData.io { snapshot() }.patients.none { it.id == "otto" })
        screen.click("Import backup")
        screen.clickLast("Import backup")
        pick(scenario, Intent.ACTION_OPEN_DOCUMENT, good)
        screen.show("Otto")
        assertEquals("pending", TestData.io { snapshot() }.medications.single { it.id == "pill" }.verificationStatus)
    }

    @Test fun calendarShowsTheChosenDay() {
        open()
        screen.click("Calendar")
        screen.type("Date (yyyy-MM-dd)", "2026-11-12")
        screen.show("2026-11-12 · Dinner · Missed")
        assertTrue(screen.has("2026-11-12 22:00 · Missed"))
        screen.click("Close")
        screen.waitUntil(30_000) { !screen.has("2026-11-12 22:00 · Missed") }
    }
}

/** Android's print service is the host's: this records each job handed to it. */
@Implements(PrintManager::class)
class PrintSpy {
    companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? { jobs += name to adapter; return null }
}
