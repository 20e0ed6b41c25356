package care.ssgs.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

// A tap on the widget books the dose, then the widget is refreshed so it
// redraws what is actually left to do. Failures are swallowed.
class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns; the finally calls finish even
        // if the work throws.
        val pending = goAsync()
        val app = c.applicationContext as CareApp
        app.scope.launch {
            try {
                runCatching {
                    i.getStringExtra("event_id")?.let {
                        CareWidget.take(c, it)
                    }
                    // This refresh runs even when the intent carries no event_id.
                    Engine.refresh(c)
                }
            } finally { pending.finish() }
        }
    }
}
