package care.ssgs.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.rules.ExternalResource
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ActivityScenario
import android.content.Intent

/** Shared test data: the app's own repository, filled the way its screens fill it. */
object TestData {
    val app: CareApp get() = ApplicationProvider.getApplicationContext()
    val repo: Repository get() = app.repo

    fun <T> io(block: suspend Repository.() -> T): T = runBlocking(Dispatchers.IO) { repo.block() }

    /** Lemon's seed, then a verified daily medication for Lemon due at the current minute. */
    fun dueNow(name: String = "Ibuprofen", prn: Boolean = false): Medication = io {
        seed()
        val zone = ZoneId.of("Asia/Bangkok")
        while (LocalTime.now(zone) >= LocalTime.of(23, 49)) Thread.sleep(1_000) // the dose, and a ten-minute snooze of it, stay on the patient's today through the test
        val now = Instant.now().atZone(zone)
        val m = Medication(patientId = LEMON, genericName = name, strength = "200 mg", verificationStatus = VERIFIED,
            minIntervalHours = if (prn) 4.0 else 0.0, dailyLimit = if (prn) 3.0 else 0.0)
        val plan = TreatmentPlan(patientId = LEMON, name = name, startDate = now.toLocalDate().toString(), endDate = "", verificationStatus = VERIFIED)
        savePlan(m, plan, listOf(DoseSchedule(medicationId = m.id, treatmentPlanId = plan.id, quantity = 1.0,
            scheduledTime = if (prn) "" else "%02d:%02d".format(now.hour, now.minute), scheduleType = if (prn) "prn" else "daily",
            startDate = plan.startDate, endDate = "")))
        materialize()
        m
    }

    fun event(medication: Medication): DoseEvent = io {
        val s = snapshot()
        val ids = s.schedules.filter { it.medicationId == medication.id }.map { it.id }
        s.events.filter { it.scheduledDoseId in ids }.minBy { it.scheduledAt }
    }
}

/** Closes the screens a test opened and stops the app's background work, so that nothing runs on into the next test. */
class Cleanup : ExternalResource() {
    private val screens = mutableListOf<ActivityScenario<MainActivity>>()
    fun open(intent: Intent = Intent(TestData.app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { screens += it }
    /** The app's startup work (seed, handover, refresh) finishes before the test, so it cannot race the test's own writes. */
    override fun before() {
        runBlocking { withTimeoutOrNull(30_000) { TestData.app.scope.coroutineContext.job.children.toList().forEach { it.join() } } }
    }
    override fun after() {
        screens.forEach { it.close() }
        runBlocking { withTimeoutOrNull(10_000) { TestData.app.scope.coroutineContext.job.children.toList().forEach { it.cancelAndJoin() } } }
    }
}

/** Starts MainActivity and waits for its data, so the list no longer moves under a click. */
fun ComposeTestRule.openLoaded(cleanup: Cleanup) = cleanup.open().also { show("Medications") }

/** Waits for a text on the screen and clicks the clickable node that holds it. */
fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    show(text, substring)
    onAllNodes(hasText(text, substring) and hasClickAction()).onFirst().performClick()
    waitForIdle()
}

fun ComposeTestRule.show(text: String, substring: Boolean = false) = waitUntil(30_000) { has(text, substring) }

/** Whether the screen shows the text; a look taken while Compose is laying out is taken again after it. */
fun ComposeTestRule.has(text: String, substring: Boolean = false): Boolean =
    runCatching {
        Snapshot.sendApplyNotifications() // state written outside a composition (onResume, results) reaches the screen
 onAllNodesWithText(text, substring, true).fetchSemanticsNodes() }
        .getOrElse { waitForIdle(); onAllNodesWithText(text, substring, true).fetchSemanticsNodes() }.isNotEmpty()

/** Replaces the text of the field labelled label. */
fun ComposeTestRule.type(label: String, text: String) {
    onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextReplacement(text)
    waitForIdle()
}

/** Clicks the last clickable node with this text: in a dialog, its own button. */
fun ComposeTestRule.clickLast(text: String) {
    show(text)
    onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    waitForIdle()
}

/** Clicks the button labelled button in the card that shows row. */
fun ComposeTestRule.clickIn(row: String, button: String) {
    show(row, true)
    onAllNodes(hasText(button) and hasClickAction() and hasAnyAncestor(hasAnyChild(hasText(row, true)))).onFirst().performClick()
    waitForIdle()
}
