/*
 * Recovers the wellbeing answer recorded for a taken event from the audit log and formats it for
 * display. wellbeing keeps the newest matching audit entry, and wellbeingText builds a question
 * and answer line, or returns empty text when there is none.
 */
package care.ssgs.app

import android.content.Context
import com.google.gson.Gson

data class Wellbeing(
    val eventId: String,
    val condition: String,
    val note: String,
    val recordedAt: Long
)

fun wellbeing(s: Snapshot, eventId: String): Wellbeing? {
    val event = s.events.firstOrNull { it.id == eventId } ?: return null
    if (event.status != "taken") return null
    return s.audits
        .filter { it.operation == "wellbeing" && it.entityId == eventId }
        .maxByOrNull { it.at }
        ?.let { audit -> runCatching { Gson().fromJson(audit.after, Wellbeing::class.java) }.getOrNull() }
}

fun wellbeingText(c: Context, s: Snapshot, id: String): String {
    val well = wellbeing(s, id) ?: return ""
    return display(c, "wellbeing_question") + ": " + display(c, well.condition) + if (well.note.isBlank()) "" else " · ${well.note}"
}
