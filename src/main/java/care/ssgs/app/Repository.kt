package care.ssgs.app

import android.content.Context
import androidx.room.withTransaction
import com.google.gson.Gson
import kotlinx.coroutines.sync.Mutex

class Repository(
    val context: Context,
    val db: CareDb
) {
    val dao = db.dao()
    val gson = Gson()
    val mutex = Mutex()
    private val confirmationMutex = Mutex()

    // Reads every table inside one database transaction.
    suspend fun snapshot(): Snapshot = db.withTransaction {
        // Building the snapshot inside the transaction keeps all eight lists from one consistent
        // database state, so no write lands between reads.
        Snapshot(
            patients = dao.patients(),
            medications = dao.medications(),
            plans = dao.plans(),
            schedules = dao.schedules(),
            events = dao.events(),
            reminders = dao.reminders(),
            vaccines = dao.vaccinations(),
            audits = dao.audits()
        )
    }

}
