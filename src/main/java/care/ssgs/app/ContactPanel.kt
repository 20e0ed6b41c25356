/*
 * Shows the user's care contacts and lets them add, remove and resync contacts by email address.
 * The list is read from ContactEmail on each recomposition, and contacts whose status is "removed"
 * are hidden. Every change goes through the local run helper, which starts the work on a coroutine
 * and then always bumps revision and calls reload so the list reads fresh data. A removal first
 * sets pendingRemoval, and only the confirmation dialog's button actually removes the contact.
 */
package care.ssgs.app

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
fun ContactPanel(activity: MainActivity, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Only bumped by run; its value is never shown.
    var revision by remember { mutableIntStateOf(0) }
    var email by remember { mutableStateOf("contact@mail.example") }
    var adding by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // A non-null value opens the removal dialog for that contact.
    var pendingRemoval by remember { mutableStateOf<CareContact?>(null) }
    // Reading revision makes the list reload after each action.
    val visible = ContactEmail.contacts(activity).filterNot { it.status == "removed" }.also { revision }
    watchContactSettings(activity)
    // Sets busy, which disables the add, remove and refresh buttons until the block ends.
    // runCatching turns any failure into the error flag, so busy is still cleared, revision still
    // bumps and reload still runs when the block throws.
    fun run(block: suspend () -> Unit) {
        busy = true; error = false
        scope.launch { runCatching { block() }.onFailure { error = true }; busy = false; revision += 1; reload() }
    }
    Panel {
        Text(t("care_contacts"), style = MaterialTheme.typography.titleLarge)
        Text("Lemon · 15 min", style = MaterialTheme.typography.labelLarge)
        Text(t("care_contacts_summary"), style = MaterialTheme.typography.bodyMedium)
        if (visible.isEmpty()) Text(t("care_contacts_empty"))
        visible.forEach { contact ->
            HorizontalDivider()
            Text(contact.email, style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The label key is built from the raw status, so a status of "x" reads key
                // "contact_state_x".
                Text(t("contact_state_${contact.status}"), color = MaterialTheme.colorScheme.primary)
                // Only records the contact; nothing is removed until the dialog is confirmed.
                TextButton({ pendingRemoval = contact }, enabled = !busy, content = ComposableSingletonsContactPanelKt.remove)
            }
        }
        if (ContactEmail.failed(activity)) Text(t("contact_sync_failed"), color = MaterialTheme.colorScheme.error)
        if (error) Text(t("contact_error"), color = MaterialTheme.colorScheme.error)
        if (adding) {
            Field("contact_email_address", email, { email = it })
            Text(t("contact_link_disclosure"))
            // The address is checked after trimming, and the button stays off until it matches. If
            // add or sync throws, the block stops before adding is cleared, so the form stays open
            // with the error shown.
            Button({ run { ContactEmail.add(activity, email); ContactEmail.sync(activity, activity.getRepo().snapshot(), true); adding = false } }, enabled = !busy && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches(), content = ComposableSingletonsContactPanelKt.sendInvite)
        } else {
            Button({ adding = true }, enabled = !busy, content = ComposableSingletonsContactPanelKt.add)
        }
        // Manual resync is offered only while ContactEmail reports the feature enabled.
        if (ContactEmail.enabled(activity)) {
            TextButton({ run { ContactEmail.sync(activity, activity.getRepo().snapshot(), true) } }, enabled = !busy, content = ComposableSingletonsContactPanelKt.refresh)
        }
    }
    pendingRemoval?.let { selected ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = ComposableSingletonsContactPanelKt.removeTitle,
            text = { Text(selected.email) },
            confirmButton = { TextButton({ pendingRemoval = null; run { ContactEmail.remove(activity, selected.id) } }, content = ComposableSingletonsContactPanelKt.removeConfirm) },
            dismissButton = { TextButton({ pendingRemoval = null }, content = ComposableSingletonsContactPanelKt.cancel) },
        )
    }
}
