/*
 * Builds one JSON summary of save-history evidence for a development partition. Both collect
 * overloads first require the single configured LPAR_ID to equal CustomerIdentity.require. The
 * two-argument overload then reads save and restore statistics for seven QSYS data areas, parses
 * the QUSRSYS/QSRSAV21 value into SAVSYS-to-marker runs, and inserts the JSON from a pluggable
 * QHST reader. It ends with fixed NOT_ASSESSED or NOT_COLLECTED placeholders. The one-argument
 * overload also feeds ExtraStatistics libraries to BackupHistory and splices in an
 * additionalStatistics section. main runs this under a file lock in the run directory, publishes
 * summary.json atomically, and reports only a status token and exit code.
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

public final class SaveHistoryDev {
    /**
     * DOMAINS and NAMES are parallel arrays: entry i of DOMAINS becomes the key under markers, and
     * NAMES[i] is the *DTAARA looked up in QSYS for it, so both must keep the same length and
     * order.
     */
    static final String[] DOMAINS = {"SECURITY", "CONFIGURATION", "SYSTEM", "ALL_USER_LIBRARIES", "IBM_LIBRARIES", "NONSYSTEM_LIBRARIES", "SYSTEM_INFORMATION"};
    static final String[] NAMES = {"QSAVUSRPRF", "QSAVCFG", "QSAVSYS", "QSAVALLUSR", "QSAVIBM", "QSAVLIBALL", "QSYSINF"};
    /**
     * Only these trimmed SAVE_COMMAND values are reported as-is; null or anything else becomes
     * NOT_CLASSIFIED.
     */
    static final Set<String> COMMANDS = new HashSet<String>(Arrays.asList("SAVSYS", "SAVSECDTA", "SAVCFG", "SAVLIB", "SAVSYSINF"));
    /**
     * STRICT resolving with the uuuu year rejects impossible values such as month 13 or day 31 of
     * a 30-day month instead of rolling them over; parse maps that failure to "date".
     */
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
        .withResolverStyle(ResolverStyle.STRICT);

    /**
     * The returned text is appended verbatim as the qhst value, so it must be a complete JSON
     * value; its exceptions are not caught by collect.
     */
    interface QhstReader { String read(Connection connection) throws Exception; }

    static final class Step { LocalDateTime at; String name; Step(LocalDateTime at, String name) { this.at = at; this.name = name; } }
    static final class Run { LocalDateTime start; LocalDateTime end; Run(LocalDateTime start, LocalDateTime end) { this.start = start; this.end = end; } }
    /**
     * status stays NO_HISTORY when the data is non-null but every 50-character slot is blank;
     * parse sets NOT_OBSERVED only for null data.
     */
    static final class History { String status = "NO_HISTORY"; int records; int auxiliarySteps; int incompleteRuns; int orphanEnds; List<Run> runs = new ArrayList<Run>(); }

    /**
     * Emits a JSON-ready token: the quoted ISO-8601 text of the value, or the bare literal null.
     */
    static String time(LocalDateTime value) { return value == null ? "null" : "\"" + value.toString() + "\""; }
    static String stamp(Timestamp value) { return value == null ? "null" : time(value.toLocalDateTime()); }
    /**
     * Passes through only a five-character alphanumeric SQLState, so it can sit inside JSON quotes
     * without escaping; a null or other state becomes SQL_ERROR.
     */
    static String code(SQLException error) {
        String state = error.getSQLState();
        return state != null && state.matches("[A-Za-z0-9]{5}") ? state : "SQL_ERROR";
    }

    static boolean warning(PreparedStatement statement, ResultSet result)
        throws SQLException {
        return statement.getWarnings() != null || result.getWarnings() != null;
    }

    /**
     * Reads fixed 50-character slots: characters 0-13 are a yyyyMMddHHmmss time and 15-24 a step
     * name. The 2000-character cap allows at most 40 slots. Every format problem throws
     * IllegalArgumentException, which readHistory turns into FORMAT_REVIEW_REQUIRED.
     */
    static History parse(String data) {
        History history = new History();
        if (data == null) { history.status = "NOT_OBSERVED"; return history; }
        if (data.length() > 2000) throw new IllegalArgumentException("shape");
        List<Step> steps = new ArrayList<Step>();
        for (int offset = 0; offset < data.length(); offset += 50) {
            // The final slot may be shorter than 50 characters, but it must still reach the
            // step-name field (25 characters) to pass the check below.
            String part = data.substring(offset, Math.min(offset + 50, data.length()));
            // Blank slots are skipped and do not count toward records.
            if (part.trim().isEmpty()) continue;
            if (part.length() < 25 || !part.substring(0, 14).matches("[0-9]{14}")) {
                throw new IllegalArgumentException("shape");
            }
            LocalDateTime at;
            try { at = LocalDateTime.parse(part.substring(0, 14), FORMAT); }
            catch (DateTimeException ignored) { throw new IllegalArgumentException("date"); }
            if (at.getYear() < 1900) throw new IllegalArgumentException("year");
            String name = part.substring(15, 25).trim();
            if (name.isEmpty()) throw new IllegalArgumentException("step");
            // Names outside this list are counted as auxiliary and renamed AUXILIARY, so they
            // never take part in run pairing below.
            List<String> known = Arrays.asList(
                "SAVSYS", "SAVLIB", "SAVDLO", "SAV", "SAVIASPS", "********"
            );
            if (!known.contains(name)) {
                history.auxiliarySteps++;
                name = "AUXILIARY";
            }
            steps.add(new Step(at, name));
        }
        history.records = steps.size();
        // Pairing depends on time order, not slot order. Collections.sort is stable, so records
        // with equal timestamps keep their slot order.
        Collections.sort(steps, new Comparator<Step>() {
            @Override public int compare(Step first, Step second) {
                return first.at.compareTo(second.at);
            }
        });
        // active holds the start of an open SAVSYS. Example: SAVSYS 10:00, SAVSYS 11:00,
        // "********" 12:00 gives one incomplete run and one run of 11:00-12:00 (3600 s). A
        // "********" with no open start counts as an orphan end.
        LocalDateTime active = null;
        for (Step step : steps) {
            if (step.name.equals("SAVSYS")) {
                if (active != null) history.incompleteRuns++;
                active = step.at;
            } else if (step.name.equals("********")) {
                if (active == null) { history.orphanEnds++; continue; }
                long duration = Duration.between(active, step.at).getSeconds();
                // 604800 seconds is seven days; a longer paired run rejects the whole history
                // rather than being reported.
                if (duration < 0 || duration > 604800) {
                    throw new IllegalArgumentException("duration");
                }
                history.runs.add(new Run(active, step.at));
                active = null;
            }
        }
        if (active != null) history.incompleteRuns++;
        // More than five completed runs is treated as a format problem, not truncated.
        if (history.runs.size() > 5) throw new IllegalArgumentException("runs");
        if (!steps.isEmpty()) {
            history.status = history.incompleteRuns > 0 || history.orphanEnds > 0
                ? "OBSERVED_WITH_GAPS" : "OBSERVED";
        }
        return history;
    }

    /**
     * Serializes the parsed history with fixed provenance labels. elapsedLocalSeconds is
     * recomputed from the two local times, which is why clockAdjustmentValidated is always false
     * here.
     */
    static String historyJson(History history) {
        StringBuilder json = new StringBuilder();
        json.append("{\"status\":\"").append(history.status).append("\",");
        json.append("\"evidence\":\"MENU_END_MARKER_ONLY\",");
        json.append("\"clock\":\"IBM_I_SYSTEM_LOCAL\",");
        json.append("\"clockAdjustmentValidated\":false,");
        json.append("\"completedRuns\":[");
        for (int index = 0; index < history.runs.size(); index++) {
            Run run = history.runs.get(index);
            if (index > 0) json.append(',');
            json.append("{\"start\":").append(time(run.start)).append(',')
                .append("\"end\":").append(time(run.end)).append(',')
                .append("\"elapsedLocalSeconds\":")
                .append(Duration.between(run.start, run.end).getSeconds()).append('}');
        }
        json.append("],\"recordsObserved\":").append(history.records);
        json.append(",\"auxiliaryStepRecords\":").append(history.auxiliarySteps);
        json.append(",\"durationBasis\":\"SAVSYS_TO_MENU_END\"");
        json.append(",\"incompleteRuns\":").append(history.incompleteRuns);
        json.append(",\"orphanEndMarkers\":").append(history.orphanEnds);
        json.append(",\"mediaAvailable\":\"NOT_ASSESSED\"");
        json.append(",\"restoreUsability\":\"NOT_ASSESSED\"}");
        return json.toString();
    }

    /**
     * Reads one catalog row for data area NAMES[index]. Status precedence: WARNING, then
     * NO_RECORDED_SAVE when there is no save time, then RESTORED_HISTORY when the restore time is
     * equal to or after the save time (saved 10:00, restored 10:00 gives RESTORED_HISTORY), else
     * RECORDED_SAVE_INDICATOR.
     */
    static String marker(Connection connection, int index) throws SQLException {
        String sql = "SELECT SAVE_TIMESTAMP,RESTORE_TIMESTAMP,SAVE_COMMAND "
            + "FROM TABLE(QSYS2.OBJECT_STATISTICS('QSYS','*DTAARA',?)) O";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // A JDBC query timeout of 0 means no time limit, matching the FINISH_CURRENT_QUERY
            // policy collect reports.
            statement.setQueryTimeout(0);
            statement.setString(1, NAMES[index]);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return "{\"status\":\"NOT_OBSERVED\",\"savedAt\":null,\"restoredAt\":null,\"command\":\"NOT_CLASSIFIED\"}";
                Timestamp saved = result.getTimestamp(1);
                Timestamp restored = result.getTimestamp(2);
                String command = result.getString(3);
                command = command == null ? "NOT_CLASSIFIED" : command.trim();
                if (!COMMANDS.contains(command)) command = "NOT_CLASSIFIED";
                // Warnings are read before the second next() call below, which checks that there
                // is only one row.
                boolean warn = warning(statement, result);
                // A second row raises SQLState 75001, which collect reports through failed as
                // FAILED.
                if (result.next()) throw new SQLException("multiple_rows", "75001");
                String status = warn ? "WARNING" : saved == null
                    ? "NO_RECORDED_SAVE"
                    : restored != null && !restored.before(saved)
                        ? "RESTORED_HISTORY" : "RECORDED_SAVE_INDICATOR";
                return "{\"status\":\"" + status + "\",\"savedAt\":"
                    + stamp(saved) + ",\"restoredAt\":"
                    + stamp(restored) + ",\"command\":\""
                    + command + "\"}";
            }
        }
    }

    /**
     * IGNORE_ERRORS=>'NO' makes a missing or unreadable data area raise SQLException, which
     * collect passes to failed. A null value reaches parse and yields NOT_OBSERVED.
     */
    static String readHistory(Connection connection) throws SQLException {
        String sql = "SELECT DATA_AREA_VALUE FROM TABLE("
            + "QSYS2.DATA_AREA_INFO(DATA_AREA_NAME=>'QSRSAV21',"
            + "DATA_AREA_LIBRARY=>'QUSRSYS',IGNORE_ERRORS=>'NO')) D";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(0);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return "{\"status\":\"NOT_OBSERVED\"}";
                String data = result.getString(1);
                // With a warning, the value is not parsed at all and only the WARNING status is
                // returned.
                if (warning(statement, result)) return "{\"status\":\"WARNING\"}";
                if (result.next()) throw new SQLException("multiple_rows", "75001");
                try { return historyJson(parse(data)); }
                catch (IllegalArgumentException ignored) {
                    return "{\"status\":\"FORMAT_REVIEW_REQUIRED\"}";
                }
            }
        }
    }

    /**
     * Three specific SQLStates map to UNAVAILABLE_OR_UNSUPPORTED and every other state to FAILED;
     * the state itself is always included, already sanitized by code.
     */
    static String failed(SQLException error) {
        String state = code(error);
        String status = Arrays.asList("42703", "42884", "42704").contains(state)
            ? "UNAVAILABLE_OR_UNSUPPORTED" : "FAILED";
        return "{\"status\":\"" + status + "\",\"sqlState\":\"" + state + "\"}";
    }

    /**
     * A failure in ExtraStatistics does not stop collection: a fresh Result carries failed's JSON,
     * and the result is also captured for the BackupHistory reader.
     */
    static String collect(Connection connection) throws Exception {
        try(PreparedStatement statement = connection.prepareStatement(
            "SELECT LPAR_ID FROM PMIAGENT.PMICFG WHERE CFG_ID=1"
        ); ResultSet result = statement.executeQuery()) {
            // Fails with not_dev when there is no row, when more than one row exists, or when the
            // trimmed LPAR_ID differs from CustomerIdentity.require. The two-argument collect
            // repeats the same check.
            if (!result.next()|| !CustomerIdentity.require(connection)
                .equals(result.getString(1).trim())
                || result.next()) {
                throw new IllegalStateException("not_dev");
            }
        }
        ExtraStatistics.Result extras;
        try {
            extras = ExtraStatistics.read(connection);
        } catch (SQLException agentFailure) {
            extras = new ExtraStatistics.Result();
            extras.json = failed(agentFailure);
        }
        // The anonymous QhstReader can only capture an effectively final variable, hence this
        // copy.
        final ExtraStatistics.Result capturedExtras = extras;
        String base = collect(connection, new QhstReader() {
            @Override
            public String read(Connection value) throws Exception {
                return BackupHistory.read(value, capturedExtras.libraries);
            }
        });
        // Drops base's closing brace and appends the extra member. This relies on the two-argument
        // collect always ending its JSON with "}".
        return base.substring(0, base.length() - 1)
            + ",\"additionalStatistics\":" + extras.json + "}";
    }

    static String collect(Connection connection, QhstReader qhstReader)
        throws Exception {
        try(PreparedStatement statement = connection.prepareStatement(
            "SELECT LPAR_ID FROM PMIAGENT.PMICFG WHERE CFG_ID=1"
        ); ResultSet result = statement.executeQuery()) {
            if (!result.next()|| !CustomerIdentity.require(connection)
                .equals(result.getString(1).trim())
                || result.next()) {
                throw new IllegalStateException("not_dev");
            }
        }
        StringBuilder json = new StringBuilder();
        json.append("{\"schemaVersion\":1,");
        json.append("\"mode\":\"DEV_BACKUP_STATISTICS_READ\",");
        json.append("\"clock\":\"IBM_I_SYSTEM_LOCAL\",");
        json.append("\"authorityCoverage\":\"UNVERIFIED\",");
        json.append("\"protection\":\"NOT_VERIFIED\",");
        json.append("\"queryCancellationPolicy\":\"FINISH_CURRENT_QUERY\",");
        json.append("\"markers\":{");
        // Each domain is queried separately, so a failure in one data area becomes that key's
        // failed JSON and does not stop the others.
        for (int index = 0; index < DOMAINS.length; index++) {
            if (index > 0) json.append(',');
            json.append('"').append(DOMAINS[index]).append("\":");
            try { json.append(marker(connection, index)); }
            catch (SQLException problem) { json.append(failed(problem)); }
        }
        json.append("},\"option21\":");
        try { json.append(readHistory(connection)); }
        catch (SQLException problem) { json.append(failed(problem)); }
        // Unlike the sections above, exceptions from the QHST reader propagate to the caller, and
        // in main they end the run with exit code 3.
        json.append(",\"qhst\":").append(qhstReader.read(connection));
        json.append(",\"option22\":{\"status\":\"NOT_ASSESSED\"},");
        json.append("\"option23\":{\"status\":\"NOT_ASSESSED\"},");
        json.append("\"nightlyDurationEstimate\":{");
        json.append("\"status\":\"COMPARABLE_CYCLES_REQUIRED\"},");
        json.append("\"backupSize\":{\"status\":\"NOT_COLLECTED\"},");
        json.append("\"librariesSaved\":{\"status\":\"NOT_COLLECTED\"}}");
        return json.toString();
    }

    public static void main(String[] arguments) {
        int result = 0;
        try {
            // Accepts exactly one argument naming a /tmp directory whose name matches this fixed
            // pattern: eight digits, T, six digits, Z, then a numeric suffix.
            if (arguments.length != 1 || !arguments[0].matches("/tmp/pmi-backup-statistics-dev-[0-9]{8}T[0-9]{6}Z-[0-9]+")) {
                throw new IllegalArgumentException("directory");
            }
            Path run = Paths.get(arguments[0]);
            // Symbolic links are rejected so the lock and summary files are created inside a real
            // directory.
            if (Files.isSymbolicLink(run) || !Files.isDirectory(run)) throw new IllegalArgumentException("directory");
            try (FileChannel channel = FileChannel.open(run.resolve("private-lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.tryLock()) {
                // tryLock returns null when another process holds the lock on private-lock, so
                // concurrent runs against the same directory stop with busy instead of waiting.
                if (lock == null) throw new IllegalStateException("busy");
                try (Connection connection = Main.local()) {
                    String json = collect(connection);
                    Path temporary = run.resolve("summary.tmp");
                    // Files.write with an Iterable writes the JSON as UTF-8 followed by a line
                    // separator.
                    Files.write(temporary, Collections.singleton(json));
                    // Writing to summary.tmp and then atomically renaming means readers see either
                    // the previous summary.json or the complete new one, never a partial file.
                    Files.move(temporary, run.resolve("summary.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
            }
            System.out.println("PMI_SAVE_HISTORY_DEV_AGGREGATE_READY");
        } catch (Exception ignored) {
            result = 3;
            System.out.println("PMI_SAVE_HISTORY_DEV_STOP:READ_REVIEW_REQUIRED");
        }
        System.exit(result);
    }
}
