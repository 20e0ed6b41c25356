package care.ssgs.app

/**
 * Read from the after field of a wellbeing audit for an event.
 */
data class Wellbeing(
    val eventId: String,
    val condition: String,
    val note: String,
    val recordedAt: Long
)
