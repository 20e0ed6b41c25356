/*
 * Picks which alcohol notice key, if any, applies to a patient from the snapshot's drink logs,
 * with a consumed drink outranking an ordered one. The dashboard suppresses it while the newest
 * acknowledgement audit matches the current fingerprint, so any change to that patient's logs
 * brings it back.
 */
package care.ssgs.app

import com.google.gson.Gson
import java.security.MessageDigest

object AlcoholNotice {
    /**
     * Hex SHA-256 over the patient's logs as JSON, sorted by id so their order in the snapshot
     * doesn't change it.
     */
    fun fingerprint(s: Snapshot, id: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(Gson().toJson(drinkLogs(s).filter { it.patientId == id }.sortedBy { it.id }).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun dashboard(s: Snapshot, id: String, now: Long = System.currentTimeMillis()): String? {
        val last = s.audits.filter { it.entityId == id && it.operation == "alcohol_notice_ack" }.maxByOrNull { it.at }
        return if (last?.after == fingerprint(s, id)) null else forPatient(s, id, now)
    }

    /** The drinks behind the notice: with alcohol, not cancelled, drunk or ordered in the last 24 hours. */
    fun drinks(s: Snapshot, patientId: String, now: Long = System.currentTimeMillis()): List<DrinkLog> =
        drinkLogs(s).filter {
            // A future timestamp gives a negative difference, so it is left out; consumedAt is
            // used over orderedAt whenever it is set.
            it.patientId == patientId && it.alcohol && it.status != "drink_cancelled" &&
                now - (it.consumedAt ?: it.orderedAt) in 0..86_400_000L
        }

    fun forPatient(s: Snapshot, patientId: String, now: Long = System.currentTimeMillis()): String? {
        val live = drinks(s, patientId, now)
        return when {
            live.any { it.status == "drink_consumed" } -> "alcohol_consumed_notice"
            live.isNotEmpty() -> "alcohol_ordered_notice"
            else -> null
        }
    }

    fun forEvent(s: Snapshot, e: DoseEvent): String? {
        val dose = s.schedules.firstOrNull { it.id == e.scheduledDoseId } ?: return null
        val med = s.medications.firstOrNull { it.id == dose.medicationId } ?: return null
        return forPatient(s, med.patientId)
    }
}
