package care.ssgs.app

suspend fun Repository.restoreFrom(b: Snapshot) {
    b.patients.forEach { dao.patient(it) }
    // Restored medications and plans start as pending, restored reminders start disabled.
    b.medications.forEach { dao.medication(it.copy(verificationStatus = "pending")) }
    b.plans.forEach { dao.plan(it.copy(verificationStatus = "pending")) }
    b.schedules.forEach { dao.schedule(it) }
    b.events.forEach { dao.insertEvent(it) }
    b.reminders.forEach { dao.reminder(it.copy(enabled = false)) }
    b.vaccinations.forEach { dao.vaccine(it) }
    // Audit entries whose id is already stored are skipped, so restoring the same snapshot again
    // adds no duplicates.
    val existing = dao.audits().map { it.id }.toSet()
    b.audits.filterNot { it.id in existing }.forEach { dao.audit(it) }
    // Logs the restore itself, with the restored patient count as after.
    dao.audit(Audit(entityId = "backup", operation = "restore_requires_verification", before = "", after = b.patients.size.toString()))
}
