package care.ssgs.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun VaccineEditor(patient: Patient, close: () -> Unit, save: (VaccinationRecord) -> Unit) {
    var name by remember { mutableStateOf("") }
    var administered by remember { mutableStateOf("") }
    var facility by remember { mutableStateOf("") }
    var lot by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var confirmed by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // Needs a name and an administration time, in the patient's zone, that is not in the future
    val submit = {
        runCatching {
            require(name.isNotBlank())
            // Text not matching yyyy-MM-dd HH:mm, or an unknown zone ID in patient.timezone,
            // throws here. runCatching turns that, a failed check or any throw from save into the
            // error text.
            val instant = LocalDateTime.parse(administered, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZoneId.of(patient.timezone)).toInstant().toEpochMilli()
            require(instant <= System.currentTimeMillis())
            save(VaccinationRecord(patientId = patient.id, name = name, administeredAt = instant, facility = facility, confirmed = true, lot = lot, notes = notes))
        }.onFailure { error = true }
        Unit
    }
    Editor("record_vaccine", close, submit, confirmed) {
        // Editing the name or the time clears the confirmation, so it must be given again after
        // either changes. Facility and notes leave it as it is.
        Field("name", name, { name = it; confirmed = false })
        Field("administered", administered, { administered = it; confirmed = false })
        Field("facility", facility, { facility = it })
        Field("notes", notes, { notes = it })
        Check("confirm_vaccine", confirmed, { confirmed = it })
        if (error) Text(t("error"))
    }
}

@Composable
fun CorrectionEditor(close: () -> Unit, save: (String, String) -> Unit) {
    var status by remember { mutableStateOf("pending") }
    var note by remember { mutableStateOf("") }
    val submit = { save(status, note) }
    // The fourth argument is true only once the correction note is non-blank. The status starts at
    // "pending".
    Editor("correction", close, submit, note.isNotBlank()) { Choices(listOf("pending", "taken", "skipped"), status) { status = it }; Field("correction_note", note, { note = it }); Text(t("confirm_edit")) }
}
