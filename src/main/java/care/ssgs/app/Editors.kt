/*
 * Compose dialogs that collect form text for medications, goals, patients, reminders,
 * vaccinations, dose corrections and a quick start, check it, and pass a built model object to a
 * save callback supplied by the caller. Each editor keeps its fields in remembered state and gives
 * a submit lambda to the shared Editor dialog wrapper. The submit lambda parses and checks the
 * input inside runCatching or try. Any failure sets an error flag that shows an error line instead
 * of throwing. In several editors, Save is enabled only by a confirmation checkbox, and editing a
 * key field clears that checkbox, so a changed form must be confirmed again.
 */
package care.ssgs.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Wraps AlertDialog so that Save runs save and is clickable only while enabled is true, while
 * Cancel and a tap outside the dialog both run close; the body is a full-width, vertically
 * scrolling column so long forms still fit.
 */
@Composable
fun Editor(
	title: String,
	close: () -> Unit,
	save: () -> Unit,
	enabled: Boolean = true,
	content: @Composable ColumnScope.() -> Unit,
) {
	AlertDialog(
		onDismissRequest = close,
		confirmButton = {
			TextButton(onClick = save, enabled = enabled, content = ComposableSingletonsEditorsKt.save)
		},
		dismissButton = {
			TextButton(onClick = close, content = ComposableSingletonsEditorsKt.cancel)
		},
		title = { Text(t(title)) },
		text = {
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.verticalScroll(rememberScrollState()),
				content = content,
			)
		},
	)
}

/**
 * Same dialog shape as the plain Editor, but the content lambda receives value on every
 * recomposition so the form can render from it.
 */
@Composable
fun <T>Editor(
	value: T,
	setProperty: Setter<T>,
	title: String,
	close: () -> Unit,
	save: () -> Unit,
	enabled: Boolean = true,
	content: @Composable ColumnScope.(value: T) -> Unit,
) {
	AlertDialog(
		onDismissRequest = { close() },
		confirmButton = {
			TextButton(onClick = save, enabled = enabled, content = ComposableSingletonsEditorsKt.save)
		},
		dismissButton = {
			TextButton(onClick = close, enabled = false, content = ComposableSingletonsEditorsKt.cancel)
		},
		title = { Text(t(title)) },
		text = {
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.verticalScroll(rememberScrollState()),
				content = { content(value) },
			)
		},
	)
}

@Composable
fun MedicationEditor(p: Patient, old: Medication?, data: Snapshot, close: () -> Unit, save: (Medication, TreatmentPlan, List<DoseSchedule>) -> Unit) {
    val context = LocalContext.current
    // Enabled schedules of the medication being edited; the first one seeds the form.
    val schedules = data.schedules.filter { it.medicationId == old?.id && it.enabled }
    // The first enabled schedule seeds quantity and schedule type; for a new medication there is
    // normally none, so the defaults below apply.
    val primary = schedules.firstOrNull()
    // The plan is found through the primary schedule's treatmentPlanId, so a medication without an
    // enabled schedule shows no plan dates.
    val plan = data.plans.firstOrNull { it.id == primary?.treatmentPlanId }
    val name = remember { mutableStateOf(old?.genericName ?: "") }
    val local = remember { mutableStateOf(old?.localizedName ?: "") }
    val strength = remember { mutableStateOf(old?.strength ?: "") }
    val qty = remember { mutableStateOf(primary?.quantity?.toString() ?: "1") }
    val unit = remember { mutableStateOf(old?.dosageUnit ?: "tablet") }
    val route = remember { mutableStateOf(old?.route ?: "oral") }
    val schedule = remember { mutableStateOf(primary?.scheduleType ?: "daily") }
    // Defaults to today in the patient's own zone, in ISO yyyy-MM-dd form, which is the form
    // LocalDate.parse expects when saving.
    val start = remember { mutableStateOf(plan?.startDate ?: LocalDate.now(ZoneId.of(p.timezone)).toString()) }
    val end = remember { mutableStateOf(plan?.endDate ?: "") }
    // Joined with ", " so that saving, which splits on commas and trims, reads the same times
    // back; for example, two schedules at 08:00 and 20:00 show as "08:00, 20:00".
    val times = remember { mutableStateOf(schedules.map { it.scheduledTime }.filter { it.isNotBlank() }.joinToString(", ")) }
    val notes = remember { mutableStateOf(old?.instructions?.let { display(context, it) } ?: "") }
    // A stored 0 is shown as blank, which matches the 0.0 that saving writes for every schedule
    // type except prn.
    val minInterval = remember { mutableStateOf(old?.minIntervalHours?.takeIf { it > 0 }?.toString() ?: "") }
    val dailyLimit = remember { mutableStateOf(old?.dailyLimit?.takeIf { it > 0 }?.toString() ?: "") }
    // Starts unticked, so Save stays disabled until the user ticks the confirmation box.
    val confirmPlan = remember { mutableStateOf(false) }
    val showError = remember { mutableStateOf(false) }
    // Keyed only on the inputs that seed the form. The field values are still current when it
    // runs, because it reads the states at call time.
    val submit = remember(old, p, plan, save) { {
        saveMedicationEdit(old, p, plan, save, name, strength, qty, start, end, schedule, times, minInterval, dailyLimit, local, unit, route, notes, showError)
    } }
    // The confirmation checkbox is what enables Save here.
    Editor("verify", close, submit, confirmPlan.value) {
        MedicationEditorContent(context, name, confirmPlan, local, strength, qty, unit, route, schedule, start, end, times, minInterval, dailyLimit, notes, showError)
    }
}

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
    // runCatching catches the IllegalArgumentException from require, parse errors and anything
    // thrown by save, so each of these only sets the error flag.
    runCatching {
        require(name.value.isNotBlank() && strength.value.isNotBlank())
        // Non-numeric text throws here, while "NaN" or "Infinity" parse and are rejected by the
        // isFinite check below.
        val quantityValue = quantity.value.toDouble()
        require(quantityValue.isFinite() && quantityValue > 0)
        val startDate = LocalDate.parse(start.value)
        // The end date is optional; an end equal to the start date passes.
        if (end.value.isNotBlank()) require(LocalDate.parse(end.value) >= startDate)
        val prn = frequency.value == "prn"
        val meal = frequency.value == "meal"
        // A prn schedule gets one slot with a blank time, and a meal schedule with blank times
        // gets two blank slots. Otherwise, each comma-separated part must be an ISO time; for
        // example, "20:00, 08:00, 08:00" becomes ["08:00", "20:00"]. Blank times on any other
        // schedule fail, because the single empty part does not parse.
        val scheduleTimes = when {
            prn -> listOf("")
            meal && times.value.isBlank() -> listOf("", "")
            else -> times.value.split(',').map {
                // Reformatting to HH:mm drops seconds, so "08:00:30" and "08:00" merge under
                // distinct. Zero-padding also makes the string sort follow time order.
                LocalTime.parse(it.trim()).format(DateTimeFormatter.ofPattern("HH:mm"))
            }.distinct().sorted()
        }
        // A meal schedule needs exactly two times, which map to breakfast and dinner below.
        require(scheduleTimes.isNotEmpty() && (!meal || scheduleTimes.size == 2))
        // The interval and limit fields are read only for prn; every other type stores 0.0, and
        // leftover text in the hidden fields is ignored.
        val minimumHours = if (prn) minHours.value.toDouble() else 0.0
        val dailyMaximum = if (prn) dailyLimit.value.toDouble() else 0.0
        // For prn, the daily maximum must cover at least one dose. For example, a quantity of 2
        // with a limit of 8 and 4 minimum hours passes, while a limit of 1 fails.
        require(!prn || (minimumHours.isFinite() && dailyMaximum.isFinite() &&
            minimumHours > 0 && dailyMaximum >= quantityValue))
        // Editing keeps the existing id and dispensed count, while a new medication gets uid() and
        // 0. Names and strength are trimmed but notes are not, and the status is set to verified
        // on every save.
        val savedMedication = Medication(
            id = medication?.id ?: uid(), patientId = patient.id, genericName = name.value.trim(),
            localizedName = zh.value.trim(), strength = strength.value.trim(),
            dosageUnit = form.value, route = route.value,
            instructions = notes.value, verificationStatus = "verified", dispensed = medication?.dispensed ?: 0,
            minIntervalHours = minimumHours, dailyLimit = dailyMaximum
        )
        // Reuses the seeded plan's id when there is one, so the edit replaces that plan rather
        // than adding another.
        val savedPlan = TreatmentPlan(
            id = plan?.id ?: uid(), patientId = patient.id,
            name = name.value, startDate = start.value, endDate = end.value,
            verificationStatus = "verified"
        )
        // Builds one schedule per time, all sharing the quantity, type and dates. For meal
        // schedules, the first, earlier time is breakfast and the second is dinner.
        val savedSchedules = scheduleTimes.mapIndexed { index, time ->
            DoseSchedule(
                medicationId = savedMedication.id, treatmentPlanId = savedPlan.id,
                quantity = quantityValue, scheduledTime = time, scheduleType = frequency.value,
                startDate = start.value, endDate = end.value,
                mealRelation = if (meal) {
                    if (index == 0) "breakfast" else "dinner"
                } else ""
            )
        }
        // Reached only after every check above has passed.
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
    // The unverified warning is always shown at the top of the form.
    Text(t("unverified"), color = MaterialTheme.colorScheme.error)
    Field("name", name.value) { name.value = it; confirmPlan.value = false }
    // The localized name is one of the few fields that does not clear the plan confirmation.
    Field("zh_name", zh.value) { zh.value = it }
    Field("strength", strength.value) { strength.value = it; confirmPlan.value = false }
    Field("quantity", quantity.value) { quantity.value = it; confirmPlan.value = false }
    Text(t("unit"))
    Choices(listOf("tablet", "capsule", "other"), form.value) {
        form.value = it
        confirmPlan.value = false
    }
    Field("route", route.value) { route.value = it; confirmPlan.value = false }
    Text(t("schedule"))
    Choices(listOf("daily", "meal", "weekly", "monthly", "once", "prn"),
        frequency.value) {
        frequency.value = it
        confirmPlan.value = false
    }
    Field("start", start.value) { start.value = it; confirmPlan.value = false }
    Field("end", end.value) { end.value = it; confirmPlan.value = false }
    // Switching to prn swaps the times field for the interval and limit fields; the hidden values
    // stay in state and are just ignored when saving.
    if (frequency.value != "prn") {
        if (frequency.value == "meal") Text(t("meal_times"))
        Field("times", times.value) { times.value = it; confirmPlan.value = false }
    } else {
        Field("min_hours", minHours.value) { minHours.value = it; confirmPlan.value = false }
        Field("daily_limit", dailyLimit.value) { dailyLimit.value = it; confirmPlan.value = false }
        Text(display(context, "seed_paracetamol"))
    }
    Field("notes", notes.value) { notes.value = it; confirmPlan.value = false }
    Text(t("confirm_edit"))
    // Ticking this checkbox is the only way confirmPlan becomes true.
    Check("confirm_plan", confirmPlan.value) { confirmPlan.value = it }
    // Shown after a failed save and stays until the dialog leaves composition.
    if (error.value) Text(t("error"), color = MaterialTheme.colorScheme.error)
}

/**
 * Header and text are required. Blank times default to 08:00 and 23:00, and an end time equal to
 * the start passes the order check.
 */
@Composable
fun GoalEditor(close: () -> Unit, save: (GoalPill) -> Unit) {
    var h by remember { mutableStateOf("") }
    var s by remember { mutableStateOf("") }
    var e by remember { mutableStateOf("") }
    var d by remember { mutableStateOf("") }
    var t by remember { mutableStateOf("") }
    var err by remember { mutableStateOf(false) }

    Editor("edit_goal", close, {
        try {
            require(h.isNotBlank() && t.isNotBlank()) { "Header and text are required." }
            // parseGoalTime expects ISO times, so "8:00" fails while "08:00" passes.
            val st = parseGoalTime(s.ifBlank { "08:00" })
            val en = parseGoalTime(e.ifBlank { "23:00" })
            require(!en.isBefore(st)) { "End time must be after start time." }
            save(GoalPill(h.trim(), st, en, d.trim(), t.trim()))
        } catch (x: Throwable) { err = true }
    }, false) {
        Field("header", h, { h = it })
        Field("from_time", s, { s = it })
        Field("to_time", e, { e = it })
        Field("description", d, { d = it })
        Field("text", t, { t = it })
        Text(t("all_patients"))
        if (err) Text(t("error"))
    }
}

/**
 * The name is required and the timezone must be a zone id that ZoneId.of accepts.
 */
@Composable
fun PatientEditor(close: () -> Unit, save: (Patient) -> Unit) {
    var n by remember { mutableStateOf("") }
    var z by remember { mutableStateOf("Asia/Bangkok") }
    var err by remember { mutableStateOf(false) }

    Editor("patient", close, {
        try {
            // The name is trimmed before saving but the zone text is not, so a leading space makes
            // ZoneId.of throw and shows the error.
            require(n.isNotBlank())
            // Fails on an unknown zone id
            ZoneId.of(z)
            save(Patient(displayName = n.trim(), timezone = z))
        } catch (x: Throwable) {
            err = true
        }
    }) {
        Field("name", n, { n = it })
        Field("timezone", z, { z = it })
        Text(t("all_patients"))
        if (err) Text(t("error"))
    }
}

@Composable fun ReminderEditor(patient: Patient, reminder: Reminder?, close: () -> Unit, save: (Reminder) -> Unit) {
    val context = LocalContext.current
    val title = remember { mutableStateOf(reminder?.title?.let { display(context, it) } ?: "") }
    val category = remember { mutableStateOf(reminder?.category ?: "general") }
    // An existing reminder shows its time through stamp in the patient's zone; a new one defaults
    // to one hour from now in that zone, in DATE_TIME form.
    val date = remember { mutableStateOf(reminder?.scheduledAt?.let { stamp(it, patient.timezone) } ?: LocalDateTime.now(ZoneId.of(patient.timezone)).plusHours(1).format(DATE_TIME)) }
    val schedule = remember { mutableStateOf(reminder?.recurrenceRule ?: "once") }
    val until = remember { mutableStateOf(reminder?.endDate ?: "") }
    val notes = remember { mutableStateOf(reminder?.notes?.let { display(context, it) } ?: "") }
    // Stored as a flag, so any advanceHours other than 24 is saved back as 0.
    val advance = remember { mutableStateOf(reminder?.advanceHours == 24) }
    // Gates Save. Edits to the title, date, recurrence or end date clear it, while category,
    // advance and notes do not.
    val enabled = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // Validates the input and saves it; any failure shows the error text instead.
    fun localSave() {
        runCatching {
            require(title.value.isNotBlank())
            val parsed = LocalDateTime.parse(date.value, DATE_TIME)
            val finish = until.value
            // The end date is compared with the date part only, so a reminder that ends on the day
            // of its first occurrence is allowed.
            require(finish.isBlank() || !LocalDate.parse(finish).isBefore(parsed.toLocalDate()))
            // The local date and time are turned into epoch milliseconds in the patient's zone.
            // Each saved reminder is enabled, keeps the existing id when editing, and stores the
            // title untrimmed.
            save(Reminder(
                reminder?.id ?: uid(),
                patient.id,
                title.value,
                category.value,
                parsed.atZone(ZoneId.of(patient.timezone)).toInstant().toEpochMilli(),
                schedule.value,
                notes = notes.value,
                enabled = true,
                endDate = finish,
                advanceHours = if (advance.value) 24 else 0
            ))
        }.onFailure { error.value = true }
    }
    // The remembered reference reads the same remembered states, so field edits made later still
    // reach localSave.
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

@Composable
fun VaccineEditor(patient: Patient, close: () -> Unit, save: (VaccinationRecord) -> Unit) {
    var name by remember { mutableStateOf("") }
    var administered by remember { mutableStateOf("") }
    var facility by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var confirmed by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // Needs a name and an administration time, in the patient's zone, that is not in the future
    val submit = {
        runCatching {
            // The vaccine name is saved untrimmed, with only a blank-name check.
            require(name.isNotBlank())
            val instant = LocalDateTime.parse(administered, DATE_TIME).atZone(ZoneId.of(patient.timezone)).toInstant().toEpochMilli()
            // Compared with the device clock, so an administration time even a minute in the
            // future is rejected.
            require(instant <= System.currentTimeMillis())
            save(VaccinationRecord(patientId = patient.id, vaccineName = name, administeredAt = instant, facility = facility, verified = true, notes = notes))
        }.onFailure { error = true }
        Unit
    }
    // The confirmation checkbox enables Save; editing the name or time clears it.
    Editor("record_vaccine", close, submit, confirmed) {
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
    // Save is enabled only while the note has text; the status starts as pending and the note is
    // passed untrimmed.
    Editor("correction", close, submit, note.isNotBlank()) { Choices(listOf("pending", "taken", "skipped"), status) { status = it }; Field("correction_note", note, { note = it }); Text(t("confirm_edit")) }
}

@Composable fun QuickStart(data: Snapshot, close: () -> Unit, save: (String) -> Unit) {
    var date by remember { mutableStateOf("2026-11-10 18:00") }
    var error by remember { mutableStateOf(false) }
    // Uses a filled Button rather than a TextButton for the confirm action.
    AlertDialog(onDismissRequest = close, confirmButton = {
        Button({
            // Only save when the first dose parses as a date and time; any failure shows the error line
            runCatching { LocalDateTime.parse(date, DATE_TIME); save(date) }.onFailure { error = true }
        }, content = ComposableSingletonsEditorsKt.activatePlan)
    }, dismissButton = { TextButton(close, content = ComposableSingletonsEditorsKt.quickStartCancel) }, title = ComposableSingletonsEditorsKt.activationTitle, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The two regimens shown are fixed text; only their end dates come from the snapshot's
            // plans.
            Text("Acyclovir · 400 mg · 2 ${t("tablet")}", style = MaterialTheme.typography.titleMedium)
            Text("06:00 · 10:00 · 14:00 · 18:00 · 22:00")
            // If no plan has this id, the safe call yields null and the text reads "null".
            Text("${t("end")}: ${data.plans.firstOrNull { it.id == "acyclovir" }?.endDate}")
            Spacer(Modifier.height(12.dp))
            Text("Amoxicillin · 500 mg · 2 ${t("capsule")}", style = MaterialTheme.typography.titleMedium)
            Text("${t("breakfast")} / ${t("dinner")}")
            Text("${t("end")}: ${data.plans.firstOrNull { it.id == "amoxicillin" }?.endDate}")
            // Holds the first dose as raw text, and save receives this same string once it parses
            // as DATE_TIME.
            Field("first_dose", date) { date = it }
            Text(t("activation_note"), style = MaterialTheme.typography.bodySmall)
            if (error) Text(t("error"), color = MaterialTheme.colorScheme.error)
        }
    })
}

/** What GoalEditor saves: a header and text shown between two times of day. */
data class GoalPill(val header: String, val from: LocalTime, val to: LocalTime, val description: String, val text: String)

/**
 * Trims the text, then parses it as an ISO local time; for example, " 09:30 " gives 09:30 and
 * "9:30" throws.
 */
fun parseGoalTime(value: String): LocalTime = LocalTime.parse(value.trim())

/** Hands a new value to its owner. */
typealias Setter<T> = (T) -> Unit
