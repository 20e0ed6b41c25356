package care.ssgs.app

suspend fun saveDrinkLog(activity: MainActivity, log: DrinkLog) {
    // Saves a copy with photoBase64 null; the caller's log stays unchanged.
    activity.getRepo().saveDrink(log.copy(photoBase64 = null))
}
