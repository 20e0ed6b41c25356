/*
 * Builds two Compose dialogs: a form that creates or edits a drink log, and a confirmation dialog
 * for a medication intake. DrinkEditor keeps each field as local text state and turns it into a
 * DrinkLog only on submit, then hands the result to save. IntakeCheck owns the wellbeing, note and
 * time state and passes it to intakeCheckContent, which writes edits back. It reparses the time on
 * every recomposition to decide whether confirming is allowed. Both read time text with the
 * DATE_TIME pattern in the given zone.
 */
package care.ssgs.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.ZoneId

@Composable
fun DrinkEditor(patient: Patient, log: DrinkLog?, close: () -> Unit, save: (DrinkLog) -> Unit) {
    // The log's own zone wins, so an edited entry keeps the zone it was recorded in, while a new
    // entry takes the patient's.
    val zone = log?.timezone ?: patient.timezone
    val name = remember { mutableStateOf(log?.name ?: "") }
    // Fields start from the log or from the current time and are kept across recompositions by
    // remember without keys.
    val ordered = remember { mutableStateOf(stamp(log?.orderedAt ?: System.currentTimeMillis(), zone)) }
    val consumed = remember { mutableStateOf(stamp(log?.consumedAt ?: System.currentTimeMillis(), zone)) }
    val amount = remember { mutableStateOf(log?.amount ?: "") }
    val state = remember { mutableStateOf(log?.status ?: "drink_ordered") }
    val alcohol = remember { mutableStateOf(log?.alcohol ?: false) }
    val error = remember { mutableStateOf(false) }
    // Any exception is caught and only raises the error flag. That covers parsing, an unknown
    // zone, validate, the time check and save itself. The trailing Unit makes the lambda return
    // Unit rather than the Result.
    val submit = {
        runCatching {
            // Parses a "yyyy-MM-dd HH:mm" stamp in the drink's time zone to epoch millis.
            fun at(value: String): Long =
                LocalDateTime.parse(value, DATE_TIME).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
            // consumedAt is parsed only for drink_consumed and is null otherwise, so text in the
            // consumed field is ignored in other states even if it cannot be parsed. The photo is
            // carried over from the existing log unchanged.
            val drink = DrinkLog(log?.id ?: uid(), patient.id, name.value.trim(), at(ordered.value), zone, state.value, if (state.value == "drink_consumed") at(consumed.value) else null, amount.value.trim(), log?.photoBase64, alcohol.value)
            drink.validate()
            // Times in the future are rejected.
            require(drink.orderedAt <= System.currentTimeMillis() && (drink.consumedAt ?: 0L) <= System.currentTimeMillis())
            // Reached only after validate and the time check pass; a null consumedAt counts as 0
            // there and so never fails.
            save(drink)
        }.onFailure { error.value = true }
        Unit
    }
    Editor("drink_log", close, submit) {
        Text(t("drink_not_clearance"))
        Field("drink_name", name.value) { name.value = it }
        Field("drink_ordered_at", ordered.value) { ordered.value = it }
        Text(zone)
        Choices(listOf("drink_ordered", "drink_consumed", "drink_cancelled"), state.value, { state.value = it })
        // Shown only for the consumed state, matching the only case in which submit reads this
        // field.
        if (state.value == "drink_consumed") Field("drink_consumed_at", consumed.value) { consumed.value = it }
        Field("drink_amount", amount.value) { amount.value = it }
        Check("drink_alcohol", alcohol.value) { alcohol.value = it }
        if (error.value) Text(t("error"), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
fun IntakeCheck(label: String, medicationName: String, notice: String?, close: () -> Unit, overdue: Boolean = false, timezone: String? = "Asia/Bangkok", record: (String, String, Long) -> Unit) {
    // Keyed on label, so switching to another dose resets wellbeing, note and time to their
    // defaults.
    val wellbeing = remember(label) { mutableStateOf("wellbeing_unknown") }
    val note = remember(label) { mutableStateOf("") }
    val takenAt = remember(label) { mutableStateOf(LocalDateTime.now(ZoneId.of(timezone)).format(DATE_TIME)) }
    // Recomputed on every recomposition. If the user types a time one hour after now, parsedTime
    // exceeds the current millis, timeReady is false and confirm is disabled; malformed text gives
    // null with the same result.
    val parsedTime = runCatching { LocalDateTime.parse(takenAt.value, DATE_TIME).atZone(ZoneId.of(timezone)).toInstant().toEpochMilli() }.getOrNull()
    val timeReady = parsedTime != null && parsedTime > 0L && parsedTime <= System.currentTimeMillis()
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = { record(wellbeing.value, note.value, parsedTime ?: 0L) }, enabled = timeReady) { Text(String.format(t("confirm_named_taken"), medicationName)) } },
        dismissButton = { TextButton(onClick = close, content = ComposableSingletonsEditorsKt.wrongMedication) },
        title = { Text(String.format(t("confirm_named_question"), medicationName)) },
        text = { intakeCheckContent(label, overdue, takenAt, if (timeReady) timezone.orEmpty() else t("error"), note, notice, wellbeing) }
    )
}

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
    // These delegated vars write straight into the caller's MutableState, so each edit recomposes
    // IntakeCheck and revalidates the time.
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
        // chunked(2) lays the five keys out in rows of two, two and one; tapping a chip replaces
        // the single selected key.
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
        // The value is used as a translation key; when it is null both warning lines are left out.
        alcoholWarning?.let {
            Text(t(it), color = MaterialTheme.colorScheme.error)
            Text(t("alcohol_caution"))
        }
        Text(t("alcohol_record_only"))
    }
}
