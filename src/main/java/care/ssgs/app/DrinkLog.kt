/*
 * Stores drink orders as JSON snapshots inside the audit trail instead of a table of their own.
 * saveDrink validates a DrinkLog and, under the repository mutex and a database transaction,
 * appends an audit row only when the JSON differs from the id's latest one. drinkLogs replays
 * those rows from a Snapshot in time order, so the last valid version of each id wins.
 */
package care.ssgs.app

import androidx.room.withTransaction
import com.google.gson.Gson
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.sync.withLock

data class DrinkLog(
    val id: String = uid(),
    val patientId: String,
    val name: String,
    val orderedAt: Long,
    val timezone: String,
    val status: String = "drink_ordered",
    val consumedAt: Long? = null,
    val amount: String = "",
    val photoBase64: String? = null,
    val alcohol: Boolean = false,
) {
    /**
     * Each check throws on failure, and ZoneId.of throws for an unknown zone. A drink_consumed
     * entry needs consumedAt at or after orderedAt; any other status must leave consumedAt null.
     */
    fun validate() {
        require(id.isNotBlank() && patientId.isNotBlank() && name.isNotBlank() && name.length <= 200 && amount.length <= 200)
        ZoneId.of(timezone)
        // An empty photo string passes the check.
        photoBase64?.let { require(it.length <= 400_000 && it.matches(Regex("[A-Za-z0-9+/=]*"))) }
        require(status in listOf("drink_ordered", "drink_consumed", "drink_cancelled"))
        require(orderedAt > 0)
        require(status == "drink_consumed" && consumedAt != null && consumedAt >= orderedAt
            || status != "drink_consumed" && consumedAt == null)
    }
}


// Keeps the latest valid entry per drink id, newest drinks first.
fun drinkLogs(s: Snapshot): List<DrinkLog> = s.audits
    .filter { it.operation == "drink_log" }
    .sortedBy { it.at }
    .mapNotNull { runCatching { Gson().fromJson(it.after, DrinkLog::class.java).also { log -> log.validate(); require(s.patients.any { patient -> patient.id == log.patientId }) } }.getOrNull() }
    .associateBy { it.id }
    .values
    .sortedByDescending { it.consumedAt ?: it.orderedAt }

/**
 * Reading the latest row and appending inside one transaction keeps a concurrent save from basing
 * itself on a stale latest row.
 */
suspend fun Repository.saveDrink(d: DrinkLog): Unit = mutex.withLock {
    db.withTransaction {
        d.validate()
        require(dao.patients().any { it.id == d.patientId })
        require(d.orderedAt <= System.currentTimeMillis())
        require((d.consumedAt ?: 0L) <= System.currentTimeMillis())
        val audits = dao.audits()
        val latest = audits.filter { it.operation == "drink_log" && it.entityId == d.id }.maxByOrNull { it.at }
        val json = gson.toJson(d)
        // Timestamps per id stay strictly increasing even if the clock steps back: latest at 1000
        // and now 900 gives 1001, so drinkLogs still picks this version.
        if (latest?.after != json) dao.audit(Audit(at = maxOf(System.currentTimeMillis(), (latest?.at ?: 0L) + 1), entityId = d.id, operation = "drink_log", before = latest?.after.orEmpty(), after = json))
    }
}

// Records the requested gin for patient "lemon" once its scheduled time has passed, at most once.
suspend fun Repository.seedRequestedGin(): Unit = mutex.withLock {
    db.withTransaction {
        val id = "lemon-gin-20261110-2058"
        if (dao.patients().none { it.id == "lemon" }) return@withTransaction
        // Any existing row for this id stops the seed, so repeated calls write at most once.
        if (dao.audits().any { it.operation == "drink_log" && it.entityId == id }) return@withTransaction
        val at = LocalDateTime.of(2026, 11, 10, 20, 58).atZone(ZoneId.of("Asia/Bangkok")).toInstant().toEpochMilli()
        // Before the scheduled instant nothing is written, so a later call can still seed it.
        if (System.currentTimeMillis() < at) return@withTransaction
        val fact = DrinkLog(id, "lemon", "Gin", at, "Asia/Bangkok")
        dao.audit(Audit(entityId = id, operation = "drink_log", before = "", after = gson.toJson(fact)))
    }
}
