package care.ssgs.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button, dialog and list-item labels used by MainActivity.
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * Each label is a stored lambda with no captured state, so every reference returns the same
   * instance and Compose can treat the content as unchanged between recompositions. A label that
   * must react to state cannot live here.
   */
  internal val `lambda$-88508839`: @Composable RowScope.() -> Unit = {
    Text(t("unlock"))
  }

  /**
   * The literal "+" bypasses t, so it stays the same whatever t returns.
   */
  internal val `lambda$-1546006513`: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  internal val `lambda$-1326789691`: @Composable RowScope.() -> Unit = {
    Text(t("activate_plan"))
  }

  internal val `lambda$381610485`: @Composable RowScope.() -> Unit = {
    Text(t("permissions"))
  }

  internal val `lambda$-1040248443`: @Composable RowScope.() -> Unit = {
    Text(t("notice_details"))
  }

  internal val `lambda$-1941171026`: @Composable RowScope.() -> Unit = {
    Text(t("notice_understood"))
  }

  /**
   * LazyItemScope entries can only be emitted as lazy-list items. headlineSmall sets these two
   * apart as section headings.
   */
  internal val `lambda$-301126171`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = t("now_doses"),
      style = MaterialTheme.typography.headlineSmall
    )
  }

  internal val `lambda$-374710749`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = t("rest_of_day"),
      style = MaterialTheme.typography.headlineSmall
    )
  }

  /**
   * Only the "+ " prefix is fixed; the rest comes from t.
   */
  internal val `lambda$1484691944`: @Composable RowScope.() -> Unit = {
    Text("+ ${t("medications")}")
  }

  internal val `lambda$-965405691`: @Composable RowScope.() -> Unit = {
    Text(t("edit"),)
  }

  internal val `lambda$931644317`: @Composable RowScope.() -> Unit = {
    Text(t("inactive"))
  }

  internal val `lambda$810625159`: @Composable RowScope.() -> Unit = {
    Text("+ ${t("reminders")}",)
  }

  /**
   * This duplicates the "edit" label above as a separate instance, so each must be changed on its
   * own.
   */
  internal val `lambda$2031417885`: @Composable RowScope.() -> Unit = {
    Text(t("edit"),)
  }

  internal val `lambda$569792560`: @Composable RowScope.() -> Unit = {
    Text(t("record_vaccine"),)
  }

  internal val `lambda$434988053`: @Composable RowScope.() -> Unit = {
    Text(t("copy"),)
  }

  internal val `lambda$851668094`: @Composable RowScope.() -> Unit = {
    Text(t("share"),)
  }

  internal val `lambda$-1766275875`: @Composable RowScope.() -> Unit = {
    Text(t("print"),)
  }

  internal val `lambda$1872398114`: @Composable RowScope.() -> Unit = {
    Text(t("drink_add"),)
  }

  internal val `lambda$-555629247`: @Composable RowScope.() -> Unit = {
    Text(t("drink_update"),)
  }

  internal val `lambda$479920276`: @Composable RowScope.() -> Unit = {
    Text(t("drink_photo_remove"),)
  }

  internal val `lambda$-1693605093`: @Composable LazyItemScope.() -> Unit = {
    Text( t("empty"),)
  }

  internal val `lambda$423352874`: @Composable RowScope.() -> Unit = {
    Text(t("correction"))
  }

  internal val `lambda$-794970877`: @Composable RowScope.() -> Unit = {
    Text(t("reset_today"))
  }

  internal val `lambda$-1535206652`: @Composable RowScope.() -> Unit = {
    Text(t("ring_override_enable"))
  }

  internal val `lambda$1422067665`: @Composable RowScope.() -> Unit = {
    Text(t("ring_dnd_settings"))
  }

  internal val `lambda$-1290602053`: @Composable RowScope.() -> Unit = {
    Text(t("ring_sound_settings"))
  }

  internal val `lambda$-713406340`: @Composable RowScope.() -> Unit = {
    Text(t("ring_channel_settings"))
  }

  internal val `lambda$1348483087`: @Composable RowScope.() -> Unit = {
    Text(t("check_updates"))
  }

  internal val `lambda$-925510166`: @Composable RowScope.() -> Unit = {
    Text(t("manage_plans"))
  }

  internal val `lambda$1051162173`: @Composable RowScope.() -> Unit = {
    Text(t("calendar"))
  }

  internal val `lambda$-1682375808`: @Composable RowScope.() -> Unit = {
    Text(t("notify_permission"))
  }

  internal val `lambda$-1437771209`: @Composable RowScope.() -> Unit = {
    Text(t("exact_permission"))
  }

  internal val `lambda$1274898509`: @Composable RowScope.() -> Unit = {
    Text(t("app_settings"))
  }

  internal val `lambda$-860575496`: @Composable RowScope.() -> Unit = {
    Text(t("test_reminder"))
  }

  internal val `lambda$-1755960386`: @Composable RowScope.() -> Unit = {
    Text(t("json_export"))
  }

  internal val `lambda$-1511355787`: @Composable RowScope.() -> Unit = {
    Text(t("csv_export"), )
  }

  internal val `lambda$2141112128`: @Composable RowScope.() -> Unit = {
    Text( t("import_backup"),)
  }

  internal val `lambda$-1512725153`: @Composable RowScope.() -> Unit = {
    Text(t("close"),)
  }

  /**
   * reset_today also appears twice more, and cancel and import_backup twice each. Keep the copies
   * in step.
   */
  internal val `lambda$1772359432`: @Composable RowScope.() -> Unit = {
    Text(t("reset_today"),)
  }

  internal val `lambda$-625111098`: @Composable RowScope.() -> Unit = {
    Text(t("cancel"))
  }

  /**
   * This takes no receiver, unlike the RowScope labels, so it fits slots that expect a plain
   * composable. Swapping types breaks the call sites.
   */
  internal val `lambda$-1337027295`: @Composable () -> Unit = {
    Text(t("reset_today"))
  }

  internal val `lambda$-1635385018`: @Composable RowScope.() -> Unit = {
    Text(t("import_backup"))
  }

  internal val `lambda$262111748`: @Composable RowScope.() -> Unit = {
    Text(t("cancel"))
  }

  /**
   * This also has no receiver, like the reset_today entry above.
   */
  internal val `lambda$-1648539714`: @Composable () -> Unit = {
    Text(t("import_note"))
  }

  internal val `lambda$194425058`: @Composable RowScope.() -> Unit = {
    Text(t("snooze"), )
  }

  internal val `lambda$1445360669`: @Composable RowScope.() -> Unit = {
    Text(t("ring_not_taken"),)
  }
}
