package care.ssgs.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the intake check: wellbeing choice, actual intake time, note and alcohol hints.
@Composable
private fun intakeCheckContent(
    title: String,
    overdue: Boolean,
    timeState: MutableState<String>,
    timeHint: String,
    noteState: MutableState<String>,
    alcoholWarning: String?,
    wellbeingState: MutableState<String>
) {
    // Delegating to the caller's states makes every edit land there, where the caller reads the
    // results.
    var wellbeing by wellbeingState
    var note by noteState
    var actualTime by timeState

    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(t("check_package"))
        if (overdue) {
            Text(t("ring_overdue"), color = MaterialTheme.colorScheme.error)
        }
        Text(t("wellbeing_question"), style = MaterialTheme.typography.titleMedium)
        // Five keys chunked by two give rows of 2, 2 and 1, so the last chip sits alone. Each key
        // is both the label's translation key and the value stored in the wellbeing state.
        listOf(
            "wellbeing_good",
            "wellbeing_nausea",
            "wellbeing_dizzy",
            "wellbeing_unwell",
            "wellbeing_unknown"
        )
            .chunked(2)
            .forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Exactly one chip matches the stored key; tapping the selected chip sets the
                    // same key again, so a choice can be changed but never cleared.
                    row.forEach { key ->
                        FilterChip(
                            selected = wellbeing == key,
                            onClick = { wellbeing = key },
                            label = { Text(t(key)) }
                        )
                    }
                }
            }
        Field("intake_actual_time", actualTime) { actualTime = it }
        Text(timeHint)
        Field("wellbeing_note", note) { note = it }
        // The warning is a translation key; when it is null, both the warning and the caution line
        // are hidden.
        alcoholWarning?.let {
            Text(t(it), color = MaterialTheme.colorScheme.error)
            Text(t("alcohol_caution"))
        }
        // Shown whether or not there is a warning.
        Text(t("alcohol_record_only"))
    }
}
