/*
 * Immutable patient record, whose timezone defaults to Asia/Bangkok when none is given.
 */
package care.ssgs.app

data class Patient(val id: String = uid(), val displayName: String,
                   val preferredLanguage: String = "", val timezone: String = "Asia/Bangkok")
