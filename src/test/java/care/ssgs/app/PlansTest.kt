/*
 * Drives the main Compose screen under Robolectric for the medication and plan jobs, then checks
 * the database through TestData.io snapshots. Each test opens the loaded screen with openLoaded
 * and clicks and types by visible text. It asserts both the line shown and the stored rows. A
 * change to a label's wording therefore breaks these tests just as a logic change would.
 */
package care.ssgs.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 6–10 through the main screen: medicines and plans, pausing, Lemon's activation, as-needed doses, patients. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp")
class PlansTest {
    @get:Rule val cleanup = Cleanup()
    @get:Rule val screen = createEmptyComposeRule()

    private fun open() = screen.openLoaded(cleanup)

    @Test fun addMedicationWithItsPlan() {
        open()
        screen.click("+ Medications")
        screen.type("Name", "Metformin")
        screen.type("Strength", "500 mg")
        // The times are typed out of order with 20:00 twice; the stored schedules are expected as
        // one 08:00 and one 20:00.
        screen.type("Times (HH:mm, comma separated)", "20:00, 08:00, 20:00")
        screen.clickLast("Save")
        // The first Save, made before Plan confirmed is ticked, must write no medication.
        assertTrue("not confirmed: nothing saved", TestData.io { snapshot() }.medications.none { it.genericName == "Metformin" })
        screen.click("Plan confirmed")
        screen.clickLast("Save")
        screen.show("Metformin · 500 mg · Verified")
        val s = TestData.io { snapshot() }
        val m = s.medications.single { it.genericName == "Metformin" }
        assertEquals(listOf("08:00", "20:00"), s.schedules.filter { it.medicationId == m.id }.map { it.scheduledTime }.sorted())
        // Saving also creates events for the new schedules without a separate materialize call.
        assertTrue(s.events.any { e -> s.schedules.any { it.id == e.scheduledDoseId && it.medicationId == m.id } })
    }

    @Test fun editAndPauseAMedication() {
        val m = TestData.dueNow()
        val old = TestData.event(m)
        open()
        screen.click("Manage plans")
        screen.clickIn("Ibuprofen · 200 mg", "Edit")
        screen.type("Strength", "400 mg")
        screen.click("Plan confirmed")
        screen.clickLast("Save")
        screen.show("Ibuprofen · 400 mg · Verified")
        // The event made before the edit must no longer be pending; either missed or cancelled is
        // accepted.
        assertTrue(TestData.io { snapshot() }.events.first { it.id == old.id }.status in listOf("missed", "cancelled"))
        // Marking the medication Inactive pauses it; afterwards none of its events may still be
        // pending.
        screen.clickIn("Ibuprofen · 400 mg", "Inactive")
        screen.show("Ibuprofen · 400 mg · Verified · Inactive")
        val s = TestData.io { snapshot() }
        assertFalse(s.medications.single { it.id == m.id }.active)
        assertTrue(s.events.filter { e -> s.schedules.any { it.id == e.scheduledDoseId && it.medicationId == m.id } }.none { it.status == "pending" })
    }

    @Test fun activateLemonsPlan() {
        TestData.io {
            seed(); applyConfirmedLemonHandover()
            val s = snapshot()
            // Medications and plans with these ids are set back to pending, so the screen offers
            // Activate plan.
            s.medications.filter { it.id in listOf(ACYCLOVIR, AMOXICILLIN) }.forEach { dao.medication(it.copy(verificationStatus = "pending")) }
            s.plans.filter { it.id in listOf(ACYCLOVIR, AMOXICILLIN) }.forEach { dao.plan(it.copy(verificationStatus = "pending")) }
        }
        open()
        screen.click("Activate plan")
        // After the first click, clickLast presses the later of the two Activate plan buttons on
        // screen.
        screen.clickLast("Activate plan")
        screen.show("Acyclovir · 400 mg · Verified")
        val s = TestData.io { snapshot() }
        val acyclovir = s.schedules.filter { it.medicationId == ACYCLOVIR && it.enabled }.associate { it.scheduledTime to it.startDate }
        // By the at-or-after rule, these start dates fit a first dose on 2026-11-10 after 14:00
        // and no later than 18:00. The 18:00 and 22:00 slots begin that day and the earlier three
        // the next. Breakfast and dinner split the same way.
        assertEquals(mapOf("06:00" to "2026-11-11", "10:00" to "2026-11-11", "14:00" to "2026-11-11", "18:00" to "2026-11-10", "22:00" to "2026-11-10"), acyclovir)
        assertEquals(mapOf("breakfast" to "2026-11-11", "dinner" to "2026-11-10"), s.schedules.filter { it.medicationId == AMOXICILLIN && it.enabled }.associate { it.mealRelation to it.startDate })
    }

    @Test fun asNeededDoseWithinItsLimits() {
        val m = TestData.dueNow(prn = true)
        fun recorded() = TestData.io { snapshot() }.let { s -> s.events.filter { e -> s.schedules.any { it.id == e.scheduledDoseId && it.medicationId == m.id } } }
        open()
        screen.click("Record dose")
        screen.clickLast("Ibuprofen taken")
        // The dose is written off the UI thread, so the test waits up to 30 s for the row.
        screen.waitUntil(30_000) { recorded().size == 1 }
        assertEquals("taken", recorded().single().status)
        screen.click("Record dose")
        screen.clickLast("Ibuprofen taken")
        // The second tap follows straight after the first, inside the interval, so it is refused
        // and only one event exists.
        screen.show("Too soon or daily limit reached: nothing was recorded.")
        assertEquals(1, recorded().size)
    }

    @Test fun addAndSelectAPatient() {
        open()
        screen.click("+")
        screen.type("Name", "Mira")
        screen.type("Time zone", "Europe/Berlin")
        screen.clickLast("Save")
        // Saving switches to the new patient, so the seeded medication line leaves the screen.
        screen.waitUntil(30_000) { !screen.has("Acyclovir · 400 mg · Verified") }
        assertEquals("Europe/Berlin", TestData.io { snapshot() }.patients.single { it.displayName == "Mira" }.timezone)
    }
}
