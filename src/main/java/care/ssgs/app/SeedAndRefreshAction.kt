/*
 * Runs three repository setup steps in order, then refreshes through Engine, returning the refresh
 * outcome as a Result.
 */
package care.ssgs.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class SeedAndRefreshAction(private val activity: MainActivity) {
    /**
     * Exceptions from the seed or handover calls propagate, while a failure inside Engine.refresh
     * becomes a failed Result.
     */
    suspend fun run(scope: CoroutineScope): Result<Job> = activity.getRepo().let { repo ->
        repo.seed(); repo.seedRequestedGin(); repo.applyConfirmedLemonHandover(); runCatching { Engine.refresh(activity) }
    }
}
