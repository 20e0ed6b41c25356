/*
 * Boots the real application under Robolectric, launches MainActivity from the package's launcher
 * intent and records what it shows. Once Lemon's text appears in the semantics tree, the
 * activity's decor view is drawn into a bitmap that is saved as a PNG. Every text in the tree is
 * then printed, depth first.
 */
package care.ssgs.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here: CareApp, then MainActivity from the launcher intent.
 * Writes target/screen.png and prints the texts on screen. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp-mdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<CareApp>()
        // If the package manager gives no launch intent, a MAIN/LAUNCHER intent limited to the
        // app's package is built instead.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitUntil(20_000) { texts(compose.onRoot(true).fetchSemanticsNode()).any { it.contains("Lemon") } }
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // NATIVE graphics mode makes the view really draw into this ARGB bitmap, which is
                // sized to the decor view.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the test's working directory, and is made absolute so
                // the printed path can be opened.
                val out = File("target/screen.png").absoluteFile
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: $out")
            }
            texts(compose.onRoot(true).fetchSemanticsNode()).forEach { println("| $it") }
        }
    }

    /**
     * Takes the node's own Text entries, then its children's, recursively; a node without Text
     * adds nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
