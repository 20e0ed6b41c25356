/*
 * Builds a per-patient text report and an all-patient CSV export from one Snapshot. The report
 * filters medications, their schedules and reminders down to one patient, then writes sections for
 * medications, dose history, vaccinations, reminders and drink logs. eventWhen supplies each
 * history line's time label. The CSV path turns every event and drink log into a twelve-value row
 * and runs each value through csvQuote.
 */
package care.ssgs.app

import android.content.Context

/** Render a recorded quantity without a misleading trailing ".0" for whole units. */
fun formatQuantity(q: Double): String = if (q % 1.0 == 0.0) q.toLong().toString() else q.toString()

/**
 * When an event was recorded. A meal slot with no clock time is reported as the date and
 * the meal it was taken with. Everything else keeps its timestamp.
 */
fun eventWhen(c: Context, e: DoseEvent, p: Patient, d: Snapshot): String {
    // Looks up the schedule behind the event; when none matches (for example a reminder id), the
    // full timestamp is returned.
    val s = d.schedules.find { it.id == e.scheduledDoseId }
    if (s != null && s.scheduleType == "meal" && s.scheduledTime.isBlank()) {
        // Keeps only the first ten characters of the formatted stamp and appends the meal
        // relation, because a blank scheduled time has no clock value to show.
        return "${stamp(e.scheduledAt, p.timezone).take(10)} · ${display(c, s.mealRelation)}"
    }
    return stamp(e.scheduledAt, p.timezone)
}

fun report(c: Context, d: Snapshot, p: Patient): String = buildString {
    appendLine("SSGS Care — ${display(c, "report")}")
    appendLine("${p.displayName} · ${p.timezone}")
    appendLine(stamp(System.currentTimeMillis(), p.timezone))
    appendLine(display(c, "safety")); appendLine()
    val meds = d.medications.filter { it.patientId == p.id }
    // A schedule is kept only when its medication belongs to this patient, so schedules are
    // reached through meds rather than by patient id.
    val scheds = d.schedules.filter { s -> meds.any { it.id == s.medicationId } }
    val reminders = d.reminders.filter { it.patientId == p.id }
    // Every scheduled event id that belongs to this patient's calendar, dose or reminder.
    val scheduledIds = (scheds.map { it.id } + reminders.map { it.id }).toSet()

    appendLine(display(c, "medications"))
    meds.forEach { m ->
        appendLine("${medName(m, c)} (${m.genericName}) · ${m.strength} · ${display(c, m.verificationStatus)}")
        // Disabled schedules are left out of this list, but because scheduledIds includes them,
        // their events can still appear under history.
        scheds.filter { it.medicationId == m.id && it.enabled }.forEach { s ->
            appendLine("  ${s.quantity} ${display(c, m.dosageUnit)} · ${s.scheduledTime} · " +
                "${display(c, s.scheduleType)} · ${s.startDate} — ${s.endDate}")
        }
        appendLine(display(c, m.instructions))
    }
    appendLine()
    appendLine(display(c, "history"))
    // An event is listed only if it has a recordedAt or its status is missed; any other unrecorded
    // event is skipped. A missed event with no recordedAt prints a dash as its recorded time.
    d.events.filter { it.scheduledDoseId in scheduledIds && (it.recordedAt != null || it.status == "missed") }
        .sortedBy { it.scheduledAt }.forEach { e ->
        appendLine("${eventWhen(c, e, p, d)} · ${display(c, e.label)} · ${display(c, e.status)} · ${e.actualQuantity}")
        appendLine("${display(c, "recorded_at")}: ${e.recordedAt?.let { stamp(it, p.timezone) } ?: "—"} ${e.notes}")
        val well = wellbeingText(c, d, e.id)
        if (well.isNotBlank()) appendLine(well)
    }
    appendLine()
    appendLine(display(c, "vaccinations"))
    d.vaccinations.filter { it.patientId == p.id }.forEach {
        appendLine("${it.vaccineName} · ${stamp(it.administeredAt, p.timezone)} · ${it.facility} · ${display(c, if (it.verified) "verified" else "pending")}")
    }
    appendLine()
    appendLine(display(c, "reminders"))
    reminders.forEach { r ->
        appendLine("${display(c, r.title)} · ${stamp(r.scheduledAt, p.timezone)} · ${display(c, if (r.enabled) "pending" else "not_confirmed")}")
    }
    appendLine()
    appendLine(display(c, "drink_log"))
    drinkLogs(d).filter { it.patientId == p.id }.forEach { log ->
        appendLine("${log.name} · ${display(c, log.status)} · ${log.amount.ifBlank { display(c, "drink_amount_unknown") }}")
        // Drink times use the log's own timezone, not the patient's, and print that zone beside
        // each time.
        appendLine("${display(c, "drink_ordered_at")}: ${stamp(log.orderedAt, log.timezone)} · ${log.timezone}")
        log.consumedAt?.let { appendLine("${display(c, "drink_consumed_at")}: ${stamp(it, log.timezone)} · ${log.timezone}") }
    }
    appendLine()
    appendLine(display(c, "local_only"))
}

/** Neutralize spreadsheet formulas and escape quotes in a CSV field. */
private fun csvQuote(s: String): String {
    // A value starting with =, +, - or @ gets a leading apostrophe, so =SUM(A1) is written as
    // "'=SUM(A1)". An empty value has no first character and becomes "".
    val guarded = if (s.firstOrNull() in listOf('=', '+', '-', '@')) "'$s" else s
    // Inner quotes are doubled, so a"b becomes "a""b".
    return "\"${guarded.replace("\"", "\"\"")}\""
}

fun csv(d: Snapshot): String {
    val headers = listOf(
        "event_id", "patient", "medication_or_reminder", "scheduled_at_epoch_ms", "recorded_at_epoch_ms",
        "status", "actual_quantity", "notes", "record_type", "timezone", "wellbeing", "wellbeing_note"
    )

    // Every event in the snapshot is exported, across all patients, unlike the report's
    // per-patient history.
    val eventRows = d.events.map { e ->
        val s = d.schedules.find { it.id == e.scheduledDoseId }
        val m = d.medications.find { it.id == s?.medicationId }
        val r = d.reminders.find { it.id == e.scheduledDoseId }
        // The patient comes from the medication when the event's id matches a schedule, otherwise
        // from the reminder with that id.
        val patient = d.patients.find { it.id == (m?.patientId ?: r?.patientId) }
        // Values follow header order. Wellbeing is looked up once for each of its two columns.
        listOf(
            e.id, patient?.displayName.orEmpty(), e.label, e.scheduledAt.toString(),
            e.recordedAt?.toString().orEmpty(), e.status, e.actualQuantity.toString(),
            e.notes, "dose", patient?.timezone.orEmpty(),
            wellbeing(d, e.id)?.condition.orEmpty(), wellbeing(d, e.id)?.note.orEmpty()
        )
    }
    val drinkRows = drinkLogs(d).map { log ->
        val patient = d.patients.find { it.id == log.patientId }
        // Drink rows leave actual_quantity and both wellbeing columns empty, and put the amount
        // text in the notes column.
        listOf(
            log.id, patient?.displayName.orEmpty(), log.name, log.orderedAt.toString(),
            log.consumedAt?.toString().orEmpty(), log.status, "", log.amount, "drink",
            log.timezone, "", ""
        )
    }

    return buildString {
        append('\uFEFF') // UTF-8 byte order mark
        // The header is written unquoted. Each row is prefixed with CRLF, so the text ends without
        // a trailing line break.
        append(headers.joinToString(","))
        (eventRows + drinkRows).forEach { row -> append("\r\n" + row.joinToString(",") { csvQuote(it) }) }
    }
}
