package care.ssgs.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once per process and reused. Label text is still read through t() whenever
 * the lambda composes.
 */
object ComposableSingletonsContactPanelKt {
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(t("contact_remove")) }
    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = { Text(t("contact_send_invite")) }
    internal val `lambda-3`: @Composable (RowScope.() -> Unit) = { Text(t("contact_add")) }
    internal val `lambda-4`: @Composable (RowScope.() -> Unit) = { Text(t("contact_refresh")) }
    internal val `lambda-5`: @Composable (RowScope.() -> Unit) = { Text(t("contact_remove")) }
    internal val `lambda-6`: @Composable (RowScope.() -> Unit) = { Text(t("cancel")) }
    /**
     * Unlike the others, this lambda has no RowScope receiver.
     */
    internal val `lambda-7`: @Composable () -> Unit = { Text(t("contact_remove")) }
}
