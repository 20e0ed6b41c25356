/*
 * Holds a contact's id, email address and status string as plain data.
 */
package care.ssgs.app

data class CareContact(val id: String, val email: String, val status: String)
