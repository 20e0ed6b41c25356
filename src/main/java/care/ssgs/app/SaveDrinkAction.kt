/*
 * Hands the given drink log to the repository's saveDrink, suspending until it returns.
 */
package care.ssgs.app

class SaveDrinkAction(private val activity: MainActivity, private val log: DrinkLog) {
    suspend fun run() { activity.getRepo().saveDrink(log) }
}
