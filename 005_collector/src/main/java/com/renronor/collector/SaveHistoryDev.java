/*
 * Reads save-history evidence from an IBM i system over JDBC and writes it as one JSON summary,
 * but only after the configuration row with CFG_ID=1 carries the DEV identifier. main checks the
 * working directory, takes an exclusive lock there, calls collect and publishes the result through
 * a temporary file. collect assembles the JSON by hand: one marker object per save domain from
 * marker, the option 21 history that parse decodes and historyJson renders, a QHST section from
 * the caller's reader, and extra statistics. An SQL failure in one section becomes a status object
 * from failed, so the rest of the summary is still produced.
 */
package com.renronor.collector;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** DEV aggregate reader for IBM i save history markers. */
public final class SaveHistoryDev {
  /**
   * Both collect overloads throw not_dev unless exactly one configuration row has this value after
   * trimming.
   */
  static final String DEV = "bb9YDWnrg0i3HBFVD9gr";
  /**
   * DOMAINS and NAMES are parallel arrays: index i gives the JSON key DOMAINS[i] and the QSYS data
   * area NAMES[i]. They must keep the same length and order.
   */
  static final String[] DOMAINS = {
    "SECURITY",
    "CONFIGURATION",
    "SYSTEM",
    "ALL_USER_LIBRARIES",
    "IBM_LIBRARIES",
    "NONSYSTEM_LIBRARIES",
    "SYSTEM_INFORMATION"
  };
  static final String[] NAMES = {
    "QSAVUSRPRF",
    "QSAVCFG",
    "QSAVSYS",
    "QSAVALLUSR",
    "QSAVIBM",
    "QSAVLIBALL",
    "QSYSINF"
  };
  /**
   * SAVE_COMMAND values are trimmed before lookup, so a blank or unlisted command is reported as
   * NOT_CLASSIFIED.
   */
  static final Set<String> COMMANDS =
      new HashSet<>(Arrays.asList("SAVSYS", "SAVSECDTA", "SAVCFG", "SAVLIB", "SAVSYSINF"));
  /**
   * STRICT resolution with the uuuu year rejects out-of-range fields such as month 13 or hour 24
   * rather than adjusting them.
   */
  static final DateTimeFormatter FORMAT =
      DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);

  /**
   * The returned text is appended verbatim as the qhst value, so it must already be one JSON
   * value.
   */
  interface QhstReader {
    String read(Connection source) throws Exception;
  }

  static final class Run {
    LocalDateTime start;
    LocalDateTime end;

    Run(LocalDateTime start, LocalDateTime end) {
      this.start = start;
      this.end = end;
    }
  }

  static final class Step {
    LocalDateTime at;
    String name;

    Step(LocalDateTime at, String name) {
      this.at = at;
      this.name = name;
    }
  }

  /**
   * status stays NO_HISTORY when every record was blank; parse sets NOT_OBSERVED for a null value,
   * and OBSERVED or OBSERVED_WITH_GAPS otherwise.
   */
  static final class History {
    String status = "NO_HISTORY";
    List<Run> runs = new ArrayList<>();
    int records;
    int auxiliarySteps;
    int incompleteRuns;
    int orphanEnds;
  }

  /**
   * LocalDateTime.toString never contains quotes, so wrapping it needs no escaping.
   */
  static String time(LocalDateTime value) {
    return value == null ? "null" : "\"" + value.toString() + "\"";
  }

  static String stamp(Timestamp value) {
    return value == null ? "null" : time(value.toLocalDateTime());
  }

  /**
   * The SQLSTATE is kept only if it is five alphanumerics, so it can go into a JSON string
   * unescaped; any other value becomes SQL_ERROR.
   */
  static String code(SQLException e) {
    String state = e.getSQLState();
    return state == null || !state.matches("[A-Za-z0-9]{5}") ? "SQL_ERROR" : state;
  }

  static boolean warning(PreparedStatement statement, ResultSet results)
      throws SQLException {
    return statement.getWarnings() != null || results.getWarnings() != null;
  }

  /**
   * Each 50-character record holds a 14-digit timestamp in columns 0-13 and a step name in columns
   * 15-24. Each SAVSYS is paired with the next end marker in time order. A malformed record, a
   * year before 1900, a pair longer than seven days or more than five runs throws
   * IllegalArgumentException, and readHistory turns that into FORMAT_REVIEW_REQUIRED.
   */
  static History parse(String value) {
    History history = new History();
    if (value == null) {
      history.status = "NOT_OBSERVED";
      return history;
    }
    // 2000 characters is 40 full records of 50 characters.
    if (value.length() > 2_000) {
      throw new IllegalArgumentException("shape");
    }
    List<Step> steps = new ArrayList<>();
    for (int offset = 0; offset < value.length(); offset += 50) {
      // The last chunk may be short; a 120-character value gives chunks 0-49, 50-99 and 100-119.
      String line = value.substring(offset, Math.min(offset + 50, value.length()));
      if (line.trim().isEmpty()) {
        continue;
      }
      // The 25-character minimum keeps substring(15, 25) below in range.
      if (line.length() < 25 || !line.substring(0, 14).matches("[0-9]{14}")) {
        throw new IllegalArgumentException("shape");
      }
      LocalDateTime at;
      try {
        at = LocalDateTime.parse(line.substring(0, 14), FORMAT);
      } catch (DateTimeException e) {
        throw new IllegalArgumentException("date");
      }
      if (at.getYear() < 1_900) {
        throw new IllegalArgumentException("year");
      }
      String name = line.substring(15, 25).trim();
      if (name.isEmpty()) {
        throw new IllegalArgumentException("step");
      }
      // An unrecognised name is counted and renamed AUXILIARY. It still counts as a record but
      // never opens or closes a run.
      if (!Arrays.asList("SAVSYS", "SAVLIB", "SAVDLO", "SAV", "SAVIASPS", "********")
          .contains(name)) {
        history.auxiliarySteps++;
        name = "AUXILIARY";
      }
      steps.add(new Step(at, name));
    }
    history.records = steps.size();
    // Sorting by timestamp makes pairing independent of record order; Collections.sort is stable,
    // so equal timestamps keep their input order.
    Collections.sort(
        steps,
        new Comparator<Step>() {
          public int compare(Step first, Step second) {
            return first.at.compareTo(second.at);
          }
        });
    // open is the start of the unmatched SAVSYS. For SAVSYS 10:00, SAVSYS 11:00 and end 12:00, the
    // second SAVSYS counts one incomplete run and only 11:00-12:00 is recorded.
    LocalDateTime open = null;
    for (Step event : steps) {
      if (event.name.equals("SAVSYS")) {
        if (open != null) {
          history.incompleteRuns++;
        }
        open = event.at;
      } else if (event.name.equals("********")) {
        if (open == null) {
          history.orphanEnds++;
        } else {
          long elapsed = Duration.between(open, event.at).getSeconds();
          // The limit is 7*24*60*60 = 604800 seconds; one longer pair rejects the whole value.
          if (elapsed < 0 || elapsed > 7L * 24L * 60L * 60L) {
            throw new IllegalArgumentException("duration");
          }
          history.runs.add(new Run(open, event.at));
          open = null;
        }
      }
    }
    // A SAVSYS still open after the last step also counts as incomplete.
    if (open != null) {
      history.incompleteRuns++;
    }
    if (history.runs.size() > 5) {
      throw new IllegalArgumentException("runs");
    }
    // With no parsed records the status stays NO_HISTORY.
    if (!steps.isEmpty()) {
      history.status =
          history.incompleteRuns > 0 || history.orphanEnds > 0
              ? "OBSERVED_WITH_GAPS"
              : "OBSERVED";
    }
    return history;
  }

  /**
   * elapsedLocalSeconds is the difference between the two local times; a run from 10:00 to 11:30
   * gives 5400. Every string written is a constant, so nothing is escaped.
   */
  static String historyJson(History history) {
    StringBuilder json =
        new StringBuilder("{\"status\":\"")
            .append(history.status)
            .append(
                "\",\"evidence\":\"MENU_END_MARKER_ONLY\",\"clock\":"
                    + "\"IBM_I_SYSTEM_LOCAL\",\"clockAdjustmentValidated\":false,"
                    + "\"completedRuns\":[");
    for (int i = 0; i < history.runs.size(); i++) {
      Run run = history.runs.get(i);
      if (i > 0) {
        json.append(',');
      }
      json.append("{\"start\":")
          .append(time(run.start))
          .append(",\"end\":")
          .append(time(run.end))
          .append(",\"elapsedLocalSeconds\":")
          .append(Duration.between(run.start, run.end).getSeconds())
          .append('}');
    }
    json.append("],\"recordsObserved\":")
        .append(history.records)
        .append(",\"auxiliaryStepRecords\":")
        .append(history.auxiliarySteps)
        .append(",\"durationBasis\":\"SAVSYS_TO_MENU_END\"")
        .append(",\"incompleteRuns\":")
        .append(history.incompleteRuns)
        .append(",\"orphanEndMarkers\":")
        .append(history.orphanEnds)
        .append(",\"mediaAvailable\":\"NOT_ASSESSED\"")
        .append(",\"restoreUsability\":\"NOT_ASSESSED\"}");
    return json.toString();
  }

  /**
   * Reads the save and restore timestamps and the save command of QSYS data area NAMES[domain]. No
   * row gives NOT_OBSERVED, and a second row throws SQLSTATE 75001, which collect records through
   * failed as FAILED.
   */
  static String marker(Connection source, int domain) throws SQLException {
    try (PreparedStatement statement =
                source.prepareStatement(
                    "SELECT SAVE_TIMESTAMP,RESTORE_TIMESTAMP,SAVE_COMMAND FROM "
                        + "TABLE(QSYS2.OBJECT_STATISTICS('QSYS','*DTAARA',?)) O");
            ) {
      // A JDBC query timeout of 0 means no limit, which matches the FINISH_CURRENT_QUERY policy
      // stated in the summary.
      statement.setQueryTimeout(0);
      statement.setString(1, NAMES[domain]);
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) {
          return "{\"status\":\"NOT_OBSERVED\",\"savedAt\":null,\"restoredAt\":null,"
              + "\"command\":\"NOT_CLASSIFIED\"}";
        }
        Timestamp saved = row.getTimestamp(1);
        Timestamp restored = row.getTimestamp(2);
        String rawCommand = row.getString(3);
        String command = rawCommand == null ? "NOT_CLASSIFIED" : rawCommand.trim();
        if (!COMMANDS.contains(command)) {
          command = "NOT_CLASSIFIED";
        }
        boolean warning = warning(statement, row);
        if (row.next()) {
          throw new SQLException("multiple_rows", "75001");
        }
        // Any warning wins, then a missing save time. A restore at or after the save gives
        // RESTORED_HISTORY, and a restore before it still gives RECORDED_SAVE_INDICATOR.
        String status =
            warning
                ? "WARNING"
                : saved == null
                    ? "NO_RECORDED_SAVE"
                    : restored != null && !restored.before(saved)
                        ? "RESTORED_HISTORY"
                        : "RECORDED_SAVE_INDICATOR";
        return "{\"status\":\""
            + status
            + "\",\"savedAt\":"
            + stamp(saved)
            + ",\"restoredAt\":"
            + stamp(restored)
            + ",\"command\":\""
            + command
            + "\"}";
      }
    }
  }

  /**
   * No row and warnings each give a status-only object, and so does a parse rejection, which never
   * returns record content. A second row or an SQL error reaches collect as SQLException.
   */
  static String readHistory(Connection source) throws SQLException {
    try (PreparedStatement statement =
                source.prepareStatement(
                    "SELECT DATA_AREA_VALUE FROM TABLE(QSYS2.DATA_AREA_INFO("
                        + "DATA_AREA_NAME=>'QSRSAV21',DATA_AREA_LIBRARY=>'QUSRSYS',"
                        + "IGNORE_ERRORS=>'NO')) D");
            ) {
      statement.setQueryTimeout(0);
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) {
          return "{\"status\":\"NOT_OBSERVED\"}";
        }
        String value = row.getString(1);
        if (warning(statement, row)) {
          return "{\"status\":\"WARNING\"}";
        }
        if (row.next()) {
          throw new SQLException("multiple_rows", "75001");
        }
        try {
          return historyJson(parse(value));
        } catch (IllegalArgumentException ignored) {
          return "{\"status\":\"FORMAT_REVIEW_REQUIRED\"}";
        }
      }
    }
  }

  /**
   * The state comes from code, so an unusable SQLSTATE appears as SQL_ERROR with status FAILED.
   */
  static String failed(SQLException e) {
    String state = code(e);
    String status =
        Arrays.asList("42703", "42884", "42704").contains(state)
            ? "UNAVAILABLE_OR_UNSUPPORTED"
            : "FAILED";
    return "{\"status\":\"" + status + "\",\"sqlState\":\"" + state + "\"}";
  }

  /**
   * An SQL failure while reading ExtraStatistics is replaced by a failed status object. The
   * libraries of whichever result is kept feed the QHST reader for the two-argument collect.
   */
  static String collect(Connection source) throws Exception {
    try (PreparedStatement statement =
            source.prepareStatement(
                "SELECT LPAR_ID FROM PMIAGENT.PMICFG WHERE CFG_ID=1");
        ResultSet identity = statement.executeQuery()) {
      // Exactly one row with the DEV value is required; no row, another value or a second row
      // stops collection.
      if (!identity.next()
          || !DEV.equals(identity.getString(1).trim())
          || identity.next()) {
        throw new IllegalStateException("not_dev");
      }
    }
    ExtraStatistics.Result statistics;
    try {
      statistics = ExtraStatistics.read(source);
    } catch (SQLException e) {
      statistics = new ExtraStatistics.Result();
      statistics.json = failed(e);
    }
    // The lambda can capture only effectively final locals, and statistics is assigned in two
    // branches.
    final ExtraStatistics.Result captured = statistics;
    String summary =
        collect(source, connection -> BackupHistory.read(connection, captured.libraries));
    // Append the additional statistics inside the closing brace of the summary object.
    return summary.substring(0, summary.length() - 1)
        + ",\"additionalStatistics\":"
        + statistics.json
        + "}";
  }

  /**
   * Marker and option21 SQL failures become failed entries in place, but any exception from
   * qhst.read propagates and stops the summary.
   */
  static String collect(Connection source, QhstReader qhst) throws Exception {
    try (PreparedStatement statement =
            source.prepareStatement(
                "SELECT LPAR_ID FROM PMIAGENT.PMICFG WHERE CFG_ID=1");
        ResultSet identity = statement.executeQuery()) {
      if (!identity.next()
          || !DEV.equals(identity.getString(1).trim())
          || identity.next()) {
        throw new IllegalStateException("not_dev");
      }
    }
    StringBuilder json =
        new StringBuilder(
            "{\"schemaVersion\":1,\"mode\":\"DEV_BACKUP_STATISTICS_READ\","
                + "\"clock\":\"IBM_I_SYSTEM_LOCAL\",\"authorityCoverage\":"
                + "\"UNVERIFIED\",\"protection\":\"NOT_VERIFIED\","
                + "\"queryCancellationPolicy\":\"FINISH_CURRENT_QUERY\","
                + "\"markers\":{");
    for (int i = 0; i < DOMAINS.length; i++) {
      if (i > 0) {
        json.append(',');
      }
      json.append('"').append(DOMAINS[i]).append("\":");
      try {
        json.append(marker(source, i));
      } catch (SQLException e) {
        json.append(failed(e));
      }
    }
    json.append("},\"option21\":");
    try {
      json.append(readHistory(source));
    } catch (SQLException e) {
      json.append(failed(e));
    }
    // The final brace closes the top-level object; collect(Connection) drops this last character
    // to add a field.
    json.append(",\"qhst\":").append(qhst.read(source))
        .append(
            ",\"option22\":{\"status\":\"NOT_ASSESSED\"},"
                + "\"option23\":{\"status\":\"NOT_ASSESSED\"},"
                + "\"nightlyDurationEstimate\":{\"status\":"
                + "\"COMPARABLE_CYCLES_REQUIRED\"},"
                + "\"backupSize\":{\"status\":\"NOT_COLLECTED\"},"
                + "\"librariesSaved\":{\"status\":\"NOT_COLLECTED\"}}");
    return json.toString();
  }

  /**
   * Exits 0 after the READY line, or 3 after the STOP line for any exception; no exception detail
   * is printed.
   */
  public static void main(String[] arguments) {
    int exit = 0;
    try {
      // Only an existing, non-symlink directory whose path matches this /tmp naming pattern is
      // accepted.
      if (arguments.length != 1
          || !arguments[0].matches(
              "/tmp/pmi-backup-statistics-dev-[0-9]{8}T[0-9]{6}Z-[0-9]+")) {
        throw new IllegalArgumentException("directory");
      }
      Path directory = Paths.get(arguments[0]);
      if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory)) {
        throw new IllegalArgumentException("directory");
      }
      // tryLock returns null when another program holds the lock, so a concurrent run stops with
      // busy instead of waiting.
      try (FileChannel held =
              FileChannel.open(
                  directory.resolve("private-lock"),
                  StandardOpenOption.CREATE,
                  StandardOpenOption.WRITE);
          FileLock lock = held.tryLock()) {
        if (lock == null) {
          throw new IllegalStateException("busy");
        }
        try (Connection source = Main.local()) {
          String json = collect(source);
          // Readers see either the old summary.json or the complete new one; ATOMIC_MOVE throws
          // rather than falling back to a copy.
          Path temporary = directory.resolve("summary.tmp");
          Files.write(temporary, Collections.singleton(json));
          Files.move(
              temporary,
              directory.resolve("summary.json"),
              StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE);
        }
      }
      System.out.println("PMI_SAVE_HISTORY_DEV_AGGREGATE_READY");
    } catch (Exception ignored) {
      exit = 3;
      System.out.println("PMI_SAVE_HISTORY_DEV_STOP:READ_REVIEW_REQUIRED");
    }
    System.exit(exit);
  }
}
