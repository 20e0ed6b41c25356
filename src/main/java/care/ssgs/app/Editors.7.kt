package care.ssgs.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * save receives the typed text unchanged, and only after it parsed with the "yyyy-MM-dd HH:mm"
 * pattern.
 */
@Composable fun QuickStart(data: Snapshot, close: () -> Unit, save: (String) -> Unit) {
    // The default has to match the same pattern as the save check, or the dialog would open with a
    // value that cannot be saved unchanged.
    var date by remember { mutableStateOf("2026-11-10 18:00") }
    var error by remember { mutableStateOf(false) }
    // Tapping outside and Cancel both call close, so the entered time is dropped without saving.
    AlertDialog(onDismissRequest = close, confirmButton = {
        Button({
            // Only save when the first dose parses as a date and time; any failure shows the error line
            runCatching { LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); save(date) }.onFailure { error = true }
        }) { Text(t("save")) }
    }, dismissButton = { TextButton(close) { Text(t("cancel")) } }, title = { Text(t("quickstart_question")) }, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text("Acyclovir · 400 mg · 2 ${t("tablet")}", style = MaterialTheme.typography.titleMedium)
            Text("06:00 · 10:00 · 14:00 · 18:00 · 22:00")
            // If no plan has this id, the safe call yields null and the template shows the text
            // "null".
            Text("${t("end")}: ${data.plans.firstOrNull { it.id == "acyclovir" }?.endDate}")
            Spacer(Modifier.height(12.dp))
            Text("Amoxicillin · 500 mg · 2 ${t("capsule")}", style = MaterialTheme.typography.titleMedium)
            Text("${t("breakfast")} / ${t("dinner")}")
            Text("${t("end")}: ${data.plans.firstOrNull { it.id == "amoxicillin" }?.endDate}")
            Field("first_dose", date) { date = it }
            Text(t("activation_note"), style = MaterialTheme.typography.bodySmall)
            if (error) Text(t("error"), color = MaterialTheme.colorScheme.error)
        }
    })
}
