/*
 * Checks the main screen against Lemon's seeded medicines, then walks a dose due now through
 * taking, confirmation from a notification intent, snoozing and skipping. Doses come from
 * TestData.dueNow, which saves a daily Ibuprofen schedule at the current minute. The screen writes
 * through the repository in the background, so each test polls the stored event's status until it
 * changes.
 */
package care.ssgs.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1, 3 and 4 through the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp")
class TodayTest {
    @get:Rule val cleanup = Cleanup()
    @get:Rule val screen = createEmptyComposeRule()

    @Test fun startShowsLemonsMedicines() {
        cleanup.open()
        screen.show("Acyclovir · 400 mg · Verified")
        assertTrue(screen.has("Amoxicillin · 500 mg · Verified"))
        assertTrue(screen.has("Paracetamol · 500 mg · Pending"))
        assertTrue(screen.has("Rabies vaccine follow-up", true))
    }

    @Test fun doseDueNowIsTakenThroughTheIntakeCheck() {
        val m = TestData.dueNow()
        cleanup.open()
        screen.show("Ibuprofen · 200 mg · 1.0 tablet")
        // Taken opens the intake check; Nausea and the note are recorded with it, and the named
        // button confirms.
        screen.click("Taken")
        screen.click("Nausea")
        screen.type("Note", "ate first")
        screen.click("Ibuprofen taken")
        screen.waitUntil(30_000) { TestData.event(m).status == "taken" }
        val s = TestData.io { snapshot() }
        // The wellbeing record tied to the event must carry the chosen condition's key and the
        // typed note.
        val well = wellbeing(s, TestData.event(m).id)!!
        assertEquals("wellbeing_nausea", well.condition)
        assertEquals("ate first", well.note)
    }

    @Test fun confirmOpenStartsTheIntakeCheckOfItsEvent() {
        val e = TestData.event(TestData.dueNow())
        // Engine.confirmOpen returns a pending intent whose saved intent opens the activity
        // straight into that event's intake check.
        cleanup.open(shadowOf(Engine.confirmOpen(TestData.app, e.id)).savedIntent)
        screen.show("Was Ibuprofen taken?")
        // The text also appears outside the dialog, so clickLast picks the dialog's own button.
        screen.clickLast("Ibuprofen taken")
        screen.waitUntil(30_000) { TestData.io { dao.event(e.id)!! }.status == "taken" }
    }

    @Test fun snoozeAndNotTaken() {
        val m = TestData.dueNow()
        cleanup.open()
        screen.click("Snooze")
        screen.waitUntil(30_000) { TestData.event(m).status == "snoozed" }
        // Snoozing must push snoozedUntil more than 500 seconds past now, which the ten-minute
        // snooze meets.
        assertTrue(TestData.event(m).snoozedUntil!! > System.currentTimeMillis() + 500_000)
        screen.show(" · Snoozed", true)
        // A snoozed dose can still be marked Not taken, which stores it as skipped.
        screen.click("Not taken")
        screen.waitUntil(30_000) { TestData.event(m).status == "skipped" }
    }
}
