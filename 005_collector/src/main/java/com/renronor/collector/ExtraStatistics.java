/*
 * Gathers supplementary backup evidence from an IBM i database over JDBC and builds it into one
 * hand-written JSON string. read takes the database clock once and lists user libraries. It then
 * tallies save file metadata per library into a throwaway Inventory, which merge folds into a
 * running total, and afterwards reads the object list of each qualifying save file. Finally it
 * adds the Option 21 phase markers and a seven-day BRMS log summary, each of which turns its own
 * SQL failure into status JSON. Caps on libraries, files and rows turn oversize results into
 * partial or unqualified statuses.
 */
package com.renronor.collector;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

final class ExtraStatistics {
  /**
   * Caps: more than 1000 libraries disqualifies the whole scope, 2000 save files is a total across
   * all libraries, and 200,000 object rows is a limit per save file.
   */
  static final int MAX_LIBRARIES = 1000, MAX_FILES = 2000, MAX_ROWS = 200_000;
  /**
   * Selected right after the three required columns, so this order fixes result indexes 4 to 11
   * that inventoryRow reads; reordering breaks that mapping.
   */
  static final String[] OPTIONAL = {
      "OBJECTS_SAVED", "MEMBERS_SAVED", "ACCESS_PATHS_SAVED", "SPOOLED_FILES_SAVED", "DATA_COMPRESSED",
      "SAVE_WHILE_ACTIVE", "PRIVATE_AUTHORITIES", "LIBRARY_NAME"};

  /**
   * libraries keeps listing order and drops duplicates; read clears it when the scope is not
   * qualified, so the reported library count is then 0.
   */
  static final class Result {
    Set<String> libraries = new LinkedHashSet<>();
    String json;
  }

  static final class File { String library, name; File(String library, String name) { this.library = library; this.name = name; } }
  /**
   * merge sums only the long fields by reflection, so any new per-row counter must be a long; the
   * int fields and limit are set only on the running total.
   */
  static final class Inventory {
    long files, empty, undated, future, objects, members, paths, spooled;
    long unknownObjects, unknownMembers, unknownPaths, unknownSpooled;
    long compressed, uncompressed, unknownCompression;
    long privateYes, privateNo, privateUnknown, older30, older90;
    int libraryUnits, fileUnits, issues, objectSizeUnavailable; long contentRows, contentBytes, noDataRows, unknownBytes, roundedSizes;
    Map<String, Long> commands = new TreeMap<>(), swa = new TreeMap<>();
    Map<LocalDate, long[]> days = new TreeMap<>(); Set<String> sourceLibraries = new HashSet<>();
    List<File> content = new ArrayList<>(); boolean limit;
  }

  static String str(ResultSet resultSet, int index) throws SQLException {
    String value = resultSet.getString(index);
    // Null becomes the empty string and values are trimmed, so callers can compare against "" and
    // fixed words.
    return value == null ? "" : value.trim();
  }

  // returns -1 for a null count
  static long count(ResultSet resultSet, int index) throws SQLException {
    // getLong yields 0 for SQL null, so wasNull is what separates a real zero from an unknown
    // count; a negative value raises SQLState 75001 instead.
    long value = resultSet.getLong(index);
    if (resultSet.wasNull()) return -1; if (value < 0) throw new SQLException("count", "75001"); return value;
  }

  static Set<String> columns(Connection connection, String schema, String table) throws SQLException {
    // Lets callers probe a catalog object before querying it: an absent table yields an empty set,
    // so their containsAll checks fail and they report SERVICE_NOT_AVAILABLE.
    Set<String> result = new HashSet<>();
    try (PreparedStatement statement = connection.prepareStatement(
      "SELECT COLUMN_NAME FROM QSYS2.SYSCOLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=?")) {
      statement.setQueryTimeout(0); statement.setString(1, schema); statement.setString(2, table);
      // A query timeout of 0 means no JDBC time limit; any warning aborts the probe.
      try (ResultSet resultSet = statement.executeQuery()) { while (resultSet.next()) result.add(str(resultSet, 1)); if (SaveHistoryDev.warning(statement, resultSet)) throw new SQLException("warning", "75001"); }
    }
    return result;
  }

  /**
   * Uses the database clock, so age buckets and the BRMS window are measured against the same
   * clock that stamped the rows.
   */
  static LocalDateTime now(Connection connection) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement("VALUES CURRENT_TIMESTAMP"); ResultSet resultSet = statement.executeQuery()) {
      if (!resultSet.next() || resultSet.getTimestamp(1) == null) throw new SQLException("clock", "75001");
      return resultSet.getTimestamp(1).toLocalDateTime();
    }
  }

  /**
   * addExact throws ArithmeticException on overflow instead of wrapping to a negative count.
   */
  static void add(Map<String, Long> values, String key) { values.put(key, Math.addExact(values.getOrDefault(key, 0L), 1L)); }
  /**
   * Buckets commands into fixed names, for example "SAVRST" becomes OTHER and "" becomes
   * EMPTY_OR_UNKNOWN.
   */
  static String command(String value) { return List.of("SAVLIB", "SAVOBJ", "SAVCHGOBJ", "SAVSECDTA", "SAVCFG", "SAVDLO", "SAVLICPGM", "SAV", "QSYS").contains(value) ? value : value.isEmpty() ? "EMPTY_OR_UNKNOWN" : "OTHER"; }
  /**
   * "*SYNCLIB" becomes "SYNCLIB"; empty or unlisted values become UNKNOWN.
   */
  static String swa(String value) { return List.of("*NO", "*LIB", "*SYNCLIB", "*SYSDFN", "*YES").contains(value) ? value.replace("*", "") : "UNKNOWN"; }
  /**
   * TreeMap input gives sorted keys; keys are the fixed bucket names and are written as they are.
   */
  static String map(Map<String, Long> values) { StringJoiner joiner = new StringJoiner(",", "{", "}"); for (var entry : values.entrySet()) joiner.add("\""+entry.getKey()+"\":"+entry.getValue()); return joiner.toString(); }

  static void inventoryRow(Inventory inventory, ResultSet resultSet, String library, LocalDateTime now) throws SQLException {
    String name = str(resultSet, 1), command = str(resultSet, 3);
    // A name must be 1 to 10 characters; throwing here makes read discard that library's whole
    // partial inventory and count an issue.
    if (name.isEmpty() || name.length() > 10) throw new SQLException("identity", "75001");
    Timestamp saveTime = resultSet.getTimestamp(2);
    // Every row counts as a save file, including undated ones and ones with an empty command.
    inventory.files++; add(inventory.commands, command(command)); if (command.isEmpty()) inventory.empty++;
    long[] counts = {count(resultSet, 4), count(resultSet, 5), count(resultSet, 6), count(resultSet, 7)};
    // A -1 count marks the file as unknown and never adds to the total.
    if (counts[0] < 0) inventory.unknownObjects++; else inventory.objects = Math.addExact(inventory.objects, counts[0]);
    if (counts[1] < 0) inventory.unknownMembers++; else inventory.members = Math.addExact(inventory.members, counts[1]);
    if (counts[2] < 0) inventory.unknownPaths++; else inventory.paths = Math.addExact(inventory.paths, counts[2]);
    if (counts[3] < 0) inventory.unknownSpooled++; else inventory.spooled = Math.addExact(inventory.spooled, counts[3]);
    // Only exact YES or NO are classified; nulls, including the typed nulls for absent columns, go
    // to unknown.
    String compressed = str(resultSet, 8); if (compressed.equals("YES")) inventory.compressed++; else if (compressed.equals("NO")) inventory.uncompressed++; else inventory.unknownCompression++;
    add(inventory.swa, swa(str(resultSet, 9)));
    String private_ = str(resultSet, 10); if (private_.equals("YES")) inventory.privateYes++; else if (private_.equals("NO")) inventory.privateNo++; else inventory.privateUnknown++;
    String sourceLibrary = str(resultSet, 11); if (!sourceLibrary.isEmpty()) inventory.sourceLibraries.add(sourceLibrary);
    if (saveTime == null) inventory.undated++; else {
      LocalDateTime value = saveTime.toLocalDateTime();
      // Future dates are excluded from the age and daily buckets.
      if (value.isAfter(now)) inventory.future++; else {
        // Buckets are cumulative: a file saved 100 days ago counts in both older30 and older90.
        if (value.isBefore(now.minusDays(30))) inventory.older30++;
        if (value.isBefore(now.minusDays(90))) inventory.older90++;
        // The window runs from exactly now minus seven days through now, so it can span eight
        // calendar dates.
        if (!value.isBefore(now.minusDays(7))) {
          // per day: files, objects, members, files with unknown objects, files with unknown members
          long[] day = inventory.days.computeIfAbsent(value.toLocalDate(), ignored -> new long[5]);
          day[0]++; if (counts[0] < 0) day[3]++; else day[1] = Math.addExact(day[1], counts[0]);
          if (counts[1] < 0) day[4]++; else day[2] = Math.addExact(day[2], counts[1]);
        }
      }
    }
    // OTHER commands are still queued for content reading; only empty commands and SAV are left
    // out.
    if (!command.isEmpty() && !command.equals("SAV")) inventory.content.add(new File(library, name));
  }

  /**
   * Array slots map as 0 files, 1 objects, 2 members, 3 and 4 files with unknown object and member
   * counts; TreeMap keeps dates ascending.
   */
  static String days(Map<LocalDate, long[]> values) { StringJoiner joiner = new StringJoiner(",", "[", "]"); for (var entry : values.entrySet()) { long[] day = entry.getValue(); joiner.add("{\"date\":\""+entry.getKey()+"\",\"availableSaveFiles\":"+day[0]+",\"objectsRepresented\":"+day[1]+",\"membersRepresented\":"+day[2]+",\"filesWithUnknownObjectCount\":"+day[3]+",\"filesWithUnknownMemberCount\":"+day[4]+"}"); } return joiner.toString(); }

  static String inventoryJson(Inventory inventory, LocalDateTime now) {
    // Reports SCOPED_CURRENT_INVENTORY only when no query failed and no cap was reached.
    return "{\"status\":\""+(inventory.issues == 0 && !inventory.limit ? "SCOPED_CURRENT_INVENTORY" : "PARTIAL")+
        "\",\"scope\":\"SAVE_FILES_IN_CURRENT_ALLUSR_LIBRARIES\",\"asOf\":"+SaveHistoryDev.time(now)+
        ",\"libraryUnitsRead\":"+inventory.libraryUnits+",\"saveFileContentUnitsRead\":"+inventory.fileUnits+
        ",\"queryIssues\":"+inventory.issues+",\"limitReached\":"+inventory.limit+",\"saveFiles\":"+inventory.files+
        ",\"emptyOrUnknownCommand\":"+inventory.empty+",\"saveDateUnavailable\":"+inventory.undated+
        ",\"futureSaveDates\":"+inventory.future+",\"olderThan30Days\":"+inventory.older30+
        ",\"olderThan90Days\":"+inventory.older90+",\"sourceLibrariesRepresented\":"+inventory.sourceLibraries.size()+
        ",\"objectsRepresented\":"+inventory.objects+",\"membersRepresented\":"+inventory.members+
        ",\"accessPathsRepresented\":"+inventory.paths+",\"spooledFilesRepresented\":"+inventory.spooled+
        ",\"unknownObjectCountFiles\":"+inventory.unknownObjects+",\"unknownMemberCountFiles\":"+inventory.unknownMembers+
        ",\"unknownAccessPathCountFiles\":"+inventory.unknownPaths+",\"unknownSpoolCountFiles\":"+inventory.unknownSpooled+
        ",\"compressed\":"+inventory.compressed+",\"uncompressed\":"+inventory.uncompressed+
        ",\"compressionUnknown\":"+inventory.unknownCompression+",\"privateAuthoritiesIncluded\":"+inventory.privateYes+
        ",\"privateAuthoritiesNotIncluded\":"+inventory.privateNo+",\"privateAuthoritySettingUnknown\":"+inventory.privateUnknown+
        ",\"commands\":"+map(inventory.commands)+",\"saveWhileActive\":"+map(inventory.swa)+
        ",\"availableCopiesBySaveDate\":"+days(inventory.days)+
        ",\"contentObjectRows\":"+inventory.contentRows+",\"representedObjectBytes\":"+inventory.contentBytes+
        ",\"contentRowsWithoutConfirmedData\":"+inventory.noDataRows+",\"contentRowsWithUnknownBytes\":"+inventory.unknownBytes+
        ",\"roundedLargeObjectSizes\":"+inventory.roundedSizes+",\"sizeUnitsUnsupported\":"+inventory.objectSizeUnavailable+
        ",\"byteBasis\":\"SOURCE_OBJECT_SIZES_IN_CURRENT_SAVE_FILE_COPIES_NOT_MEDIA_BYTES\""+
        ",\"historyCoverage\":\"CURRENT_CONTENTS_ONLY_OVERWRITTEN_OR_DELETED_COPIES_ABSENT\""+
        ",\"copyIndependence\":\"NOT_VERIFIED\",\"restoreUsability\":\"NOT_TESTED\"}";
  }

  static void contents(Connection connection, File file, Inventory inventory) throws SQLException {
    long rows = 0, total = 0, missing = 0, unknown = 0, rounded = 0; boolean limit = false;
    try (PreparedStatement statement = connection.prepareStatement(
      "SELECT OBJECT_SIZE,DATA_SAVED FROM TABLE(QSYS2.SAVE_FILE_OBJECTS(SAVE_FILE=>?,SAVE_FILE_LIBRARY=>?,DETAILED_INFO=>'NONE',IGNORE_ERRORS=>'NO')) S")) {
      statement.setQueryTimeout(0); statement.setString(1, file.name); statement.setString(2, file.library);
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          // Past the cap, rows are still drained without counting, and then row_limit is thrown,
          // so nothing from an oversize file reaches the inventory.
          if (rows >= MAX_ROWS) { limit = true; continue; }
          // rows includes rows without saved data; those are tallied as missing and add no bytes.
          rows++; long size = count(resultSet, 1); if (!str(resultSet, 2).equals("YES")) { missing++; continue; }
          // A size above 999,999,999 is still added to the total but also counted as rounded.
          if (size < 0) unknown++; else { total = Math.addExact(total, size); if (size > 999_999_999L) rounded++; }
        }
        if (SaveHistoryDev.warning(statement, resultSet)) throw new SQLException("warning", "75001");
      }
    }
    if (limit) throw new SQLException("row_limit", "75002");
    // Totals are added only after the whole file reads cleanly, so a failing file changes only the
    // issue counters in read.
    inventory.contentRows = Math.addExact(inventory.contentRows, rows); inventory.contentBytes = Math.addExact(inventory.contentBytes, total);
    inventory.noDataRows = Math.addExact(inventory.noDataRows, missing); inventory.unknownBytes = Math.addExact(inventory.unknownBytes, unknown);
    inventory.roundedSizes = Math.addExact(inventory.roundedSizes, rounded); inventory.fileUnits++;
  }

  static String brms(Connection connection, LocalDateTime now) throws SQLException {
    // Without these three BRMS log columns the section reports SERVICE_NOT_AVAILABLE instead of
    // querying.
    if (!columns(connection, "QUSRBRM", "BRMS_LOG_INFO").containsAll(List.of("MESSAGE_TIMESTAMP", "MESSAGE_SEVERITY", "AREA")))
      return "{\"status\":\"SERVICE_NOT_AVAILABLE\"}";
    long messages = 0, severe = 0, unknownSeverity = 0; boolean partial = false;
    Map<String, Long> areas = new TreeMap<>(); Map<LocalDate, Long> days = new TreeMap<>();
    try (PreparedStatement statement = connection.prepareStatement(
      "SELECT MESSAGE_TIMESTAMP,MESSAGE_SEVERITY,AREA FROM QUSRBRM.BRMS_LOG_INFO WHERE MESSAGE_TIMESTAMP>=? AND MESSAGE_TIMESTAMP<?")) {
      // Half-open window from now minus seven days up to, but not including, now.
      statement.setQueryTimeout(0); statement.setTimestamp(1, Timestamp.valueOf(now.minusDays(7))); statement.setTimestamp(2, Timestamp.valueOf(now));
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          // After 50,000 messages the rest are skipped and the result is marked PARTIAL but still
          // returned.
          if (messages >= 50_000) { partial = true; continue; }
          // Messages with a null timestamp are counted but missing from the by-day list, so the
          // daily sums can be lower than messages.
          messages++; Timestamp value = resultSet.getTimestamp(1); if (value != null) days.put(value.toLocalDateTime().toLocalDate(), days.getOrDefault(value.toLocalDateTime().toLocalDate(), 0L)+1);
          int severity = resultSet.getInt(2); if (resultSet.wasNull()) unknownSeverity++; else if (severity >= 30) severe++;
          String area = str(resultSet, 3); if (!List.of("ARCHIVE", "BACKUP", "ENTERPRISE", "MAINTENANCE", "MEDIA", "MIGRATION", "RECOVERY", "RETRIEVE", "SECURITY").contains(area)) area = "UNCLASSIFIED";
          add(areas, area);
        }
        // Unlike the other reads, a warning here only marks the result PARTIAL.
        if (SaveHistoryDev.warning(statement, resultSet)) partial = true;
      }
    }
    StringJoiner joiner = new StringJoiner(",", "[", "]"); for (var day : days.entrySet()) joiner.add("{\"date\":\""+day.getKey()+"\",\"logMessages\":"+day.getValue()+"}");
    return "{\"status\":\""+(partial ? "PARTIAL" : "OBSERVATION_WINDOW_READ")+"\",\"start\":"+SaveHistoryDev.time(now.minusDays(7))+",\"endExclusive\":"+SaveHistoryDev.time(now)+
        ",\"messages\":"+messages+",\"severity30OrHigher\":"+severe+",\"severityUnknown\":"+unknownSeverity+
        ",\"areas\":"+map(areas)+",\"messagesByDay\":"+joiner+
        ",\"severityMeaning\":\"MESSAGES_REQUIRING_REVIEW_NOT_FAILED_BACKUP_COUNT\",\"retentionCoverage\":\"UNVERIFIED\"}";
  }

  static String phaseMarkers(String value) {
    // SaveHistoryDev.parse runs on the whole value first; a null value yields an empty entries
    // list.
    SaveHistoryDev.parse(value); StringJoiner joiner = new StringJoiner(",", "{\"status\":\"STEP_TIMESTAMPS_OBSERVED\",\"meaning\":\"RECORDED_PHASE_MARKERS_NOT_INDIVIDUALLY_MEASURED_COMMAND_RUNTIMES\",\"entries\":[", "]}");
    // the value holds 50-character entries: a 14-character timestamp, then the command name at offset 15
    if (value != null) for (int index = 0; index < value.length(); index += 50) {
      // The last chunk may be shorter than 50 characters; blank chunks are skipped.
      String item = value.substring(index, Math.min(index+50, value.length())); if (item.trim().isEmpty()) continue;
      LocalDateTime time = LocalDateTime.parse(item.substring(0, 14), SaveHistoryDev.FORMAT); String command = item.substring(15, 25).trim();
      // A command of "********" marks FINISH, and any command outside the list becomes AUXILIARY.
      if (command.equals("********")) command = "FINISH"; else if (!List.of("SAVSYS", "SAVLIB", "SAVDLO", "SAV", "SAVIASPS", "SAVSECDTA", "SAVCFG", "SAVSYSINF", "ENDSBS").contains(command)) command = "AUXILIARY";
      joiner.add("{\"at\":"+SaveHistoryDev.time(time)+",\"phase\":\""+command+"\"}");
    }
    return joiner.toString();
  }

  static String phases(Connection connection) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(
      "SELECT DATA_AREA_VALUE FROM TABLE(QSYS2.DATA_AREA_INFO(DATA_AREA_NAME=>'QSRSAV21',DATA_AREA_LIBRARY=>'QUSRSYS',IGNORE_ERRORS=>'NO')) D")) {
      statement.setQueryTimeout(0);
      try (ResultSet resultSet = statement.executeQuery()) {
        // No row means the data area was not found, which is reported rather than treated as an
        // error.
        if (!resultSet.next()) return "{\"status\":\"NOT_OBSERVED\"}";
        // A warning or a second row makes the single-value read ambiguous, so it fails.
        String value = resultSet.getString(1); if (SaveHistoryDev.warning(statement, resultSet) || resultSet.next()) throw new SQLException("warning", "75001");
        // An IllegalArgumentException from phaseMarkers becomes FORMAT_REVIEW_REQUIRED instead of
        // a failure.
        try { return phaseMarkers(value); } catch (IllegalArgumentException ignored) { return "{\"status\":\"FORMAT_REVIEW_REQUIRED\"}"; }
      }
    }
  }

  static Result read(Connection connection) throws Exception {
    // One timestamp is used for every section, but the sections are still read by separate
    // queries.
    Result result = new Result(); LocalDateTime now = now(connection); boolean limit = false;
    try (PreparedStatement statement = connection.prepareStatement(
      "SELECT OBJNAME FROM TABLE(QSYS2.OBJECT_STATISTICS('*ALLUSR','*LIB')) O")) {
      statement.setQueryTimeout(0);
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          // Names are validated before the cap check, so even libraries past the cap must have
          // valid names.
          String value = str(resultSet, 1); if (value.isEmpty() || value.length() > 10) throw new SQLException("scope", "75001");
          if (result.libraries.size() >= MAX_LIBRARIES) { limit = true; continue; }
          result.libraries.add(value);
        }
        if (SaveHistoryDev.warning(statement, resultSet)) throw new SQLException("scope_warning", "75001");
      }
    }
    // Too many libraries or none at all leaves nothing to report, and read returns early without
    // phases or BRMS.
    if (limit || result.libraries.isEmpty()) { result.json = "{\"status\":\"SCOPE_NOT_QUALIFIED\"}"; result.libraries.clear(); return result; }

    Inventory inventory = new Inventory(); Set<String> saveFileColumns = columns(connection, "QSYS2", "SAVE_FILE_INFO");
    if (saveFileColumns.containsAll(List.of("SAVE_FILE", "SAVE_FILE_LIBRARY", "SAVE_TIMESTAMP", "SAVE_COMMAND"))) {
      // optional columns absent from the view are selected as typed nulls
      StringBuilder command = new StringBuilder("SELECT SAVE_FILE,SAVE_TIMESTAMP,SAVE_COMMAND");
      // Absent optional columns become typed nulls (VARCHAR(10) for text, BIGINT for counts), so
      // indexes and types stay fixed for str and count.
      for (String column : OPTIONAL) command.append(',').append(saveFileColumns.contains(column) ? column
          : "CAST(NULL AS "+(List.<String>of("DATA_COMPRESSED", "SAVE_WHILE_ACTIVE", "PRIVATE_AUTHORITIES", "LIBRARY_NAME").contains(column) ? "VARCHAR(10)" : "BIGINT")+")");
      command.append(" FROM QSYS2.SAVE_FILE_INFO WHERE SAVE_FILE_LIBRARY=?");
      int processed = 0;
      for (String library : result.libraries) {
        // A fresh partial inventory per library means a library that fails midway leaves the total
        // untouched.
        if (inventory.limit) break; Inventory partialInventory = new Inventory();
        try (PreparedStatement statement = connection.prepareStatement(command.toString())) {
          statement.setQueryTimeout(0); statement.setString(1, library);
          try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
              // Cap across libraries: with 1990 merged files and 10 in this partial, the next row
              // sets limit and the rest are skipped. The partial is still merged, and the next
              // pass breaks.
              if (inventory.files + partialInventory.files >= MAX_FILES) { inventory.limit = true; continue; }
              inventoryRow(partialInventory, resultSet, library, now);
            }
            if (SaveHistoryDev.warning(statement, resultSet)) throw new SQLException("warning", "75001");
          }
          // merge may throw reflection exceptions that are not SQLExceptions, so those escape
          // read.
          merge(inventory, partialInventory); inventory.libraryUnits++;
        } catch (SQLException exception) { inventory.issues++; }
        // Progress line on standard output, printed for failed libraries too.
        System.out.println("PMI_SAVE_HISTORY_DEV_SAVEFILE_LIBRARY:"+(++processed)+":OF:"+result.libraries.size());
      }
      for (File file : inventory.content) {
        try { contents(connection, file, inventory); } catch (SQLException exception) {
          inventory.issues++;
          // A failure with one of these three codes is also counted in sizeUnitsUnsupported.
          if (Arrays.asList("42703", "42884", "42704").contains(SaveHistoryDev.code(exception))) inventory.objectSizeUnavailable++;
        }
        // The printed number adds successful file units to all issues, including issues from
        // library reads.
        System.out.println("PMI_SAVE_HISTORY_DEV_SAVEFILE_CONTENT_UNIT:"+(inventory.fileUnits + inventory.issues));
      }
      result.json = inventoryJson(inventory, now);
    } else result.json = "{\"status\":\"SERVICE_NOT_AVAILABLE\"}";

    // Phase and BRMS SQL failures become JSON through SaveHistoryDev.failed, so they never abort
    // read.
    String phaseJson; try { phaseJson = phases(connection); } catch (SQLException exception) { phaseJson = SaveHistoryDev.failed(exception); }
    String brmsJson; try { brmsJson = brms(connection, now); } catch (SQLException exception) { brmsJson = SaveHistoryDev.failed(exception); }
    // Wraps every section into one document; the elapsed-seconds and media-bytes fields are always
    // null.
    result.json = "{\"status\":\"SUPERVISED_READ\",\"coherentPointInTimeSnapshot\":false,\"currentUserLibraries\":"+result.libraries.size()+
        ",\"saveFiles\":"+result.json+",\"option21PhaseMarkers\":"+phaseJson+",\"brms\":"+brmsJson+
        ",\"dailySaveElapsedSeconds\":null,\"actualDailyMediaBytes\":null}";
    return result;
  }

  // adds every long counter field, then the maps and collections
  static void merge(Inventory target, Inventory source) throws Exception {
    // Reflection covers only long fields, which include the content counters; target and source
    // must both be Inventory instances.
    for (Field field : Inventory.class.getDeclaredFields()) if (field.getType() == long.class) field.setLong(target, Math.addExact(field.getLong(target), field.getLong(source)));
    for (var entry : source.commands.entrySet()) target.commands.put(entry.getKey(), Math.addExact(target.commands.getOrDefault(entry.getKey(), 0L), entry.getValue()));
    for (var entry : source.swa.entrySet()) target.swa.put(entry.getKey(), Math.addExact(target.swa.getOrDefault(entry.getKey(), 0L), entry.getValue()));
    for (var entry : source.days.entrySet()) {
      // Daily arrays are added slot by slot, creating a zeroed array for dates new to the target.
      long[] values = target.days.computeIfAbsent(entry.getKey(), ignored -> new long[5]);
      for (int index = 0; index < values.length; index++) values[index] = Math.addExact(values[index], entry.getValue()[index]);
    }
    // Source libraries are a set union; the content list is appended as it is.
    target.sourceLibraries.addAll(source.sourceLibraries); target.content.addAll(source.content);
  }
}
