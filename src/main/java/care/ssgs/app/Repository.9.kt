package care.ssgs.app

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

const val ACYCLOVIR = "acyclovir"
const val AMOXICILLIN = "amoxicillin"
const val LEMON = "lemon"
const val VERIFIED = "verified"
val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

class Repository(
    private val dao: CareDao,
    private val mutex: Mutex = Mutex(),
    private val confirmationMutex: Mutex = Mutex(),
) {

    suspend fun applyConfirmedLemonHandover() {
        // Holding this lock keeps two concurrent calls from both passing the audit check before
        // either writes it.
        confirmationMutex.withLock {
            val snapshot = snapshot()
            // Either audit makes this a one-time step: once the handover or a restore needing
            // verification is recorded, later calls change nothing.
            if (snapshot.audits.any { it.operation in listOf("confirmed_handover_20261110", "restore_requires_verification") }) return
            val targets = snapshot.medications.filter { it.id in listOf(ACYCLOVIR, AMOXICILLIN) && it.verificationStatus != VERIFIED }
            val allAreUnchangedSeeds = targets.isEmpty() || targets.all { medication ->
                if (medication.patientId != LEMON || !medication.active) return@all false
                // A verified plan edit or a pause on this medication means the seed plan was touched.
                if (snapshot.audits.any { it.entityId == medication.id && it.operation in listOf("verified_plan_edit", "pause") }) return@all false
                val medicationSchedules = snapshot.schedules.filter { it.medicationId == medication.id }
                // A target with no schedules still counts as an untouched seed.
                if (medicationSchedules.isEmpty()) return@all true
                // Seeded schedules carry IDs prefixed with the medication ID; every schedule of the target is checked.
                medicationSchedules.all { it.id.startsWith("${medication.id}-") }
            }
            // With no unverified targets nothing is activated, but the audit below is still
            // written.
            if (targets.isNotEmpty() && allAreUnchangedSeeds) activateLemon("2026-11-10 18:00")
            // Written whether or not the plans were applied, so the early return above stops any
            // retry.
            dao.audit(
                Audit(
                    entityId = LEMON,
                    operation = "confirmed_handover_20261110",
                    before = "",
                    detail = "User confirmed Acyclovir 400 mg x2 at 06/10/14/18/22 and Amoxicillin 500 mg x2 after breakfast/dinner; start 2026-11-10 18:00 Asia/Bangkok. No inferred meal clock times. Applied only to untouched seed plans.",
                ),
            )
        }
    }

    suspend fun activateLemon(firstAt: String) {
        val first = LocalDateTime.parse(firstAt, DATE_TIME)
        val date = first.toLocalDate()
        val snapshot = snapshot()
        val targets = listOf(ACYCLOVIR, AMOXICILLIN).mapNotNull { id ->
            snapshot.medications.find {
                it.id == id &&
                    it.patientId == LEMON &&
                    it.verificationStatus != VERIFIED
            }
        }
        require(targets.isNotEmpty())
        // Every target is checked before any plan is saved, so one failure leaves both medications
        // unsaved.
        targets.forEach { medication ->
            val plan = snapshot.plans.first { it.id == medication.id }
            require(
                date <= LocalDate.parse(
                    plan.endDate,
                ),
            )
            require(
                (medication.id == ACYCLOVIR && medication.genericName == "Acyclovir" && medication.strength == "400 mg") ||
                    (medication.id == AMOXICILLIN && medication.genericName == "Amoxicillin" && medication.strength == "500 mg"),
            )
        }
        targets.forEach { medication ->
            val plan = snapshot.plans.first { it.id == medication.id }
            require(
                date <= LocalDate.parse(
                    plan.endDate,
                ),
            )
            val clock = if (medication.id == ACYCLOVIR) listOf("06:00", "10:00", "14:00", "18:00", "22:00") else listOf("", "")
            val rows = clock.mapIndexed { index, t ->
                val startDate = if (medication.id == ACYCLOVIR) {
                    // A slot earlier than the first dose starts the next day; a first dose at
                    // 18:00 puts 06:00, 10:00 and 14:00 on the next day.
                    if (LocalTime.parse(t) < first.toLocalTime()) date.plusDays(1) else date
                } else {
                    // At or after noon, the breakfast dose starts the next day and the dinner dose
                    // starts on the same day.
                    if (index == 0 && first.toLocalTime() >= LocalTime.NOON) date.plusDays(1) else date
                }
                DoseSchedule(
                    medicationId = medication.id,
                    planId = plan.id,
                    occurrenceMg = 2.0,
                    timeOfDay = t,
                    mealContext = if (medication.id == ACYCLOVIR) "daily" else "meal",
                    startDate = startDate.toString(),
                    endDate = plan.endDate,
                    mealAnchor = if (medication.id == AMOXICILLIN) if (index == 0) "breakfast" else "dinner" else "",
                )
            }
            savePlan(
                medication.copy(active = true, verificationStatus = VERIFIED),
                plan.copy(startDate = date.toString(), verificationStatus = VERIFIED),
                rows,
            )
        }
    }

}
