package care.ssgs.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed label lambdas, each created once and shared. cancel and quickStartCancel both show the cancel
 * text.
 */
object ComposableSingletonsEditorsKt {
    internal val save: @Composable (RowScope.() -> Unit) = { Text(t("save")) }
    internal val cancel: @Composable (RowScope.() -> Unit) = { Text(t("cancel")) }
    internal val activatePlan: @Composable (RowScope.() -> Unit) = { Text(t("activate_plan")) }
    internal val quickStartCancel: @Composable (RowScope.() -> Unit) = { Text(t("cancel")) }
    internal val activationTitle: @Composable () -> Unit = { Text(t("activation_title")) }
    internal val wrongMedication: @Composable (RowScope.() -> Unit) = { Text(t("wrong_medication")) }
}
