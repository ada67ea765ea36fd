/*
 * Gathers supplementary backup statistics from an IBM i system over JDBC and renders each set as
 * hand-built JSON text. The statistics are save-file inventory counters, BRMS log messages from
 * the last seven days, and Option 21 phase markers read from a data area. inventoryRow folds one
 * result row into a mutable Inventory, merge adds one Inventory into another, and the JSON
 * builders serialize the totals afterwards. phases and brms each run their own query and return a
 * JSON fragment, with now supplying the database clock that the seven-day windows are measured
 * from.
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
   * Caps how many library names ExtraStatisticsNoSavf.read accepts before it flags the library
   * limit.
   */
  static final int MAX_LIBRARIES = 1000;
  static final int MAX_FILES = 2000;
  static final int MAX_ROWS = 200000;
  static final String[] OPTIONAL = {
    "OBJECTS_SAVED", "MEMBERS_SAVED", "ACCESS_PATHS_SAVED", "SPOOLED_FILES_SAVED", "DATA_COMPRESSED",
    "SAVE_WHILE_ACTIVE", "PRIVATE_AUTHORITIES", "LIBRARY_NAME"};

  static final class Result { Set<String> libraries = new LinkedHashSet<>(); String json; }
  static final class File {
    String library;
    String name;

    File(String l, String n) {
      library = l;
      name = n;
    }
  }

  /**
   * Mutable running totals for save files; merge sums every long field through reflection, so a
   * new long counter is merged with no further change, while int fields and limit are not touched
   * by merge.
   */
  static final class Inventory {
    long files;
    long empty;
    long undated;
    long future;
    long objects;
    long members;
    long paths;
    long spooled;
    long unknownObjects;
    long unknownMembers;
    long unknownPaths;
    long unknownSpooled;
    long compressed;
    long uncompressed;
    long unknownCompression;
    long privateYes;
    long privateNo;
    long privateUnknown;
    long older30;
    long older90;
    int libraryUnits;
    int fileUnits;
    int issues;
    int objectSizeUnavailable;
    long contentRows;
    long contentBytes;
    long noDataRows;
    long unknownBytes;
    long roundedSizes;
    Map<String, Long> commands = new TreeMap<>();
    Map<String, Long> swa = new TreeMap<>();
    /**
     * Per save date, five counters: [0] files, [1] objects, [2] members, [3] files with unknown
     * object count, [4] files with unknown member count.
     */
    Map<LocalDate, long[]> days = new TreeMap<>();
    Set<String> sourceLibraries = new HashSet<>();
    List<File> content = new ArrayList<>();
    boolean limit;
  }

  /**
   * SQL NULL becomes the empty string, so callers test isEmpty rather than null.
   */
  static String str(ResultSet r, int c) throws SQLException {
    String value = r.getString(c);
    return value == null ? "" : value.trim();
  }

  /**
   * Returns -1 as the unknown marker for SQL NULL, which callers test with < 0; a real negative
   * value is rejected with SQLState 75001 so it cannot be mistaken for that marker.
   */
  static long count(ResultSet r, int c) throws SQLException {
    long v = r.getLong(c);
    if (r.wasNull()) return -1;
    if (v < 0) throw new SQLException("count", "75001");
    return v;
  }

  /**
   * Lets brms check that the columns it selects exist before querying; a timeout of 0 means no
   * JDBC time limit, and a reported warning fails the whole lookup.
   */
  static Set<String> columns(Connection c, String schema, String table) throws SQLException {
    Set<String> result = new HashSet<>();
    try (PreparedStatement s = c.prepareStatement(
        "SELECT COLUMN_NAME FROM QSYS2.SYSCOLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=?")) {
      s.setQueryTimeout(0);
      s.setString(1, schema);
      s.setString(2, table);
      try (ResultSet r = s.executeQuery()) {
        while (r.next()) result.add(str(r, 1));
        if (SaveHistoryDev.warning(s, r)) throw new SQLException("warning", "75001");
      }
    }
    return result;
  }

  /**
   * Uses the database server's clock rather than the JVM's, so the windows line up with the stored
   * timestamps; a missing or null value fails with 75001.
   */
  static LocalDateTime now(Connection c) throws SQLException {
    try (PreparedStatement s = c.prepareStatement("VALUES CURRENT_TIMESTAMP");
        ResultSet r = s.executeQuery()) {
      if (!r.next() || r.getTimestamp(1) == null) throw new SQLException("clock", "75001");
      return r.getTimestamp(1).toLocalDateTime();
    }
  }

  /**
   * addExact throws ArithmeticException on overflow instead of letting a counter wrap negative.
   */
  static void add(Map<String, Long> m, String key) {
    m.put(key, Math.addExact(m.getOrDefault(key, 0L), 1L));
  }

  /**
   * Buckets a command into a fixed key set so the commands map stays small, for example "SAVSYS"
   * becomes OTHER and "" becomes EMPTY_OR_UNKNOWN.
   */
  static String command(String value) {
    return Arrays.asList("SAVLIB", "SAVOBJ", "SAVCHGOBJ", "SAVSECDTA", "SAVCFG", "SAVDLO",
        "SAVLICPGM", "SAV", "QSYS")
        .contains(value) ? value : (value.isEmpty() ? "EMPTY_OR_UNKNOWN" : "OTHER");
  }

  /**
   * Strips the asterisk from known values, for example "*SYNCLIB" becomes "SYNCLIB"; anything
   * else, including empty, becomes UNKNOWN.
   */
  static String swa(String value) {
    return Arrays.asList("*NO", "*LIB", "*SYNCLIB", "*SYSDFN", "*YES")
        .contains(value) ? value.replace("*", "") : "UNKNOWN";
  }

  /**
   * Keys are written without JSON escaping; the callers here pass only the fixed bucket names from
   * command, swa and the area list, and the TreeMap yields them sorted.
   */
  static String map(Map<String, Long> value) {
    StringJoiner j = new StringJoiner(",", "{", "}");
    for (Map.Entry<String, Long> e : value.entrySet()) {
      j.add("\"" + e.getKey() + "\":" + e.getValue());
    }
    return j.toString();
  }

  /**
   * Expects columns 1 name, 2 save timestamp, 3 command, 4–7 object/member/access-path/spool
   * counts, 8 compression, 9 save-while-active, 10 private authorities, 11 source library. The
   * name check runs before any counter changes, so a row with a bad name leaves the inventory as
   * it was.
   */
  static void inventoryRow(Inventory inventory, ResultSet r,
                           String library, LocalDateTime now) throws SQLException {
    String name = str(r, 1);
    String command = str(r, 3);
    if (name.isEmpty() || name.length() > 10) throw new SQLException("identity", "75001");
    Timestamp sourceTime = r.getTimestamp(2);
    inventory.files++;
    add(inventory.commands, command(command));
    if (command.isEmpty()) inventory.empty++;
    // An unknown count increments the matching unknown counter instead of adding the -1 marker to
    // the total.
    long[] numbers = {count(r, 4), count(r, 5), count(r, 6), count(r, 7)};
    if (numbers[0] < 0) inventory.unknownObjects++; else inventory.objects = Math.addExact(inventory.objects, numbers[0]);
    if (numbers[1] < 0) inventory.unknownMembers++; else inventory.members = Math.addExact(inventory.members, numbers[1]);
    if (numbers[2] < 0) inventory.unknownPaths++; else inventory.paths = Math.addExact(inventory.paths, numbers[2]);
    if (numbers[3] < 0) inventory.unknownSpooled++; else inventory.spooled = Math.addExact(inventory.spooled, numbers[3]);
    String compressed = str(r, 8);
    if (compressed.equals("YES")) inventory.compressed++;
    else if (compressed.equals("NO")) inventory.uncompressed++;
    else inventory.unknownCompression++;
    add(inventory.swa, swa(str(r, 9)));
    String privateSetting = str(r, 10);
    if (privateSetting.equals("YES")) inventory.privateYes++;
    else if (privateSetting.equals("NO")) inventory.privateNo++;
    else inventory.privateUnknown++;
    String sourceLibrary = str(r, 11);
    if (!sourceLibrary.isEmpty()) inventory.sourceLibraries.add(sourceLibrary);
    // Future dates are excluded from the age and daily counts. With now at noon, a copy saved 45
    // days earlier counts in older30 only, one saved 100 days earlier counts in both older30 and
    // older90, and one saved 3 days earlier goes into its date bucket.
    if (sourceTime == null) inventory.undated++;
    else {
      LocalDateTime time = sourceTime.toLocalDateTime();
      if (time.isAfter(now)) inventory.future++;
      else {
        if (time.isBefore(now.minusDays(30))) inventory.older30++;
        if (time.isBefore(now.minusDays(90))) inventory.older90++;
        // The seven-day boundary is inclusive: a time exactly seven days before now is still
        // bucketed.
        if (!time.isBefore(now.minusDays(7))) {
          long[] day = inventory.days.computeIfAbsent(time.toLocalDate(), x -> new long[5]);
          day[0]++;
          if (numbers[0] < 0) day[3]++; else day[1] = Math.addExact(day[1], numbers[0]);
          if (numbers[1] < 0) day[4]++; else day[2] = Math.addExact(day[2], numbers[1]);
        }
      }
    }
    // Only files with a non-empty command other than SAV are queued in content.
    if (!command.isEmpty() && !command.equals("SAV")) inventory.content.add(new File(library, name));
  }

  /**
   * Emits one object per date in ascending order, because the map is a TreeMap.
   */
  static String days(Map<LocalDate, long[]> days) {
    StringJoiner j = new StringJoiner(",", "[", "]");
    for (Map.Entry<LocalDate, long[]> day : days.entrySet()) {
      long[] c = day.getValue();
      j.add("{\"date\":\"" + day.getKey() + "\",\"availableSaveFiles\":" + c[0]
          + ",\"objectsRepresented\":" + c[1] + ",\"membersRepresented\":" + c[2]
          + ",\"filesWithUnknownObjectCount\":" + c[3]
          + ",\"filesWithUnknownMemberCount\":" + c[4] + "}");
    }
    return j.toString();
  }

  static String inventoryJsonLegacy(Inventory inventory, LocalDateTime now) {
    // The status is SCOPED_CURRENT_INVENTORY only with zero query issues and no limit hit;
    // otherwise it is PARTIAL.
    boolean complete = inventory.issues == 0 && !inventory.limit;
    return "{\"status\":\"" + (complete ? "SCOPED_CURRENT_INVENTORY" : "PARTIAL")
        + "\",\"scope\":\"SAVE_FILES_IN_CURRENT_ALLUSR_LIBRARIES\",\"asOf\":"
        + SaveHistoryDev.time(now)
        + ",\"libraryUnitsRead\":" + inventory.libraryUnits
        + ",\"saveFileContentUnitsRead\":" + inventory.fileUnits
        + ",\"queryIssues\":" + inventory.issues
        + ",\"limitReached\":" + inventory.limit
        + ",\"saveFiles\":" + inventory.files
        + ",\"emptyOrUnknownCommand\":" + inventory.empty
        + ",\"saveDateUnavailable\":" + inventory.undated
        + ",\"futureSaveDates\":" + inventory.future
        + ",\"olderThan30Days\":" + inventory.older30
        + ",\"olderThan90Days\":" + inventory.older90
        + ",\"sourceLibrariesRepresented\":" + inventory.sourceLibraries.size()
        + ",\"objectsRepresented\":" + inventory.objects
        + ",\"membersRepresented\":" + inventory.members
        + ",\"accessPathsRepresented\":" + inventory.paths
        + ",\"spooledFilesRepresented\":" + inventory.spooled
        + ",\"unknownObjectCountFiles\":" + inventory.unknownObjects
        + ",\"unknownMemberCountFiles\":" + inventory.unknownMembers
        + ",\"unknownAccessPathCountFiles\":" + inventory.unknownPaths
        + ",\"unknownSpoolCountFiles\":" + inventory.unknownSpooled
        + ",\"compressed\":" + inventory.compressed
        + ",\"uncompressed\":" + inventory.uncompressed
        + ",\"compressionUnknown\":" + inventory.unknownCompression
        + ",\"privateAuthoritiesIncluded\":" + inventory.privateYes
        + ",\"privateAuthoritiesNotIncluded\":" + inventory.privateNo
        + ",\"privateAuthoritySettingUnknown\":" + inventory.privateUnknown
        + ",\"commands\":" + map(inventory.commands)
        + ",\"saveWhileActive\":" + map(inventory.swa)
        + ",\"availableCopiesBySaveDate\":" + days(inventory.days)
        + ",\"contentObjectRows\":" + inventory.contentRows
        + ",\"representedObjectBytes\":" + inventory.contentBytes
        + ",\"contentRowsWithoutConfirmedData\":" + inventory.noDataRows
        + ",\"contentRowsWithUnknownBytes\":" + inventory.unknownBytes
        + ",\"roundedLargeObjectSizes\":" + inventory.roundedSizes
        + ",\"sizeUnitsUnsupported\":" + inventory.objectSizeUnavailable
        + ",\"byteBasis\":\"SOURCE_OBJECT_SIZES_IN_CURRENT_SAVE_FILE_COPIES_NOT_MEDIA_BYTES\""
        + ",\"historyCoverage\":\"CURRENT_CONTENTS_ONLY_OVERWRITTEN_OR_DELETED_COPIES_ABSENT\""
        + ",\"copyIndependence\":\"NOT_VERIFIED\",\"restoreUsability\":\"NOT_TESTED\"}";
  }

  static void contents(Connection c, File file, Inventory inventory) throws SQLException {
    // Save-file contents are not read.
  }

  static String brms(Connection c, LocalDateTime now) throws SQLException {
    // If any of the three needed columns is absent, the query is skipped and SERVICE_NOT_AVAILABLE
    // is returned.
    Set<String> cols = columns(c, "QUSRBRM", "BRMS_LOG_INFO");
    if (!cols.containsAll(Arrays.asList("MESSAGE_TIMESTAMP", "MESSAGE_SEVERITY", "AREA")))
      return "{\"status\":\"SERVICE_NOT_AVAILABLE\"}";
    long rows = 0;
    long high = 0;
    long severityUnknown = 0;
    boolean limit = false;
    TreeMap<String, Long> areas = new TreeMap<>();
    Map<LocalDate, Long> by = new TreeMap<>();
    try (PreparedStatement s = c.prepareStatement(
        "SELECT MESSAGE_TIMESTAMP,MESSAGE_SEVERITY,AREA FROM QUSRBRM.BRMS_LOG_INFO "
        + "WHERE MESSAGE_TIMESTAMP>=? AND MESSAGE_TIMESTAMP<?")) {
      s.setQueryTimeout(0);
      // The window is half-open, [now minus 7 days, now).
      s.setTimestamp(1, Timestamp.valueOf(now.minusDays(7)));
      s.setTimestamp(2, Timestamp.valueOf(now));
      try (ResultSet r = s.executeQuery()) {
        while (r.next()) {
          // Past 50000 rows, the loop keeps draining the cursor without counting, so messages
          // stays at 50000 and the status becomes PARTIAL.
          if (rows >= 50000) {
            limit = true;
            continue;
          }
          rows++;
          Timestamp sourceTime = r.getTimestamp(1);
          // A row with a null timestamp still counts in messages, severities and areas, but not in
          // messagesByDay.
          if (sourceTime != null) {
            by.put(sourceTime.toLocalDateTime().toLocalDate(),
                by.getOrDefault(sourceTime.toLocalDateTime().toLocalDate(), 0L) + 1);
          }
          // getInt returns 0 for NULL, so wasNull is what separates unknown severity from severity
          // 0; 30 or more counts as high.
          int severity = r.getInt(2);
          if (r.wasNull()) severityUnknown++;
          else if (severity >= 30) high++;
          String area = str(r, 3);
          if (!Arrays.asList("ARCHIVE", "BACKUP", "ENTERPRISE", "MAINTENANCE", "MEDIA", "MIGRATION",
              "RECOVERY", "RETRIEVE", "SECURITY").contains(area)) area = "UNCLASSIFIED";
          add(areas, area);
        }
        // A reported warning also marks the result PARTIAL instead of failing it.
        if (SaveHistoryDev.warning(s, r)) limit = true;
      }
    }
    StringJoiner days = new StringJoiner(",", "[", "]");
    for (Map.Entry<LocalDate, Long> e : by.entrySet()) {
      days.add("{\"date\":\"" + e.getKey() + "\",\"logMessages\":" + e.getValue() + "}");
    }
    return "{\"status\":\"" + (limit ? "PARTIAL" : "OBSERVATION_WINDOW_READ")
        + "\",\"start\":" + SaveHistoryDev.time(now.minusDays(7))
        + ",\"endExclusive\":" + SaveHistoryDev.time(now)
        + ",\"messages\":" + rows
        + ",\"severity30OrHigher\":" + high
        + ",\"severityUnknown\":" + severityUnknown
        + ",\"areas\":" + map(areas)
        + ",\"messagesByDay\":" + days
        + ",\"severityMeaning\":\"MESSAGES_REQUIRING_REVIEW_NOT_FAILED_BACKUP_COUNT\""
        + ",\"retentionCoverage\":\"UNVERIFIED\"}";
  }

  /**
   * Splits raw into 50-character records; characters 0–13 are a timestamp parsed with
   * SaveHistoryDev.FORMAT and 15–24 a phase name. Blank records are skipped, "********" becomes
   * FINISH and unlisted names become AUXILIARY. The result of SaveHistoryDev.parse is discarded;
   * only an exception from it affects the outcome.
   */
  static String phaseMarkers(String raw) {
    SaveHistoryDev.parse(raw);
    StringJoiner j = new StringJoiner(",",
        "{\"status\":\"STEP_TIMESTAMPS_OBSERVED\",\"meaning\":"
        + "\"RECORDED_PHASE_MARKERS_NOT_INDIVIDUALLY_MEASURED_COMMAND_RUNTIMES\",\"entries\":[",
        "]}");
    if (raw != null) for (int o = 0; o < raw.length(); o += 50) {
      String e = raw.substring(o, Math.min(o + 50, raw.length()));
      if (e.trim().isEmpty()) continue;
      LocalDateTime time = LocalDateTime.parse(e.substring(0, 14), SaveHistoryDev.FORMAT);
      String phase = e.substring(15, 25).trim();
      if (phase.equals("********")) phase = "FINISH";
      else if (!Arrays.asList("SAVSYS", "SAVLIB", "SAVDLO", "SAV", "SAVIASPS",
          "SAVSECDTA", "SAVCFG", "SAVSYSINF", "ENDSBS").contains(phase)) phase = "AUXILIARY";
      j.add("{\"at\":" + SaveHistoryDev.time(time) + ",\"phase\":\"" + phase + "\"}");
    }
    return j.toString();
  }

  /**
   * Reads data area QSRSAV21 in QUSRSYS. No row gives NOT_OBSERVED, a second row or a warning
   * throws, and an IllegalArgumentException from phaseMarkers gives FORMAT_REVIEW_REQUIRED.
   */
  static String phases(Connection c) throws SQLException {
    try (PreparedStatement s = c.prepareStatement(
        "SELECT DATA_AREA_VALUE FROM TABLE(QSYS2.DATA_AREA_INFO(DATA_AREA_NAME=>'QSRSAV21',"
        + "DATA_AREA_LIBRARY=>'QUSRSYS',IGNORE_ERRORS=>'NO')) D")) {
      s.setQueryTimeout(0);
      try (ResultSet r = s.executeQuery()) {
        if (!r.next()) return "{\"status\":\"NOT_OBSERVED\"}";
        String value = r.getString(1);
        if (SaveHistoryDev.warning(s, r) || r.next()) throw new SQLException("warning", "75001");
        try {
          return phaseMarkers(value);
        } catch (IllegalArgumentException ignored) {
          return "{\"status\":\"FORMAT_REVIEW_REQUIRED\"}";
        }
      }
    }
  }

  static Result read(Connection c) throws Exception {
    return ExtraStatisticsNoSavf.read(c);
  }

  /**
   * Long fields are summed with addExact via reflection; the maps are summed key by key, date rows
   * element by element, and the source libraries and content are appended, so duplicates in
   * content are kept.
   */
  static void merge(Inventory target, Inventory source) throws Exception {
    for (Field f : Inventory.class.getDeclaredFields()) {
      if (f.getType() == long.class) f.setLong(target, Math.addExact(f.getLong(target), f.getLong(source)));
    }
    for (Map.Entry<String, Long> e : source.commands.entrySet()) {
      target.commands.put(e.getKey(), Math.addExact(target.commands.getOrDefault(e.getKey(), 0L), e.getValue()));
    }
    for (Map.Entry<String, Long> e : source.swa.entrySet()) {
      target.swa.put(e.getKey(), Math.addExact(target.swa.getOrDefault(e.getKey(), 0L), e.getValue()));
    }
    for (Map.Entry<LocalDate, long[]> e : source.days.entrySet()) {
      long[] row = target.days.computeIfAbsent(e.getKey(), x -> new long[5]);
      for (int i = 0; i < row.length; i++) row[i] = Math.addExact(row[i], e.getValue()[i]);
    }
    target.sourceLibraries.addAll(source.sourceLibraries);
    target.content.addAll(source.content);
  }

  static String inventoryJson(Inventory inventory, LocalDateTime now) {
    return SavfRuntimeBridge.inventoryJson(inventory, now);
  }
}
