package care.ssgs.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun IntakeCheck(label: String, medicationName: String, notice: String?, close: () -> Unit, overdue: Boolean = false, timezone: String? = "Asia/Bangkok", record: (String, String, Long) -> Unit) {
    // Keyed on label, so a new label resets wellbeing, note and time to their defaults.
    val wellbeing = remember(label) { mutableStateOf("wellbeing_unknown") }
    val note = remember(label) { mutableStateOf("") }
    // Defaults to the current minute in the zone, seconds dropped.
    val takenAt = remember(label) { mutableStateOf(LocalDateTime.now(ZoneId.of(timezone)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))) }
    // Recomputed on every recomposition. Text that does not match yyyy-MM-dd HH:mm gives null
    // instead of throwing. The text is read in the given zone, so the same text maps to different
    // instants in different zones.
    val parsedTime = runCatching { LocalDateTime.parse(takenAt.value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZoneId.of(timezone)).toInstant().toEpochMilli() }.getOrNull()
    // Confirm stays disabled for unparsable text, non-positive millis and times after the current
    // clock. Future entries are rejected, past ones of any age are accepted.
    val timeReady = parsedTime != null && parsedTime > 0L && parsedTime <= System.currentTimeMillis()
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = { record(wellbeing.value, note.value, parsedTime ?: 0L) }, enabled = timeReady) { Text(String.format(t("confirm_named_taken"), medicationName)) } },
        dismissButton = { TextButton(onClick = close) { Text(t("cancel")) } },
        title = { Text(String.format(t("confirm_named_question"), medicationName)) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t(wellbeing.value))
                if (!notice.isNullOrBlank()) Text(notice, color = Color(0xFFB45309))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Presets count back from now, not from the edited value, so pressing one
                    // twice gives the same time.
                    SmallPillButton(t("delay_30m"), modifier = Modifier.weight(1f), onClick = { takenAt.value = LocalDateTime.now(ZoneId.of(timezone)).minusMinutes(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) })
                    SmallPillButton(t("delay_60m"), modifier = Modifier.weight(1f), onClick = { takenAt.value = LocalDateTime.now(ZoneId.of(timezone)).minusMinutes(60).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) })
                    SmallPillButton(t("use_current_time"), modifier = Modifier.weight(1f), onClick = { takenAt.value = LocalDateTime.now(ZoneId.of(timezone)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) })
                }
                LabeledField(t("taken_at"), takenAt.value, { takenAt.value = it }, 6, KeyboardOptions(capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Done), false, null)
                if (!timeReady) Text(t("taken_at_invalid"), color = MaterialTheme.colorScheme.error)
                // These keys, not the translated labels, are what record receives.
                InputChip(selected = wellbeing.value == "wellbeing_unknown", onClick = { wellbeing.value = "wellbeing_unknown" }, label = { Text(t("wellbeing_unknown")) })
                InputChip(selected = wellbeing.value == "good", onClick = { wellbeing.value = "good" }, label = { Text(t("wellbeing_good")) })
                InputChip(selected = wellbeing.value == "fair", onClick = { wellbeing.value = "fair" }, label = { Text(t("wellbeing_fair")) })
                LabeledField(t("date_of_birth_label"), note.value, { note.value = it }, 4, KeyboardOptions(capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Done), false, null)
            }
        }
    )
}
