package care.ssgs.app

import androidx.room.withTransaction

// The Repository class: this part holds the vaccine-recording method, which validates a
// vaccination record and saves it together with an audit entry inside one database
// transaction. It relies on these members declared elsewhere in the class:
//   val gson: Gson
//   fun materialize(now: Long = System.currentTimeMillis())
class Repository(
    private val db: CareDb,
    val dao: CareDao
) {
    suspend fun vaccine(v: VaccinationRecord) {
        // A blank name, unverified record or future date throws IllegalArgumentException before
        // anything is written.
        require(v.vaccineName.isNotBlank() && v.verified && v.administeredAt <= System.currentTimeMillis())
        // Both writes share one transaction, so a failed audit insert also rolls back the
        // vaccination.
        db.withTransaction {
            dao.vaccine(v)
            dao.audit(Audit(entityId = v.id, entity = "vaccination_record", before = "", after = gson.toJson(v)))
        }
    }

}
