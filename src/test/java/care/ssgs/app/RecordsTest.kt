/*
 * Drives reminders, vaccinations and drinks through the main screen and then reads what was
 * stored. The drink test plays the system file picker itself: it reads the started activity from
 * Robolectric's shadow and returns a file Uri as the picker's result. The alcohol test first seeds
 * a whisky ordered 30 hours earlier. That drink must stay outside the 24-hour notice while a new
 * one appears inside it.
 */
package care.ssgs.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 11–14 through the main screen: reminders, vaccinations, the drink log and the alcohol notice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp")
class RecordsTest {
    @get:Rule val cleanup = Cleanup()
    @get:Rule val screen = createEmptyComposeRule()

    private fun open() = screen.openLoaded(cleanup)

    @Test fun reminderIsSavedOnlyWhenTurnedOnAndGetsItsEvents() {
        open()
        screen.click("+ Reminders")
        screen.type("Name", "Dentist")
        screen.click("Weekly")
        // This first Save comes before the reminder is turned on; the test then turns it on and
        // saves again.
        screen.clickLast("Save")
        screen.click("Turn this reminder on")
        screen.clickLast("Save")
        screen.show("Dentist · ", true)
        val s = TestData.io { snapshot() }
        val r = s.reminders.single { it.title == "Dentist" }
        assertTrue(r.enabled)
        assertEquals("weekly", r.recurrenceRule)
        // A saved, enabled weekly reminder already has a pending event.
        assertTrue(s.events.any { it.scheduledDoseId == r.id && it.status == "pending" })
        // The Test reminder button stores its own reminder, also enabled.
        screen.click("Test reminder")
        screen.show("Test reminder · ", true)
        assertTrue(TestData.io { snapshot() }.reminders.single { it.title == "Test reminder" }.enabled)
    }

    @Test fun vaccinationNeedsAConfirmedPastTime() {
        open()
        screen.click("Record vaccination")
        screen.type("Name", "Tetanus")
        // The time is typed in the form the field label asks for and is shown back in that form.
        screen.type("Administered (yyyy-MM-dd HH:mm)", "2026-12-01 09:30")
        screen.type("Facility", "City clinic")
        screen.click("Record confirmed")
        screen.clickLast("Save")
        screen.show("Tetanus · 2026-12-01 09:30 · City clinic · Verified")
        val s = TestData.io { snapshot() }
        val v = s.vaccinations.single()
        assertTrue(v.verified)
        // Recording writes an audit with operation vaccination_record under the vaccination's id.
        assertTrue(s.audits.any { it.entityId == v.id && it.operation == "vaccination_record" })
    }

    @Test fun drinkLogWithPhoto() {
        val scenario = open()
        screen.click("Add drink")
        screen.type("Drink name", "Tea")
        screen.clickLast("Save")
        screen.show("Tea · Ordered", true)
        screen.clickIn("Tea · ", "Edit drink")
        screen.click("Drunk")
        screen.clickLast("Save")
        screen.show("Tea · Drunk", true)
        // The Drunk choice is stored as drink_consumed.
        assertEquals("drink_consumed", drink("Tea").status)

        val file = File(TestData.app.cacheDir, "tea.png")
        // A real 40×30 PNG is written to the cache, so the picker result points at a readable
        // image.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.clickIn("Tea · ", "Add photo")
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        screen.show("Remove photo")
        // The picked image is stored on the drink as Base64.
        assertNotNull(drink("Tea").photoBase64)
        screen.clickIn("Tea · ", "Remove photo")
        screen.waitUntil(30_000) { drink("Tea").photoBase64 == null } // the seeded gin's own "Add photo" is on screen all along
    }

    @Test fun alcoholNoticeUntilUnderstoodAndAgainAfterAChange() {
        // Ordered 30 hours ago, so outside the notice window from the start.
        val whisky = DrinkLog(patientId = "lemon", name = "Whisky", orderedAt = System.currentTimeMillis() - 30 * 3_600_000L, timezone = "Asia/Bangkok", alcohol = true)
        TestData.io { saveDrink(whisky) }
        open()
        screen.click("Add drink")
        screen.type("Drink name", "Wine")
        screen.click("Contains alcohol")
        screen.clickLast("Save")
        screen.show("Alcohol was ordered in the last 24 hours.")
        screen.click("Details")
        screen.show("Wine · Ordered · ", true)
        // Details lists only the drinks behind the notice, so the whisky line with its formatted
        // stamp must be absent.
        assertFalse(screen.has("Whisky · Ordered · ${stamp(whisky.orderedAt, whisky.timezone)}")) // older than 24 hours: not behind the notice
        screen.click("Understood")
        screen.waitUntil(30_000) { !screen.has("Alcohol was ordered in the last 24 hours.") }
        // Marking the wine drunk changes what the notice covers, so the notice returns as the
        // consumed one even though Understood was pressed.
        screen.clickIn("Wine · ", "Edit drink")
        screen.click("Drunk")
        screen.clickLast("Save")
        screen.show("Alcohol was drunk in the last 24 hours.")
    }

    /**
     * Reads a drink by name from the current database through drinkLogs; single() fails if the
     * name matches no drink or several.
     */
    private fun drink(name: String) = drinkLogs(TestData.io { snapshot() }).single { it.name == name }
}
