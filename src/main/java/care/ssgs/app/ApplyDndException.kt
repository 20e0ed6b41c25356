/*
 * Forwards the main activity unchanged to PersistentAlarm.applyDndException, adding no logic of
 * its own.
 */
package care.ssgs.app

fun applyDndException(activity: MainActivity) {
    PersistentAlarm.applyDndException(activity)
}
