package care.ssgs.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import kotlinx.coroutines.launch

class CareWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive while the coroutine runs.
        val pending = goAsync(); val scope = (c.applicationContext as CareApp).scope
        // Refresh failures are ignored; the pending broadcast is always finished.
        scope.launch { try { runCatching { Engine.refresh(c) } } finally { pending.finish() } }
    }

    /**
     * Delegates so size changes use the same async refresh and finish handling.
     */
    override fun onAppWidgetOptionsChanged(
        c: Context, m: AppWidgetManager, id: Int, options: Bundle
    ) {
        // Widget options such as size changed: refresh the widget.
        onUpdate(c, m, intArrayOf(id))
    }
}
