package care.ssgs.app

suspend fun Repository.restoreFrom(b: Snapshot) {
    b.patients.forEach { dao.patient(it) }
    // Restored medications and plans start as pending, restored reminders start disabled.
    b.medications.forEach { dao.medication(it.copy(status = "pending")) }
    b.plans.forEach { dao.plan(it.copy(status = "pending")) }
    b.schedules.forEach { dao.schedule(it) }
    b.events.forEach { dao.insertEvent(it) }
    b.reminders.forEach { dao.reminder(it.copy(enabled = false)) }
    b.vaccinations.forEach { dao.vaccine(it) }
    // Audit entries whose id is already stored are skipped, so restoring the same snapshot again
    // adds no duplicates.
    val existing = dao.audits().map { it.id }.toSet()
    b.audits.filterNot { it.id in existing }.forEach { dao.audit(it) }
    // Logs the restore itself, with the restored patient count as detail.
    dao.audit(Audit(action = "backup", message = "restore_requires_verification", target = "", detail = b.patients.size.toString()))
}
