package care.ssgs.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed label lambdas, each created once and shared. lambda-2 and lambda-4 both show the cancel
 * text.
 */
object ComposableSingletonsEditorsKt {
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(t("save")) }
    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = { Text(t("cancel")) }
    internal val `lambda-3`: @Composable (RowScope.() -> Unit) = { Text(t("activate_plan")) }
    internal val `lambda-4`: @Composable (RowScope.() -> Unit) = { Text(t("cancel")) }
    internal val `lambda-5`: @Composable () -> Unit = { Text(t("activation_title")) }
    internal val `lambda-6`: @Composable (RowScope.() -> Unit) = { Text(t("wrong_medication")) }
}
