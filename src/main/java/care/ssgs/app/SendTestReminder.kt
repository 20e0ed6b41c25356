package care.ssgs.app

import android.content.Context

/**
 * Creates an active reminder firing one minute ahead: 60_000 ms after now.
 */
private suspend fun sendTestReminder(activity: MainActivity, patient: Patient, context: Context) {
            (activity.getRepo()).reminder(Reminder(patientId = patient.id, text = context.display("test_reminder"), triggerAt = System.currentTimeMillis() + 60_000, active = true))
        }
