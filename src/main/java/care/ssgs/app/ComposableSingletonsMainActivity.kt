/*
 * Holds the composable label lambdas as stored values of one object, so each lambda is created
 * once and the same instance is handed to every composition that uses it. Each lambda shows a
 * single Text whose content comes from calling t with a string key; a few instead use a literal or
 * prepend a literal. The receiver type of each value decides where it fits. RowScope matches
 * Material3 button content slots, LazyItemScope matches LazyColumn item content, and a plain () ->
 * Unit matches dialog title or text slots.
 */
package care.ssgs.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button, dialog and list-item labels used by MainActivity.
internal object ComposableSingletonsMainActivityKt {
  internal val unlock: @Composable RowScope.() -> Unit = {
    Text(t("unlock"))
  }

  /**
   * Uses a literal plus sign with no call to t, so its text is fixed.
   */
  internal val addPatient: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  internal val activatePlan: @Composable RowScope.() -> Unit = {
    Text(t("activate_plan"))
  }

  internal val permissions: @Composable RowScope.() -> Unit = {
    Text(t("permissions"))
  }

  internal val noticeDetails: @Composable RowScope.() -> Unit = {
    Text(t("notice_details"))
  }

  internal val noticeUnderstood: @Composable RowScope.() -> Unit = {
    Text(t("notice_understood"))
  }

  /**
   * Reads headlineSmall from MaterialTheme while composing, so the heading takes its size from
   * whatever theme encloses the list. It does not set its own style.
   */
  internal val nowDosesHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = t("now_doses"),
      style = MaterialTheme.typography.headlineSmall
    )
  }

  internal val restOfDayHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = t("rest_of_day"),
      style = MaterialTheme.typography.headlineSmall
    )
  }

  /**
   * The string template puts "+ " before the result of t("medications"). If t returned "Meds", the
   * button would read "+ Meds".
   */
  internal val addMedication: @Composable RowScope.() -> Unit = {
    Text("+ ${t("medications")}")
  }

  /**
   * Uses the same "edit" key as editReminder but is a separate value, so either label can be
   * changed without touching the other.
   */
  internal val editMedication: @Composable RowScope.() -> Unit = {
    Text(t("edit"),)
  }

  internal val inactive: @Composable RowScope.() -> Unit = {
    Text(t("inactive"))
  }

  internal val addReminder: @Composable RowScope.() -> Unit = {
    Text("+ ${t("reminders")}",)
  }

  internal val editReminder: @Composable RowScope.() -> Unit = {
    Text(t("edit"),)
  }

  internal val recordVaccine: @Composable RowScope.() -> Unit = {
    Text(t("record_vaccine"),)
  }

  internal val copy: @Composable RowScope.() -> Unit = {
    Text(t("copy"),)
  }

  internal val share: @Composable RowScope.() -> Unit = {
    Text(t("share"),)
  }

  internal val print: @Composable RowScope.() -> Unit = {
    Text(t("print"),)
  }

  internal val drinkAdd: @Composable RowScope.() -> Unit = {
    Text(t("drink_add"),)
  }

  internal val drinkUpdate: @Composable RowScope.() -> Unit = {
    Text(t("drink_update"),)
  }

  internal val drinkPhotoRemove: @Composable RowScope.() -> Unit = {
    Text(t("drink_photo_remove"),)
  }

  /**
   * Has a LazyItemScope receiver, so it can be passed straight to a list item slot, for example as
   * the row shown when a list has nothing in it.
   */
  internal val empty: @Composable LazyItemScope.() -> Unit = {
    Text( t("empty"),)
  }

  internal val correction: @Composable RowScope.() -> Unit = {
    Text(t("correction"))
  }

  internal val resetToday: @Composable RowScope.() -> Unit = {
    Text(t("reset_today"))
  }

  internal val ringOverrideEnable: @Composable RowScope.() -> Unit = {
    Text(t("ring_override_enable"))
  }

  internal val ringDndSettings: @Composable RowScope.() -> Unit = {
    Text(t("ring_dnd_settings"))
  }

  internal val ringSoundSettings: @Composable RowScope.() -> Unit = {
    Text(t("ring_sound_settings"))
  }

  internal val ringChannelSettings: @Composable RowScope.() -> Unit = {
    Text(t("ring_channel_settings"))
  }

  internal val checkUpdates: @Composable RowScope.() -> Unit = {
    Text(t("check_updates"))
  }

  internal val managePlans: @Composable RowScope.() -> Unit = {
    Text(t("manage_plans"))
  }

  internal val calendar: @Composable RowScope.() -> Unit = {
    Text(t("calendar"))
  }

  internal val notifyPermission: @Composable RowScope.() -> Unit = {
    Text(t("notify_permission"))
  }

  internal val exactPermission: @Composable RowScope.() -> Unit = {
    Text(t("exact_permission"))
  }

  internal val appSettings: @Composable RowScope.() -> Unit = {
    Text(t("app_settings"))
  }

  internal val testReminder: @Composable RowScope.() -> Unit = {
    Text(t("test_reminder"))
  }

  internal val jsonExport: @Composable RowScope.() -> Unit = {
    Text(t("json_export"))
  }

  internal val csvExport: @Composable RowScope.() -> Unit = {
    Text(t("csv_export"), )
  }

  internal val importBackup: @Composable RowScope.() -> Unit = {
    Text( t("import_backup"),)
  }

  internal val close: @Composable RowScope.() -> Unit = {
    Text(t("close"),)
  }

  /**
   * Uses the same "reset_today" key as resetToday and resetTodayTitle, so all three labels read
   * alike unless one key is changed.
   */
  internal val resetTodayConfirm: @Composable RowScope.() -> Unit = {
    Text(t("reset_today"),)
  }

  internal val resetTodayCancel: @Composable RowScope.() -> Unit = {
    Text(t("cancel"))
  }

  /**
   * Has no receiver, unlike the button labels, because dialog title slots take a plain composable.
   */
  internal val resetTodayTitle: @Composable () -> Unit = {
    Text(t("reset_today"))
  }

  internal val importBackupConfirm: @Composable RowScope.() -> Unit = {
    Text(t("import_backup"))
  }

  /**
   * Shares the "cancel" key with resetTodayCancel, so both dialogs show matching dismiss labels.
   */
  internal val importCancel: @Composable RowScope.() -> Unit = {
    Text(t("cancel"))
  }

  internal val importNote: @Composable () -> Unit = {
    Text(t("import_note"))
  }

  internal val snooze: @Composable RowScope.() -> Unit = {
    Text(t("snooze"), )
  }

  /**
   * Like snooze, it has a RowScope receiver, so it can be placed inside a button.
   */
  internal val ringNotTaken: @Composable RowScope.() -> Unit = {
    Text(t("ring_not_taken"),)
  }
}
