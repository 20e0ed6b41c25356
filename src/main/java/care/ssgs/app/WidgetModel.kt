package care.ssgs.app

import java.time.Instant
import java.time.ZoneId

/** Widget rows for a single patient. */
object WidgetModel {
    fun doses(s: Snapshot, patientId: String, now: Long): List<WidgetDose> {
        // An unknown patient id gives an empty list rather than an error.
        val patient = s.patients.firstOrNull { it.id == patientId } ?: return emptyList()
        val zone = ZoneId.of(patient.timezone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val meds = s.medications.filter {
            it.patientId == patient.id && it.active && it.verificationStatus == "verified"
        }.associateBy { it.id }
        val plans = s.plans.filter { it.verificationStatus == "verified" }.map { it.id }.toSet()
        val schedules = s.schedules.filter {
            // Schedules of type "prn" never yield a widget row.
            it.enabled && it.treatmentPlanId in plans && it.scheduleType != "prn"
        }.associateBy { it.id }

        return s.events.mapNotNull { e ->
            if (e.status !in listOf("pending", "snoozed")) return@mapNotNull null
            val sch = schedules[e.scheduledDoseId] ?: return@mapNotNull null
            // Schedules of other patients drop out here, since meds holds only this patient's
            // active, verified medications.
            val med = meds[sch.medicationId] ?: return@mapNotNull null
            val row = WidgetDose(patient, med, sch, e)
            // An untimed dose only counts on the day it is scheduled for.
            if (row.untimed) {
                // The day is taken in the patient's zone, like today, not the device's.
                val date = Instant.ofEpochMilli(e.scheduledAt).atZone(zone).toLocalDate()
                return@mapNotNull if (date == today) row else null
            }
            // A non-pending dose overdue by more than an hour is dropped.
            if (row.due < now - 60 * 60_000L && e.status != "pending") null else row
        }.sortedWith(
            compareBy<WidgetDose>(
                {
                    when {
                        // The same 15-minute window as canTake, so every band-0 row can be taken
                        // now.
                        !it.untimed && it.due <= now + 15 * 60_000L -> 0   // timed doses due now
                        DayOrder.mealNow(it.schedule, it.event, it.patient.timezone, now) -> 1   // ready meals
                        else -> 2                      // later today
                    }
                },
                {
                    // An untimed dose that is not a ready meal and whose day order
                    // lies in the past sorts last.
                    if (it.untimed && !DayOrder.mealNow(it.schedule, it.event, it.patient.timezone, now)
                        && DayOrder.order(it.schedule, it.event, it.patient.timezone) < now
                    ) Long.MAX_VALUE
                    else DayOrder.order(it.schedule, it.event, it.patient.timezone)
                },
            ).thenBy { it.event.id }
        )
    }
}
