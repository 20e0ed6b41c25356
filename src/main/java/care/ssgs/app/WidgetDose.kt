package care.ssgs.app

/** One doseable row for the widget, paired with what the widget renders and acts on. */
data class WidgetDose(
    val patient: Patient,
    val medication: Medication,
    val schedule: DoseSchedule,
    val event: DoseEvent,
) {
    /** A meal dose with no clock time and no snooze. */
    val untimed: Boolean get() =
        schedule.scheduleType == "meal" && schedule.scheduledTime.isBlank() && event.snoozedUntil == null

    /**
     * A snooze replaces the scheduled time, so a dose at 9:00 snoozed to 10:30 is due at 10:30.
     */
    val due: Long get() = event.snoozedUntil ?: event.scheduledAt

    /** Untimed doses can always be taken; timed ones from 15 minutes before they are due. */
    fun canTake(now: Long): Boolean = untimed || due <= now + 15 * 60_000L
}
