package care.ssgs.app

private suspend fun logAlcoholAck(activity: MainActivity, patient: Patient, data: Snapshot) {
    val dao = (activity.getRepo()).dao
    // Empty detail; the fingerprint comes from this snapshot and patient id.
    dao.audit(Audit(
                                patientId = patient.id,
                                action = "alcohol_notice_ack",
                                detail = "",
                                fingerprint = AlcoholNotice.fingerprint(data, patient.id)
                )
    )
}
