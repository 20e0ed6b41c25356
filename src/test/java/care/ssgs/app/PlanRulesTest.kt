/*
 * Checks Repository's input rules directly against the test database, without the UI. Each test
 * seeds data through TestData.io, calls one repository operation and reads the result back through
 * snapshot(). The refused helper asserts that a call throws IllegalArgumentException. The
 * as-needed and activation cases use concrete clock times, so the expected pattern of accepted and
 * refused calls can be traced by hand. The alcohol case follows one drink through ordered,
 * consumed, acknowledged and cancelled.
 */
package care.ssgs.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules behind plans, as-needed doses, reminders, vaccinations, drinks and the alcohol notice. */
@RunWith(RobolectricTestRunner::class)
class PlanRulesTest {
    @get:Rule val cleanup = Cleanup()
    /**
     * Milliseconds in one hour, used to place entries relative to the current clock.
     */
    private val hour = 3_600_000L
    /**
     * Wrapping the suspend call in runBlocking lets assertThrows check it directly. TestData.repo
     * is the receiver, so a refused call can also sit inside a TestData.io block.
     */
    private fun refused(block: suspend Repository.() -> Unit) =
        assertThrows(IllegalArgumentException::class.java) { runBlocking { TestData.repo.block() } }

    @Test fun savePlanValidatesBeforeWriting() {
        TestData.io { seed() }
        val m = Medication(patientId = LEMON, genericName = "Drug", strength = "1 mg")
        val plan = TreatmentPlan(patientId = LEMON, name = "Drug", startDate = "2026-12-01", endDate = "")
        val daily = DoseSchedule(medicationId = m.id, treatmentPlanId = plan.id, quantity = 1.0, scheduledTime = "08:00", startDate = "2026-12-01", endDate = "")
        // Each refused call changes one field of an otherwise acceptable set: a blank generic
        // name, no schedules, a plan ending the day before it starts, a time not in HH:mm form, a
        // zero quantity, and a prn schedule made from the daily one with its time cleared.
        refused { savePlan(m.copy(genericName = " "), plan, listOf(daily)) }
        refused { savePlan(m, plan, emptyList()) }
        refused { savePlan(m, plan.copy(endDate = "2026-11-30"), listOf(daily)) }
        refused { savePlan(m, plan, listOf(daily.copy(scheduledTime = "8 am"))) }
        refused { savePlan(m, plan, listOf(daily.copy(quantity = 0.0))) }
        refused { savePlan(m, plan, listOf(daily.copy(scheduleType = "prn", scheduledTime = ""))) }
        // After six refusals no medication with this id exists, so every check must run before
        // anything is written.
        assertTrue(TestData.io { snapshot() }.medications.none { it.id == m.id })
    }

    @Test fun recordPrnKeepsTheIntervalAndTheDailyLimit() {
        val m = TestData.dueNow(prn = true) // every 4 h, at most 3 a day
        val prn = TestData.io { snapshot() }.schedules.single { it.medicationId == m.id }
        val now = System.currentTimeMillis()
        TestData.io {
            // Traced against the 4 h gap and the limit of 3 per 24 h: −20 h and −10 h are
            // accepted. −8 h is only 2 h after −10 h, so it is refused. −5 h is 5 h after −10 h
            // and is accepted. "now" is 5 h after −5 h, but −20, −10 and −5 are already three
            // doses within the past 24 h.
            assertTrue(recordPrn(prn, "wellbeing_good", "", now - 20 * hour))
            assertTrue(recordPrn(prn, "wellbeing_good", "", now - 10 * hour))
            assertFalse("within 4 h of the last", recordPrn(prn, "wellbeing_good", "", now - 8 * hour))
            assertTrue(recordPrn(prn, "wellbeing_good", "", now - 5 * hour))
            assertFalse("a fourth within 24 h", recordPrn(prn, "wellbeing_good", "", now))
            val taken = snapshot().events.filter { it.scheduledDoseId == prn.id }
            // Refused calls write nothing, so only the three accepted doses have events.
            assertEquals(3, taken.size)
            // The event label joins generic name, strength, and quantity with its unit.
            assertEquals("Ibuprofen · 200 mg · 1.0 tablet", taken.first().label)
        }
    }

    @Test fun activateLemonStartsEachSlotAtOrAfterTheFirstDose() {
        TestData.io {
            // Both medications are set back to pending before activation runs on them.
            seed(); applyConfirmedLemonHandover()
            val s = snapshot()
            s.medications.filter { it.id in listOf(ACYCLOVIR, AMOXICILLIN) }.forEach { dao.medication(it.copy(verificationStatus = "pending")) }
            // With the first dose at 08:00 on 2026-11-11, a slot starts that day if its time is at
            // or after 08:00, as with 10:00 and 22:00. Otherwise it starts the next day, so 06:00
            // begins on 2026-11-12. All amoxicillin schedules start on 2026-11-11.
            activateLemon("2026-11-11 08:00")
            val schedules = snapshot().schedules.filter { it.enabled }
            assertEquals(mapOf("06:00" to "2026-11-12", "10:00" to "2026-11-11", "22:00" to "2026-11-11"),
                schedules.filter { it.medicationId == ACYCLOVIR && it.scheduledTime in listOf("06:00", "10:00", "22:00") }.associate { it.scheduledTime to it.startDate })
            assertEquals(setOf("2026-11-11"), schedules.filter { it.medicationId == AMOXICILLIN }.map { it.startDate }.toSet())
            // A second activation after the first one has succeeded is expected to throw.
            refused { activateLemon("2026-11-12 08:00") }
        }
    }

    @Test fun remindersAndVaccinationsAreValidated() {
        val now = System.currentTimeMillis()
        TestData.io {
            seed()
            // A title of only a space counts as blank and is refused.
            refused { reminder(Reminder(patientId = LEMON, title = " ", scheduledAt = now)) }
            val r = Reminder(patientId = LEMON, title = "Call", scheduledAt = now + 2 * hour, recurrenceRule = "daily", enabled = true)
            // materialize creates the reminder's pending events; the first one is kept so its
            // status can be followed.
            reminder(r); materialize()
            val first = snapshot().events.first { it.scheduledDoseId == r.id }
            reminder(r.copy(title = "Call back"))
            // Saving an edit cancels the event made from the earlier version.
            assertEquals("cancelled", dao.event(first.id)!!.status)
            materialize()
            // The next materialize brings that same event id back to pending.
            assertEquals("pending", dao.event(first.id)!!.status)
            val v = VaccinationRecord(patientId = LEMON, vaccineName = "Flu", administeredAt = now - hour, facility = "", verified = true)
            // A vaccination is refused when it is unverified, dated an hour ahead, or unnamed.
            refused { vaccine(v.copy(verified = false)) }
            refused { vaccine(v.copy(administeredAt = now + hour)) }
            refused { vaccine(v.copy(vaccineName = "")) }
        }
    }

    @Test fun drinksKeepTheLatestValidEntry() {
        val now = System.currentTimeMillis()
        val tea = DrinkLog(patientId = LEMON, name = "Tea", orderedAt = now - hour, timezone = "Asia/Bangkok")
        TestData.io {
            seed()
            saveDrink(tea)
            // Saving an identical drink twice leaves a single audit entry for it.
            saveDrink(tea)
            assertEquals(1, snapshot().audits.count { it.entityId == tea.id })
            // A save with a changed status replaces the stored entry rather than adding one, which
            // the single() lookup confirms.
            saveDrink(tea.copy(status = "drink_consumed", consumedAt = now))
            assertEquals("drink_consumed", drinkLogs(snapshot()).single { it.id == tea.id }.status)
            // Refused cases: an unknown patient, an order time an hour ahead, a consumed time
            // while the status stays at its default, and a photo string that is not valid Base64.
            refused { saveDrink(tea.copy(patientId = "nobody")) }
            refused { saveDrink(tea.copy(orderedAt = now + hour)) }
            refused { saveDrink(tea.copy(consumedAt = now)) }
            refused { saveDrink(tea.copy(photoBase64 = "not base64!")) }
        }
    }

    @Test fun alcoholNoticeWindowAndFingerprint() {
        val now = System.currentTimeMillis()
        // Ordered 30 h before now, so outside the 24 h window.
        val gin = DrinkLog(patientId = LEMON, name = "Gin", orderedAt = now - 30 * hour, timezone = "Asia/Bangkok", alcohol = true)
        TestData.io {
            seed()
            saveDrink(gin)
            assertNull("older than 24 h", AlcoholNotice.forPatient(snapshot(), LEMON, now))
            val beer = gin.copy(id = "beer", name = "Beer", orderedAt = now - 2 * hour)
            saveDrink(beer)
            // Ordered two hours ago, the beer alone triggers the ordered notice. Once it is marked
            // consumed an hour ago, the notice switches to the consumed one.
            assertEquals("alcohol_ordered_notice", AlcoholNotice.dashboard(snapshot(), LEMON, now))
            saveDrink(beer.copy(status = "drink_consumed", consumedAt = now - hour))
            assertEquals("alcohol_consumed_notice", AlcoholNotice.dashboard(snapshot(), LEMON, now))
            val s = snapshot()
            // The fingerprint must give the same value however the audits are ordered.
            assertEquals(AlcoholNotice.fingerprint(s, LEMON), AlcoholNotice.fingerprint(s.copy(audits = s.audits.reversed()), LEMON))
            // An acknowledgement is an audit on the patient whose after value holds the current
            // fingerprint. While it matches, the dashboard shows no notice.
            dao.audit(Audit(entityId = LEMON, operation = "alcohol_notice_ack", before = "", after = AlcoholNotice.fingerprint(s, LEMON)))
            assertNull(AlcoholNotice.dashboard(snapshot(), LEMON, now))
            saveDrink(beer.copy(status = "drink_cancelled", consumedAt = null))
            assertNull("cancelled drinks do not count", AlcoholNotice.dashboard(snapshot(), LEMON, now))
        }
    }
}
