package care.ssgs.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun MedicationEditor(p: Patient, old: Medication?, data: Snapshot, close: () -> Unit, save: (Medication, TreatmentPlan, List<DoseSchedule>) -> Unit) {
    val context = LocalContext.current
    // Enabled schedules of the medication being edited; the first one seeds the form.
    val schedules = data.schedules.filter { it.medicationId == old?.id && it.enabled }
    val primary = schedules.firstOrNull()
    val plan = data.plans.firstOrNull { it.id == primary?.treatmentPlanId }
    var name by remember { mutableStateOf(old?.genericName ?: "") }
    var local by remember { mutableStateOf(old?.localizedName ?: "") }
    var strength by remember { mutableStateOf(old?.strength ?: "") }
    var qty by remember { mutableStateOf(primary?.quantity?.toString() ?: "1") }
    var unit by remember { mutableStateOf(old?.dosageUnit ?: "tablet") }
    var route by remember { mutableStateOf(old?.route ?: "oral") }
    var schedule by remember { mutableStateOf(primary?.scheduleType ?: "daily") }
    // New plans start today in the patient's time zone, not the device's, as an ISO date such as
    // "2024-03-05".
    var start by remember { mutableStateOf(plan?.startDate ?: LocalDate.now(ZoneId.of(p.timezone)).toString()) }
    var end by remember { mutableStateOf(plan?.endDate ?: "") }
    // One time per enabled schedule, blanks dropped; for example "08:00, 20:00".
    var times by remember { mutableStateOf(schedules.map { it.scheduledTime }.filter { it.isNotBlank() }.joinToString(", ")) }
    var notes by remember { mutableStateOf(old?.instructions?.let { display(context, it) } ?: "") }
    // Zero or negative values show as an empty field.
    var minInterval by remember { mutableStateOf(old?.minIntervalHours?.takeIf { it > 0 }?.toString() ?: "") }
    var dailyLimit by remember { mutableStateOf(old?.dailyLimit?.takeIf { it > 0 }?.toString() ?: "") }
    var isPrn by remember { mutableStateOf(false) }
    var showError by remember { mutableStateOf(false) }
    // Keyed only on the inputs that seed the form. The field values are still current when it
    // runs, because the delegated vars read their state at call time.
    val submit = remember(old, p, plan, save) { {
        // Failed validation only sets showError; the form stays open with its edits.
        verifyAndSave(old, p, plan, save, name, strength, qty, start, end, schedule, times, minInterval, dailyLimit, local, unit, route, notes) { showError = true }
    } }
    Editor("verify", close, submit, isPrn) {
        MedicationEditorContent(context, name, isPrn, local, strength, qty, unit, route, schedule, start, end, times, minInterval, dailyLimit, notes,
            { name = it }, { strength = it }, { qty = it }, { isPrn = it }, { local = it }, { unit = it }, { route = it }, { schedule = it }, { start = it }, { end = it }, { times = it }, { minInterval = it }, { dailyLimit = it }, { notes = it }, { showError = it })
    }
}
