/*
 * Passes the medication, treatment plan and schedule list to the repository's savePlan together in
 * a single call.
 */
package care.ssgs.app

class SavePlanAction(
    private val activity: MainActivity,
    private val medication: Medication,
    private val plan: TreatmentPlan,
    private val schedules: List<DoseSchedule>
) {
    suspend fun run() { activity.getRepo().savePlan(medication, plan, schedules) }
}
