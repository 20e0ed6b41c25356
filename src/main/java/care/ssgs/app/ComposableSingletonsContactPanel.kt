/*
 * Holds the contact panel's fixed label lambdas, each created once and shared; every one shows
 * text looked up through t.
 */
package care.ssgs.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsContactPanelKt {
    internal val remove: @Composable (RowScope.() -> Unit) = { Text(t("contact_remove")) }
    internal val sendInvite: @Composable (RowScope.() -> Unit) = { Text(t("contact_send_invite")) }
    internal val add: @Composable (RowScope.() -> Unit) = { Text(t("contact_add")) }
    internal val refresh: @Composable (RowScope.() -> Unit) = { Text(t("contact_refresh")) }
    /**
     * removeConfirm shows the same text as remove.
     */
    internal val removeConfirm: @Composable (RowScope.() -> Unit) = { Text(t("contact_remove")) }
    internal val cancel: @Composable (RowScope.() -> Unit) = { Text(t("cancel")) }
    /**
     * Unlike the others, removeTitle has no RowScope receiver.
     */
    internal val removeTitle: @Composable () -> Unit = { Text(t("contact_remove")) }
}
