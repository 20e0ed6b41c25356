/*
 * Records a PRN dose through the repository; a false result sets a warning on the caller's error
 * state.
 */
package care.ssgs.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recordPrnAndWarn(activity: MainActivity, ds: DoseSchedule, condition: String, note: String, actualAt: Long, error: MutableState<String?>) {
    val recorded = activity.getRepo().recordPrn(ds, condition, note, actualAt)
    // Failure writes the warning on the Main dispatcher; success leaves any earlier error
    // untouched.
    if (!recorded) withContext(Dispatchers.Main) {
        warnPrn(error)
    }
}
