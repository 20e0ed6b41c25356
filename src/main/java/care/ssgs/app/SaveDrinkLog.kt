package care.ssgs.app

private suspend fun saveDrinkLog(activity: MainActivity, log: DrinkLog) { 
            // Saves a copy with syncedAt null; the caller's log stays unchanged.
            saveDrink(activity.getRepo(), log.copy(syncedAt = null)) 
        }
