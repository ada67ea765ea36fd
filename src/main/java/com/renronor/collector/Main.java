/*
 * Runs one command-line mode per invocation against a local IBM i database: plan validation,
 * install-marker and upgrade preflight checks, a stopped-subsystem check, table creation, initial
 * seeding, or a collection run. Every mode except --validate first opens a native local JDBC
 * connection through local(), which prepares the job's CCSID before connecting. The shared static
 * phase string is updated by step() as work proceeds, so diagnostic() can name the last step
 * reached when a failure reaches the catch in main. --bootstrap must run before --seed, because
 * seeding inserts into the tables that bootstrap creates. Every failure is reported as one stderr
 * line and ends with exit status 3.
 */
package com.renronor.collector;

import com.renronor.preflight.NativeIdentityCheck;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Command-line entry point for the IBM i native collector and its upgrade checks. */
public final class Main {
    /**
     * Name of the last step recorded by step(); it starts as ARGUMENTS so that failures before any
     * step, such as bad arguments, are reported under that phase.
     */
    static String phase = "ARGUMENTS";

    /**
     * Besides recording the phase, echoes it to stderr when the system property pmi.diagnostics is
     * true, giving a trace of how far a run got.
     */
    static void step(String name) {
        phase = name;
        if (Boolean.getBoolean("pmi.diagnostics")) System.err.println("PMI_PREFLIGHT_STEP:" + name);
    }

    /**
     * Builds one failure line; non-SQL errors report sqlstate not_sql and code 0, and when detail
     * is false the message becomes detail_disabled. Newlines and tabs become spaces so the report
     * stays on one line, and a 1500-character message keeps its first 1200 characters plus "
     * [truncated]".
     */
    public static String diagnostic(Throwable error, boolean detail) {
        String sqlState = error instanceof SQLException ? ((SQLException) error).getSQLState() : "not_sql";
        int code = error instanceof SQLException ? ((SQLException) error).getErrorCode() : 0;
        String message = detail ? String.valueOf(error.getMessage()) : "detail_disabled";
        message = message.replaceAll("[\\r\\n\\t]", " ");
        if (message.length() > 1200) message = message.substring(0, 1200) + " [truncated]";
        return "PMI_COLLECTOR_FAIL:phase=" + phase +
                ":type=" + error.getClass().getSimpleName() + ":sqlstate=" + sqlState + ":code=" + code +
                ":message=" + message;
    }

    /**
     * Refuses to run unless os.name is OS/400, ignoring case. The job CCSID is prepared before the
     * driver is loaded and the connection opened. If setting autocommit or isolation fails, the
     * connection is closed and the error rethrown, so a caller never receives a half-configured
     * connection.
     */
    static Connection local() throws Exception {
        if (!"OS/400".equalsIgnoreCase(System.getProperty("os.name", "")))
            throw new IllegalStateException("IBM_i_native_JVM_required");
        step("PREPARE_NATIVE_JAVA_JOB");
        NativeJdbcJob.prepare();
        step("LOAD_NATIVE_DRIVER");
        Class.forName("com.ibm.db2.jdbc.app.DB2iSeriesDriver");
        step("CONNECT_LOCAL");
        Connection value = DriverManager.getConnection("jdbc:db2iSeries:*local");
        try {
            step("SET_AUTOCOMMIT");
            value.setAutoCommit(true);
            step("SET_NOCOMMIT");
            value.setTransactionIsolation(Connection.TRANSACTION_NONE);
            return value;
        } catch (Exception error) { try { value.close(); } catch (Exception ignored) {} throw error; }
    }

    /**
     * Counts active jobs whose subsystem library matches, using the library both as the subsystem
     * list filter and in the WHERE clause, with a 10-second query timeout. --stopped requires the
     * count to be 0, while preflight ignores the count and only fails if the query fails.
     */
    public static int jobs(Connection connection, String subsystemLibrary) throws Exception {
        int count;
        step("ACTIVE_JOB_INFO");
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>?)) X " +
                        "WHERE SUBSYSTEM_LIBRARY_NAME=?")) {
            statement.setQueryTimeout(10);
            statement.setString(1, subsystemLibrary); statement.setString(2, subsystemLibrary);
            try (ResultSet result = statement.executeQuery()) {
                // A COUNT(*) query should always return a row, so an empty result is treated as an
                // error rather than as zero.
                if (!result.next()) throw new SQLException("no_job_status");
                count = result.getInt(1);
            }
        }
        return count;
    }

    /**
     * The only agent versions baseline accepts, compared as exact strings after trimming.
     */
    static final List<String> NATIVE_EXACT = Arrays.asList("0.7.8", "0.7.9");

    /** Checks the installed configuration and schema metadata before an upgrade. */
    public static String baseline(String agent, int lpar, int secret, String enabled, int schemaVersion,
                                  String schemaAgent) throws SQLException {
        // Null values become empty strings and both versions are trimmed, so padded CHAR values
        // from the database still compare equal. Checks run in order and the first failure throws,
        // and a passing install returns for example "0.7.8:2:0.7.8".
        agent = agent == null ? "" : agent.trim();
        schemaAgent = schemaAgent == null ? "" : schemaAgent.trim();
        if (!NATIVE_EXACT.contains(agent)) throw new SQLException("unsupported_native_version:" + agent);
        // lpar and secret are lengths of trimmed columns supplied by preflight, so a blank value
        // reads as 0, and so does SQL NULL because getInt returns 0 for it.
        if (lpar < 1) throw new SQLException("registered_lpar_id_missing");
        if (secret < 1) throw new SQLException("registration_secret_missing");
        if (enabled == null || !enabled.trim().equals("Y"))
            throw new SQLException("working_install_not_enabled");
        if (schemaVersion != 2) throw new SQLException("schema_2_required:actual=" + schemaVersion);
        if (!schemaAgent.equals(agent))
            throw new SQLException("native_version_metadata_mismatch:cfg=" + agent + ":schema=" + schemaAgent);
        return agent + ":2:" + schemaAgent;
    }

    /**
     * Computes the installation marker from the arguments first, then reads configuration row 1
     * and schema row 1, validates them through baseline, and checks that the job query runs for
     * the library. It prints an OK line and returns the baseline string, which --baseline prints
     * and --probe discards.
     */
    static String preflight(Connection connection, String library, String lpar, String secret) throws Exception {
        step("INSTALL_MARKER");
        String installationId = NativeIdentityCheck.installationId(
                library, lpar, secret);
        String agent;
        int lparLength;
        int secretLength;
        String enabled;
        int schemaVersion;
        String schemaAgent;
        step("PREFLIGHT_QUERY_TIMEOUT");
        // One statement with a 10-second timeout serves both queries; each result set closes
        // before the next query runs on the same statement.
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(10);
            step("AGENT_CONFIGURATION");
            try (ResultSet result = statement.executeQuery(
                    "SELECT AGENT_VERSION,LENGTH(TRIM(LPAR_ID)),LENGTH(TRIM(MACHINE_SECRET)),RUN_ENABLED FROM " +
                            library + ".PMICFG WHERE CFG_ID=1")) {
                if (!result.next()) throw new SQLException("configuration_row_missing");
                agent = result.getString(1);
                lparLength = result.getInt(2);
                secretLength = result.getInt(3);
                enabled = result.getString(4);
            }
            step("SCHEMA_VERSION");
            try (ResultSet result = statement.executeQuery(
                    "SELECT SCHEMA_VERSION,AGENT_VERSION FROM " + library + ".PMISCHEMA WHERE SCHEMA_ID=1")) {
                if (!result.next()) throw new SQLException("schema_row_missing");
                schemaVersion = result.getInt(1);
                schemaAgent = result.getString(2);
            }
        }
        String baseline = baseline(agent, lparLength, secretLength, enabled, schemaVersion, schemaAgent);
        // The count is discarded, so this call only confirms that the job query succeeds.
        jobs(connection, library);
        System.out.println("PMI_UPGRADE_PREFLIGHT_OK:" + library + ":" + installationId +
                ":agent=" + agent.trim() + ":schema=" + schemaVersion);
        return baseline;
    }

    static void bootstrap(Connection connection, String library, String inputPath) throws Exception {
        // The plan file is parsed only to validate it, so a malformed plan stops the run before
        // any table is created.
        Plan.parse(new String(Files.readAllBytes(Paths.get(inputPath)), StandardCharsets.UTF_8));
        // If any of the three tables already exists, the run stops without creating anything, so
        // an earlier partial run is not built upon.
        for (String table : new String[]{"PMIPLAN", "PMIINBOX", "PMIREVS"}) {
            try (PreparedStatement probe = connection.prepareStatement(
                    "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME=?")) {
                probe.setString(1, library); probe.setString(2, table);
                try (ResultSet result = probe.executeQuery()) {
                    // COUNT(*) always yields one row, so the result of next() is not checked.
                    result.next();
                    if (result.getInt(1) != 0)
                        throw new SQLException("upgrade_table_already_exists_inspect_partial_upgrade");
                }
            }
        }
        // Autocommit is on, so each CREATE is committed by itself. A failure midway leaves the
        // earlier tables in place, and a rerun then stops at the existence check above.
        try (Statement statement = connection.createStatement()) {
            step("CREATE_PMIPLAN");
            // The CHECK constraints on PLAN_ID and INBOX_ID limit PMIPLAN and PMIINBOX to a single
            // row each, and PMIREVS allows at most 32 revisions, each in a distinct slot from 1 to
            // 32.
            statement.executeUpdate("CREATE TABLE " + library + ".PMIPLAN(" +
                    "PLAN_ID SMALLINT NOT NULL PRIMARY KEY CHECK(PLAN_ID=1),VERSION INTEGER NOT NULL," +
                    "ACTIVE_REVISION CHAR(36) NOT NULL,PREVIOUS_REVISION CHAR(36),LAST_CHECK_AT TIMESTAMP," +
                    "LAST_STATUS VARCHAR(64),LEASE_OWNER CHAR(36),LEASE_UNTIL TIMESTAMP)");
            step("CREATE_PMIINBOX");
            statement.executeUpdate("CREATE TABLE " + library + ".PMIINBOX(" +
                    "INBOX_ID SMALLINT NOT NULL PRIMARY KEY CHECK(INBOX_ID=1),ENVELOPE VARCHAR(32000) CCSID 37 NOT NULL," +
                    "LAST_STATUS VARCHAR(64),RECEIVED_AT TIMESTAMP)");
            step("CREATE_PMIREVS");
            statement.executeUpdate("CREATE TABLE " + library + ".PMIREVS(" +
                    "REVISION_ID CHAR(36) NOT NULL PRIMARY KEY,REVISION_SLOT SMALLINT NOT NULL UNIQUE " +
                    "CHECK(REVISION_SLOT BETWEEN 1 AND 32),VERSION INTEGER NOT NULL," +
                    "PACK VARCHAR(16000) CCSID 37 NOT NULL,PACKET VARCHAR(8000) CCSID 37 NOT NULL," +
                    "COLLECTED_AT TIMESTAMP NOT NULL,DIGEST CHAR(64) NOT NULL)");
        }
    }

    static void seed(Connection connection, String library, String inputPath) throws Exception {
        // Writes the revision first, then the plan row that points to it, then an empty inbox. A
        // second seed collides with the unique revision slot 1 before touching the other tables.
        Plan plan = Plan.parse(new String(Files.readAllBytes(Paths.get(inputPath)), StandardCharsets.UTF_8));
        String revision = UUID.randomUUID().toString();
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + library +
                ".PMIREVS(REVISION_ID,REVISION_SLOT,VERSION,PACK,PACKET,COLLECTED_AT,DIGEST) " +
                "VALUES(?,1,?,?,'{}',CURRENT_TIMESTAMP,?)")) {
            statement.setString(1, revision); statement.setInt(2, plan.version);
            statement.setString(3, plan.json);
            // The digest is taken over the stored PACK and PACKET values joined by a newline,
            // matching the '{}' literal inserted as PACKET.
            statement.setString(4, RuntimeStore.digest(plan.json + "\n{}"));
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + library +
                ".PMIPLAN(PLAN_ID,VERSION,ACTIVE_REVISION,LAST_STATUS) VALUES(1,?,?,'BOOTSTRAPPED')")) {
            statement.setInt(1, plan.version); statement.setString(2, revision);
            statement.executeUpdate();
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO " + library + ".PMIINBOX(INBOX_ID,ENVELOPE) VALUES(1,'{}')");
        }
    }

    public static void main(String[] args) {
        try {
            // --validate is handled before the library check and before any connection is opened,
            // so it needs neither the native JVM nor a database.
            if (args.length == 2 && args[0].equals("--validate")) {
                Plan value = Plan.parse(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
                System.out.println("PMI_DEFINITION_OK:" + value.version + ":" + RuntimeStore.digest(value.json));
                return;
            }
            if (args.length < 2) throw Plan.bad("arguments");
            String library = Plan.ident(args[1]);
            // The library name must be 1 to 10 characters of uppercase letters, digits or
            // underscore, and its first character must be a letter other than Q.
            if (!library.matches("[A-PR-Z][A-Z0-9_]{0,9}")) throw Plan.bad("library_name");
            try (Connection connection = local()) {
                // A connection is opened even for --owned, so the OS check and job CCSID
                // preparation still run before the marker is computed.
                if (args[0].equals("--owned") && args.length == 4) {
                    System.out.println("PMI_INSTALL_MARKER_OK:" +
                            NativeIdentityCheck.installationId(library, args[2], args[3]));
                    return;
                }
                if (args[0].equals("--baseline") && args.length == 4) {
                    System.out.println("PMI_UPGRADE_BASELINE:" + preflight(connection, library, args[2], args[3]));
                    return;
                }
                if (args[0].equals("--probe") && args.length == 4) {
                    preflight(connection, library, args[2], args[3]);
                    return;
                }
                if (args[0].equals("--stopped") && args.length == 2) {
                    if (jobs(connection, library) != 0) throw new SQLException("subsystem_not_stopped");
                    System.out.println("PMI_JOBS_STOPPED"); return;
                }
                if (args[0].equals("--bootstrap") && args.length == 3) { bootstrap(connection, library, args[2]); return; }
                if (args[0].equals("--seed") && args.length == 3) { seed(connection, library, args[2]); return; }
                // Any form not matched above must be --collect or --force with exactly two
                // arguments; everything else is an argument error.
                if (!(args[0].equals("--collect") || args[0].equals("--force")) || args.length != 2) throw Plan.bad("arguments");
                // A second local connection is passed to the collector, while the first serves the
                // runtime store; --force sets the run flag to true.
                try (Connection collection = local()) {
                    new RuntimeStore(connection, library)
                            .run(new Collector.Jdbc(collection), args[0].equals("--force"));
                }
            }
        } catch (Throwable direct) {
            Throwable error = direct;
            // Unwraps reflective wrappers so the reported type and SQL state are those of the
            // underlying cause.
            while (error instanceof InvocationTargetException && error.getCause() != null)
                error = error.getCause();
            // Message detail appears only when pmi.diagnostics is set and the mode is one of those
            // listed; --collect and --force always report detail_disabled.
            boolean diagnostic = Boolean.getBoolean("pmi.diagnostics") && args.length > 0 &&
                    Arrays.asList("--probe", "--baseline", "--owned", "--stopped", "--validate",
                            "--bootstrap", "--seed").contains(args[0]);
            System.err.println(diagnostic(error, diagnostic));
            if (diagnostic && error instanceof SQLException) {
                SQLException next = ((SQLException) error).getNextException();
                int count = 0;
                // Because count++ is compared before it increments, at most four chained SQL
                // exceptions are printed after the first.
                while (next != null && count++ < 4) {
                    System.err.println(diagnostic(next, true));
                    next = next.getNextException();
                }
            }
            System.exit(3);
        }
    }

}
