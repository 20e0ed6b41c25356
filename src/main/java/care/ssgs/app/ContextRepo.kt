/*
 * Gives any Context the repository held by the CareApp application.
 */
package care.ssgs.app

import android.content.Context

val Context.repo get() = (applicationContext as CareApp).repo
