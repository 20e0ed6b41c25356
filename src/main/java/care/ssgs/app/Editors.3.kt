package care.ssgs.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

// Validates a medication edit and saves the medication, its treatment plan and its dose schedules;
// any failure sets the error flag instead.
private fun saveMedicationEdit(
    medication: Medication?,
    patient: Patient,
    plan: TreatmentPlan?,
    save: (Medication, TreatmentPlan, List<DoseSchedule>) -> Unit,
    name: MutableState<String>,
    strength: MutableState<String>,
    quantity: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    frequency: MutableState<String>,
    times: MutableState<String>,
    minHours: MutableState<String>,
    dailyLimit: MutableState<String>,
    zh: MutableState<String>,
    form: MutableState<String>,
    route: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<Boolean>
) {
    // Any parse error, failed require or exception thrown by save lands in onFailure, so save runs
    // only after every check passes, and a failure only sets the error flag.
    runCatching {
        require(nameValue(name).isNotBlank() && strengthValue(strength).isNotBlank())
        val quantityValue = quantityValue(quantity).toDouble()
        require(quantityValue.isFinite() && quantityValue > 0)
        val startDate = LocalDate.parse(startValue(start))
        // A blank end date is allowed and leaves the plan open-ended. Otherwise both dates must be
        // ISO dates, with the end on or after the start.
        if (endValue(end).isNotBlank()) require(LocalDate.parse(endValue(end)) >= startDate)
        val prn = frequencyValue(frequency) == "prn"
        val meal = frequencyValue(frequency) == "meal"
        val scheduleTimes = when {
            // An as-needed medication keeps a single schedule with no time of day.
            prn -> listOf("")
            // Meal frequency with blank times yields two untimed entries, later tagged breakfast
            // and dinner.
            meal && timesValue(times).isBlank() -> listOf("", "")
            else -> timesValue(times).split(',').map {
                // Times are normalised to zero-padded HH:mm, so sorting the strings orders them by
                // clock time. For example, "20:00, 08:00, 08:00" becomes ["08:00", "20:00"]. Blank
                // times for other frequencies fail to parse and set the error flag.
                LocalTime.parse(it.trim()).format(DateTimeFormatter.ofPattern("HH:mm"))
            }.distinct().sorted()
        }
        // Explicit meal times must reduce to exactly two distinct times.
        require(scheduleTimes.isNotEmpty() && (!meal || scheduleTimes.size == 2))
        val minimumHours = if (prn) minHoursValue(minHours).toDouble() else 0.0
        val dailyMaximum = if (prn) dailyLimitValue(dailyLimit).toDouble() else 0.0
        // For as-needed doses, the daily maximum must allow at least one dose. A quantity of 2
        // with a limit of 1 is rejected. Other frequencies store 0.0 for both values.
        require(!prn || (minimumHours.isFinite() && dailyMaximum.isFinite() &&
            minimumHours > 0 && dailyMaximum >= quantityValue))
        // Editing keeps the existing id and dispensed count; a new medication gets a fresh id and
        // zero dispensed.
        val savedMedication = Medication(
            id = medication?.id ?: uid(), patientId = patient.id, name = nameValue(name).trim(),
            zhName = zhNameValue(zh).trim(), strength = strengthValue(strength).trim(),
            form = formValue(form), route = routeValue(route),
            instructions = notesValue(notes), status = "verified", dispensed = medication?.dispensed ?: 0,
            minimumHours = minimumHours, dailyMaximum = dailyMaximum
        )
        val savedPlan = TreatmentPlan(
            id = plan?.id ?: uid(), patientId = patient.id,
            diagnosis = nameValue(name), startDate = startValue(start), endDate = endValue(end),
            status = "verified"
        )
        val savedSchedules = scheduleTimes.mapIndexed { index, time ->
            DoseSchedule(
                medicationId = savedMedication.id, treatmentPlanId = savedPlan.id,
                quantity = quantityValue, timeOfDay = time, frequency = frequencyValue(frequency),
                startDate = startValue(start), endDate = endValue(end),
                timing = if (meal) {
                    // After sorting, the earlier time is breakfast and the later one is dinner.
                    if (index == 0) "breakfast" else "dinner"
                } else ""
            )
        }
        save(savedMedication, savedPlan, savedSchedules)
    }.onFailure { error.value = true }
}

// Form content of the medication editor; editing a plan field clears the plan confirmation.
@Composable
private fun ColumnScope.MedicationEditorContent(
    context: Context,
    name: MutableState<String>,
    confirmPlan: MutableState<Boolean>,
    zh: MutableState<String>,
    strength: MutableState<String>,
    quantity: MutableState<String>,
    form: MutableState<String>,
    route: MutableState<String>,
    frequency: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    times: MutableState<String>,
    minHours: MutableState<String>,
    dailyLimit: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<Boolean>
) {
    Text(t("unverified"), color = MaterialTheme.colorScheme.error)
    // Changing a plan field clears the confirmation, so the edit must be confirmed again.
    Field("name", nameValue(name)) { setNameValue(name, it); setConfirmPlanValue(confirmPlan, false) }
    Field("zh_name", zhNameValue(zh)) { setZhNameValue(zh, it) }
    Field("strength", strengthValue(strength)) { setStrengthValue(strength, it); setConfirmPlanValue(confirmPlan, false) }
    Field("quantity", quantityValue(quantity)) { setQuantityValue(quantity, it); setConfirmPlanValue(confirmPlan, false) }
    Text(t("unit"))
    Choices(listOf("tablet", "capsule", "other"), formValue(form)) {
        setFormValue(form, it)
        setConfirmPlanValue(confirmPlan, false)
    }
    Field("route", routeValue(route)) { setRouteValue(route, it); setConfirmPlanValue(confirmPlan, false) }
    Text(t("schedule"))
    Choices(listOf("daily", "meal", "weekly", "monthly", "once", "prn"),
        frequencyValue(frequency)) {
        setFrequencyValue(frequency, it)
        setConfirmPlanValue(confirmPlan, false)
    }
    Field("start", startValue(start)) { setStartValue(start, it); setConfirmPlanValue(confirmPlan, false) }
    Field("end", endValue(end)) { setEndValue(end, it); setConfirmPlanValue(confirmPlan, false) }
    // As-needed entries take an interval and daily limit instead of times of day.
    if (frequencyValue(frequency) != "prn") {
        if (frequencyValue(frequency) == "meal") Text(t("meal_times"))
        Field("times", timesValue(times)) { setTimesValue(times, it); setConfirmPlanValue(confirmPlan, false) }
    } else {
        Field("min_hours", minHoursValue(minHours)) { setMinHoursValue(minHours, it); setConfirmPlanValue(confirmPlan, false) }
        Field("daily_limit", dailyLimitValue(dailyLimit)) { setDailyLimitValue(dailyLimit, it); setConfirmPlanValue(confirmPlan, false) }
        Text(display(context, "seed_paracetamol"))
    }
    Field("notes", notesValue(notes)) { setNotesValue(notes, it); setConfirmPlanValue(confirmPlan, false) }
    Text(t("confirm_edit"))
    Check("confirm_plan", confirmPlanValue(confirmPlan)) { setConfirmPlanValue(confirmPlan, it) }
    if (errorValue(error)) Text(t("error"), color = MaterialTheme.colorScheme.error)
}
