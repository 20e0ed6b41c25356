/*
 * Loads the patient through the repository, and only after that call returns sets the selected
 * state to the patient's id.
 */
package care.ssgs.app

import androidx.compose.runtime.MutableState

class LoadPatientAction(
    private val activity: MainActivity,
    private val patient: Patient,
    private val selected: MutableState<String>
) {
    suspend fun run() { activity.getRepo().patient(patient); selected.value = patient.id }
}
