/*
 * Exercises the in-app update flow and the checks that Updates.check and Updates.download apply.
 * publish writes an APK of random bytes into target/stub/updates, named by version code and name.
 * The last test writes version.json by hand to control each field that check reads. Each test
 * starts from an emptied folder, and downloads land in the app's cache under updates.
 */
package care.ssgs.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 26 (app update) against the stand-in server (stubs/, run by stubs/serve), and the rules Updates.check rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h3000dp")
class UpdatesTest {
    @get:Rule val cleanup = Cleanup()
    @get:Rule val screen = createEmptyComposeRule()
    /**
     * Cleared by emptyFolder before each test so files published by earlier tests do not reach the
     * check.
     */
    private val folder = File("target/stub/updates")
    private val cache get() = File(TestData.app.cacheDir, "updates")

    /**
     * listFiles returns null when the folder does not exist, and then nothing is deleted.
     */
    @Before fun emptyFolder() { folder.listFiles()?.forEach { it.delete() } }

    /**
     * 300,000 random bytes give each published file content and a hash unlike any earlier one.
     */
    private fun publish(code: Int, name: String) = File(folder, "ssgs-care-$code-$name.apk").apply { writeBytes(Random.nextBytes(300_000)) }

    @Test fun checkAndInstallAnUpdate() {
        val apk = publish(2, "1.1")
        screen.launchAndScrollTo(cleanup, "Check for updates")
        screen.click("Check for updates")
        screen.show("An update is available · 1.1")
        screen.click("Install update")
        var intent: Intent? = null
        // Install update downloads first, so the view intent appears only once the file is cached;
        // it is polled for up to 30 seconds.
        screen.waitUntil(30_000) { intent = shadowOf(TestData.app).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // The installer gets a content URI for the cached APK, not a file path.
        assertEquals("content://care.ssgs.app.files/updates/ssgs-care.apk", intent!!.data.toString())
        // The cached copy must match the published bytes exactly.
        assertArrayEquals(apk.readBytes(), File(cache, "ssgs-care.apk").readBytes())
    }

    @Test fun wrongHashIsRefusedAndThePartialFileRemoved() {
        publish(2, "1.1")
        val info = runBlocking { Updates.check(TestData.app) }!!
        // With sha256 replaced after a successful check, the download must throw.
        assertTrue(runCatching { runBlocking { Updates.download(TestData.app, info.copy(sha256 = "0".repeat(64))) } }.isFailure)
        // Neither the partial download.tmp nor the final file name may remain after the mismatch.
        assertFalse(File(cache, "download.tmp").exists())
        assertFalse(File(cache, "ssgs-care.apk").exists())
    }

    @Test fun checkRefusesOtherHostsPathsAndBadHashesAndIgnoresAnEqualVersion() {
        publish(1, "1.0")
        // A published version code of 1 is treated as the equal version, so check returns null
        // rather than an update.
        assertNull(runBlocking { Updates.check(TestData.app) })
        val hash = "a".repeat(64)
        val manifest = File(folder, "version.json")
        // Each pair breaks one rule: another host, a path outside /care/, plain http, or a hash
        // that is not 64 characters. Each must make check throw, and the url labels any assertion
        // that fails.
        for ((url, sha) in listOf("https://elsewhere.example/care/a.apk" to hash, "https://updates.example/other/a.apk" to hash,
                "http://updates.example/care/a.apk" to hash, "https://updates.example/care/a.apk" to "a1b2")) {
            manifest.writeText("""{"versionCode":2,"versionName":"1.1","url":"$url","sha256":"$sha"}""")
            assertTrue(url, runCatching { runBlocking { Updates.check(TestData.app) } }.isFailure)
        }
        // The same manifest with the allowed host, path and scheme and a 64-character hash is
        // accepted.
        manifest.writeText("""{"versionCode":2,"versionName":"1.1","url":"https://updates.example/care/a.apk","sha256":"$hash"}""")
        assertNotNull(runBlocking { Updates.check(TestData.app) })
    }
}
