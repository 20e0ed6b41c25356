/*
 * Records one change to an entity as before and after strings, with a timestamp.
 */
package care.ssgs.app

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Id and timestamp fill themselves in when the caller omits them.
 */
@Entity
data class Audit(
    @PrimaryKey val id: String = uid(),
    val at: Long = System.currentTimeMillis(),
    val entityId: String,
    val operation: String,
    val before: String,
    val after: String,
)
