package care.ssgs.app

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CareDao_Impl(
  __db: RoomDatabase,
) : CareDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDoseEvent: EntityInsertAdapter<DoseEvent>

  private val __insertAdapterOfAudit: EntityInsertAdapter<Audit>

  private val __updateAdapterOfDoseEvent: EntityDeleteOrUpdateAdapter<DoseEvent>

  private val __upsertAdapterOfPatient: EntityUpsertAdapter<Patient>

  private val __upsertAdapterOfMedication: EntityUpsertAdapter<Medication>

  private val __upsertAdapterOfTreatmentPlan: EntityUpsertAdapter<TreatmentPlan>

  private val __upsertAdapterOfDoseSchedule: EntityUpsertAdapter<DoseSchedule>

  private val __upsertAdapterOfReminder: EntityUpsertAdapter<Reminder>

  private val __upsertAdapterOfVaccinationRecord: EntityUpsertAdapter<VaccinationRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfDoseEvent = object : EntityInsertAdapter<DoseEvent>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `DoseEvent` (`id`,`scheduledDoseId`,`scheduledAt`,`recordedAt`,`status`,`actualQuantity`,`notes`,`snoozedUntil`,`notifiedAt`,`label`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DoseEvent) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scheduledDoseId)
        statement.bindLong(3, entity.scheduledAt)
        val _tmpRecordedAt: Long? = entity.recordedAt
        if (_tmpRecordedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpRecordedAt)
        }
        statement.bindText(5, entity.status)
        statement.bindDouble(6, entity.actualQuantity)
        statement.bindText(7, entity.notes)
        val _tmpSnoozedUntil: Long? = entity.snoozedUntil
        if (_tmpSnoozedUntil == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSnoozedUntil)
        }
        val _tmpNotifiedAt: Long? = entity.notifiedAt
        if (_tmpNotifiedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpNotifiedAt)
        }
        statement.bindText(10, entity.label)
      }
    }
    this.__insertAdapterOfAudit = object : EntityInsertAdapter<Audit>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `Audit` (`id`,`at`,`entityId`,`operation`,`before`,`after`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Audit) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.entityId)
        statement.bindText(4, entity.operation)
        statement.bindText(5, entity.before)
        statement.bindText(6, entity.after)
      }
    }
    this.__updateAdapterOfDoseEvent = object : EntityDeleteOrUpdateAdapter<DoseEvent>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `DoseEvent` SET `id` = ?,`scheduledDoseId` = ?,`scheduledAt` = ?,`recordedAt` = ?,`status` = ?,`actualQuantity` = ?,`notes` = ?,`snoozedUntil` = ?,`notifiedAt` = ?,`label` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DoseEvent) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scheduledDoseId)
        statement.bindLong(3, entity.scheduledAt)
        val _tmpRecordedAt: Long? = entity.recordedAt
        if (_tmpRecordedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpRecordedAt)
        }
        statement.bindText(5, entity.status)
        statement.bindDouble(6, entity.actualQuantity)
        statement.bindText(7, entity.notes)
        val _tmpSnoozedUntil: Long? = entity.snoozedUntil
        if (_tmpSnoozedUntil == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpSnoozedUntil)
        }
        val _tmpNotifiedAt: Long? = entity.notifiedAt
        if (_tmpNotifiedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpNotifiedAt)
        }
        statement.bindText(10, entity.label)
        statement.bindText(11, entity.id)
      }
    }
    this.__upsertAdapterOfPatient = EntityUpsertAdapter<Patient>(object :
        EntityInsertAdapter<Patient>() {
      protected override fun createQuery(): String =
          "INSERT INTO `Patient` (`id`,`displayName`,`preferredLanguage`,`timezone`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Patient) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.preferredLanguage)
        statement.bindText(4, entity.timezone)
      }
    }, object : EntityDeleteOrUpdateAdapter<Patient>() {
      protected override fun createQuery(): String =
          "UPDATE `Patient` SET `id` = ?,`displayName` = ?,`preferredLanguage` = ?,`timezone` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Patient) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.preferredLanguage)
        statement.bindText(4, entity.timezone)
        statement.bindText(5, entity.id)
      }
    })
    this.__upsertAdapterOfMedication = EntityUpsertAdapter<Medication>(object :
        EntityInsertAdapter<Medication>() {
      protected override fun createQuery(): String =
          "INSERT INTO `Medication` (`id`,`patientId`,`genericName`,`localizedName`,`strength`,`dosageUnit`,`route`,`instructions`,`active`,`verificationStatus`,`dispensed`,`minIntervalHours`,`dailyLimit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Medication) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.genericName)
        statement.bindText(4, entity.localizedName)
        statement.bindText(5, entity.strength)
        statement.bindText(6, entity.dosageUnit)
        statement.bindText(7, entity.route)
        statement.bindText(8, entity.instructions)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.verificationStatus)
        statement.bindLong(11, entity.dispensed.toLong())
        statement.bindDouble(12, entity.minIntervalHours)
        statement.bindDouble(13, entity.dailyLimit)
      }
    }, object : EntityDeleteOrUpdateAdapter<Medication>() {
      protected override fun createQuery(): String =
          "UPDATE `Medication` SET `id` = ?,`patientId` = ?,`genericName` = ?,`localizedName` = ?,`strength` = ?,`dosageUnit` = ?,`route` = ?,`instructions` = ?,`active` = ?,`verificationStatus` = ?,`dispensed` = ?,`minIntervalHours` = ?,`dailyLimit` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Medication) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.genericName)
        statement.bindText(4, entity.localizedName)
        statement.bindText(5, entity.strength)
        statement.bindText(6, entity.dosageUnit)
        statement.bindText(7, entity.route)
        statement.bindText(8, entity.instructions)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.verificationStatus)
        statement.bindLong(11, entity.dispensed.toLong())
        statement.bindDouble(12, entity.minIntervalHours)
        statement.bindDouble(13, entity.dailyLimit)
        statement.bindText(14, entity.id)
      }
    })
    this.__upsertAdapterOfTreatmentPlan = EntityUpsertAdapter<TreatmentPlan>(object :
        EntityInsertAdapter<TreatmentPlan>() {
      protected override fun createQuery(): String =
          "INSERT INTO `TreatmentPlan` (`id`,`patientId`,`name`,`startDate`,`endDate`,`verificationStatus`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TreatmentPlan) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.startDate)
        statement.bindText(5, entity.endDate)
        statement.bindText(6, entity.verificationStatus)
      }
    }, object : EntityDeleteOrUpdateAdapter<TreatmentPlan>() {
      protected override fun createQuery(): String =
          "UPDATE `TreatmentPlan` SET `id` = ?,`patientId` = ?,`name` = ?,`startDate` = ?,`endDate` = ?,`verificationStatus` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TreatmentPlan) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.startDate)
        statement.bindText(5, entity.endDate)
        statement.bindText(6, entity.verificationStatus)
        statement.bindText(7, entity.id)
      }
    })
    this.__upsertAdapterOfDoseSchedule = EntityUpsertAdapter<DoseSchedule>(object :
        EntityInsertAdapter<DoseSchedule>() {
      protected override fun createQuery(): String =
          "INSERT INTO `DoseSchedule` (`id`,`medicationId`,`treatmentPlanId`,`quantity`,`scheduledTime`,`scheduleType`,`startDate`,`endDate`,`mealRelation`,`enabled`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DoseSchedule) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.medicationId)
        statement.bindText(3, entity.treatmentPlanId)
        statement.bindDouble(4, entity.quantity)
        statement.bindText(5, entity.scheduledTime)
        statement.bindText(6, entity.scheduleType)
        statement.bindText(7, entity.startDate)
        statement.bindText(8, entity.endDate)
        statement.bindText(9, entity.mealRelation)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<DoseSchedule>() {
      protected override fun createQuery(): String =
          "UPDATE `DoseSchedule` SET `id` = ?,`medicationId` = ?,`treatmentPlanId` = ?,`quantity` = ?,`scheduledTime` = ?,`scheduleType` = ?,`startDate` = ?,`endDate` = ?,`mealRelation` = ?,`enabled` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DoseSchedule) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.medicationId)
        statement.bindText(3, entity.treatmentPlanId)
        statement.bindDouble(4, entity.quantity)
        statement.bindText(5, entity.scheduledTime)
        statement.bindText(6, entity.scheduleType)
        statement.bindText(7, entity.startDate)
        statement.bindText(8, entity.endDate)
        statement.bindText(9, entity.mealRelation)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.id)
      }
    })
    this.__upsertAdapterOfReminder = EntityUpsertAdapter<Reminder>(object :
        EntityInsertAdapter<Reminder>() {
      protected override fun createQuery(): String =
          "INSERT INTO `Reminder` (`id`,`patientId`,`title`,`category`,`scheduledAt`,`recurrenceRule`,`status`,`notes`,`enabled`,`endDate`,`advanceHours`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Reminder) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.category)
        statement.bindLong(5, entity.scheduledAt)
        statement.bindText(6, entity.recurrenceRule)
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.notes)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.endDate)
        statement.bindLong(11, entity.advanceHours.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<Reminder>() {
      protected override fun createQuery(): String =
          "UPDATE `Reminder` SET `id` = ?,`patientId` = ?,`title` = ?,`category` = ?,`scheduledAt` = ?,`recurrenceRule` = ?,`status` = ?,`notes` = ?,`enabled` = ?,`endDate` = ?,`advanceHours` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Reminder) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.category)
        statement.bindLong(5, entity.scheduledAt)
        statement.bindText(6, entity.recurrenceRule)
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.notes)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.endDate)
        statement.bindLong(11, entity.advanceHours.toLong())
        statement.bindText(12, entity.id)
      }
    })
    this.__upsertAdapterOfVaccinationRecord = EntityUpsertAdapter<VaccinationRecord>(object :
        EntityInsertAdapter<VaccinationRecord>() {
      protected override fun createQuery(): String =
          "INSERT INTO `VaccinationRecord` (`id`,`patientId`,`vaccineName`,`administeredAt`,`facility`,`verified`,`nextDueDate`,`notes`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VaccinationRecord) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.vaccineName)
        statement.bindLong(4, entity.administeredAt)
        statement.bindText(5, entity.facility)
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.nextDueDate)
        statement.bindText(8, entity.notes)
      }
    }, object : EntityDeleteOrUpdateAdapter<VaccinationRecord>() {
      protected override fun createQuery(): String =
          "UPDATE `VaccinationRecord` SET `id` = ?,`patientId` = ?,`vaccineName` = ?,`administeredAt` = ?,`facility` = ?,`verified` = ?,`nextDueDate` = ?,`notes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VaccinationRecord) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.vaccineName)
        statement.bindLong(4, entity.administeredAt)
        statement.bindText(5, entity.facility)
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.nextDueDate)
        statement.bindText(8, entity.notes)
        statement.bindText(9, entity.id)
      }
    })
  }

  public override suspend fun insertEvent(x: DoseEvent): Long = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfDoseEvent.insertAndReturnId(_connection, x)
  }

  public override suspend fun audit(x: Audit): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfAudit.insert(_connection, x)
  }

  public override suspend fun updateEvent(x: DoseEvent): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfDoseEvent.handle(_connection, x)
  }

  public override suspend fun patient(x: Patient): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfPatient.upsert(_connection, x)
  }

  public override suspend fun medication(x: Medication): Unit = performSuspending(__db, false, true)
      { _connection ->
    __upsertAdapterOfMedication.upsert(_connection, x)
  }

  public override suspend fun plan(x: TreatmentPlan): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfTreatmentPlan.upsert(_connection, x)
  }

  public override suspend fun schedule(x: DoseSchedule): Unit = performSuspending(__db, false, true)
      { _connection ->
    __upsertAdapterOfDoseSchedule.upsert(_connection, x)
  }

  public override suspend fun reminder(x: Reminder): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfReminder.upsert(_connection, x)
  }

  public override suspend fun vaccine(x: VaccinationRecord): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfVaccinationRecord.upsert(_connection, x)
  }

  public override fun patientsFlow(): Flow<List<Patient>> {
    val _sql: String = "SELECT * FROM Patient"
    return createFlow(__db, false, arrayOf("Patient")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPreferredLanguage: Int = getColumnIndexOrThrow(_stmt, "preferredLanguage")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _result: MutableList<Patient> = mutableListOf()
        while (_stmt.step()) {
          val _item: Patient
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPreferredLanguage: String
          _tmpPreferredLanguage = _stmt.getText(_columnIndexOfPreferredLanguage)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          _item =
              Patient(_tmpId,_tmpDisplayName,_tmpPreferredLanguage,_tmpTimezone)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun eventsFlow(): Flow<List<DoseEvent>> {
    val _sql: String = "SELECT * FROM DoseEvent ORDER BY scheduledAt DESC"
    return createFlow(__db, false, arrayOf("DoseEvent")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduledDoseId: Int = getColumnIndexOrThrow(_stmt, "scheduledDoseId")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActualQuantity: Int = getColumnIndexOrThrow(_stmt, "actualQuantity")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSnoozedUntil: Int = getColumnIndexOrThrow(_stmt, "snoozedUntil")
        val _columnIndexOfNotifiedAt: Int = getColumnIndexOrThrow(_stmt, "notifiedAt")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _result: MutableList<DoseEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseEvent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduledDoseId: String
          _tmpScheduledDoseId = _stmt.getText(_columnIndexOfScheduledDoseId)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpRecordedAt: Long?
          if (_stmt.isNull(_columnIndexOfRecordedAt)) {
            _tmpRecordedAt = null
          } else {
            _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpActualQuantity: Double
          _tmpActualQuantity = _stmt.getDouble(_columnIndexOfActualQuantity)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpSnoozedUntil: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntil)) {
            _tmpSnoozedUntil = null
          } else {
            _tmpSnoozedUntil = _stmt.getLong(_columnIndexOfSnoozedUntil)
          }
          val _tmpNotifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfNotifiedAt)) {
            _tmpNotifiedAt = null
          } else {
            _tmpNotifiedAt = _stmt.getLong(_columnIndexOfNotifiedAt)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          _item =
              DoseEvent(_tmpId,_tmpScheduledDoseId,_tmpScheduledAt,_tmpRecordedAt,_tmpStatus,_tmpActualQuantity,_tmpNotes,_tmpSnoozedUntil,_tmpNotifiedAt,_tmpLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun patients(): List<Patient> {
    val _sql: String = "SELECT * FROM Patient"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPreferredLanguage: Int = getColumnIndexOrThrow(_stmt, "preferredLanguage")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _result: MutableList<Patient> = mutableListOf()
        while (_stmt.step()) {
          val _item: Patient
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPreferredLanguage: String
          _tmpPreferredLanguage = _stmt.getText(_columnIndexOfPreferredLanguage)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          _item =
              Patient(_tmpId,_tmpDisplayName,_tmpPreferredLanguage,_tmpTimezone)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun medications(): List<Medication> {
    val _sql: String = "SELECT * FROM Medication"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPatientId: Int = getColumnIndexOrThrow(_stmt, "patientId")
        val _columnIndexOfGenericName: Int = getColumnIndexOrThrow(_stmt, "genericName")
        val _columnIndexOfLocalizedName: Int = getColumnIndexOrThrow(_stmt, "localizedName")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfDosageUnit: Int = getColumnIndexOrThrow(_stmt, "dosageUnit")
        val _columnIndexOfRoute: Int = getColumnIndexOrThrow(_stmt, "route")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfVerificationStatus: Int = getColumnIndexOrThrow(_stmt, "verificationStatus")
        val _columnIndexOfDispensed: Int = getColumnIndexOrThrow(_stmt, "dispensed")
        val _columnIndexOfMinIntervalHours: Int = getColumnIndexOrThrow(_stmt, "minIntervalHours")
        val _columnIndexOfDailyLimit: Int = getColumnIndexOrThrow(_stmt, "dailyLimit")
        val _result: MutableList<Medication> = mutableListOf()
        while (_stmt.step()) {
          val _item: Medication
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPatientId: String
          _tmpPatientId = _stmt.getText(_columnIndexOfPatientId)
          val _tmpGenericName: String
          _tmpGenericName = _stmt.getText(_columnIndexOfGenericName)
          val _tmpLocalizedName: String
          _tmpLocalizedName = _stmt.getText(_columnIndexOfLocalizedName)
          val _tmpStrength: String
          _tmpStrength = _stmt.getText(_columnIndexOfStrength)
          val _tmpDosageUnit: String
          _tmpDosageUnit = _stmt.getText(_columnIndexOfDosageUnit)
          val _tmpRoute: String
          _tmpRoute = _stmt.getText(_columnIndexOfRoute)
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpVerificationStatus: String
          _tmpVerificationStatus = _stmt.getText(_columnIndexOfVerificationStatus)
          val _tmpDispensed: Int
          _tmpDispensed = _stmt.getLong(_columnIndexOfDispensed).toInt()
          val _tmpMinIntervalHours: Double
          _tmpMinIntervalHours = _stmt.getDouble(_columnIndexOfMinIntervalHours)
          val _tmpDailyLimit: Double
          _tmpDailyLimit = _stmt.getDouble(_columnIndexOfDailyLimit)
          _item =
              Medication(_tmpId,_tmpPatientId,_tmpGenericName,_tmpLocalizedName,_tmpStrength,_tmpDosageUnit,_tmpRoute,_tmpInstructions,_tmpActive,_tmpVerificationStatus,_tmpDispensed,_tmpMinIntervalHours,_tmpDailyLimit)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun plans(): List<TreatmentPlan> {
    val _sql: String = "SELECT * FROM TreatmentPlan"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPatientId: Int = getColumnIndexOrThrow(_stmt, "patientId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfVerificationStatus: Int = getColumnIndexOrThrow(_stmt, "verificationStatus")
        val _result: MutableList<TreatmentPlan> = mutableListOf()
        while (_stmt.step()) {
          val _item: TreatmentPlan
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPatientId: String
          _tmpPatientId = _stmt.getText(_columnIndexOfPatientId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStartDate: String
          _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          val _tmpEndDate: String
          _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          val _tmpVerificationStatus: String
          _tmpVerificationStatus = _stmt.getText(_columnIndexOfVerificationStatus)
          _item =
              TreatmentPlan(_tmpId,_tmpPatientId,_tmpName,_tmpStartDate,_tmpEndDate,_tmpVerificationStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun schedules(): List<DoseSchedule> {
    val _sql: String = "SELECT * FROM DoseSchedule"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfTreatmentPlanId: Int = getColumnIndexOrThrow(_stmt, "treatmentPlanId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfScheduledTime: Int = getColumnIndexOrThrow(_stmt, "scheduledTime")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfMealRelation: Int = getColumnIndexOrThrow(_stmt, "mealRelation")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<DoseSchedule> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseSchedule
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMedicationId: String
          _tmpMedicationId = _stmt.getText(_columnIndexOfMedicationId)
          val _tmpTreatmentPlanId: String
          _tmpTreatmentPlanId = _stmt.getText(_columnIndexOfTreatmentPlanId)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpScheduledTime: String
          _tmpScheduledTime = _stmt.getText(_columnIndexOfScheduledTime)
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          val _tmpStartDate: String
          _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          val _tmpEndDate: String
          _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          val _tmpMealRelation: String
          _tmpMealRelation = _stmt.getText(_columnIndexOfMealRelation)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          _item =
              DoseSchedule(_tmpId,_tmpMedicationId,_tmpTreatmentPlanId,_tmpQuantity,_tmpScheduledTime,_tmpScheduleType,_tmpStartDate,_tmpEndDate,_tmpMealRelation,_tmpEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun events(): List<DoseEvent> {
    val _sql: String = "SELECT * FROM DoseEvent ORDER BY scheduledAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduledDoseId: Int = getColumnIndexOrThrow(_stmt, "scheduledDoseId")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActualQuantity: Int = getColumnIndexOrThrow(_stmt, "actualQuantity")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSnoozedUntil: Int = getColumnIndexOrThrow(_stmt, "snoozedUntil")
        val _columnIndexOfNotifiedAt: Int = getColumnIndexOrThrow(_stmt, "notifiedAt")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _result: MutableList<DoseEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: DoseEvent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduledDoseId: String
          _tmpScheduledDoseId = _stmt.getText(_columnIndexOfScheduledDoseId)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpRecordedAt: Long?
          if (_stmt.isNull(_columnIndexOfRecordedAt)) {
            _tmpRecordedAt = null
          } else {
            _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpActualQuantity: Double
          _tmpActualQuantity = _stmt.getDouble(_columnIndexOfActualQuantity)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpSnoozedUntil: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntil)) {
            _tmpSnoozedUntil = null
          } else {
            _tmpSnoozedUntil = _stmt.getLong(_columnIndexOfSnoozedUntil)
          }
          val _tmpNotifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfNotifiedAt)) {
            _tmpNotifiedAt = null
          } else {
            _tmpNotifiedAt = _stmt.getLong(_columnIndexOfNotifiedAt)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          _item =
              DoseEvent(_tmpId,_tmpScheduledDoseId,_tmpScheduledAt,_tmpRecordedAt,_tmpStatus,_tmpActualQuantity,_tmpNotes,_tmpSnoozedUntil,_tmpNotifiedAt,_tmpLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reminders(): List<Reminder> {
    val _sql: String = "SELECT * FROM Reminder"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPatientId: Int = getColumnIndexOrThrow(_stmt, "patientId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfRecurrenceRule: Int = getColumnIndexOrThrow(_stmt, "recurrenceRule")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfAdvanceHours: Int = getColumnIndexOrThrow(_stmt, "advanceHours")
        val _result: MutableList<Reminder> = mutableListOf()
        while (_stmt.step()) {
          val _item: Reminder
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPatientId: String
          _tmpPatientId = _stmt.getText(_columnIndexOfPatientId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpRecurrenceRule: String
          _tmpRecurrenceRule = _stmt.getText(_columnIndexOfRecurrenceRule)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpEndDate: String
          _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          val _tmpAdvanceHours: Int
          _tmpAdvanceHours = _stmt.getLong(_columnIndexOfAdvanceHours).toInt()
          _item =
              Reminder(_tmpId,_tmpPatientId,_tmpTitle,_tmpCategory,_tmpScheduledAt,_tmpRecurrenceRule,_tmpStatus,_tmpNotes,_tmpEnabled,_tmpEndDate,_tmpAdvanceHours)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun vaccinations(): List<VaccinationRecord> {
    val _sql: String = "SELECT * FROM VaccinationRecord"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPatientId: Int = getColumnIndexOrThrow(_stmt, "patientId")
        val _columnIndexOfVaccineName: Int = getColumnIndexOrThrow(_stmt, "vaccineName")
        val _columnIndexOfAdministeredAt: Int = getColumnIndexOrThrow(_stmt, "administeredAt")
        val _columnIndexOfFacility: Int = getColumnIndexOrThrow(_stmt, "facility")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfNextDueDate: Int = getColumnIndexOrThrow(_stmt, "nextDueDate")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<VaccinationRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaccinationRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPatientId: String
          _tmpPatientId = _stmt.getText(_columnIndexOfPatientId)
          val _tmpVaccineName: String
          _tmpVaccineName = _stmt.getText(_columnIndexOfVaccineName)
          val _tmpAdministeredAt: Long
          _tmpAdministeredAt = _stmt.getLong(_columnIndexOfAdministeredAt)
          val _tmpFacility: String
          _tmpFacility = _stmt.getText(_columnIndexOfFacility)
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpNextDueDate: String
          _tmpNextDueDate = _stmt.getText(_columnIndexOfNextDueDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          _item =
              VaccinationRecord(_tmpId,_tmpPatientId,_tmpVaccineName,_tmpAdministeredAt,_tmpFacility,_tmpVerified,_tmpNextDueDate,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun audits(): List<Audit> {
    val _sql: String = "SELECT * FROM Audit ORDER BY at"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfBefore: Int = getColumnIndexOrThrow(_stmt, "before")
        val _columnIndexOfAfter: Int = getColumnIndexOrThrow(_stmt, "after")
        val _result: MutableList<Audit> = mutableListOf()
        while (_stmt.step()) {
          val _item: Audit
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpBefore: String
          _tmpBefore = _stmt.getText(_columnIndexOfBefore)
          val _tmpAfter: String
          _tmpAfter = _stmt.getText(_columnIndexOfAfter)
          _item = Audit(_tmpId,_tmpAt,_tmpEntityId,_tmpOperation,_tmpBefore,_tmpAfter)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun event(id: String): DoseEvent? {
    val _sql: String = "SELECT * FROM DoseEvent WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduledDoseId: Int = getColumnIndexOrThrow(_stmt, "scheduledDoseId")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfActualQuantity: Int = getColumnIndexOrThrow(_stmt, "actualQuantity")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSnoozedUntil: Int = getColumnIndexOrThrow(_stmt, "snoozedUntil")
        val _columnIndexOfNotifiedAt: Int = getColumnIndexOrThrow(_stmt, "notifiedAt")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _result: DoseEvent?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpScheduledDoseId: String
          _tmpScheduledDoseId = _stmt.getText(_columnIndexOfScheduledDoseId)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpRecordedAt: Long?
          if (_stmt.isNull(_columnIndexOfRecordedAt)) {
            _tmpRecordedAt = null
          } else {
            _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpActualQuantity: Double
          _tmpActualQuantity = _stmt.getDouble(_columnIndexOfActualQuantity)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpSnoozedUntil: Long?
          if (_stmt.isNull(_columnIndexOfSnoozedUntil)) {
            _tmpSnoozedUntil = null
          } else {
            _tmpSnoozedUntil = _stmt.getLong(_columnIndexOfSnoozedUntil)
          }
          val _tmpNotifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfNotifiedAt)) {
            _tmpNotifiedAt = null
          } else {
            _tmpNotifiedAt = _stmt.getLong(_columnIndexOfNotifiedAt)
          }
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          _result =
              DoseEvent(_tmpId,_tmpScheduledDoseId,_tmpScheduledAt,_tmpRecordedAt,_tmpStatus,_tmpActualQuantity,_tmpNotes,_tmpSnoozedUntil,_tmpNotifiedAt,_tmpLabel)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
