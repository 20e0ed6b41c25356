/*
 * Hands the repository an enabled reminder for this patient, titled by display(context,
 * "test_reminder") and due 60,000 ms (one minute) after the current clock time.
 */
package care.ssgs.app

import android.content.Context

suspend fun sendTestReminder(activity: MainActivity, patient: Patient, context: Context) {
    activity.getRepo().reminder(Reminder(patientId = patient.id, title = display(context, "test_reminder"), scheduledAt = System.currentTimeMillis() + 60_000, enabled = true))
}
