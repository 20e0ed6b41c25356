package care.ssgs.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun DrinkEditor(patient: Patient, log: DrinkLog?, close: () -> Unit, save: (DrinkLog) -> Unit) {
    // An existing log keeps its own time zone, so editing shows and parses times in that zone even
    // if the patient's zone has changed.
    val zone = log?.timezone ?: patient.timezone
    val name = remember { mutableStateOf(log?.name ?: "") }
    // New logs start at the current time.
    val ordered = remember { mutableStateOf(stamp(log?.orderedAt ?: System.currentTimeMillis(), zone)) }
    val consumed = remember { mutableStateOf(stamp(log?.consumedAt ?: System.currentTimeMillis(), zone)) }
    val amount = remember { mutableStateOf(log?.amount ?: "") }
    val state = remember { mutableStateOf(log?.status ?: "drink_ordered") }
    val alcohol = remember { mutableStateOf(log?.alcohol ?: false) }
    val error = remember { mutableStateOf(false) }
    // A parse error, failed validation or future time sets the error flag, and save is never
    // called.
    val submit = {
        runCatching {
            // Parses a "yyyy-MM-dd HH:mm" stamp in the drink's time zone to epoch millis.
            fun at(value: String): Long =
                LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
            // Consumed time is kept only for the "drink_consumed" status and is null otherwise, so
            // a value typed before switching status is dropped. Editing reuses the log's id and
            // photo.
            val drink = DrinkLog(log?.id ?: uid(), patient.id, name.value.trim(), at(ordered.value), zone, state.value, if (state.value == "drink_consumed") at(consumed.value) else null, amount.value.trim(), log?.photoBase64, alcohol.value)
            drink.validate()
            // Times in the future are rejected.
            require(drink.orderedAt <= System.currentTimeMillis() && (drink.consumedAt ?: 0L) <= System.currentTimeMillis())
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
        if (state.value == "drink_consumed") Field("drink_consumed_at", consumed.value) { consumed.value = it }
        Field("drink_amount", amount.value) { amount.value = it }
        Check("drink_alcohol", alcohol.value) { alcohol.value = it }
        if (error.value) Text(t("error"), color = MaterialTheme.colorScheme.error)
    }
}
