/*
 * Creates a new random UUID string, used as the default id.
 */
package care.ssgs.app

import java.util.UUID

fun uid() = UUID.randomUUID().toString()
