package care.ssgs.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

/**
 * Makes the calling composable read ContactEmail's settings ("contact_email") again whenever they
 * change, so ContactPanel and the screen's ContactLink show what the other one (or a background sync)
 * has just stored: the link after an invitation or pairing, the accepted state after a sync.
 */
@Composable
fun watchContactSettings(c: Context): Int {
    val changes = remember { mutableIntStateOf(0) }
    DisposableEffect(c) {
        val prefs = c.getSharedPreferences("contact_email", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> changes.intValue++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return changes.intValue
}
