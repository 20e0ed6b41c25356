/*
 * Delegates snapshot reloading to careUiReload, passing the same two arguments.
 */
package care.ssgs.app

import androidx.compose.runtime.MutableState

suspend fun reloadSnapshot(activity: MainActivity, snap: MutableState<Snapshot?>) {
    careUiReload(activity, snap)
}
