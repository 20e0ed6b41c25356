package care.ssgs.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Holds the app-wide repository and the background coroutine scope. */
class CareApp : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others launched here.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Reading repo before onCreate assigns it throws.
     */
    lateinit var repo: Repository

    override fun onCreate() {
        super.onCreate()
        val db = CareDb.open(this)
        repo = Repository(this, db)
        // Seed data and refresh the schedule off the main thread; refresh failures are ignored.
        scope.launch { repo.seed(); repo.seedRequestedGin(); repo.applyConfirmedLemonHandover(); runCatching { Engine.refresh(this@CareApp) } }
    }
}
