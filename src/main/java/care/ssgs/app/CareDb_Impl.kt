/*
 * Defines the on-disk schema of the care database and the single DAO that reads it. The open
 * delegate, at schema version 2, creates eight entity tables plus Room's master table, can drop
 * those eight tables, and checks an existing file table by table against the expected columns and
 * indices. The invalidation tracker, clearAllTables and the table creation all name the same eight
 * tables, so adding or renaming a table means changing every one of those lists and its block in
 * onValidateSchema. Room calls onOpen after the schema is accepted, and that starts change
 * tracking on the connection. dao() lazily builds one CareDao_Impl tied to this database and
 * returns it on every call.
 */
package care.ssgs.app

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * The suppressed warnings cover the underscore-prefixed local names and the explicit modifiers
 * used throughout; the annotation has no effect at run time.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier", "REDUNDANT_CALL_OF_CONVERSION_METHOD", "RedundantSuppression", "RedundantUnitReturnType"])
public class CareDb_Impl : CareDb() {
  /**
   * Kotlin's default lazy is synchronized, so even concurrent first calls to dao() construct
   * exactly one CareDao_Impl. Passing this lets the DAO run its queries through this database.
   */
  private val _careDao: Lazy<CareDao> = lazy {
    CareDao_Impl(this)
  }

  /**
   * Room uses the returned delegate when a connection opens: it calls createAllTables for a new
   * file and onValidateSchema to check an existing one.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 2 is the schema version. The first hash is the same literal that createAllTables writes
    // into room_master_table, so the two must be changed together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "ff6034f206f26c1ac5c631769a4c7812", "a53809c6e6e266509177cbff7d8d8f2f") {
      // IF NOT EXISTS turns each statement into a no-op for a table that already exists. Every
      // column is NOT NULL except DoseEvent's recordedAt, snoozedUntil and notifiedAt, and no
      // table declares a foreign key.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Patient` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `preferredLanguage` TEXT NOT NULL, `timezone` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Medication` (`id` TEXT NOT NULL, `patientId` TEXT NOT NULL, `genericName` TEXT NOT NULL, `localizedName` TEXT NOT NULL, `strength` TEXT NOT NULL, `dosageUnit` TEXT NOT NULL, `route` TEXT NOT NULL, `instructions` TEXT NOT NULL, `active` INTEGER NOT NULL, `verificationStatus` TEXT NOT NULL, `dispensed` INTEGER NOT NULL, `minIntervalHours` REAL NOT NULL, `dailyLimit` REAL NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TreatmentPlan` (`id` TEXT NOT NULL, `patientId` TEXT NOT NULL, `name` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT NOT NULL, `verificationStatus` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DoseSchedule` (`id` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `treatmentPlanId` TEXT NOT NULL, `quantity` REAL NOT NULL, `scheduledTime` TEXT NOT NULL, `scheduleType` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT NOT NULL, `mealRelation` TEXT NOT NULL, `enabled` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // label is the only column with a DEFAULT, so an insert that omits label still passes its
        // NOT NULL check. onValidateSchema expects the same default text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DoseEvent` (`id` TEXT NOT NULL, `scheduledDoseId` TEXT NOT NULL, `scheduledAt` INTEGER NOT NULL, `recordedAt` INTEGER, `status` TEXT NOT NULL, `actualQuantity` REAL NOT NULL, `notes` TEXT NOT NULL, `snoozedUntil` INTEGER, `notifiedAt` INTEGER, `label` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // The unique index allows at most one DoseEvent per (scheduledDoseId, scheduledAt) pair,
        // so a plain insert of a second event for the same dose and instant fails with a
        // constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DoseEvent_scheduledDoseId_scheduledAt` ON `DoseEvent` (`scheduledDoseId`, `scheduledAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Reminder` (`id` TEXT NOT NULL, `patientId` TEXT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `scheduledAt` INTEGER NOT NULL, `recurrenceRule` TEXT NOT NULL, `status` TEXT NOT NULL, `notes` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `endDate` TEXT NOT NULL, `advanceHours` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `VaccinationRecord` (`id` TEXT NOT NULL, `patientId` TEXT NOT NULL, `vaccineName` TEXT NOT NULL, `administeredAt` INTEGER NOT NULL, `facility` TEXT NOT NULL, `verified` INTEGER NOT NULL, `nextDueDate` TEXT NOT NULL, `notes` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Audit` (`id` TEXT NOT NULL, `at` INTEGER NOT NULL, `entityId` TEXT NOT NULL, `operation` TEXT NOT NULL, `before` TEXT NOT NULL, `after` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The master table is not one of the entity tables: dropAllTables, clearAllTables and the
        // invalidation tracker all leave it out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one hash row, so repeated creation
        // overwrites that row instead of adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ff6034f206f26c1ac5c631769a4c7812')")
      }

      // Drops only the eight entity tables, and IF EXISTS lets this run on a file where some are
      // missing. room_master_table survives, so the INSERT OR REPLACE in createAllTables
      // overwrites its row when the tables are recreated.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `Patient`")
        connection.execSQL("DROP TABLE IF EXISTS `Medication`")
        connection.execSQL("DROP TABLE IF EXISTS `TreatmentPlan`")
        connection.execSQL("DROP TABLE IF EXISTS `DoseSchedule`")
        connection.execSQL("DROP TABLE IF EXISTS `DoseEvent`")
        connection.execSQL("DROP TABLE IF EXISTS `Reminder`")
        connection.execSQL("DROP TABLE IF EXISTS `VaccinationRecord`")
        connection.execSQL("DROP TABLE IF EXISTS `Audit`")
      }

      // No seed rows are written when a new file is created, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection, using the tracker built by
      // createInvalidationTracker, so observers of the eight tables hear about later writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes Room's full-text-search sync triggers from the
      // connection.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migration. The schema is still checked by onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected TableInfo, reads the real one from the
      // connection and compares them with equals. The first mismatch returns a failure, so later
      // tables are not checked. Only when all eight match is the result valid, with a null
      // message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPatient: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The Column arguments are name, SQL type, notNull, primary-key position, default value
        // and origin. Position 1 makes id the first and only key column, and position 0 on every
        // other column keeps it out of the key.
        _columnsPatient.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatient.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatient.put("preferredLanguage", TableInfo.Column("preferredLanguage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatient.put("timezone", TableInfo.Column("timezone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign-key and index sets mean an existing Patient table that carries an extra
        // foreign key or index fails the equality check, not only one with different columns.
        val _foreignKeysPatient: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPatient: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPatient: TableInfo = TableInfo("Patient", _columnsPatient, _foreignKeysPatient,
            _indicesPatient)
        val _existingPatient: TableInfo = read(connection, "Patient")
        // On a mismatch the message reads "Patient(care.ssgs.app.Patient).", then an Expected line
        // with the TableInfo built here, then a Found line with what read returned.
        if (!_infoPatient.equals(_existingPatient)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Patient(care.ssgs.app.Patient).
              | Expected:
              |""".trimMargin() + _infoPatient + """
              |
              | Found:
              |""".trimMargin() + _existingPatient)
        }
        // Medication has thirteen columns. minIntervalHours and dailyLimit must have REAL type in
        // the file and active and dispensed INTEGER, or validation fails.
        val _columnsMedication: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMedication.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("patientId", TableInfo.Column("patientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("genericName", TableInfo.Column("genericName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("localizedName", TableInfo.Column("localizedName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("strength", TableInfo.Column("strength", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("dosageUnit", TableInfo.Column("dosageUnit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("route", TableInfo.Column("route", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("instructions", TableInfo.Column("instructions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("verificationStatus", TableInfo.Column("verificationStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("dispensed", TableInfo.Column("dispensed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("minIntervalHours", TableInfo.Column("minIntervalHours", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedication.put("dailyLimit", TableInfo.Column("dailyLimit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedication: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedication: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMedication: TableInfo = TableInfo("Medication", _columnsMedication,
            _foreignKeysMedication, _indicesMedication)
        val _existingMedication: TableInfo = read(connection, "Medication")
        if (!_infoMedication.equals(_existingMedication)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Medication(care.ssgs.app.Medication).
              | Expected:
              |""".trimMargin() + _infoMedication + """
              |
              | Found:
              |""".trimMargin() + _existingMedication)
        }
        // TreatmentPlan keeps its dates in TEXT columns, so any change to their declared type in
        // the table definition must be matched here.
        val _columnsTreatmentPlan: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTreatmentPlan.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatmentPlan.put("patientId", TableInfo.Column("patientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatmentPlan.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatmentPlan.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatmentPlan.put("endDate", TableInfo.Column("endDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatmentPlan.put("verificationStatus", TableInfo.Column("verificationStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTreatmentPlan: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTreatmentPlan: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTreatmentPlan: TableInfo = TableInfo("TreatmentPlan", _columnsTreatmentPlan,
            _foreignKeysTreatmentPlan, _indicesTreatmentPlan)
        val _existingTreatmentPlan: TableInfo = read(connection, "TreatmentPlan")
        if (!_infoTreatmentPlan.equals(_existingTreatmentPlan)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |TreatmentPlan(care.ssgs.app.TreatmentPlan).
              | Expected:
              |""".trimMargin() + _infoTreatmentPlan + """
              |
              | Found:
              |""".trimMargin() + _existingTreatmentPlan)
        }
        // DoseSchedule stores quantity as REAL and its times and dates as TEXT. Every column is
        // required, enabled included.
        val _columnsDoseSchedule: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDoseSchedule.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("medicationId", TableInfo.Column("medicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("treatmentPlanId", TableInfo.Column("treatmentPlanId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("scheduledTime", TableInfo.Column("scheduledTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("scheduleType", TableInfo.Column("scheduleType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("endDate", TableInfo.Column("endDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("mealRelation", TableInfo.Column("mealRelation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseSchedule.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDoseSchedule: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDoseSchedule: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDoseSchedule: TableInfo = TableInfo("DoseSchedule", _columnsDoseSchedule,
            _foreignKeysDoseSchedule, _indicesDoseSchedule)
        val _existingDoseSchedule: TableInfo = read(connection, "DoseSchedule")
        if (!_infoDoseSchedule.equals(_existingDoseSchedule)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |DoseSchedule(care.ssgs.app.DoseSchedule).
              | Expected:
              |""".trimMargin() + _infoDoseSchedule + """
              |
              | Found:
              |""".trimMargin() + _existingDoseSchedule)
        }
        // DoseEvent is the only table checked for an index and for nullable columns, so its
        // expected info differs most from the plain pattern of the others.
        val _columnsDoseEvent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDoseEvent.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvent.put("scheduledDoseId", TableInfo.Column("scheduledDoseId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvent.put("scheduledAt", TableInfo.Column("scheduledAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false here matches the missing NOT NULL on recordedAt in the CREATE statement.
        // Declaring either one differently fails validation.
        _columnsDoseEvent.put("recordedAt", TableInfo.Column("recordedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvent.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvent.put("actualQuantity", TableInfo.Column("actualQuantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvent.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvent.put("snoozedUntil", TableInfo.Column("snoozedUntil", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseEvent.put("notifiedAt", TableInfo.Column("notifiedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default "''" must match the DEFAULT text in the CREATE statement exactly, since the
        // column comparison includes the default value.
        _columnsDoseEvent.put("label", TableInfo.Column("label", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDoseEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDoseEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index is unique, with scheduledDoseId before scheduledAt and both
        // ascending. A different name, column order or uniqueness on the file counts as a
        // mismatch.
        _indicesDoseEvent.add(TableInfo.Index("index_DoseEvent_scheduledDoseId_scheduledAt", true,
            listOf("scheduledDoseId", "scheduledAt"), listOf("ASC", "ASC")))
        val _infoDoseEvent: TableInfo = TableInfo("DoseEvent", _columnsDoseEvent,
            _foreignKeysDoseEvent, _indicesDoseEvent)
        val _existingDoseEvent: TableInfo = read(connection, "DoseEvent")
        if (!_infoDoseEvent.equals(_existingDoseEvent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |DoseEvent(care.ssgs.app.DoseEvent).
              | Expected:
              |""".trimMargin() + _infoDoseEvent + """
              |
              | Found:
              |""".trimMargin() + _existingDoseEvent)
        }
        // Reminder keeps scheduledAt and advanceHours as INTEGER but endDate as TEXT. All eleven
        // columns are required.
        val _columnsReminder: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReminder.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("patientId", TableInfo.Column("patientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("scheduledAt", TableInfo.Column("scheduledAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("recurrenceRule", TableInfo.Column("recurrenceRule", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("endDate", TableInfo.Column("endDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminder.put("advanceHours", TableInfo.Column("advanceHours", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReminder: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReminder: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReminder: TableInfo = TableInfo("Reminder", _columnsReminder, _foreignKeysReminder,
            _indicesReminder)
        val _existingReminder: TableInfo = read(connection, "Reminder")
        if (!_infoReminder.equals(_existingReminder)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Reminder(care.ssgs.app.Reminder).
              | Expected:
              |""".trimMargin() + _infoReminder + """
              |
              | Found:
              |""".trimMargin() + _existingReminder)
        }
        // VaccinationRecord stores administeredAt as INTEGER but nextDueDate as TEXT, so the two
        // date-like fields have different types.
        val _columnsVaccinationRecord: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVaccinationRecord.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaccinationRecord.put("patientId", TableInfo.Column("patientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaccinationRecord.put("vaccineName", TableInfo.Column("vaccineName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaccinationRecord.put("administeredAt", TableInfo.Column("administeredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaccinationRecord.put("facility", TableInfo.Column("facility", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaccinationRecord.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaccinationRecord.put("nextDueDate", TableInfo.Column("nextDueDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaccinationRecord.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVaccinationRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVaccinationRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVaccinationRecord: TableInfo = TableInfo("VaccinationRecord",
            _columnsVaccinationRecord, _foreignKeysVaccinationRecord, _indicesVaccinationRecord)
        val _existingVaccinationRecord: TableInfo = read(connection, "VaccinationRecord")
        if (!_infoVaccinationRecord.equals(_existingVaccinationRecord)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |VaccinationRecord(care.ssgs.app.VaccinationRecord).
              | Expected:
              |""".trimMargin() + _infoVaccinationRecord + """
              |
              | Found:
              |""".trimMargin() + _existingVaccinationRecord)
        }
        // Audit has no index, so its expected info has only the six required columns, with id as
        // the key.
        val _columnsAudit: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAudit.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudit.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudit.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudit.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudit.put("before", TableInfo.Column("before", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudit.put("after", TableInfo.Column("after", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAudit: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAudit: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAudit: TableInfo = TableInfo("Audit", _columnsAudit, _foreignKeysAudit, _indicesAudit)
        val _existingAudit: TableInfo = read(connection, "Audit")
        if (!_infoAudit.equals(_existingAudit)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Audit(care.ssgs.app.Audit).
              | Expected:
              |""".trimMargin() + _infoAudit + """
              |
              | Found:
              |""".trimMargin() + _existingAudit)
        }
        // Reached only after all eight tables have compared equal, so the file matches the
        // expected schema and may be used.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The empty maps mean there are no shadow tables and no views. The eight names listed are the
   * tables whose writes observers are told about.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Patient", "Medication",
        "TreatmentPlan", "DoseSchedule", "DoseEvent", "Reminder", "VaccinationRecord", "Audit")
  }

  /**
   * performClear deletes the rows of the listed tables and leaves their definitions in place.
   * false tells it that the schema has no foreign keys, matching the empty foreign-key sets in
   * validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "Patient", "Medication", "TreatmentPlan", "DoseSchedule", "DoseEvent",
        "Reminder", "VaccinationRecord", "Audit")
  }

  /**
   * Maps the DAO class to the converter classes CareDao_Impl reports needing, so the database can
   * check that each one is available.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CareDao::class, CareDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so no auto-migration specs are required from the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is empty, so this class adds no automatic migration steps between schema versions.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reads the lazy field, so every call returns the same CareDao_Impl, created on the first call.
   */
  public override fun dao(): CareDao = _careDao.value
}
