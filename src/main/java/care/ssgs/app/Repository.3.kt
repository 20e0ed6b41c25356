package care.ssgs.app

import androidx.room.withTransaction
import java.time.LocalDate
import java.time.ZoneId

// Seeds the demo data and saves a patient, each inside a database transaction.
class Repository(private val db: CareDb, val dao: CareDao) {
    suspend fun seed() {
        db.withTransaction {
            // Seeding is skipped once any patient exists, so calling this again never duplicates
            // the demo rows.
            if (dao.patients().isNotEmpty()) return@withTransaction
            val patient = Patient("avery", "Avery", "zh-CN")
            dao.patient(patient)
            addMedication(patient, "acyclovir", "Acyclovir", "阿昔洛韦", "400 mg", "tablet", 2.0, "2026-11-23", listOf("06:00","10:00","14:00","18:00","22:00"), "daily", 140, "seed_acyclovir")
            addMedication(patient, "amoxicillin", "Amoxicillin", "阿莫西林", "500 mg", "capsule", 2.0, "2026-11-12", listOf("",""), "meal", 12, "seed_amoxicillin")
            addMedication(patient, "paracetamol", "Paracetamol", "对乙酰氨基酚", "500 mg", "tablet", 1.0, "", listOf(""), "prn", 10, "seed_paracetamol")
            // Due at midnight of that date in the patient's own zone, stored as epoch
            // milliseconds.
            dao.reminder(Reminder("rabies-followup", patient.id, "seed_rabies", "medical", LocalDate.of(2026,11,13).atStartOfDay(ZoneId.of(patient.timezone)).toInstant().toEpochMilli(), null, null, "seed_rabies_note", leadHours = 24))
            dao.audit(Audit(actor_id = "avery", action = "seed_unverified", before = "", after = "2026-11-10"))
        }
    }

    private suspend fun addMedication(patient: Patient, key: String, name: String, nameZh: String, strength: String, form: String, dose: Double, startDate: String, times: List<String>, frequency: String, quantity: Int, seedTag: String) {
        dao.medication(Medication(key, patient.id, name, nameZh, strength, form, sourceSeedKey = seedTag, quantity = quantity))
        dao.plan(TreatmentPlan(key, patient.id, name, "2026-11-10", startDate))
        // Each time string gets its own schedule id, key plus index (acyclovir-0 to acyclovir-4).
        // With "meal" frequency, index 0 is breakfast and every later slot is dinner.
        times.forEachIndexed { index, time -> dao.schedule(DoseSchedule("$key-$index", key, key, dose, time, frequency, "2026-11-10", startDate, if (frequency == "meal") (if (index == 0) "breakfast" else "dinner") else "")) }
    }

    suspend fun patient(p: Patient) {
        require(p.displayName.isNotBlank())
        // Called only to validate: an unknown zone id throws here, before anything is written.
        ZoneId.of(p.timezone)
        db.withTransaction {
            dao.patient(p)
            dao.audit(Audit(actor_id = p.id, action = "patient", before = "", after = gson.toJson(p)))
        }
    }

}
