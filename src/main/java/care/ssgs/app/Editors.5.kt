package care.ssgs.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable fun ReminderEditor(patient: Patient, reminder: Reminder?, close: () -> Unit, save: (Reminder) -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val title = remember { mutableStateOf(reminder?.title?.let { display(context, it) } ?: "") }
    val category = remember { mutableStateOf(reminder?.category ?: "general") }
    // The default is one hour from now in the patient's zone, in the format parsed on save.
    val date = remember { mutableStateOf(reminder?.scheduledAt?.stamp(patient.timezone) ?: LocalDateTime.now(ZoneId.of(patient.timezone)).plusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))) }
    val schedule = remember { mutableStateOf(reminder?.recurrenceRule ?: "once") }
    val until = remember { mutableStateOf(reminder?.endDate ?: "") }
    val notes = remember { mutableStateOf(reminder?.notes?.let { display(context, it) } ?: "") }
    // Only a stored value of exactly 24 ticks the box; saving writes 24 or 0.
    val advance = remember { mutableStateOf(reminder?.advanceHours == 24) }
    val enabled = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // Validates the input and saves it; any failure shows the error text instead.
    fun localSave() {
        // Parse failures and any exception thrown by save all land in onFailure.
        runCatching {
            require(title.value.isNotBlank())
            val parsed = LocalDateTime.parse(date.value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            val finish = until.value
            // A blank end means no end date, and an end equal to the appointment day is accepted.
            // A non-ISO end such as "2024/05/01" throws here and shows the error text.
            require(finish.isBlank() || !LocalDate.parse(finish).isBefore(parsed.toLocalDate()))
            save(Reminder(
                reminder?.id ?: uid(),
                patient.id,
                title.value,
                category.value,
                parsed.atZone(ZoneId.of(patient.timezone)).toInstant().toEpochMilli(),
                schedule.value,
                notes = notes.value,
                active = true,
                endDate = finish,
                advanceHours = if (advance.value) 24 else 0
            ))
        }.onFailure { error.value = true }
    }
    // Editor receives the enabled state, and editing name, appointment, schedule or end clears it,
    // so the enable_reminder box must be ticked again after those changes.
    Editor("reminders", close, remember(patient, reminder, save) { ::localSave }, enabled.value) {
        Field("name", title.value) { title.value = it; enabled.value = false }
        Choices(listOf("medical", "general"), category.value) { category.value = it }
        Field("appointment", date.value) { date.value = it; enabled.value = false }
        Choices(listOf("once", "daily", "weekly", "monthly"), schedule.value) { schedule.value = it; enabled.value = false }
        Field("end", until.value) { until.value = it; enabled.value = false }
        Check("advance", advance.value) { advance.value = it }
        Field("notes", notes.value) { notes.value = it }
        Check("enable_reminder", enabled.value) { enabled.value = it }
        if (error.value) Text(t("error"))
    }
}
