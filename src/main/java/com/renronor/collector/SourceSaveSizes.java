/*
 * Sums, per calendar day, the objects whose last save by SAVLIB, SAVOBJ or SAVCHGOBJ falls in a
 * time window, and the bytes those saves recorded, using the QSYS2.OBJECT_STATISTICS table
 * function. For each library, read runs two query units: one over the library's contents and one
 * over its own *LIB object. A Gate is asked before each unit starts. unit validates every returned
 * row, and merge adds its days into the shared Result.days map with overflow checks. json renders
 * a Result with a status chosen from its counters, and collect wraps both so that any exception
 * becomes a one-issue result.
 */
package com.renronor.collector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

final class SourceSaveSizes {
    /**
     * Upper bound (10^18) for every count and byte total kept in a Day; number and plus reject
     * anything larger as an aggregate error.
     */
    static final long MAX = 1_000_000_000_000_000L;
    /**
     * Column 2 counts objects, column 3 counts those with a non-null LAST_SAVE_SIZE, and column 4
     * sums sizes as DECIMAL(31,0) with nulls as zero. Parameters are the library, the inclusive
     * start and the exclusive end timestamp.
     */
    static final String SELECT =
            "SELECT DATE(SAVE_TIMESTAMP),COUNT(*),SUM(CASE WHEN LAST_SAVE_SIZE IS NULL THEN 0 ELSE 1 END),"
                    + "SUM(CAST(COALESCE(LAST_SAVE_SIZE,0) AS DECIMAL(31,0))) "
                    + "FROM TABLE(QSYS2.OBJECT_STATISTICS(?,'*ALL')) O "
                    + "WHERE SAVE_TIMESTAMP>=? AND SAVE_TIMESTAMP<? "
                    + "AND SAVE_COMMAND IN ('SAVLIB','SAVOBJ','SAVCHGOBJ') "
                    + "GROUP BY DATE(SAVE_TIMESTAMP)";
    // Same aggregate over the *LIB object itself in QSYS instead of the library contents.
    static final String LIBSELECT =
            SELECT.replace("OBJECT_STATISTICS(?,'*ALL')", "OBJECT_STATISTICS('QSYS','*LIB',?)");

    /**
     * libraries is set only from library-object units, where it equals objects, so it is 0 or 1
     * per unit and day.
     */
    static final class Day { long objects; long withSize; long bytes; long libraries; }
    /**
     * Returning false stops read before the next unit, and the result is marked deferred.
     */
    interface Gate { boolean mayStart() throws Exception; }

    static final class Result {
        int planned; int contentsRead; int libraryObjectsRead; int issues; int unsupported; boolean deferred;
        Map<LocalDate, Day> days = new TreeMap<>(); Map<String, Integer> failures = new TreeMap<>();
    }

    /**
     * Returns an aggregate as a long in [0, MAX]. A null, fractional, negative or too-large value
     * becomes SQLException state 75001, so unit treats it like any other bad row; for example 2.5
     * fails longValueExact.
     */
    static long number(ResultSet set, int column) throws SQLException {
        BigDecimal value = set.getBigDecimal(column);
        if (value == null) throw new SQLException("invalid_aggregate", "75001");
        try {
            long result = value.longValueExact();
            if (result < 0 || result > MAX) throw new ArithmeticException();
            return result;
        } catch (ArithmeticException error) {
            throw new SQLException("invalid_aggregate", "75001");
        }
    }
    /**
     * Raises "aggregate_limit" when the sum overflows long or exceeds MAX.
     */
    static long plus(long first, long second) throws SQLException {
        try { long result = Math.addExact(first, second); if (result > MAX) throw new ArithmeticException(); return result; }
        catch (ArithmeticException error) { throw new SQLException("aggregate_limit", "75001"); }
    }

    /**
     * Sums into fresh copies and replaces target's contents only after every addition succeeded,
     * so a limit failure midway leaves target unchanged. Example: target {D: objects 3} plus
     * source {D: 2, E: 1} gives {D: 5, E: 1}.
     */
    static void merge(Map<LocalDate, Day> target, Map<LocalDate, Day> source) throws SQLException {
        Map<LocalDate, Day> next = new TreeMap<>(); for (Map.Entry<LocalDate, Day> entry : target.entrySet()) {
            Day value=entry.getValue(); Day copy=new Day(); copy.objects=value.objects; copy.withSize=value.withSize; copy.bytes=value.bytes; copy.libraries=value.libraries; next.put(entry.getKey(),copy); }
        for (Map.Entry<LocalDate, Day> entry : source.entrySet()) {
            Day current = next.computeIfAbsent(entry.getKey(), day -> new Day());
            Day value = entry.getValue();
            current.objects = plus(current.objects, value.objects);
            current.withSize = plus(current.withSize, value.withSize);
            current.bytes = plus(current.bytes, value.bytes);
            current.libraries = plus(current.libraries, value.libraries);
        }
        target.clear();
        target.putAll(next);
    }

    /**
     * Runs one query unit and returns its rows keyed by day. A bad row is skipped but marks the
     * unit anomalous, as does a true result from SaveHistoryDev.warning. An anomalous unit throws
     * instead of returning the rows it kept, so read counts an issue and merges none of that
     * unit's days.
     */
    static Map<LocalDate, Day> unit(Connection connection, String library, boolean libraryObject,
                                    LocalDateTime from, LocalDateTime to) throws SQLException {
        Map<LocalDate, Day> result = new TreeMap<>();
        boolean anomaly = false;
        try (PreparedStatement statement = connection.prepareStatement(libraryObject ? LIBSELECT : SELECT)) {
            // A timeout of 0 means no JDBC time limit. A window of at most seven days that starts
            // after midnight spans eight calendar dates (Monday 10:00 to the next Monday 10:00),
            // which matches the fetch size and the eight-row cap below.
            statement.setQueryTimeout(0); statement.setFetchSize(8);
            statement.setString(1, library); statement.setTimestamp(2, Timestamp.valueOf(from));
            statement.setTimestamp(3, Timestamp.valueOf(to));
            try (ResultSet set = statement.executeQuery()) {
                while (set.next()) {
                    try {
                        Date day = set.getDate(1);
                        if (day == null || result.size() >= 8) throw new SQLException("invalid_day", "75001");
                        LocalDate key = day.toLocalDate();
                        // The comparison uses dates, so rows on the end date pass even though the
                        // end timestamp is exclusive; a repeated day is rejected.
                        if (key.isBefore(from.toLocalDate()) || key.isAfter(to.toLocalDate()) || result.containsKey(key)) throw new SQLException("invalid_day", "75001");
                        Day value = new Day(); value.objects = number(set, 2); value.withSize = number(set, 3);
                        value.bytes = number(set, 4);
                        // A row fails if sized objects exceed objects or bytes appear with no
                        // sized object. A library-object unit describes one *LIB, so more than one
                        // object per day is also rejected.
                        if (value.withSize > value.objects || (value.withSize == 0 && value.bytes != 0) || (libraryObject && value.objects > 1))
                            throw new SQLException("invalid_count", "75001");
                        if (libraryObject) value.libraries = value.objects;
                        result.put(key, value);
                    } catch (SQLException error) { anomaly = true; }
                }
                // Warnings left on the statement or result set after the last row also make the
                // unit anomalous.
                anomaly |= SaveHistoryDev.warning(statement, set);
            }
        }
        if (anomaly) throw new SQLException("unit_review_required", "75001");
        return result;
    }

    /**
     * Validates the inputs, then runs the contents unit (false) and the library-object unit (true)
     * for each library in the set's iteration order. A null, empty or over-1000 set returns an
     * empty Result with planned 0, which json reports as SCOPE_UNAVAILABLE.
     */
    static Result read(Connection connection, Set<String> libraries, LocalDateTime from,
                       LocalDateTime toExclusive, Gate gate) throws Exception {
        Result result = new Result();
        if (libraries == null || libraries.isEmpty() || libraries.size() > 1000) return result;
        // The window must be non-empty and at most 604800 seconds (seven days).
        if (from == null || toExclusive == null || !from.isBefore(toExclusive)
                || Duration.between(from, toExclusive).getSeconds() > 604_800)
            throw new IllegalArgumentException("window");
        // Every name must be 1 to 10 characters from A-Z, 0-9, _, $, # and @. All names are
        // checked before any query runs, so one bad name fails the call with nothing read.
        for (String library:libraries) if (library==null || !library.matches("[A-Z0-9_$#@][A-Z0-9_$#@]{0,9}")) throw new IllegalArgumentException("library_scope");
        result.planned=libraries.size(); int completed=0;
        for (String library : libraries) {
            for (boolean entries : new boolean[]{false, true}) {
                // Asked before each of the two units, so deferral can fall between a library's
                // contents and its library object.
                if (!gate.mayStart()) { result.deferred = true; return result; }
                try {
                    merge(result.days, unit(connection, library, entries, from, toExclusive));
                    if (entries) result.libraryObjectsRead += 1; else result.contentsRead += 1;
                } catch (SQLException error) {
                    result.issues += 1; String code = SaveHistoryDev.code(error);
                    // Unlisted states collapse to OTHER_SQL_STATE, which bounds the keys of
                    // failureCounts; 75001 is the state this class raises for its own validation
                    // errors.
                    if (!Arrays.asList("42703", "42704", "42884", "42501", "75001").contains(code)) code = "OTHER_SQL_STATE";
                    result.failures.put(code, result.failures.getOrDefault(code, 0) + 1);
                    // These states mean an undefined column, an undefined object, or no matching
                    // routine. Any of them ends the whole read at once and leaves the later units
                    // unread.
                    if (Arrays.asList("42703", "42704", "42884").contains(code)) { result.unsupported += 1; return result; }
                }
            }
            // Printed after both units of a library have run, whether they succeeded or failed.
            System.out.println("PMI_BACKUP_SOURCE_SIZE_LIBRARY:" + (++completed) + ":OF:" + result.planned);
        }
        return result;
    }

    static String json(Result result, LocalDateTime from, LocalDateTime to) {
        // Precedence runs top to bottom: a result with unsupported 1 and deferred true reports
        // UNSUPPORTED, not DEFERRED.
        String status = result.planned == 0 ? "SCOPE_UNAVAILABLE"
                : result.unsupported > 0 ? "UNSUPPORTED"
                : result.deferred ? "DEFERRED" : result.issues > 0 ? "PARTIAL" : "OBSERVED";
        StringJoiner days = new StringJoiner(",", "[", "]"); for (Map.Entry<LocalDate, Day> entry : result.days.entrySet()) {
            // Days come out in date order from the TreeMap. objectsWithoutSize is derived, so
            // objects 5 with withSize 3 gives 2.
            Day day = entry.getValue(); days.add("{\"date\":\"" + entry.getKey() + "\",\"objectsRepresented\":" + day.objects
                    + ",\"objectsWithSize\":" + day.withSize + ",\"objectsWithoutSize\":" + (day.objects - day.withSize)
                    + ",\"libraryObjectEntries\":" + day.libraries + ",\"knownSourceBytes\":" + day.bytes + "}");
        }
        StringJoiner failures = new StringJoiner(",", "{", "}");
        // Keys are written without escaping; in this class they are the listed SQL states,
        // OTHER_SQL_STATE or LOCAL_READ_FAILURE.
        for (Map.Entry<String, Integer> entry : result.failures.entrySet()) failures.add("\"" + entry.getKey() + "\":" + entry.getValue());
        // The fixed fields state the limits of the figures: sizes come from each object's last
        // save only, later saves replace earlier history, and totals are never claimed complete.
        return "{\"schemaVersion\":1,\"status\":\"" + status + "\",\"clock\":\"IBM_I_SYSTEM_LOCAL\",\"start\":"
                + SaveHistoryDev.time(from) + ",\"endExclusive\":" + SaveHistoryDev.time(to)
                + ",\"scope\":\"CURRENT_USER_LIBRARIES_AND_THEIR_LIBRARY_OBJECTS\""
                + ",\"byteBasis\":\"LAST_SAVE_SIZE_SOURCE_BYTES\",\"historyCoverage\":\"LAST_SAVE_ONLY_LATER_SAVES_REPLACE_HISTORY\""
                + ",\"operationAssociation\":\"NOT_VERIFIED\",\"saveOrigin\":\"UNVERIFIED\""
                + ",\"backupTotalsComplete\":false,\"authorityCoverage\":\"UNVERIFIED\""
                + ",\"plannedLibraries\":" + result.planned + ",\"libraryContentUnitsRead\":" + result.contentsRead
                + ",\"libraryObjectUnitsRead\":" + result.libraryObjectsRead + ",\"queryIssues\":" + result.issues
                + ",\"unsupportedUnits\":" + result.unsupported + ",\"failureCounts\":" + failures + ",\"days\":" + days + "}";
    }

    static String collect(Connection connection, Set<String> libraries, LocalDateTime from,
                          LocalDateTime toExclusive) throws Exception {
        // Any exception, including the window and library checks in read, is logged and replaced
        // by a result with one LOCAL_READ_FAILURE issue. planned keeps the set size, so the status
        // is PARTIAL unless the set was null or empty.
        try { return json(read(connection, libraries, from, toExclusive, () -> RecoveryCapture.backupGate.mayStart()), from, toExclusive); }
        catch (Exception safetyStop) {
            DiagnosticLog.record("RECOVERY_CAPTURE", "BACKUP", safetyStop);
            Result result=new Result(); result.planned=libraries==null?0:libraries.size(); result.issues=1; result.failures.put("LOCAL_READ_FAILURE",1); return json(result,from,toExclusive);
        }
    }
}
