/*
 * Gathers backup evidence through SELECT queries in resumable units and writes a JSON summary of
 * it. main checks the private output directory and a file lock, and confirms that PMIAGENT.PMICFG
 * reports DEV. With --start it records a seven-day history window and the user library list; with
 * --resume it reloads the saved checkpoint. Work then runs as keyed units in a fixed order: one
 * per library, one per discovered save file, 28 history slices and one load sample. Each unit's
 * Result goes into the shared State and is saved to disk before the next unit starts, so a later
 * run skips every unit already recorded as non-failed.
 */
package com.renronor.collector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

public final class RecoveryBackupDev {
  /**
   * Multiplied by the six hours that slice() adds per index, 28 slices give 168 hours, which
   * matches the seven days that window() subtracts.
   */
  static final int HISTORY_SLICES = 28;
  /**
   * Written into new state as "lpar" and required again by load() and by the PMICFG check in main,
   * so a checkpoint is only accepted on the partition that created it.
   */
  static final String DEV = "bb9YDWnrg0i3HBFVD9gr";
  /**
   * Each id becomes one SUM column in history(), so a history Result holds 17 counts in this
   * order.
   */
  static final String[] IDS = {"CPC3702","CPF3772","CPC3701","CPC3707","CPC3722","CPC3704","CPF3751","CPF3763","CPF3770","CPF3771","CPF3777","CPC9410","CPF9410","CPF902E","CPC370C","CPF3837","CPC2356"};

  /**
   * Single mutable store shared by every unit; all keys, results and discovered names live here
   * and are persisted as one properties file.
   */
  static final class State { Properties p = new Properties(); }
  static final class Result {
    final String status, code; final long[] counts;
    Result(String status, String code, long... counts) {
      this.status = status; this.code = code; this.counts = counts;
      // A failed() Result has an empty counts array and passes; any negative count throws, which
      // also makes a tampered checkpoint fail in get().
      for (long count : counts) if (count < 0) throw new IllegalArgumentException("invalid_counts");
    }
  }

  static String errorCode(Exception e) {
    if (e instanceof SQLException) { SQLException s = (SQLException) e;
      // A five-character alphanumeric SQLState is kept, anything else becomes SQL_ERROR; the
      // internal "missing_aggregate" exception yields "75001:0".
      String state = s.getSQLState(); return (state != null && state.matches("[A-Za-z0-9]{5}") ? state : "SQL_ERROR") + ":" + s.getErrorCode(); }
    return "LOCAL_ERROR";
  }
  /**
   * Carries no counts, so summary() and coverage() only ever read its status.
   */
  static Result failed(Exception e) { return new Result("FAILED", errorCode(e)); }
  static void put(State state, String key, Result result) {
    // Stored as three properties per key, e.g. "history3.status", "history3.code" and
    // "history3.counts".
    state.p.setProperty(key + ".status", result.status); state.p.setProperty(key + ".code", result.code);
    StringJoiner joiner = new StringJoiner(",");
    for (long count : result.counts) joiner.add(Long.toString(count));
    // Counts are written as e.g. "4,0,1"; a Result with no counts stores an empty string, which
    // get() reads back as a zero-length array.
    state.p.setProperty(key + ".counts", joiner.toString());
  }
  static Result get(State state, String key) {
    // A missing status means the unit has never run; callers treat null as pending.
    String status = state.p.getProperty(key + ".status"); if (status == null) return null;
    String code = state.p.getProperty(key + ".code", "NONE"), value = state.p.getProperty(key + ".counts", "");
    // Whitelists status and code so a modified file cannot inject arbitrary text; accepted codes
    // contain only letters, digits, underscores, a colon and an optional minus sign, which lets
    // resultJson() append them without escaping.
    if (!Arrays.asList("OBSERVED", "WARNING", "FAILED", "UNSUPPORTED").contains(status)
        || (!code.equals("NONE") && !code.equals("MISSING_CAPABILITY") && !code.equals("LOCAL_ERROR")
          && !code.equals("SQL_WARNING") && !code.matches("[A-Za-z0-9_]{5,12}:-?[0-9]+")))
      throw new IllegalArgumentException("invalid_state");
    String[] parts = value.isEmpty() ? new String[0] : value.split(",");
    // The widest Result written here has 17 counts, so 25 leaves headroom while bounding the
    // parsed array.
    if (parts.length > 25) throw new IllegalArgumentException("invalid_state");
    long[] counts = new long[parts.length];
    // A non-numeric entry throws NumberFormatException, and a negative one is rejected by the
    // Result constructor.
    for (int i = 0; i < parts.length; i++) counts[i] = Long.parseLong(parts[i]);
    return new Result(status, code, counts);
  }
  /**
   * FAILED results count as not done, so unit() retries them on the next run.
   */
  static boolean done(State state, String key) { Result r = get(state, key); return r != null && !r.status.equals("FAILED"); }
  static String coverage(State state) {
    // Zero libraries means discovery never completed, so nothing can be judged yet.
    int libraries = Integer.parseInt(state.p.getProperty("libraries", "0")); if (libraries == 0) return "PARTIAL";
    // Unit keys are built in the same order main runs them: discovery, content, history, load.
    List<String> units = new ArrayList<>(); for (int i = 0; i < libraries; i++) units.add("discovery" + i);
    int summaries = Integer.parseInt(state.p.getProperty("saveFiles", "0")); for (int i = 0; i < summaries; i++) units.add("content" + i);
    for (int i = 0; i < HISTORY_SLICES; i++) units.add("history" + i); units.add("load");
    boolean warning = false;
    // Checks stop at the first decisive unit, so a pending unit earlier in the order reports
    // PARTIAL even when a later one failed; all units OBSERVED except one WARNING gives
    // COMPLETED_WITH_WARNINGS.
    for (String unit : units) { Result r = get(state, unit); if (r == null) return "PARTIAL";
      if (r.status.equals("FAILED")) return "FAILED"; if (r.status.equals("UNSUPPORTED")) return "PARTIAL_UNSUPPORTED"; warning |= r.status.equals("WARNING"); }
    return warning ? "COMPLETED_WITH_WARNINGS" : "SCOPED_OBSERVATIONS_FINISHED";
  }

  static void save(Path directory, State state) throws Exception {
    // The temp file is created in the same directory so the move below is a rename on one file
    // system.
    Path output = directory.resolve("private-state.properties"), temp = Files.createTempFile(directory, "private-", ".part");
    try {
      // Permissions are narrowed before any state is written to the file.
      Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
      try (OutputStream out = Files.newOutputStream(temp)) { state.p.store(out, null); }
      // Forces the written bytes and metadata to disk before the rename, so a crash leaves either
      // the old checkpoint or the complete new one.
      try (FileChannel c = FileChannel.open(temp, StandardOpenOption.WRITE)) { c.force(true); }
      Files.move(temp, output, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally { Files.deleteIfExists(temp); }
  }
  static State load(Path directory) throws Exception {
    Path state = directory.resolve("private-state.properties");
    // A missing file makes Files.size throw, which main reports as LOCAL_ERROR.
    if (Files.isSymbolicLink(state) || Files.size(state) > 1_000_000) throw new IOException("invalid_state");
    State loaded = new State(); try (InputStream in = Files.newInputStream(state)) { loaded.p.load(in); }
    // Rejects checkpoints with another version marker or partition value before any of their keys
    // are used.
    if (!"021B2".equals(loaded.p.getProperty("version")) || !DEV.equals(loaded.p.getProperty("lpar"))) throw new IOException("invalid_state");
    return loaded;
  }

  static Set<String> columns(Connection connection, String table) throws SQLException {
    Set<String> result = new HashSet<>();
    // Lists the columns of a QSYS2 catalog table so callers can detect whether a view offers the
    // columns they query.
    try (PreparedStatement s = connection.prepareStatement("SELECT COLUMN_NAME FROM QSYS2.SYSCOLUMNS WHERE TABLE_SCHEMA='QSYS2' AND TABLE_NAME=?")) {
      s.setQueryTimeout(0); s.setString(1, table);
      try (ResultSet r = s.executeQuery()) { while (r.next()) result.add(r.getString(1).trim()); }
      // Any warning on the catalog query is treated as an unreliable answer and fails the caller's
      // unit.
      if (s.getWarnings() != null) throw new SQLException("catalog_warning", "75001");
    }
    return result;
  }
  static boolean has(Connection connection, String table, String... names) throws SQLException {
    // True only when every requested name is present; a missing table yields an empty set and
    // therefore false.
    return columns(connection, table).containsAll(Arrays.asList(names));
  }
  /**
   * Runs one aggregate query and turns its single row into a Result, one count per column.
   */
  static Result count(Connection connection, String sql, String... parameters) throws SQLException {
    try (PreparedStatement s = connection.prepareStatement(sql)) {
      s.setQueryTimeout(0); for (int i = 0; i < parameters.length; i++) s.setString(i + 1, parameters[i]);
      try (ResultSet r = s.executeQuery()) {
        // The query must return exactly one row, every value non-null and non-negative; otherwise
        // the unit fails with SQLState 75001.
        if (!r.next()) throw new SQLException("missing_aggregate", "75001");
        int width = r.getMetaData().getColumnCount(); long[] values = new long[width];
        for (int i = 0; i < width; i++) { values[i] = r.getLong(i + 1); if (r.wasNull() || values[i] < 0) throw new SQLException("invalid_aggregate", "75001"); }
        if (r.next()) throw new SQLException("multiple_aggregates", "75001");
        // Statement warnings downgrade the result to WARNING/SQL_WARNING without discarding the
        // counts.
        return new Result(s.getWarnings() == null ? "OBSERVED" : "WARNING", s.getWarnings() == null ? "NONE" : "SQL_WARNING", values);
      }
    }
  }
  static void discoverLibraries(Connection connection, State state) throws Exception {
    List<String> libraries = new ArrayList<>();
    // ORDER BY keeps library indexes stable, so the keys "library.N" and "discoveryN" match the
    // same library between runs.
    try (PreparedStatement s = connection.prepareStatement("SELECT OBJNAME FROM TABLE(QSYS2.OBJECT_STATISTICS('*ALLUSR','*LIB')) O ORDER BY OBJNAME")) {
      s.setQueryTimeout(0); try (ResultSet r = s.executeQuery()) {
        // Blank names, or more than 10,000 libraries, abort discovery rather than record a partial
        // scope.
        while (r.next()) { String value = r.getString(1); if (value == null || value.trim().isEmpty() || libraries.size() >= 10_000) throw new SQLException("invalid_scope", "75001"); libraries.add(value.trim()); }
        if (s.getWarnings() != null) throw new SQLException("scope_warning", "75001");
      }
    }
    if (libraries.isEmpty()) throw new SQLException("unknown_scope", "75001");
    // Libraries are stored as "library.0" onward, and the count goes under "libraries", which
    // coverage(), summary() and main read.
    for (int i = 0; i < libraries.size(); i++) state.p.setProperty("library." + i, libraries.get(i));
    state.p.setProperty("libraries", Integer.toString(libraries.size()));
  }
  static Result discoverLibrary(Connection connection, State state, String library) throws Exception {
    // Views lacking any needed column yield UNSUPPORTED, which coverage() reports as
    // PARTIAL_UNSUPPORTED.
    if (!has(connection, "SAVE_FILE_INFO", "SAVE_FILE", "SAVE_FILE_LIBRARY", "LIBRARY_NAME", "SAVE_TIMESTAMP", "SAVE_COMMAND", "OBJECTS_SAVED", "MEMBERS_SAVED")) return new Result("UNSUPPORTED", "MISSING_CAPABILITY");
    Set<String> names = new LinkedHashSet<>(); long rows=0,objectSum=0,memberSum=0,unknownTimestamps=0,savlib=0,savchgobj=0,otherCommands=0;
    // Fetching 5,001 rows lets the loop detect that a library holds more than 5,000 save file rows
    // without reading them all.
    try (PreparedStatement s = connection.prepareStatement("SELECT SAVE_FILE, SAVE_TIMESTAMP, SAVE_COMMAND, OBJECTS_SAVED, MEMBERS_SAVED FROM QSYS2.SAVE_FILE_INFO WHERE SAVE_FILE_LIBRARY=? ORDER BY SAVE_FILE FETCH FIRST 5001 ROWS ONLY")) {
      s.setQueryTimeout(0); s.setString(1,library); try (ResultSet r = s.executeQuery()) {
        while (r.next()) { rows++; if (rows>5000) throw new SQLException("scope_limit","75002"); String file=r.getString(1); if (file==null||file.trim().isEmpty()||file.trim().length()>10) throw new SQLException("invalid_name","75001"); names.add(file.trim()); Timestamp stamp=r.getTimestamp(2); String command=r.getString(3); if(stamp==null)unknownTimestamps++; if("SAVLIB".equals(command==null?null:command.trim()))savlib++; else if("SAVCHGOBJ".equals(command==null?null:command.trim()))savchgobj++; else otherCommands++;
          // Math.addExact throws ArithmeticException on overflow, which unit() records as a
          // LOCAL_ERROR failure.
          long objects=r.getLong(4); if(r.wasNull()||objects<0)throw new SQLException("invalid_count","75001"); objectSum=Math.addExact(objectSum,objects); long members=r.getLong(5); if(r.wasNull()||members<0)throw new SQLException("invalid_count","75001"); memberSum=Math.addExact(memberSum,members); }
        // Names are appended to state only after the whole query succeeded, so a failed library
        // adds no save files.
        if (s.getWarnings()!=null) throw new SQLException("save_info_warning", "75001"); } }
    // "saveFiles" is a running index across all libraries; each library appends after the entries
    // of earlier ones.
    int saveCount = Integer.parseInt(state.p.getProperty("saveFiles", "0"));
    // Caps the global save file list at 50,000, the same bound main checks before the content
    // loop.
    if (saveCount + names.size() > 50_000) throw new SQLException("scope_limit", "75002");
    // Duplicate names within a library were merged by the LinkedHashSet, so rows may exceed the
    // number of names appended.
    for (String name : names) { state.p.setProperty("saveName." + saveCount, name); state.p.setProperty("saveLibrary." + saveCount, library); saveCount++; } state.p.setProperty("saveFiles", Integer.toString(saveCount));
    // Eight counts in this order are summed position by position in summary().
    return new Result("OBSERVED","NONE",rows,objectSum,memberSum,unknownTimestamps,savlib,savchgobj,otherCommands,names.size());
  }
  static Result contents(Connection connection, String library, String name) throws Exception {
    // Yields three counts for one save file: objects listed, objects with no save timestamp, and
    // objects whose library is PMIAGENT.
    String sql = "SELECT COUNT(*), COALESCE(SUM(CASE WHEN SAVE_TIMESTAMP IS NULL THEN 1 ELSE 0 END),0), "
      + "COALESCE(SUM(CASE WHEN LIBRARY_NAME='PMIAGENT' THEN 1 ELSE 0 END),0) FROM TABLE("
      + "QSYS2.SAVE_FILE_OBJECTS(SAVE_FILE=>?, SAVE_FILE_LIBRARY=>?, DETAILED_INFO=>'NONE', IGNORE_ERRORS=>'NO')) S";
    // Parameters are bound in order: the save file name, then its library.
    return count(connection, sql, name, library);
  }
  static Result history(Connection connection, String start, String end) throws Exception {
    StringJoiner columns = new StringJoiner(",");
    // Builds one zero-defaulted column per message id; the ids are constants, not user input.
    for (String id : IDS) columns.add("COALESCE(SUM(CASE WHEN MESSAGE_ID='" + id + "' THEN 1 ELSE 0 END),0)");
    // start and end are bound twice, once for the table function's range and once for the
    // half-open filter, so a message at the end time falls in the next slice only.
    return count(connection, "SELECT " + columns + " FROM TABLE(QSYS2.HISTORY_LOG_INFO(START_TIME=>CAST(? AS TIMESTAMP), END_TIME=>CAST(? AS TIMESTAMP)))"
      + " H WHERE MESSAGE_TIMESTAMP>=CAST(? AS TIMESTAMP) AND MESSAGE_TIMESTAMP<CAST(? AS TIMESTAMP)", start, end, start, end);
  }
  static long[] loadSample(Connection connection, String view) throws Exception {
    // view is one of two literal names chosen in loadEvidence(), never external text.
    try (PreparedStatement s = connection.prepareStatement("SELECT TOTAL_CPU_TIME, ELAPSED_TIME, DECIMAL(ELAPSED_CPU_USED,9,2)*100 FROM QSYS2." + view)) {
      s.setQueryTimeout(0); try (ResultSet r = s.executeQuery()) { if (!r.next()) throw new SQLException("missing_load", "75001");
        // ELAPSED_CPU_USED is multiplied by 100 so two decimals survive getLong; 12.34 becomes
        // 1234.
        long[] row = new long[3]; for (int i = 0; i < 3; i++) { row[i] = r.getLong(i + 1); if (r.wasNull() || row[i] < 0) throw new SQLException("unknown_load", "75001"); }
        if (s.getWarnings() != null) throw new SQLException("load_warning", "75001"); return row; } }
  }
  static Result loadEvidence(Connection connection) throws Exception {
    // Prefers the BASIC view when it has all three columns, otherwise falls back to
    // SYSTEM_STATUS_INFO and checks it the same way.
    String view = has(connection, "SYSTEM_STATUS_INFO_BASIC", "TOTAL_CPU_TIME", "ELAPSED_TIME", "ELAPSED_CPU_USED") ? "SYSTEM_STATUS_INFO_BASIC" : "SYSTEM_STATUS_INFO";
    if (!has(connection, view, "TOTAL_CPU_TIME", "ELAPSED_TIME", "ELAPSED_CPU_USED")) return new Result("UNSUPPORTED", "MISSING_CAPABILITY");
    // Takes two samples about one second apart and measures the real gap with nanoTime, since
    // sleep can overrun.
    long[] first = loadSample(connection, view); long started = System.nanoTime(); Thread.sleep(1_000);
    long[] second = loadSample(connection, view); long elapsedMillis = (System.nanoTime() - started) / 1_000_000;
    // A lower second value means the counters restarted, so the difference would be meaningless.
    if (second[0] < first[0] || second[1] < first[1]) throw new SQLException("counter_reset", "75001");
    // Values are CPU time delta, measured milliseconds, second ELAPSED_TIME, scaled CPU use, and 1
    // when the BASIC view was used.
    return new Result("OBSERVED", "NONE", second[0] - first[0], elapsedMillis, second[1], second[2], view.equals("SYSTEM_STATUS_INFO_BASIC") ? 1 : 0);
  }

  static String resultJson(Result result) {
    // Units that never ran show as PENDING.
    if (result == null) return "{\"status\":\"PENDING\"}";
    StringBuilder b = new StringBuilder("{\"status\":\"").append(result.status).append("\",\"code\":\"")
      .append(result.code).append("\",\"values\":[");
    for (int i = 0; i < result.counts.length; i++) { if (i > 0) b.append(','); b.append(result.counts[i]); }
    return b.append("]}").toString();
  }
  static String summary(State state) {
    StringBuilder b = new StringBuilder("{\"schemaVersion\":2,\"mode\":\"DEV_READ_ONLY_BACKUP_EVIDENCE\","
      + "\"scope\":\"ENUMERATED_USER_LIBRARIES_SAVE_FILES\",\"coverage\":\"")
      .append(coverage(state)).append("\",\"authorityCoverage\":\"UNVERIFIED\","
      + "\"saveOriginVerified\":false,\"automaticScanEligible\":false,"
      + "\"backupCycleConfirmation\":\"NOT_ESTABLISHED\",\"nextBackupWindow\":\"UNKNOWN\","
      + "\"loadGateQualified\":false,\"historyWindowClock\":\"SYSTEM_LOCAL\",\"queryCancellationPolicy\":\"FINISH_CURRENT_QUERY\",\"saveFileMetadata\":{");
    // totals holds the eight discovery counts in the order discoverLibrary() returns them.
    int libraries = Integer.parseInt(state.p.getProperty("libraries", "0")), observed = 0, failed = 0, unsupported = 0; long[] totals = new long[8];
    for (int i = 0; i < libraries; i++) { Result r = get(state, "discovery" + i); if (r == null) continue;
      // Any status other than FAILED or UNSUPPORTED counts as observed and contributes its counts.
      if (r.status.equals("FAILED")) failed++; else if (r.status.equals("UNSUPPORTED")) unsupported++; else { observed++;
        for (int k = 0; k < 8; k++) totals[k] = Math.addExact(totals[k], r.counts[k]); } }
    b.append("\"plannedLibraries\":").append(libraries).append(",\"observedLibraries\":").append(observed)
      .append(",\"failedLibraries\":").append(failed).append(",\"unsupportedLibraries\":").append(unsupported)
      .append(",\"pendingLibraries\":").append(libraries - observed - failed - unsupported).append(",\"values\":[");
    for (int i = 0; i < 8; i++) { if (i > 0) b.append(','); b.append(totals[i]); }
    b.append("]},\"savedObjectCopies\":{"); long copies=0,unknown=0,agent=0; int saveObserved=0,saveFailed=0,saveWarning=0; int saveSlices=Integer.parseInt(state.p.getProperty("saveFiles","0"));
    // WARNING files are counted both as observed and in saveWarning, so pending subtracts only
    // observed and failed.
    for(int i=0;i<saveSlices;i++){Result r=get(state,"content"+i); if(r==null)continue; if(r.status.equals("FAILED"))saveFailed++; else if(r.status.equals("OBSERVED")||r.status.equals("WARNING")){saveObserved++; copies=Math.addExact(copies,r.counts[0]); unknown=Math.addExact(unknown,r.counts[1]); agent=Math.addExact(agent,r.counts[2]); if(r.status.equals("WARNING"))saveWarning++;}}
    b.append("\"plannedSaveFiles\":").append(saveSlices).append(",\"observedSaveFiles\":").append(saveObserved)
      .append(",\"failedSaveFiles\":").append(saveFailed).append(",\"warningSaveFiles\":").append(saveWarning)
      .append(",\"pendingSaveFiles\":").append(saveSlices-saveObserved-saveFailed).append(",\"copies\":").append(copies)
      .append(",\"unknownSaveTimestamps\":").append(unknown).append(",\"agentLibraryCopies\":").append(agent).append("},\"historySlices\":[");
    // Slices are listed in index order, each as its stored Result or PENDING.
    for (int i = 0; i < HISTORY_SLICES; i++) { if (i > 0) b.append(','); b.append(resultJson(get(state, "history" + i))); }
    b.append("],\"load\":").append(resultJson(get(state, "load")))
      .append(",\"securityCoverage\":\"NOT_ASSESSED\",\"configurationCoverage\":\"NOT_ASSESSED\",\"journalChainCoverage\":\"NOT_ASSESSED\"}");
    return b.toString();
  }
  /**
   * One unit of work; a thrown exception becomes a FAILED result instead of stopping the run.
   */
  interface Unit { Result read() throws Exception; }
  static boolean unit(State state, Path output, String key, Unit unit) throws Exception {
    // Non-failed units recorded earlier are skipped without running their query.
    if (done(state, key)) return true; long started = System.nanoTime(); Result result;
    try { result = unit.read(); } catch (Exception e) { result = failed(e); }
    // The state is saved after every unit, so an interruption loses at most the unit in progress.
    put(state, key, result); save(output, state);
    // Only the status and duration are printed, never library or file names.
    System.out.println("PMI_RECOVERY_BACKUP_UNIT:status=" + result.status + ":elapsedMs=" + (System.nanoTime() - started) / 1_000_000);
    // false stops main's loops, because complete is part of each loop condition.
    return !result.status.equals("FAILED");
  }
  static String[] window(Connection connection) throws SQLException {
    // Both bounds come from the database clock, matching the SYSTEM_LOCAL clock named in the
    // summary.
    try (PreparedStatement s = connection.prepareStatement("SELECT CURRENT TIMESTAMP - 7 DAYS, CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1");
      ResultSet r = s.executeQuery()) {
      if (!r.next()) throw new SQLException("missing_clock", "75001");
      // Stored as Timestamp strings so that slice() can parse them back with Timestamp.valueOf.
      return new String[] { r.getTimestamp(1).toString(), r.getTimestamp(2).toString() };
    }
  }
  static String slice(String started, int index) {
    // Index N starts N*6 hours after the window start, e.g. index 3 adds 18 hours, and slice N+1
    // is slice N's end.
    return Timestamp.valueOf(Timestamp.valueOf(started).toLocalDateTime().plusHours(index * 6L)).toString();
  }

  public static void main(String[] arguments) {
    Path output = null; State state = null; boolean complete = true;
    try {
      // --start and --resume differ only here: start creates fresh state and refuses existing
      // state.
      boolean start = arguments.length == 2 && arguments[0].equals("--start");
      if (arguments.length != 2 || !Arrays.asList("--start", "--resume").contains(arguments[0])) throw new IOException("usage");
      // The directory must be real, not a link, with owner-only rwx------ permissions exactly.
      output = Paths.get(arguments[1]).toAbsolutePath(); if (Files.isSymbolicLink(output) || !Files.isDirectory(output)
        || !Files.getPosixFilePermissions(output).equals(PosixFilePermissions.fromString("rwx------"))) throw new IOException("private_dir");
      Path lockPath = output.resolve("private.lock"); if (Files.isSymbolicLink(lockPath)) throw new IOException("private_lock");
      // tryLock returns null while another process holds the lock, so two runs cannot share one
      // checkpoint.
      try (FileChannel lockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = lockChannel.tryLock()) {
        if (lock == null) throw new IOException("busy");
        Files.setPosixFilePermissions(lockPath, PosixFilePermissions.fromString("rw-------"));
        // An existing checkpoint must be continued with --resume rather than overwritten.
        if (start && Files.exists(output.resolve("private-state.properties"))) throw new IOException("resume_required");
        try (Connection connection = Main.local()) {
        try (PreparedStatement s = connection.prepareStatement("SELECT LPAR_ID FROM PMIAGENT.PMICFG WHERE CFG_ID=1");
          ResultSet r = s.executeQuery()) { if (!r.next() || !DEV.equals(r.getString(1).trim())) throw new IOException("DEV_only"); }
          // Resume loads and validates the saved state before any unit reads it.
          state = arguments[0].equals("--resume") ? load(output) : new State();
          if (start) { String[] bounds = window(connection); state.p.setProperty("version", "021B2"); state.p.setProperty("lpar", DEV);
            // The new state is saved immediately after discovery so a later --resume finds the
            // window and library list.
            state.p.setProperty("historyStart", bounds[0]); state.p.setProperty("historyEnd", bounds[1]); discoverLibraries(connection, state); save(output, state); }
          // Each run works for at most one minute; unfinished units are picked up by --resume.
          State values = state; Path directory = output; long deadline=System.nanoTime()+60_000_000_000L;
          // Bounds match the limit enforced by discoverLibraries(), rejecting a checkpoint outside
          // them.
          int libraries=Integer.parseInt(values.p.getProperty("libraries","0")); if(libraries<1||libraries>10_000) throw new IOException("invalid_state");
          // The lambda copies the loop index into slot, since a lambda cannot capture the changing
          // i.
          for(int i=0; complete&&i<libraries&&System.nanoTime()<deadline; i++) { int slot=i; complete=unit(values,directory,"discovery"+i,()->discoverLibrary(connection,values,values.p.getProperty("library."+slot))); }
          // The save file count is read only after discovery, which may have grown it in this run.
          int contentFiles=Integer.parseInt(values.p.getProperty("saveFiles","0")); if(contentFiles<0||contentFiles>50_000) throw new IOException("invalid_state");
          for (int i = 0; complete && i < contentFiles && System.nanoTime()<deadline; i++) {
            int slot=i; complete&=unit(values,directory,"content"+i,()->contents(connection,values.p.getProperty("saveLibrary."+slot),values.p.getProperty("saveName."+slot)));
          }
          // Six-hour slices starting at the recorded history start.
          for (int i = 0; complete && i < HISTORY_SLICES && System.nanoTime()<deadline; i++) {
            // Both bounds are derived from historyStart, so the 28 slices cover exactly the stored
            // seven-day window.
            int slot=i; complete&=unit(values,directory,"history"+i,()->history(connection,slice(values.p.getProperty("historyStart"),slot),slice(values.p.getProperty("historyStart"),slot+1)));
          }
          if (complete && System.nanoTime()<deadline) complete&=unit(values,directory,"load",()->loadEvidence(connection));
          // summary.json is written even after a failed unit, showing progress so far.
          Files.write(directory.resolve("summary.json"), Collections.singleton(summary(values)));
          System.out.println("PMI_RECOVERY_BACKUP_READY:" + (complete ? "REVIEW_SUMMARY" : "FAILED_UNIT_CHECKPOINTED")); }
      }
    } catch (Exception e) { complete = false; System.out.println("PMI_RECOVERY_BACKUP_STOP:" + errorCode(e));
      // After an error the summary is still attempted from whatever state was built; failures of
      // this write are ignored so the stop message stands.
      try { if (state != null && output != null) Files.write(output.resolve("summary.json"), Collections.singleton(summary(state))); } catch (Exception ignored) {} }
    // Exit status 3 signals an incomplete or failed run; a complete run returns normally.
    if (!complete) System.exit(3);
  }
}
