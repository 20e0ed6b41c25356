/*
 * Keeps a contact-email pairing in a private preferences file and mirrors it with a remote JSON
 * endpoint. Each suspend operation runs on the IO dispatcher under one shared mutex, may post an
 * action through request, and writes the reply back to the same preferences, which the plain
 * accessors then read. add creates a random token when none is stored, pair takes one from the
 * server, and disable clears everything. sync uploads upcoming dose events, throttled to once a
 * minute unless forced.
 */
package care.ssgs.app

import android.content.Context
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ContactEmail {
    private const val API = "https://api.example/care/api.php"
    const val RECIPIENT = "contact@mail.example"
    /**
     * Serializes every suspend operation, so token creation and preference writes cannot
     * interleave.
     */
    private val mutex = Mutex()
    private fun prefs(c: Context) = c.getSharedPreferences("contact_email", Context.MODE_PRIVATE)
    /**
     * Only checks that a non-blank token is stored, not that the server accepted it.
     */
    fun enabled(c: Context): Boolean = !prefs(c).getString("token", null).isNullOrBlank()
    /**
     * A malformed stored value falls back to an empty list instead of throwing.
     */
    fun contacts(c: Context): List<CareContact> = runCatching { Gson().fromJson(prefs(c).getString("contacts", "[]"), Array<CareContact>::class.java).toList() }.getOrDefault(emptyList())
    suspend fun add(c: Context, email: String): Boolean = withContext(Dispatchers.IO) { mutex.withLock {
        // The token is 32 random bytes written as 64 hex characters. It is committed before the
        // request, so it survives a failed request.
        val p = prefs(c); val token = p.getString("token", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { p.edit().putString("token", it).putLong("since", System.currentTimeMillis()).commit() }
        val r = request(mapOf("action" to "request_contact", "token" to token, "email" to email.trim()))
        // pairedAt is in seconds and is stored in milliseconds, so 1_700 becomes 1_700_000.
        p.edit().putString("contacts", Gson().toJson(r.contacts ?: emptyList<CareContact>())).putLong("since", r.pairedAt * 1000).putBoolean("error", false).commit()
    } }
    fun accepted(c: Context): Boolean = prefs(c).getString("recipient_status", null) == "accepted"
    fun lastSync(c: Context): Long = prefs(c).getLong("last_sync", 0)
    fun failed(c: Context): Boolean = prefs(c).getBoolean("error", false)
    /**
     * Throws on a non-200 status or when ok is false. Only sync catches this; the other callers
     * pass the exception on.
     */
    private fun request(payload: Any?): ContactReply { val connection = URL(API).openConnection() as HttpURLConnection; try {
            connection.apply { requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000; doOutput = true; setRequestProperty("Content-Type", "application/json") }
            connection.outputStream.use { it.write(Gson().toJson(payload).toByteArray()) }

            require(connection.responseCode == 200)
            return connection.inputStream.bufferedReader().use { Gson().fromJson(it.readText(), ContactReply::class.java) }.also { require(it.ok) } } finally { connection.disconnect() } }
    suspend fun pair(c: Context, code: String): Boolean = withContext(Dispatchers.IO) { mutex.withLock {
        // Pairing fails unless the server returns a non-blank token.
        val r = request(mapOf("action" to "pair", "code" to code)); require(!r.token.isNullOrBlank())
        prefs(c).edit().putString("token", r.token).putLong("since", r.pairedAt * 1000).putBoolean("error", false).commit() } }
    /**
     * The server call runs first, so a thrown failure leaves the stored state untouched.
     */
    suspend fun disable(c: Context): Boolean = withContext(Dispatchers.IO) { mutex.withLock { request(mapOf("action" to "disable", "token" to prefs(c).getString("token", null))); prefs(c).edit().clear().commit() } }
    suspend fun remove(c: Context, id: String): Boolean = withContext(Dispatchers.IO) { mutex.withLock {
        val r = request(mapOf("action" to "remove_contact", "token" to prefs(c).getString("token", null), "id" to id)); prefs(c).edit().putString("contacts", Gson().toJson(r.contacts ?: emptyList<CareContact>())).commit() } }
    suspend fun sync(c: Context, snapshot: Snapshot, force: Boolean = false): Unit = withContext(Dispatchers.IO) { mutex.withLock {
        // Without a token nothing happens. last_attempt is saved before the request, so failures
        // also throttle: with an attempt at 0 and now at 30_000, the call returns early.
        val p = prefs(c); val token = p.getString("token", null) ?: return@withLock; val now = System.currentTimeMillis(); if (!force && now - p.getLong("last_attempt", 0) < 60_000) return@withLock; p.edit().putLong("last_attempt", now).apply()
        val data = c.repo.snapshot(); val med = data.medications.filter { it.patientId == "lemon" && it.active && it.verificationStatus == "verified" }.map { it.id }.toSet()
        // since defaults to now, so without a pairing time only future events qualify.
        val schedule = data.schedules.filter { it.medicationId in med && it.enabled && it.scheduleType != "prn" && it.scheduledTime.isNotBlank() }.map { it.id }.toSet(); val since = p.getLong("since", now); val patient = data.patients.firstOrNull { it.id == "lemon" } ?: return@withLock
        // The window runs from since to two days ahead (2 × 86_400_000 ms).
        val events = data.events.filter { it.scheduledDoseId in schedule && it.status in listOf("pending", "snoozed") && it.scheduledAt >= since && it.scheduledAt <= now + 86_400_000L * 2 }
        // Event ids leave the device only as SHA-256 hex digests.
        val payload = events.map { mapOf("id" to MessageDigest.getInstance("SHA-256").digest(it.id.toByteArray()).joinToString("") { x -> "%02x".format(x) }, "due" to (it.snoozedUntil ?: it.scheduledAt) / 1000, "zone" to patient.timezone) }
        // On failure only the error flag is set, and the stored contacts are kept.
        runCatching { request(mapOf("action" to "sync", "token" to token, "events" to payload)) }.onSuccess {
            p.edit().putString("contacts", Gson().toJson(it.contacts ?: emptyList<CareContact>())).putString("recipient_status", it.contactStatus).putLong("last_sync", now).putInt("queued", it.queued).putBoolean("error", false).apply() }.onFailure { p.edit().putBoolean("error", true).apply() }
    } }
}
