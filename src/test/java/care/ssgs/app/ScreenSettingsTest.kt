/*
 * Drives MainActivity's settings panel under Robolectric and checks what each control hands to the
 * system or stores. Each test launches the activity, uses scrollTo to reach a control in the
 * settings list, clicks it by its visible text and reads the intents Robolectric recorded through
 * started(). System-side changes are made on Robolectric shadows while the activity is away:
 * granted permissions, exact alarms, Do Not Disturb access or a secure keyguard. comeBack then
 * cycles the activity through STARTED and RESUMED so that onResume picks them up.
 */
package care.ssgs.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.widget.TextView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** The settings panel: system shortcuts, persistent ringing, the app lock and adding the widget. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp")
class ScreenSettingsTest {
    /**
     * Joins the app scope's startup jobs before each test and cancels its children after; it
     * closes only screens opened through its open method, while these tests close their own
     * scenarios with use.
     */
    @get:Rule val cleanup = Cleanup()
    /**
     * An empty compose rule launches nothing itself; it attaches to whatever
     * ActivityScenario.launch starts.
     */
    @get:Rule val screen = createEmptyComposeRule()
    /**
     * A getter, so each access fetches the application context of the current Robolectric run.
     */
    private val c get() = TestData.app

    @Test fun shortcutsOpenTheirSystemScreens() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            screen.click("Grant permissions")
            // Before notification permission is granted, the first Grant permissions tap asks for
            // runtime permissions, which the framework sends as this action.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
            shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Once POST_NOTIFICATIONS is granted, the same button moves on to the exact-alarm
            // screen, so the order of these two taps matters.
            screen.click("Grant permissions")
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().action)
            // Each shortcut is tapped in map order and compared with the next recorded intent;
            // started() consumes one intent per tap, so one extra or missing launch shifts every
            // later comparison.
            mapOf("Do Not Disturb access" to Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, "Sound settings" to Settings.ACTION_SOUND_SETTINGS,
                "Reminder channel settings" to Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, "Allow notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                "Allow exact alarms" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "App settings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS).forEach { (button, action) ->
                scrollTo(button)
                screen.click(button)
                val intent = started()
                assertEquals(action, intent.action)
                // Only the channel shortcut must also name Engine.CHANNEL, so the system opens
                // that channel's page rather than the app's.
                if (button == "Reminder channel settings") assertEquals(Engine.CHANNEL, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))
            }
            // With exact alarms now allowed as well, the Grant permissions prompt must disappear
            // after the return, within ten seconds.
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            comeBack(scenario)
            screen.waitUntil(10_000) { !screen.has("Grant permissions") }
        }
    }

    @Test fun ringUntilActedOnAsksForDndAccessAndShowsItsState() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scrollTo("Ring until acted on")
            // This warning is shown while exact alarms are not yet allowed.
            assertTrue(screen.has("Exact alarms are needed for ringing."))
            screen.click("Ring until acted on")
            // Without Do Not Disturb access, turning the toggle on opens the access screen and
            // records both persistent_since and dnd_requested in the alarms preferences.
            assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().action)
            val alarms = c.getSharedPreferences("alarms", Context.MODE_PRIVATE)
            assertTrue(alarms.contains("persistent_since") && alarms.getBoolean("dnd_requested", false))
            // In the system screens: access granted, exact alarms and notifications allowed, the alarm volume raised.
            val nm = c.getSystemService(NotificationManager::class.java)
            shadowOf(nm).setNotificationPolicyAccessGranted(true)
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val audio = c.getSystemService(AudioManager::class.java)
            audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0)
            comeBack(scenario)
            // On return, the app must have made its reminder channel bypass Do Not Disturb now
            // that access is granted.
            assertTrue(nm.getNotificationChannel(Engine.CHANNEL).canBypassDnd())
            screen.show("Persistent ringing is on")
            assertTrue(screen.has("Ringing is ready"))
            // onNode needs exactly one match, so the alarm volume slider must be the only node
            // with a SetProgress action; it starts at the volume of 4 set above.
            val slider = screen.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            assertEquals(4f, slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current)
            // Setting the slider to 2 must write the alarm stream volume, and the slider must then
            // read 2 back as well.
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            Snapshot.sendApplyNotifications() // see comeBack
            assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
            screen.waitUntil(5_000) { slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current == 2f }
        }
    }

    @Test fun appLockNeedsASecureDeviceAndTheCredential() {
        ActivityScenario.launch(MainActivity::class.java).use {
            scrollTo("App lock")
            screen.show("Set a screen lock on this device to use the app lock.")
            lockSwitch().assertIsNotEnabled()
        }
        // Making the keyguard secure between launches lets the second launch enable the switch;
        // use closes each launch before the next one starts.
        shadowOf(c.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            scrollTo("App lock")
            lockSwitch().performClick()
            screen.waitForIdle()
            // The switch stores lock=true in the settings preferences, which the third launch
            // reads on start.
            assertTrue(c.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("lock", false))
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            screen.click("Unlock")
            // With the lock on, the patient list stays hidden behind Unlock until the device
            // credential is confirmed.
            assertFalse(screen.has("Lemon"))
            scenario.onActivity {
                // Unlock starts the confirm-credential activity for a result; returning RESULT_OK
                // through the shadow plays the user's successful confirmation.
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", request.intent.action)
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
            }
            Snapshot.sendApplyNotifications() // see comeBack
            screen.show("Lemon")
        }
    }

    @Test fun addWidgetPinsTheSelectedPatient() {
        val mango = Patient(displayName = "Mango")
        // Seeds Lemon and adds Mango through the repository before launch, so both patients are
        // listed.
        TestData.io { seed(); patient(mango) }
        // Binds widget id 5 to CareWidgetProvider so the widget manager holds a placed widget
        // whose views the test can read.
        shadowOf(AppWidgetManager.getInstance(c)).bindAppWidgetId(5, ComponentName(c, CareWidgetProvider::class.java))
        ActivityScenario.launch(MainActivity::class.java).use {
            screen.click("Mango")
            scrollTo("Add widget")
            screen.click("Add widget")
            // Add widget stores the selected patient for the widget, here Mango's id.
            assertEquals(mango.id, CareWidget.patientId(c))
            // The widget header is redrawn with Mango's name after the click, not at once, hence
            // the wait of up to ten seconds.
            screen.waitUntil(10_000) { shadowOf(AppWidgetManager.getInstance(c)).getViewFor(5)?.findViewById<TextView>(R.id.widget_header)?.text == "SSGS CARE · Mango" }
        }
    }

    /**
     * Pops the next intent started from the application context; when nothing was started it
     * yields null, so a missing launch fails at the caller's .action.
     */
    private fun started() = shadowOf(c).nextStartedActivity

    private fun scrollTo(text: String) {
        // Waiting for Lemon means the list has loaded; a lazy list composes off-screen rows only
        // once it scrolls to them, so the first scrollable container is scrolled until the text is
        // in view.
        screen.show("Lemon")
        screen.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))
    }

    /**
     * Finds the app lock's switch by its Switch role; onNode needs exactly one such node on
     * screen.
     */
    private fun lockSwitch() = screen.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))

    /**
     * The screen goes to the background (a system screen) and comes back. onResume writes Compose state outside a composition;
     * after some earlier screen tests Compose's own apply of such writes no longer runs under Robolectric, so it is applied here.
     */
    private fun comeBack(scenario: ActivityScenario<MainActivity>) {
        // Dropping to STARTED runs onPause, and RESUMED then runs onResume again, as a return from
        // a system screen would.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        Snapshot.sendApplyNotifications()
        screen.waitForIdle()
    }
}
