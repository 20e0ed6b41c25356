/*
 * Sets the error state to the string "prn_warning", replacing any earlier value.
 */
package care.ssgs.app

import androidx.compose.runtime.MutableState

internal fun warnPrn(error: MutableState<String?>) {
    error.value = "prn_warning"
}
