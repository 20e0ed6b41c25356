package care.ssgs.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 25 (care contacts by e-mail) and the phone link against the stand-in server (stubs/, run by stubs/serve), and the rules ContactEmail.sync rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp")
class ContactsTest {
    @get:Rule val cleanup = Cleanup()
    @get:Rule val screen = createEmptyComposeRule()
    private val app get() = TestData.app
    private fun token() = app.getSharedPreferences("contact_email", 0).getString("token", null)!!
    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }
    /** The stand-in's admin paths: code, accept, events. */
    private fun admin(path: String): JsonObject = JsonParser.parseString(URL("https://api.example/care/admin/$path").readText()).asJsonObject
    private fun syncs() = admin("events?token=${token()}")["syncs"].asInt
    private fun launch() = screen.launchAndScrollTo(cleanup, "E-mail contacts")

    @Test fun addSendsAnInvitation() {
        launch()
        screen.click("Add contact")
        screen.type("E-mail address", "anna@mail.example")
        screen.click("Send invitation")
        screen.show("Add contact")
        assertTrue(screen.has("Invited") && screen.has("Waiting for the contact to accept"))
        assertEquals("anna@mail.example", ContactEmail.contacts(app).single().email)
        assertEquals(1, syncs())
    }

    @Test fun refreshShowsTheAcceptedContact() {
        io { ContactEmail.add(app, "ben@mail.example") }
        admin("accept?token=${token()}&id=${ContactEmail.contacts(app).single().id}")
        launch()
        screen.show("Waiting for the contact to accept")
        screen.click("Refresh contacts")
        screen.show("Contact accepted")
        assertTrue(screen.has("Accepted"))
    }

    @Test fun removeThroughItsDialog() {
        io { ContactEmail.add(app, "cleo@mail.example") }
        launch()
        screen.click("Remove contact")
        screen.onNode(hasText("Remove contact") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        screen.show("No contacts yet.")
        assertEquals("removed", ContactEmail.contacts(app).single().status)
    }

    @Test fun pairWithACode() {
        val code = admin("code")
        launch()
        screen.type("Pairing code", code["code"].asString)
        screen.click("Connect this phone")
        screen.show("Refresh contacts")
        assertEquals(code["token"].asString, token())
    }

    @Test fun disableForgetsTheLink() {
        io { ContactEmail.add(app, "dan@mail.example") }
        val token = token()
        launch()
        screen.click("Turn off e-mail contacts")
        screen.show("This phone is not linked.")
        assertTrue(runCatching { admin("events?token=$token") }.isFailure)
    }

    @Test fun unforcedSyncWaits60Seconds() {
        io { ContactEmail.add(app, "eve@mail.example") }
        val s = TestData.io { snapshot() }
        io { ContactEmail.sync(app, s); ContactEmail.sync(app, s) }
        assertEquals(1, syncs())
        io { ContactEmail.sync(app, s, force = true) }
        assertEquals(2, syncs())
    }

    @Test fun syncSendsHashedIdsOfThe48HourWindow() {
        val schedule = TestData.event(TestData.dueNow()).scheduledDoseId
        io { ContactEmail.add(app, "fay@mail.example") }
        val now = System.currentTimeMillis()
        val inside = DoseEvent("$schedule@inside", schedule, now + 47 * 3_600_000L)
        val outside = DoseEvent("$schedule@outside", schedule, now + 49 * 3_600_000L)
        TestData.io { dao.insertEvent(inside); dao.insertEvent(outside) }
        io { ContactEmail.sync(app, TestData.io { snapshot() }, true) }
        val sent = admin("events?token=${token()}")["events"].asJsonArray.map { it.asJsonObject["id"].asString }
        val sha = { id: String -> MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) } }
        assertTrue(sha(inside.id) in sent)
        assertFalse(sha(outside.id) in sent)
        assertTrue(sent.all { it.matches(Regex("[0-9a-f]{64}")) })
    }
}

/** Starts MainActivity and scrolls its list to the item holding text. */
fun ComposeTestRule.launchAndScrollTo(cleanup: Cleanup, text: String) {
    openLoaded(cleanup)
    waitUntil(30_000) { onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
}
