package care.ssgs.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.ZoneId

@Composable
fun GoalEditor(close: () -> Unit, save: (GoalPill) -> Unit) {
    var h by remember { mutableStateOf("") }
    var s by remember { mutableStateOf("") }
    var e by remember { mutableStateOf("") }
    var d by remember { mutableStateOf("") }
    var t by remember { mutableStateOf("") }
    var err by remember { mutableStateOf(false) }

    Editor("edit_goal", close, {
        // Any failure, such as a missing field, bad time or reversed range, sets the error flag
        // and saves nothing.
        try {
            require(h.isNotBlank() && t.isNotBlank()) { "Header and text are required." }
            // Blank or whitespace-only times fall back to 08:00 here and to 23:00 for the end.
            val st = parseGoalTime(s.ifBlank { "08:00" })
            val en = parseGoalTime(e.ifBlank { "23:00" })
            // Equal start and end times pass; only an end strictly before the start is rejected.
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

@Composable
fun PatientEditor(close: () -> Unit, save: (Patient) -> Unit) {
    var n by remember { mutableStateOf("") }
    var z by remember { mutableStateOf("Asia/Bangkok") }
    var err by remember { mutableStateOf(false) }

    Editor("patient", close, {
        try {
            require(n.isNotBlank())
            // Fails on an unknown zone id
            ZoneId.of(z)
            // The zone id is checked and stored untrimmed, exactly as typed; only the name is
            // trimmed.
            save(Patient(name = n.trim(), timezone = z))
        } catch (x: Throwable) {
            err = true
        }
    }, false) {
        Field("name", n, { n = it })
        Field("timezone", z, { z = it })
        Text(t("all_patients"))
        if (err) Text(t("error"))
    }
}
