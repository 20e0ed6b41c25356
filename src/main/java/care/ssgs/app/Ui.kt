package care.ssgs.app

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** The string resource named key, or the key itself: instructions, titles and notes may be free text. */
fun display(c: Context, key: String): String {
    val id = if (key.isBlank()) 0 else c.resources.getIdentifier(key, "string", c.packageName)
    return if (id == 0) key else c.getString(id)
}

/** display() in the composition's context. */
@Composable
fun t(key: String): String = display(LocalContext.current, key)

/** "yyyy-MM-dd HH:mm" in the given zone, the pattern the editors parse back. */
fun stamp(ms: Long, zone: String): String = Instant.ofEpochMilli(ms).atZone(ZoneId.of(zone)).format(DATE_TIME)

/** The Chinese name when the context speaks Chinese and one is written, else the generic name. */
fun medName(m: Medication, c: Context): String {
    val language = c.resources.configuration.locales[0].language
    return if (language == Locale.CHINESE.language && m.localizedName.isNotBlank()) m.localizedName else m.genericName
}

/** The context in the app's language, for views drawn outside an activity (widget, notices). */
fun localized(c: Context): Context {
    if (Build.VERSION.SDK_INT < 33) return c
    val locales = c.getSystemService(LocaleManager::class.java)?.applicationLocales
    if (locales == null || locales.isEmpty) return c
    val configuration = Configuration(c.resources.configuration).apply { setLocales(locales) }
    return c.createConfigurationContext(configuration)
}

@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(t(label)) })
}

@Composable
fun Choices(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option -> FilterChip(option == selected, { onSelect(option) }, { Text(t(option)) }) }
    }
}

@Composable
fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(t(label))
    }
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}
