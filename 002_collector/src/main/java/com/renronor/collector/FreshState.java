/*
 * Installs and checks the empty collector state for one installation in a Db2 for i database,
 * using the QSYS2 catalog views. main picks a mode: --preflight only reads (engine jar hash,
 * baseline definition, catalog services); --seed creates four PMIAGENT tables and inserts a
 * baseline revision with an unready receipt. --complete runs verify without requiring readiness
 * and then flips the receipt to READY='Y', and --verify requires that flag. Every failed check
 * goes through require as a reason code, which main prints before exiting with status 3, so the
 * modes are meant to run in the order seed, complete, verify.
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

/** Clean-empty v2 state. */
public final class FreshState {
    /**
     * Stored in the PMICINST receipt and matched by verify and --complete, so changing it makes
     * existing receipts fail with installation_receipt_mismatch.
     */
    public static final String VERSION = "13.26.0";
    /**
     * Compared as a string with hash output, so it must be 64 lower-case hex characters.
     */
    public static final String ENGINE =
        "eeb09b08850c93b964f16567aa32a3dade20f43bc03895a4462b4f1c554a3225";
    /**
     * verify hashes the jar at this fixed path, not under the root argument used by preflight and
     * seed.
     */
    static final Path INSTALLED = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");
    /**
     * Every failed precondition becomes an IllegalStateException whose message is the reason code
     * main prints.
     */
    static void require(boolean ok, String reason) { if (!ok) throw new IllegalStateException(reason); }

    static String hash(Path file) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))
            out.append(String.format("%02x", value & 255));
        return out.toString();
    }
    /**
     * Accepts exactly 32 lower-case hex characters, the form InstallId prints; null, upper case or
     * dashed UUIDs all fail.
     */
    static void identity(String installId) { require(installId != null && installId.matches("[a-f0-9]{32}"), "invalid_install_id"); }

    /** Read-only prerequisite proof before mutable installation begins. */
    static void preflight(Connection db, Path root) throws Exception {
        require(hash(root.resolve("collector-engine.jar")).equals(ENGINE), "engine_checksum");
        // Called only for its checks; the returned text is discarded here.
        definition(root);
        require(count(db, "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='QSYS2' AND "
            + "TABLE_NAME='SYSTEM_VALUE_INFO'") == 1, "required_system_value_service_missing");
        // The count is not compared; the query only has to run and return a row.
        count(db, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO "
            + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT'");
        count(db, "SELECT COUNT(*) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) X "
            + "WHERE SUBSYSTEM_LIBRARY_NAME='PMIAGENT'");
        System.out.println("PMI_CLEAN_NATIVE_PREFLIGHT_OK:" + VERSION
            + ":JAVA8_NATIVE_JDBC:ENGINE_HASH_OK:NO_INSTALLED_OBJECT_CHANGES");
    }
    /** Accepts only the canonical baseline definition. */
    static String definition(Path root) throws Exception {
        String json = new String(Files.readAllBytes(root.resolve("definition-v2.json")), StandardCharsets.UTF_8);
        Plan parsed = Plan.parse(json);
        // Requires version 2 and exactly four sources; any other definition stops before anything
        // is written.
        require(parsed.version == 2 && parsed.sources.size() == 4, "baseline_definition_required");
        // Returns the json held by the parsed Plan, which seed stores as the revision's PACK.
        return parsed.json;
    }
    /**
     * Binds args to parameters 1..n in order, waits at most 10 seconds, and returns the first
     * column of the first row; an empty result stops with missing_verification_result.
     */
    static int count(Connection db, String sql, Object... args) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            statement.setQueryTimeout(10);
            for (int index = 0; index < args.length; index++) statement.setObject(index + 1, args[index]);
            try (ResultSet result = statement.executeQuery()) { require(result.next(), "missing_verification_result"); return result.getInt(1); }
        }
    }
    /**
     * Requires exactly one affected row, so an UPDATE whose WHERE matches nothing fails with
     * unexpected_row_count.
     */
    static void update(Connection db, String sql, Object... args) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            statement.setQueryTimeout(10);
            for (int index = 0; index < args.length; index++) statement.setObject(index + 1, args[index]);
            require(statement.executeUpdate() == 1, "unexpected_row_count");
        }
    }

    /**
     * All checks run before any CREATE, so a rejected definition, jar or state leaves the schema
     * untouched.
     */
    static void seed(Connection db, Path root, String installId) throws Exception {
        identity(installId);
        String definition = definition(root);
        require(hash(root.resolve("collector-engine.jar")).equals(ENGINE), "engine_checksum");
        // Any one of the four tables already existing blocks seeding, which prevents a second seed
        // over earlier state.
        require(count(db, "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='PMIAGENT' "
            + "AND TABLE_NAME IN ('PMIPLAN','PMIREVS','PMIINBOX','PMICINST')") == 0, "existing_collector_state");
        // PMICFG must already hold row 1, disabled and with empty LPAR_ID and MACHINE_SECRET,
        // meaning not yet registered.
        require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND RUN_ENABLED='N' "
            + "AND LPAR_ID='' AND MACHINE_SECRET=''") == 1, "fresh_unregistered_state_required");
        try (Statement schema = db.createStatement()) {
            // CHECK(PLAN_ID=1) limits the plan, like the inbox and receipt tables, to a single
            // row.
            schema.executeUpdate("CREATE TABLE PMIAGENT.PMIPLAN(PLAN_ID SMALLINT NOT NULL PRIMARY KEY "
                + "CHECK(PLAN_ID=1),VERSION INTEGER NOT NULL,ACTIVE_REVISION CHAR(36) NOT NULL,"
                + "PREVIOUS_REVISION CHAR(36),LAST_CHECK_AT TIMESTAMP,LAST_STATUS VARCHAR(64),"
                + "LEASE_OWNER CHAR(36),LEASE_UNTIL TIMESTAMP)");
            schema.executeUpdate("CREATE TABLE PMIAGENT.PMIINBOX(INBOX_ID SMALLINT NOT NULL PRIMARY KEY "
                + "CHECK(INBOX_ID=1),ENVELOPE VARCHAR(32000) CCSID 37 NOT NULL,LAST_STATUS VARCHAR(64),"
                + "RECEIVED_AT TIMESTAMP)");
            // REVISION_SLOT is unique and limited to 1..32, so at most 32 revisions can exist;
            // seed takes slot 1.
            schema.executeUpdate("CREATE TABLE PMIAGENT.PMIREVS(REVISION_ID CHAR(36) NOT NULL PRIMARY KEY,"
                + "REVISION_SLOT SMALLINT NOT NULL UNIQUE CHECK(REVISION_SLOT BETWEEN 1 AND 32),"
                + "VERSION INTEGER NOT NULL,PACK VARCHAR(16000) CCSID 37 NOT NULL,"
                + "PACKET VARCHAR(8000) CCSID 37 NOT NULL,COLLECTED_AT TIMESTAMP NOT NULL,"
                + "DIGEST CHAR(64) NOT NULL)");
            schema.executeUpdate("CREATE TABLE PMIAGENT.PMICINST(ID SMALLINT NOT NULL PRIMARY KEY CHECK(ID=1),"
                + "INSTALL_ID CHAR(32) NOT NULL,VERSION VARCHAR(16) NOT NULL,READY CHAR(1) NOT NULL,"
                + "CREATED_AT TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        }
        // A random UUID string is 36 characters, matching the CHAR(36) revision columns.
        String revision = UUID.randomUUID().toString();
        // The digest covers the definition, a newline and the '{}' packet, tying PACK and PACKET
        // together.
        update(db, "INSERT INTO PMIAGENT.PMIREVS(REVISION_ID,REVISION_SLOT,VERSION,PACK,PACKET,"
            + "COLLECTED_AT,DIGEST) VALUES(?,1,2,?,'{}',CURRENT_TIMESTAMP,?)", revision, definition,
            RuntimeStore.digest(definition + "\n{}"));
        // VERSION 2 here equals the revision's VERSION, which verify's join requires.
        update(db, "INSERT INTO PMIAGENT.PMIPLAN(PLAN_ID,VERSION,ACTIVE_REVISION,LAST_STATUS) "
            + "VALUES(1,2,?,'BOOTSTRAPPED')", revision);
        update(db, "INSERT INTO PMIAGENT.PMIINBOX(INBOX_ID,ENVELOPE) VALUES(1,'{}')");
        // READY stays 'N' until --complete succeeds.
        update(db, "INSERT INTO PMIAGENT.PMICINST(ID,INSTALL_ID,VERSION,READY) VALUES(1,?,?,'N')",
            installId, VERSION);
        System.out.println("PMI_FRESH_STATE_READY:" + VERSION + ":BASELINE=2:EMPTY_PACKET:NOT_YET_COLLECTED");
    }
    /**
     * requireReady is false for --complete, so a fresh receipt passes; --verify passes true.
     */
    static void verify(Connection db, String installId, boolean requireReady) throws Exception {
        identity(installId);
        require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND INSTALL_ID=? AND VERSION=?"
            + (requireReady ? " AND READY='Y'" : ""), installId, VERSION) == 1, "installation_receipt_mismatch");
        require(hash(INSTALLED.resolve("collector-engine.jar")).equals(ENGINE), "installed_engine_checksum");
        // Registration must have filled LPAR_ID and MACHINE_SECRET and cleared CLAIM_TOKEN;
        // AGENT_VERSION is a separate literal, not derived from VERSION.
        require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 "
            + "AND LENGTH(TRIM(LPAR_ID))>0 AND LENGTH(TRIM(MACHINE_SECRET))>0 AND CLAIM_TOKEN='' "
            + "AND AGENT_VERSION='0.13.26'") == 1, "registration_not_verified");
        require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMIPLAN P JOIN PMIAGENT.PMIREVS R "
            + "ON P.ACTIVE_REVISION=R.REVISION_ID WHERE P.PLAN_ID=1 AND P.VERSION=R.VERSION "
            + "AND R.REVISION_SLOT BETWEEN 1 AND 32") == 1, "plan_revision_missing");
        require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMIINBOX WHERE INBOX_ID=1") == 1, "inbox_missing");
        // PMIXCFG is not created by seed, so it must exist before verify runs.
        require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMIXCFG WHERE ID=1 AND ENABLED='Y'") == 1, "telemetry_configuration_missing");
        require(count(db, "SELECT COUNT(*) FROM QSYS2.SUBSYSTEM_INFO "
            + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT'") == 1, "one_subsystem_required");
        require(count(db, "SELECT COUNT(*) FROM QSYS2.SUBSYSTEM_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' "
            + "AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND MAXIMUM_ACTIVE_JOBS=10") == 1,
                "subsystem_capacity_mismatch");
        // Four autostart entries in total plus one match per pair in the loop means exactly these
        // four job and job description pairs.
        require(count(db, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO "
            + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT'") == 4,
                "four_autostarts_required");
        String[][] jobs = {{"PMIAGENT", "PMIJOBD"}, {"PMIQRY", "PMIQRYJD"},
            {"PMIXQ", "PMIXQJD"}, {"PMIXS", "PMIXSJD"}};
        for (String[] job : jobs) require(count(db, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO "
            + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' "
            + "AND AUTOSTART_JOB_NAME=? AND JOB_DESCRIPTION_LIBRARY='PMIAGENT' AND JOB_DESCRIPTION=?",
                job[0], job[1]) == 1, "autostart_job_description_mismatch");
        // Exactly two routing entries, then the next two checks pin sequence 10 and sequence 20 by
        // class and comparison data.
        require(count(db, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO "
            + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT'") == 2,
                "two_routes_required");
        require(count(db, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO "
            + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' "
            + "AND SEQUENCE_NUMBER=10 AND CLASS_LIBRARY='PMIAGENT' AND CLASS='PMIAGENT' "
            + "AND COMPARISON_DATA='QCMDI'") == 1, "primary_class_mismatch");
        require(count(db, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO "
            + "WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' "
            + "AND SEQUENCE_NUMBER=20 AND CLASS_LIBRARY='QSYS' AND CLASS='QBATCH' "
            + "AND COMPARISON_DATA='PMIX24'") == 1, "telemetry_class_mismatch");
    }
    public static void main(String[] args) {
        try {
            // Preflight takes only the root path and no install id.
            if (args.length == 2 && args[0].equals("--preflight")) {
                try (Connection db = Main.local()) { preflight(db, Paths.get(args[1]).toAbsolutePath()); }
                return;
            }
            require(args.length == 3, "usage_mode_root_install_id");
            Path root = Paths.get(args[1]).toAbsolutePath();
            String installId = args[2];
            identity(installId);
            // The install id is validated before the mode, so a bad id is reported even when the
            // mode is also unknown.
            require(Arrays.asList("--seed", "--complete", "--verify").contains(args[0]), "unknown_mode");
            try (Connection db = Main.local()) {
                if (args[0].equals("--seed")) seed(db, root, installId);
                else {
                    verify(db, installId, args[0].equals("--verify"));
                    // The WHERE requires READY='N', so a second --complete updates zero rows and
                    // stops with unexpected_row_count.
                    if (args[0].equals("--complete")) update(db, "UPDATE PMIAGENT.PMICINST SET READY='Y' "
                        + "WHERE ID=1 AND INSTALL_ID=? AND VERSION=? AND READY='N'", installId, VERSION);
                    System.out.println("PMI_FRESH_INSTALL_VERIFIED:" + VERSION + ":" + installId);
                }
            }
        } catch (Exception exception) {
            // For SQL errors the SQLState is printed instead of the message.
            System.err.println("PMI_FRESH_INSTALL_STOP:" + exception.getClass().getSimpleName() + ":"
                + (exception instanceof SQLException ? ((SQLException) exception).getSQLState()
                                                    : exception.getMessage()));
            // Any failure exits with status 3; success returns normally.
            System.exit(3);
        }
    }
}
