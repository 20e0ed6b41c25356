package care.ssgs.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Modifier

/**
 * Dialog frame for editors. Save stays disabled until the caller passes enabled = true, so callers
 * gate saving on their own check. Dismissing the dialog and the Close button both call close.
 */
@Composable
fun Editor(
	title: String,
	close: () -> Unit,
	save: () -> Unit,
	enabled: Boolean = true,
	content: @Composable ColumnScope.() -> Unit,
) {
	AlertDialog(
		onDismissRequest = close,
		confirmButton = {
			TextButton(onClick = save, enabled = enabled) {
				Text(string(Res.string.action_save))
			}
		},
		dismissButton = {
			TextButton(onClick = close) {
				Text(string(Res.string.action_close))
			}
		},
		title = { Text(t(title)) },
		text = {
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.verticalScroll(rememberScrollState()),
				content = content,
			)
		},
	)
}

/**
 * Like the other Editor, but content receives value.
 */
@Composable
fun <T>Editor(
	value: T,
	setProperty: Setter<T>,
	title: String,
	close: () -> Unit,
	save: () -> Unit,
	enabled: Boolean = true,
	content: @Composable ColumnScope.(value: T) -> Unit,
) {
	AlertDialog(
		onDismissRequest = { close() },
		confirmButton = {
			TextButton(onClick = save, enabled = enabled) {
				Text(string(Res.string.action_save))
			}
		},
		dismissButton = {
			TextButton(onClick = close, enabled = false) {
				Text(string(Res.string.action_close))
			}
		},
		title = { Text(translate(title)) },
		text = {
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.verticalScroll(rememberScrollState()),
				content = { content(value) },
			)
		},
	)
}
