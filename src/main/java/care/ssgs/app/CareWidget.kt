/*
 * Renders and drives the home-screen widget for one pinned patient, whose id is kept under
 * "widget_patient" in the "settings" preferences. update reads one repository snapshot and renders
 * every placed instance of CareWidgetProvider, picking a compact layout from each instance's
 * reported minimum height. render blanks the dose, detail and alcohol notice while the "lock"
 * preference is set. Otherwise it wires taps to opening the app, to Engine.confirmOpen, or to a
 * broadcast for WidgetActionReceiver. take checks the lock and the dose again against a fresh
 * snapshot before booking it as taken.
 */
package care.ssgs.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

object CareWidget {
    /**
     * Falls back to "lemon" when no patient has been pinned yet.
     */
    fun patientId(c: Context) = c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("widget_patient", "lemon") ?: "lemon"
    /**
     * Every event uses request code 0, but the data URI embeds the encoded event id, so intents
     * for different events stay distinct, and FLAG_UPDATE_CURRENT replaces the extras of an
     * existing one for the same event.
     */
    fun action(c: Context, eventId: String): PendingIntent =
        PendingIntent.getBroadcast(c, 0, Intent(c, WidgetActionReceiver::class.java).setData(Uri.parse("ssgscare://widget-taken/${Uri.encode(eventId)}")).putExtra("event_id", eventId), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * The preference is written and a refresh launched even when pinning is unsupported; the
     * result is true only if the launcher supports pinning and accepted the request.
     */
    fun pin(c: Context, patientId: String): Boolean {
        // Synchronous write of the pinned patient.
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("widget_patient", patientId).commit()
        // Refresh in the background so the widget shows the newly pinned patient.
        (c.applicationContext as CareApp).scope.launch { Engine.refresh(c) }
        val m = AppWidgetManager.getInstance(c)
        // Short-circuits, so requestPinAppWidget is never called on launchers without pin support.
        return m.isRequestPinAppWidgetSupported && m.requestPinAppWidget(ComponentName(c, CareWidgetProvider::class.java), null, null)
    }
    private fun RemoteViews.text(id: Int, value: String) = setTextViewText(id, value)

    /**
     * Builds the widget views from a snapshot: the next dose of the pinned patient,
     * or a locked view when the app lock is on.
     */
    fun render(c: Context, s: Snapshot, now: Long = System.currentTimeMillis(), compact: Boolean = false): RemoteViews {
        val ui = localized(c)
        val v = RemoteViews(c.packageName, R.layout.care_widget)
        val locked = c.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("lock", false)
        // p is null when the pinned id is missing from the snapshot; the header then shows an
        // empty name.
        val p = s.patients.find { it.id == patientId(c) }
        val next = if (locked) null else WidgetModel.doses(s, patientId(c), now).firstOrNull()
        val header = if (locked) "SSGS CARE" else "SSGS CARE \u00b7 ${p?.displayName.orEmpty()}"
        v.text(R.id.widget_header, header)
        v.text(R.id.widget_title, if (locked) ui.getString(R.string.unlock) else next?.let { medName(it.medication, ui) } ?: ui.getString(R.string.widget_empty))
        v.text(R.id.widget_detail, if (locked) ui.getString(R.string.widget_locked) else next?.let { "${it.medication.strength} · ${formatQuantity(it.schedule.quantity)} ${display(ui, it.medication.dosageUnit)}" } ?: ui.getString(R.string.widget_open_plan))
        v.text(R.id.widget_time, next?.let {
            // Untimed doses show their meal relation instead of a clock time; timed ones are
            // labelled due once due <= now and are formatted as day.month hour:minute in the
            // patient's own timezone.
            if (it.untimed) display(ui, it.schedule.mealRelation)
            else (if (it.due <= now) ui.getString(R.string.widget_due) else ui.getString(R.string.next)) + " · " + Instant.ofEpochMilli(it.due).atZone(ZoneId.of(it.patient.timezone)).format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))
        } ?: "")
        val notice = if (locked) null else p?.let { AlcoholNotice.dashboard(s, it.id, now) }
        v.text(R.id.widget_alcohol, notice?.let { display(ui, it) }.orEmpty())
        v.setViewVisibility(R.id.widget_alcohol, if (notice == null) View.GONE else View.VISIBLE)
        v.setOnClickPendingIntent(R.id.widget_alcohol, Engine.open(c))
        // The take button confirms the dose only when it can be taken now; otherwise it opens the app.
        val canTake = next?.canTake(now) == true
        v.text(R.id.widget_take, ui.getString(if (canTake) R.string.taken else R.string.open_app))
        // canTake is true only when next is non-null, so the assertion holds here.
        val action = if (canTake) Engine.confirmOpen(c, next!!.event.id) else Engine.open(c)
        v.setOnClickPendingIntent(R.id.widget_take, action)
        // A tap on the dose itself books it through WidgetActionReceiver.
        if (canTake) v.setOnClickPendingIntent(R.id.widget_title, action(c, next!!.event.id))
        v.setOnClickPendingIntent(R.id.widget_root, Engine.open(c))
        val syncText = if (locked) "" else when {
            next?.untimed == true -> ui.getString(R.string.widget_meal)
            // The synced time is shown only when both notifications and exact alarms are enabled;
            // "Asia/Bangkok" is used when the pinned patient is not in the snapshot.
            Engine.notifications(c) && Engine.exact(c) -> ui.getString(R.string.widget_synced, Instant.ofEpochMilli(now).atZone(ZoneId.of(p?.timezone ?: "Asia/Bangkok")).format(DateTimeFormatter.ofPattern("HH:mm")))
            else -> ui.getString(R.string.widget_permissions)
        }
        v.text(R.id.widget_footer, syncText)
        // Small layouts: drop the header, detail and footer and put the dose into the time line.
        if (compact) {
            v.setViewVisibility(R.id.widget_header, View.GONE)
            if (next != null) {
                v.setViewVisibility(R.id.widget_detail, View.GONE)
                // Plural unit key for tablets and capsules unless the quantity is exactly one.
                val qty = formatQuantity(next.schedule.quantity)
                // For example, quantity 2.0 of "tablet" uses "tablet_plural", 1.0 keeps "tablet",
                // and any other unit stays unchanged at every quantity.
                val unit = if (next.schedule.quantity == 1.0 || next.medication.dosageUnit !in listOf("tablet","capsule")) next.medication.dosageUnit else next.medication.dosageUnit + "_plural"
                val amount = "$qty ${display(ui, unit)}"
                val time = if (next.untimed) display(ui, next.schedule.mealRelation)
                    else Instant.ofEpochMilli(next.due).atZone(ZoneId.of(next.patient.timezone)).format(DateTimeFormatter.ofPattern("HH:mm"))
                v.text(R.id.widget_time, "$amount \u00b7 $time")
            }
            v.setInt(R.id.widget_alcohol, "setMaxLines", 1)
            // Converts 6dp to pixels, truncating; at density 2.0 this is 12 px.
            val dp = (6 * c.resources.displayMetrics.density).toInt()
            v.setViewPadding(R.id.widget_root, dp, dp, dp, dp)
            v.setViewVisibility(R.id.widget_footer, View.GONE)
            v.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, 18f)
        }
        // While locked, next is null, so the time row is always hidden.
        v.setViewVisibility(R.id.widget_time, if (next != null) View.VISIBLE else View.GONE)
        return v
    }
    suspend fun update(c: Context) {
        val m = AppWidgetManager.getInstance(c)
        val ids = m.getAppWidgetIds(ComponentName(c, CareWidgetProvider::class.java))
        // With no placed widgets, the snapshot is never read.
        if (ids.isEmpty()) return

        val snapshot = c.repo.snapshot()
        ids.forEach { id ->
            // Widgets with a known min height below 240dp get the compact layout.
            val h = m.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            // A height of 0 means the option is missing and keeps the full layout; 110 gives
            // compact, 250 gives full.
            val compact = h in 1..239
            m.updateAppWidget(id, render(c, snapshot, compact = compact))
        }
    }
    /**
     * Returns false when locked, when the event is not among the pinned patient's doses, or when
     * it cannot be taken now.
     */
    suspend fun take(c: Context, eventId: String): Boolean {
        if (c.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("lock", false)) return false
        val repo = c.repo
        repo.materialize()
        val now = System.currentTimeMillis()
        val dose = WidgetModel.doses(repo.snapshot(), patientId(c), now).firstOrNull { it.event.id == eventId } ?: return false
        if (!dose.canTake(now)) return false
        // A dose the repository refuses (an alcohol notice to acknowledge) gets its notice, whose Taken opens the intake check.
        if (repo.action(eventId, "taken")) { Engine.cancelNotice(c, eventId); return true }
        // A refused dose posts its notice and still reports false to the caller.
        Engine.notify(c, eventId)
        return false
    }
}
