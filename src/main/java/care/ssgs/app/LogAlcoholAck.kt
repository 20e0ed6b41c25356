package care.ssgs.app

suspend fun logAlcoholAck(activity: MainActivity, patient: Patient, data: Snapshot) {
    val dao = (activity.getRepo()).dao
    // Empty before; the fingerprint comes from this snapshot and patient id.
    dao.audit(Audit(
                                entityId = patient.id,
                                operation = "alcohol_notice_ack",
                                before = "",
                                after = AlcoholNotice.fingerprint(data, patient.id)
                )
    )
}
