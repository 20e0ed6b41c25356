package care.ssgs.app

suspend fun logAlcoholAck(activity: MainActivity, patient: Patient, data: Snapshot) {
    // Empty before; the fingerprint comes from this snapshot and patient id.
    activity.getRepo().dao.audit(
        Audit(
            entityId = patient.id,
            operation = "alcohol_notice_ack",
            before = "",
            after = AlcoholNotice.fingerprint(data, patient.id)
        )
    )
}
