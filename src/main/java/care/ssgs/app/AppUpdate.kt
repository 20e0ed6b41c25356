/*
 * Carries an update's version code, version name, download URL and SHA-256 value.
 */
package care.ssgs.app

data class AppUpdate(val versionCode: Long, val versionName: String, val url: String, val sha256: String)
