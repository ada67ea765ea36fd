/*
 * Runs one install step against a local database connection, chosen by the first argument:
 * preflight, seed, complete or verify. Preflight checks the payload's engine jar digest, the plan
 * definition, ownership prerequisites and catalog services, and writes nothing. Seed checks the
 * install id, the definition and the engine digest before it creates four collector tables and
 * puts one row in each, leaving the install receipt not ready. Complete and verify both check the
 * registered host, the installed engine and the subsystem setup; complete then marks the receipt
 * ready, while verify requires it to be ready already. A failed check throws IllegalStateException
 * with a short category, which main prints on a stop line before exiting with status 3.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;

public final class FreshState {
    /**
     * Printed in every status line, stored in PMICINST.VERSION by seed, and matched by verify and
     * by the complete update, so a receipt seeded under one value fails both under another.
     */
    public static final String VERSION = "13.31.113";
    /**
     * Compared by exact string equality with hash output, which is lowercase hex, so this value
     * only matches if it is also lowercase.
     */
    public static final String ENGINE = "cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb";
    /**
     * Verify hashes the engine jar under this fixed directory, not under the payload path that
     * preflight and seed check.
     */
    static final Path INSTALLED = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");

    /**
     * The category becomes the exception message, which main prints after PMI_FRESH_INSTALL_STOP.
     */
    static void require(boolean condition, String category) {
        if (!condition) throw new IllegalStateException(category);
    }

    /**
     * Reads the whole file into memory and writes each SHA-256 byte as two hex digits; value & 255
     * turns a negative byte such as -1 into 255, printed as "ff".
     */
    static String hash(Path path) throws Exception {
        StringBuilder characters = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)))
            characters.append(String.format("%02x", value & 255));
        return characters.toString();
    }

    static void identity(String value) {
        // Exactly 32 lowercase hex characters, so a hyphenated 36-character UUID or uppercase
        // digits fail with invalid_install_id.
        require(null != value && value.matches("[a-f0-9]{32}"), "invalid_install_id");
    }

    static void preflight(Connection connection, Path payload) throws Exception {
        // The engine check comes first, so services runs only when the payload jar matches.
        require(ENGINE.equals(hash(payload.resolve("collector-engine.jar"))), "engine_checksum");
        services(connection, payload);
    }

    /**
     * The part of preflight behind the engine check: the definition and the catalog services.
     */
    static void services(Connection connection, Path payload) throws Exception {
        // Only the validation matters here; the returned JSON is discarded.
        definition(payload);
        OwnershipPolicy.prerequisites(connection);
        require(1 == count(connection, "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='QSYS2' AND TABLE_NAME='SYSTEM_VALUE_INFO'"), "required_system_value_service_missing");
        // This count and the next are not compared with anything; they fail only if the query
        // throws or returns no row.
        count(connection, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT'");
        count(connection, "SELECT COUNT(*) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) X WHERE SUBSYSTEM_LIBRARY_NAME='PMIAGENT'");
        System.out.println("PMI_CLEAN_NATIVE_PREFLIGHT_OK:" + VERSION + ":JAVA8_NATIVE_JDBC:ENGINE_HASH_OK:NO_INSTALLED_OBJECT_CHANGES");
    }

    static String definition(Path payload) throws Exception {
        Plan plan = Plan.parse(new String(Files.readAllBytes(payload.resolve("definition-v7.json")), StandardCharsets.UTF_8));
        // Short-circuit order matters: the size check of ten runs before sources.get(2), so a
        // shorter list fails the check instead of throwing an index error.
        require(7 == plan.version && plan.engineVersion.equals("1.2") && 10 == plan.sources.size()
                && plan.sources.get(2).id.equals("operations-status") && 900 == plan.sources.get(2).interval,
                "baseline_definition_required");
        // Seed stores this string as the PACK of the first revision.
        return plan.json;
    }

    /**
     * Binds arguments to 1-based parameters, allows 10 seconds, and returns only the first column
     * of the first row; an empty result fails with missing_verification_result.
     */
    static int count(Connection connection, String query, Object... arguments) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(10);
            for (int index = 0; index < arguments.length; index++) statement.setObject(index + 1, arguments[index]);
            try (ResultSet result = statement.executeQuery()) {
                require(result.next(), "missing_verification_result");
                return result.getInt(1);
            }
        }
    }

    /**
     * Exactly one affected row is required; for example, the complete update affects zero rows
     * when the receipt is already 'Y' and fails with unexpected_row_count.
     */
    static void update(Connection connection, String query, Object... arguments) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(10);
            for (int index = 0; index < arguments.length; index++) statement.setObject(index + 1, arguments[index]);
            require(1 == statement.executeUpdate(), "unexpected_row_count");
        }
    }

    static void seed(Connection connection, Path payload, String installId) throws Exception {
        // Every check runs before any write, so a bad id, definition or jar leaves the database
        // untouched.
        identity(installId);
        String definition = definition(payload);
        require(ENGINE.equals(hash(payload.resolve("collector-engine.jar"))), "engine_checksum");
        state(connection, definition, installId);
    }

    /**
     * The part of seed behind the engine check: the collector state and the install receipt.
     */
    static void state(Connection connection, String definition, String installId) throws Exception {
        // Any of the four tables already existing stops the seed, so it cannot run twice over
        // existing state.
        require(0 == count(connection, "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='PMIAGENT' AND TABLE_NAME IN ('PMIPLAN','PMIREVS','PMIINBOX','PMICINST')"), "existing_collector_state");
        // Config row 1 must be disabled, with blank partition id and secret, meaning the host is
        // not yet registered.
        require(1 == count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND RUN_ENABLED='N' AND LPAR_ID='' AND MACHINE_SECRET=''"), "fresh_unregistered_state_required");
        try (Statement statement = connection.createStatement()) {
            // The CHECK on PLAN_ID, and the matching checks on INBOX_ID and ID below, limit those
            // tables to a single row with key 1.
            statement.executeUpdate("CREATE TABLE PMIAGENT.PMIPLAN(PLAN_ID SMALLINT NOT NULL PRIMARY KEY CHECK(PLAN_ID=1),VERSION INTEGER NOT NULL,ACTIVE_REVISION CHAR(36) NOT NULL,PREVIOUS_REVISION CHAR(36),LAST_CHECK_AT TIMESTAMP,LAST_STATUS VARCHAR(64),LEASE_OWNER CHAR(36),LEASE_UNTIL TIMESTAMP)");
            statement.executeUpdate("CREATE TABLE PMIAGENT.PMIINBOX(INBOX_ID SMALLINT NOT NULL PRIMARY KEY CHECK(INBOX_ID=1),ENVELOPE VARCHAR(32000) CCSID 37 NOT NULL,LAST_STATUS VARCHAR(64),RECEIVED_AT TIMESTAMP)");
            // Revisions live in unique slots 1 through 32; host later rejects an active revision
            // outside that range.
            statement.executeUpdate("CREATE TABLE PMIAGENT.PMIREVS(REVISION_ID CHAR(36) NOT NULL PRIMARY KEY,REVISION_SLOT SMALLINT NOT NULL UNIQUE CHECK(REVISION_SLOT BETWEEN 1 AND 32),VERSION INTEGER NOT NULL,PACK VARCHAR(16000) CCSID 37 NOT NULL,PACKET VARCHAR(8000) CCSID 37 NOT NULL,COLLECTED_AT TIMESTAMP NOT NULL,DIGEST CHAR(64) NOT NULL)");
            statement.executeUpdate("CREATE TABLE PMIAGENT.PMICINST(ID SMALLINT NOT NULL PRIMARY KEY CHECK(ID=1),INSTALL_ID CHAR(32) NOT NULL,VERSION VARCHAR(16) NOT NULL,READY CHAR(1) NOT NULL,CREATED_AT TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        }
        // A random UUID string is 36 characters, which fits the CHAR(36) revision columns exactly.
        String revision = UUID.randomUUID().toString();
        // The digest input is PACK, a newline, then PACKET ('{}'), matching the two values stored
        // in this row.
        update(connection, "INSERT INTO PMIAGENT.PMIREVS(REVISION_ID,REVISION_SLOT,VERSION,PACK,PACKET,COLLECTED_AT,DIGEST) VALUES(?,1,7,?,'{}',CURRENT_TIMESTAMP,?)", revision, definition, RuntimeStore.digest(definition + "\n{}"));
        // The plan points at the revision just inserted with the same version 7, which the join in
        // host requires.
        update(connection, "INSERT INTO PMIAGENT.PMIPLAN(PLAN_ID,VERSION,ACTIVE_REVISION,LAST_STATUS) VALUES(1,7,?,'BOOTSTRAPPED')", revision);
        update(connection, "INSERT INTO PMIAGENT.PMIINBOX(INBOX_ID,ENVELOPE) VALUES(1,'{}')");
        // The receipt starts with READY 'N'; only the complete mode changes it.
        update(connection, "INSERT INTO PMIAGENT.PMICINST(ID,INSTALL_ID,VERSION,READY) VALUES(1,?,?,'N')", installId, VERSION);
        System.out.println("PMI_FRESH_STATE_READY:" + VERSION + ":STANDARD=7:EMPTY_PACKET:NOT_YET_COLLECTED");
    }

    static void verify(Connection connection, String installId, boolean completed) throws Exception {
        identity(installId);
        OwnershipPolicy.verify(connection);
        // With completed false the READY filter is omitted, so complete accepts a receipt in
        // either state; with true only 'Y' matches.
        require(1 == count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND INSTALL_ID=? AND VERSION=?" + (completed ? " AND READY='Y'" : ""), installId, VERSION), "installation_receipt_mismatch");
        require(ENGINE.equals(hash(INSTALLED.resolve("collector-engine.jar"))), "installed_engine_checksum");
        host(connection);
    }

    /**
     * The part of verify behind the installed engine check: registration, state, subsystem,
     * autostart and routing entries.
     */
    static void host(Connection connection) throws Exception {
        // Registration means a non-blank partition id and secret, an empty claim token and the
        // agent version given here.
        require(1 == count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND LENGTH(TRIM(LPAR_ID))>0 AND LENGTH(TRIM(MACHINE_SECRET))>0 AND CLAIM_TOKEN='' AND AGENT_VERSION='0.13.26'"), "registration_not_verified");
        require(1 == count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIPLAN P JOIN PMIAGENT.PMIREVS R ON P.ACTIVE_REVISION=R.REVISION_ID WHERE P.PLAN_ID=1 AND P.VERSION=R.VERSION AND R.REVISION_SLOT BETWEEN 1 AND 32"), "plan_revision_missing");
        require(1 == count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIINBOX WHERE INBOX_ID=1"), "inbox_missing");
        require(1 == count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIXCFG WHERE ID=1 AND ENABLED='Y'"), "telemetry_configuration_missing");
        require(1 == count(connection, "SELECT COUNT(*) FROM QSYS2.SUBSYSTEM_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT'"), "one_subsystem_required");
        require(1 == count(connection, "SELECT COUNT(*) FROM QSYS2.SUBSYSTEM_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND MAXIMUM_ACTIVE_JOBS=24"), "subsystem_capacity_mismatch");
        require(7 == count(connection, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT'"), "seven_autostarts_required");
        // Each of the seven autostart names must map once to its job description; together with
        // the count of seven this fixes the whole set.
        for (String[] expected : new String[][]{{"PMIAGENT","PMIJOBD"},{"PMIQRY","PMIQRYJD"},{"PMIXQ","PMIXQJD"},{"PMIXS","PMIXSJD"},{"PMIRC","PMIRCJD"},{"PMIRCS","PMIRCSJD"},{"PMIDGS","PMIDGSJD"}})
            require(1 == count(connection, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND AUTOSTART_JOB_NAME=? AND JOB_DESCRIPTION_LIBRARY='PMIAGENT' AND JOB_DESCRIPTION=?", expected[0], expected[1]), "autostart_job_description_mismatch");
        // Exactly two routing entries: sequence 10 for the agent class and sequence 20 for QBATCH.
        require(2 == count(connection, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT'"), "two_routes_required");
        require(1 == count(connection, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND SEQUENCE_NUMBER=10 AND CLASS_LIBRARY='PMIAGENT' AND CLASS='PMIAGENT' AND COMPARISON_DATA='QCMDI'"), "primary_class_mismatch");
        require(1 == count(connection, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND SEQUENCE_NUMBER=20 AND CLASS_LIBRARY='QSYS' AND CLASS='QBATCH' AND COMPARISON_DATA='PMIX24'"), "telemetry_class_mismatch");
    }

    public static void main(String[] arguments) {
        try {
            // Preflight needs only the payload path; no install id is read or checked.
            if (2 == arguments.length && "--preflight".equals(arguments[0])) {
                try (Connection connection = Main.local()) { preflight(connection, Paths.get(arguments[1]).toAbsolutePath()); }
                return;
            }
            // The other modes need mode, payload root and install id; the id is checked before the
            // mode name and before any connection opens.
            require(3 == arguments.length, "usage_mode_root_install_id");
            Path payload = Paths.get(arguments[1]).toAbsolutePath();
            identity(arguments[2]);
            require(Arrays.asList("--seed", "--complete", "--verify").contains(arguments[0]), "unknown_mode");
            try (Connection connection = Main.local()) {
                if ("--seed".equals(arguments[0])) seed(connection, payload, arguments[2]);
                else {
                    // The completed flag is true only for --verify, so --complete checks
                    // everything except readiness.
                    verify(connection, arguments[2], "--verify".equals(arguments[0]));
                    // Runs only after verify passed; update's one-row rule makes a second complete
                    // fail.
                    if ("--complete".equals(arguments[0])) update(connection, "UPDATE PMIAGENT.PMICINST SET READY='Y' WHERE ID=1 AND INSTALL_ID=? AND VERSION=? AND READY='N'", arguments[2], VERSION);
                    System.out.println("PMI_FRESH_INSTALL_VERIFIED:" + VERSION + ":" + arguments[2]);
                }
            }
        } catch (Exception exception) {
            // SQL failures report their SQLState; other failures report their message, usually a
            // require category.
            System.err.println("PMI_FRESH_INSTALL_STOP:" + exception.getClass().getSimpleName() + ":" +
                    (exception instanceof SQLException ? ((SQLException) exception).getSQLState() : exception.getMessage()));
            System.exit(3);
        }
    }
}
