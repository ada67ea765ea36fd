/*
 * Drives an upgrade of a native collector on IBM i through SQL on one JDBC connection and CL
 * commands run by QSYS2.QCMDEXC. main runs one action per call. inspect checks the live engine jar
 * digest, the active plan and the exported program sources against reviewed copies. stage compiles
 * new programs under a random suffix and runs message and read-only service acceptance. install
 * backs up tables, programs and the engine, promotes the staged programs, swaps the engine and
 * queues definition v7, and restore undoes this. The phase is kept in the state map and written to
 * state.json at each step, so install requires STAGED and stage refuses any existing state.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Inspects, stages, installs and rolls back the native collector release, keeping its progress in a
 * state file inside the action directory.
 */
public final class NativeRelease {
    /**
     * Expected lowercase hex SHA-256 of the engine before the upgrade, in the same form sha
     * returns; inspect, stage and restore compare digests against it.
     */
    static final String ORIGINAL = "7c631b6a3ca9fdb3e2cc1a30fc962c221d85ac7a253ad995b3cd238347ded72a";
    /**
     * Expected digest of the upgraded engine. A live engine with this digest makes inspect report
     * the release as already installed, and install checks the jar in the action directory against
     * it.
     */
    static final String CANDIDATE = "4444f9b4b586127119473edced30cff5d71a1aba001de00afc204e52221f9f4e";
    /**
     * Live engine jar that replace overwrites, both on install and on rollback.
     */
    static final Path ENGINE = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT/collector-engine.jar");
    final Connection connection;
    final Path dir;
    final RuntimeStore store;
    /**
     * Phase and backup data for this action directory, loaded from state.json when present and
     * written back by save after each change.
     */
    final Map<String, Object> state;

    /** Creates a deployment controller scoped to one action working directory. */
    NativeRelease(Connection connection, Path directory) throws Exception {
        this.connection = connection;
        dir = directory;
        // Revision lookups, slot allocation and digests go through this store for the PMIAGENT
        // library.
        store = new RuntimeStore(connection, "PMIAGENT");
        // An empty map means no stage has begun in this directory, which staged requires.
        state = Files.exists(dir.resolve("state.json"))
                ? Plan.obj(Json.parse(text(dir.resolve("state.json"))))
                : new LinkedHashMap<>();
    }

    /**
     * Every guard here throws IllegalStateException with a short reason code, which main prints
     * before exiting with status 3.
     */
    static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException(reason);
    }

    static String text(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole file into memory, then masks each byte with 0xff and formats it as two
     * lowercase hex digits, so the 32-byte digest becomes 64 characters.
     */
    static String sha(Path path) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(path))) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    /**
     * The JSON is written to a temporary file and restricted to owner read and write before being
     * moved over state.json, so state.json is replaced only after the full text has been written.
     */
    void save() throws Exception {
        Path temp = dir.resolve("state.tmp");
        Files.write(temp, Json.stringify(state).getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
        Files.move(temp, dir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Every plain SQL statement gets a 15 second timeout.
     */
    PreparedStatement prepare(String sql) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setQueryTimeout(15);
        return statement;
    }

    void sql(String sql) throws Exception { try (PreparedStatement p = prepare(sql)) { p.execute(); } }

    /**
     * Runs one CL command string through the QCMDEXC procedure with a 120 second timeout; a
     * failing command surfaces as an SQLException and ends the current action.
     */
    void command(String command) throws Exception {
        try (CallableStatement p = connection.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
            p.setQueryTimeout(120);
            p.setString(1, command);
            p.execute();
        }
    }

    /**
     * The resolved path is placed inside quoted CL parameters, so only letters, digits,
     * underscore, dot, slash and hyphen are accepted; a directory with a space or quote stops with
     * unsafe_install_path.
     */
    String installPath(String name) {
        String value = dir.resolve(name).toString();
        require(value.matches("[A-Za-z0-9_./-]+"), "unsafe_install_path");
        return value;
    }

    boolean objectExists(String name, String type) throws Exception {
        // Counts objects of the given type with this name in the PMIAGENT library; COUNT(*)
        // returns a row even when nothing matches.
        try (PreparedStatement p = prepare("SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('PMIAGENT',?)) X WHERE OBJNAME=?")) {
            p.setString(1, type);
            p.setString(2, name);
            try (ResultSet result = p.executeQuery()) {
                require(result.next(), "object_query_empty");
                return result.getInt(1) > 0;
            }
        }
    }

    /**
     * The active revision must carry the plan's version, and its pack must equal
     * definition-v6.json as parsed values rather than raw text. backup keeps the returned
     * revision's pack, packet, timestamp and id for rollback.
     */
    RuntimeStore.Revision baseline() throws Exception {
        try (PreparedStatement p = prepare("SELECT ACTIVE_REVISION,VERSION FROM PMIAGENT.PMIPLAN WHERE PLAN_ID=1");
             ResultSet result = p.executeQuery()) {
            require(result.next(), "missing_plan");
            RuntimeStore.Revision active = store.revision(result.getString(1).trim());
            require(active.version == result.getInt(2), "plan_version_mismatch");
            Plan packEnvelope = Plan.parse(active.pack);
            Plan source = Plan.parse(text(dir.resolve("definition-v6.json")));
            require(Json.parse(packEnvelope.json).equals(Json.parse(source.json)),
                    "active_plan_is_not_reviewed_version_6");
            return active;
        }
    }

    void inspect() throws Exception {
        // An engine that already has the candidate digest only needs the plan at version 6 or
        // higher and the PMISREAD program; the source checks are skipped.
        if (sha(ENGINE).equals(CANDIDATE)) {
            try (PreparedStatement p = prepare("SELECT VERSION FROM PMIAGENT.PMIPLAN WHERE PLAN_ID=1");
                 ResultSet result = p.executeQuery()) {
                require(result.next() && result.getInt(1) >= 6, "updated_engine_plan_missing");
            }
            require(objectExists("PMISREAD", "*PGM"), "updated_receiver_missing");
            System.out.println("PMI_NATIVE_13_31_ALREADY_INSTALLED");
            return;
        }
        // An engine matching neither digest stops here.
        require(sha(ENGINE).equals(ORIGINAL), "installed_engine_is_not_reviewed_13_29_1");
        reviewed();
    }

    /**
     * The part of inspect behind the engine check: the active definition, the exported sources and
     * the pending definition against the reviewed ones.
     */
    void reviewed() throws Exception {
        baseline();
        // Each of the three live source members is exported as UTF-8 (CCSID 1208) and compared
        // with its reviewed copy after CRLF is turned into LF. STMFOPT(*NONE) does not overwrite,
        // so any earlier export is deleted first.
        for (String id : Arrays.asList("PMIXREAD", "PMIXQ", "PMICOLL")) {
            Path copy = dir.resolve("export-" + id + ".txt");
            Files.deleteIfExists(copy);
            command("CPYTOSTMF FROMMBR('/QSYS.LIB/PMIAGENT.LIB/PMIRPGSRC.FILE/" + id + ".MBR') "
                    + "TOSTMF('" + copy + "') STMFOPT(*NONE) STMFCCSID(1208)");
            require(text(copy).replace("\r\n", "\n").equals(
                    text(dir.resolve("reviewed/" + id + ".SQLRPGLE")).replace("\r\n", "\n")),
                    "reviewed_native_source_differs_" + id);
        }
        try (PreparedStatement p = prepare("SELECT ENVELOPE FROM PMIAGENT.PMIINBOX WHERE INBOX_ID=1");
             ResultSet result = p.executeQuery()) {
            require(result.next(), "missing_inbox");
            // The pending definition in the inbox may be absent, or equal to v6 or v7; anything
            // else stops.
            Object pending = Plan.obj(Json.parse(result.getString(1))).get("collectionDefinition");
            require(pending == null || pending.equals(Json.parse(text(dir.resolve("definition-v6.json")))) || pending.equals(Json.parse(text(dir.resolve("definition-v7.json")))),
                    "unreviewed_pending_definition");
        }
        System.out.println("PMI_NATIVE_13_31_INSPECT_OK:REVIEWED_SOURCE_AND_ENGINE:VERSION_6");
    }

    /**
     * In multiline mode the regex finds fixed-form procedure interface lines (five spaces, D, an
     * uppercase name, PI at line end). The new name is left-justified to 15 characters, so
     * PMIRAB12C becomes PMIRAB12C and six spaces before PI. The staged text is copied to a member
     * of the same name, compiled as a program replacing any earlier one, and given the same
     * authorities that promote grants.
     */
    void compile(String target, String source) throws Exception {
        // The procedure interface line is renamed to the staged object name.
        String text = text(dir.resolve(source)).replaceAll(
                "(?m)^     D [A-Z0-9]+ +PI$", String.format("     D %-15s PI", target));
        Files.write(dir.resolve("stage-" + target + ".SQLRPGLE"), text.getBytes(StandardCharsets.UTF_8));
        command("CPYFRMSTMF FROMSTMF('" + installPath("stage-" + target + ".SQLRPGLE")
                + "') TOMBR('/QSYS.LIB/PMIAGENT.LIB/PMIRPGSRC.FILE/" + target
                + ".MBR') MBROPT(*REPLACE) CVTDTA(*AUTO) STMFCCSID(1208)");
        command("CRTSQLRPGI OBJ(PMIAGENT/" + target + ") SRCFILE(PMIAGENT/PMIRPGSRC) SRCMBR(" + target
                + ") OBJTYPE(*PGM) COMMIT(*NONE) DBGVIEW(*NONE) USRPRF(*USER) REPLACE(*YES)");
        command("GRTOBJAUT OBJ(PMIAGENT/" + target + ") OBJTYPE(*PGM) USER(*PUBLIC) AUT(*EXCLUDE)");
        command("GRTOBJAUT OBJ(PMIAGENT/" + target + ") OBJTYPE(*PGM) USER(PMIQRY) AUT(*USE)");
    }

    /**
     * A fresh install needs the config row still unregistered and the engine already at the
     * candidate digest. Otherwise the engine must be the original and a full inspect runs, which
     * continues into reviewed.
     */
    void stage(boolean freshInstall) throws Exception {
        if (freshInstall) {
            try (PreparedStatement p = prepare("SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 "
                    + "AND RUN_ENABLED='N' AND LPAR_ID='' AND MACHINE_SECRET=''");
                 ResultSet result = p.executeQuery()) {
                require(result.next() && result.getInt(1) == 1, "fresh_unregistered_state_required");
            }
            require(sha(ENGINE).equals(CANDIDATE), "fresh_engine_checksum");
        } else {
            require(sha(ENGINE).equals(ORIGINAL), "already_updated_engine_use_status");
            inspect();
        }
        staged();
    }

    /**
     * The part of stage behind the engine checks: the staged programs, the message and service
     * acceptance.
     */
    void staged() throws Exception {
        require(state.isEmpty(), "stage_already_created_use_install_or_rollback");
        // Five characters of a random UUID, uppercased: a UUID starting 3f9a2 yields 3F9A2, so
        // names such as PMIR3F9A2 stay within ten-character object names.
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 5).toUpperCase(Locale.ROOT);
        state.put("suffix", suffix);
        // STAGING is saved before any object is created, so a rerun after a failure here stops at
        // the empty-state guard.
        state.put("phase", "STAGING");
        save();
        // All seven names are checked, including PMIB, which backup later uses for the save file.
        for (String module : Arrays.asList("PMIR" + suffix, "PMIS" + suffix, "PMIQ" + suffix,
                "PMIC" + suffix, "PMIT" + suffix, "PMIN" + suffix, "PMIB" + suffix)) {
            require(!objectExists(module, "*ALL"), "staging_object_collision");
        }
        compile("PMIR" + suffix, "native/PMIXREAD.SQLRPGLE");
        compile("PMIS" + suffix, "native/PMISREAD.SQLRPGLE");
        compile("PMIQ" + suffix, "native/PMIXQ.SQLRPGLE");
        compile("PMIC" + suffix, "native/PMICOLL.SQLRPGLE");
        compile("PMIT" + suffix, "native/PMITREAD.SQLRPGLE");
        // PMIN is built from plain RPGLE with CRTBNDRPG rather than compile. It gets no renaming
        // and no authority changes, and it is called once during acceptance.
        command("CPYFRMSTMF FROMSTMF('" + installPath("native/PMITSEND.RPGLE")
                + "') TOMBR('/QSYS.LIB/PMIAGENT.LIB/PMIRPGSRC.FILE/PMIN" + suffix
                + ".MBR') MBROPT(*REPLACE) CVTDTA(*AUTO) STMFCCSID(1208)");
        command("CRTBNDRPG PGM(PMIAGENT/PMIN" + suffix + ") SRCFILE(PMIAGENT/PMIRPGSRC) SRCMBR(PMIN"
                + suffix + ") DBGVIEW(*NONE)");
        // The acceptance queue and message file must not exist beforehand, because the finally
        // block deletes them.
        require(!objectExists("PMITESTQ", "*MSGQ") && !objectExists("PMITESTF", "*MSGF"),
                "acceptance_objects_already_exist");
        boolean sqlCreated = false;
        command("CRTMSGQ MSGQ(PMIAGENT/PMITESTQ) AUT(*EXCLUDE)");
        command("CRTMSGF MSGF(PMIAGENT/PMITESTF) AUT(*EXCLUDE)");
        try {
            // Message text is substituted by two descriptions, one with 8 characters and one with
            // a 4-byte binary field. Together with the impromptu message, the predefined message
            // and whatever PMIN sends, the checks below expect exactly four messages.
            command("ADDMSGD MSGID(PMI0001) MSGF(PMIAGENT/PMITESTF) MSG('Formatted value &1') SEV(40) FMT((*CHAR 8))");
            command("ADDMSGD MSGID(PMI0002) MSGF(PMIAGENT/PMITESTF) MSG('Binary number &1') SEV(60) FMT((*BIN 4))");
            command("SNDMSG MSG('PMI quotes \" and ampersand & marker') TOMSGQ(PMIAGENT/PMITESTQ)");
            command("SNDPGMMSG MSGID(PMI0001) MSGF(PMIAGENT/PMITESTF) MSGDTA('KNOWN123') "
                    + "TOMSGQ(PMIAGENT/PMITESTQ) MSGTYPE(*INFO)");
            command("CALL PGM(PMIAGENT/PMIN" + suffix + ")");
            // Wraps the staged PMIT program as an SQL procedure: a 4-byte cursor in and out, up to
            // 8000 characters of JSON and a 16-character status, with the outputs in CCSID 37.
            sql("CREATE PROCEDURE PMIAGENT.PMITRCV(INOUT K CHAR(4) FOR BIT DATA,"
                    + "OUT R VARCHAR(8000) CCSID 37,OUT S CHAR(16) CCSID 37) "
                    + "EXTERNAL NAME 'PMIAGENT/PMIT" + suffix + "' LANGUAGE RPGLE "
                    + "PARAMETER STYLE GENERAL PROGRAM TYPE MAIN");
            // Set only after CREATE succeeds, so the cleanup drops the procedure only when it
            // exists.
            sqlCreated = true;
            // Reading twice from the start must return the same messages: the receiver removes nothing.
            Object[] first = receive(new byte[4]);
            Object[] replay = receive(new byte[4]);
            List<?> envelopes = (List<?>) Json.parse((String) first[1]);
            // Reading from a zero marker must return all four envelopes in one page, with status
            // END.
            require(envelopes.size() == 4 && "END".equals(first[2]), "acceptance_message_count_or_end");
            require(first[1].equals(replay[1]), "receiver_removed_or_mutated_messages");
            Set<String> texts = new HashSet<>();
            for (Object value : envelopes) {
                Map<String, Object> envelope = Plan.obj(value);
                // The && binds tighter than ||, so a text is accepted when it is COLLECTED, or
                // when it is TRUNCATED and exactly 1024 characters long.
                require("COLLECTED".equals(envelope.get("textStatus"))
                                || "TRUNCATED".equals(envelope.get("textStatus"))
                                   && ((String) envelope.get("text")).length() == 1_024,
                        "native_text_conversion_failed");
                texts.add((String) envelope.get("text"));
                require(envelope.containsKey("textCCSID") && envelope.containsKey("helpAvailable"),
                        "missing_receiver_diagnostics");
            }
            require(texts.contains("PMI quotes \" and ampersand & marker")
                    && texts.contains("Formatted value KNOWN123")
                    && texts.contains("Binary number 42"),
                    "formatted_or_impromptu_or_binary_substitution_failed");
            // Reading again from the marker the first read returned must give an empty list, which
            // shows the cursor sits past the last message.
            require(((List<?>) Json.parse((String) receive((byte[]) first[0])[1])).isEmpty(),
                    "cursor_did_not_reach_end");
            // Written inside the try, so the record exists only when every message check passed.
            Files.write(dir.resolve("message-acceptance.json"), Json.stringify(Collector.map(
                    "status", "PASSED",
                    "checks", Arrays.asList("impromptu", "predefined_text", "binary_substitution",
                            "CCSID_37", "JSON_escaping", "cursor_replay", "no_removal",
                            "long_text_truncation"))).getBytes(StandardCharsets.UTF_8));
        } finally {
            // Cleanup runs whether the checks pass or fail. A failure then propagates and leaves
            // the phase at STAGING.
            if (sqlCreated) sql("DROP PROCEDURE PMIAGENT.PMITRCV");
            command("DLTMSGQ MSGQ(PMIAGENT/PMITESTQ)");
            command("DLTMSGF MSGF(PMIAGENT/PMITESTF)");
        }
        // Service acceptance collects only the last-ipl, storage-summary and storage-members
        // sources of definition v7 through the live database, and each packet must count as
        // successful. The failure reason names the source id and the packet status.
        Plan reviewed = Plan.parse(text(dir.resolve("definition-v7.json")));
        ExtendedDatabase database = new ExtendedDatabase(connection);
        for (Plan.Source source : reviewed.sources) {
            if (!Arrays.asList("last-ipl", "storage-summary", "storage-members").contains(source.kind)) continue;
            Map<String, Object> packet = Packet.collect(source, database, "2026-10-06-00.00.00.000000", 0);
            require(RuntimeStore.successful(packet, source),
                    "native_service_acceptance_failed_" + source.id + "_" + packet.get("status"));
        }
        // STAGED is written only after all acceptance passed; install accepts no other phase.
        state.put("phase", "STAGED");
        save();
        Files.copy(dir.resolve("message-acceptance.json"), dir.resolve("acceptance.json"),
                StandardCopyOption.REPLACE_EXISTING);
        System.out.println("PMI_NATIVE_13_31_STAGE_PASSED:MESSAGE_TEXT_AND_READ_ONLY_SERVICES");
    }

    interface Receiver { Object[] receive(byte[] marker) throws Exception; }

    /**
     * Reads the whole queue from its start, page by page, until a page ends with status END.
     * Returns the marker after the last page, the JSON array of every envelope, and END. A marker
     * that does not advance, or more than 64 pages, stops the read.
     */
    static Object[] completeMessages(Receiver receiver) throws Exception {
        // A zero marker starts at the beginning of the queue. Example: page one returns marker M1
        // with two rows and a status other than END, and M1 differs from zero, so the read
        // continues. Page two returns M2 with two rows and END, giving M2, four rows and END.
        byte[] marker = new byte[4];
        List<Object> rows = new ArrayList<>();
        for (int page = 0; page < 64; page++) {
            Object[] result = receiver.receive(marker);
            rows.addAll((List<?>) Json.parse((String) result[1]));
            if ("END".equals(result[2])) return new Object[]{result[0], Json.stringify(rows), "END"};
            require(!Arrays.equals(marker, (byte[]) result[0]), "receiver_marker_did_not_advance");
            marker = (byte[]) result[0];
        }
        throw new IllegalStateException("receiver_page_limit");
    }

    /**
     * Parameter 1 carries the marker in and the next marker out. The result holds the new marker
     * bytes, the JSON page and the status with its CHAR padding trimmed.
     */
    Object[] receive(byte[] marker) throws Exception {
        try (CallableStatement p = connection.prepareCall("CALL PMIAGENT.PMITRCV(?,?,?)")) {
            p.setQueryTimeout(10);
            p.setBytes(1, marker);
            p.registerOutParameter(1, Types.BINARY);
            p.registerOutParameter(2, Types.VARCHAR);
            p.registerOutParameter(3, Types.CHAR);
            p.execute();
            return new Object[]{p.getBytes(1), p.getString(2), p.getString(3).trim()};
        }
    }

    /**
     * Active jobs in the PMIAGENT subsystem named PMIQRY or PMIXQ. Each name must match
     * number/user/name before it is returned, because stop places it directly in an ENDJOB
     * command.
     */
    List<String> jobs() throws Exception {
        List<String> jobs = new ArrayList<>();
        try (PreparedStatement p = prepare("SELECT JOB_NAME FROM TABLE(QSYS2.ACTIVE_JOB_INFO"
                + "(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) X WHERE JOB_NAME LIKE '%/PMIQRY' "
                + "OR JOB_NAME LIKE '%/PMIXQ'");
             ResultSet result = p.executeQuery()) {
            while (result.next()) {
                String job = result.getString(1).trim();
                require(job.matches("[0-9]{6}/[A-Z0-9_#$@]{1,10}/(PMIQRY|PMIXQ)"),
                        "unexpected_worker_job_identity");
                jobs.add(job);
            }
        }
        return jobs;
    }

    /**
     * Workers count as stopped when no such job is active and the plan row has no lease ending in
     * the future.
     */
    void stopped() throws Exception {
        require(jobs().isEmpty(), "workers_still_running");
        try (PreparedStatement p = prepare("SELECT COUNT(*) FROM PMIAGENT.PMIPLAN WHERE PLAN_ID=1 "
                + "AND LEASE_UNTIL>CURRENT_TIMESTAMP");
             ResultSet result = p.executeQuery()) {
            require(result.next() && result.getInt(1) == 0, "collector_lease_active");
        }
    }

    /**
     * Each worker gets a controlled end with a 30 second delay. The loop then checks the job list
     * up to 45 times, one second apart, and once the list is empty it also requires the lease to
     * be clear.
     */
    void stop() throws Exception {
        for (String job : jobs()) command("ENDJOB JOB(" + job + ") OPTION(*CNTRLD) DELAY(30)");
        for (int i = 0; i < 45; i++) {
            if (jobs().isEmpty()) {
                stopped();
                System.out.println("PMI_NATIVE_WORKERS_STOPPED:PMIQRY:PMIXQ");
                return;
            }
            Thread.sleep(1_000);
        }
        throw new IllegalStateException("workers_did_not_stop");
    }

    /**
     * Submits only the worker that is missing: PMIQRY runs PMIQRYRUN with job description
     * PMIQRYJD, and PMIXQ runs PMIXQRUN with PMIXQJD, both on PMIJOBQ.
     */
    void start() throws Exception {
        List<String> active = jobs();
        for (String job : Arrays.asList("PMIQRY", "PMIXQ")) {
            boolean running = false;
            for (String value : active) running |= value.endsWith("/" + job);
            if (!running) command("SBMJOB CMD(CALL PGM(PMIAGENT/"
                    + (job.equals("PMIQRY") ? "PMIQRYRUN" : "PMIXQRUN") + ")) JOB(" + job
                    + ") JOBD(PMIAGENT/" + (job.equals("PMIQRY") ? "PMIQRYJD" : "PMIXQJD")
                    + ") USER(*JOBD) JOBQ(PMIAGENT/PMIJOBQ)");
        }
        System.out.println("PMI_NATIVE_WORKERS_SUBMITTED");
    }

    /**
     * The copy goes to a uniquely named sibling in the engine's own directory, so the atomic move
     * stays within one directory. There it is restricted to the owner and given PMIQRY read access
     * before replacing the engine, and the digests are compared afterwards.
     */
    void replace(Path source) throws Exception {
        Path temp = ENGINE.resolveSibling("collector-engine-13.31-" + UUID.randomUUID() + ".jar");
        Files.copy(source, temp);
        Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
        command("CHGAUT OBJ('" + temp + "') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");
        Files.move(temp, ENGINE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        require(sha(source).equals(sha(ENGINE)), "engine_replacement_checksum");
    }

    /**
     * Each of the four tables is dumped as a list of column label to string value maps into a file
     * named like PMIPLAN-before.json.
     */
    void backup() throws Exception {
        for (String table : Arrays.asList("PMIPLAN", "PMIREVS", "PMIINBOX", "PMISECV1")) {
            List<Map<String, String>> rows = new ArrayList<>();
            try (PreparedStatement p = prepare("SELECT * FROM PMIAGENT." + table);
                 ResultSet results = p.executeQuery()) {
                ResultSetMetaData meta = results.getMetaData();
                while (results.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), results.getString(i));
                    }
                    rows.add(row);
                }
            }
            Files.write(dir.resolve(table + "-before.json"), Json.stringify(rows)
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Files.copy without REPLACE_EXISTING fails if original-engine.jar already exists, so
        // backup runs once per directory.
        Files.copy(ENGINE, dir.resolve("original-engine.jar"));
        // The plan data is saved before the save file is made, so a failure in the CL steps still
        // leaves the original pack and packet recorded.
        RuntimeStore.Revision original = baseline();
        state.put("oldPack", original.pack);
        state.put("oldPacket", original.body);
        state.put("oldAt", original.at.toString());
        state.put("originalRevision", original.id);
        state.put("originalEngine", sha(ENGINE));
        save();
        // The save file reuses the PMIB name that staged found free. saveFile is recorded only
        // after SAVOBJ succeeds, and restored requires it.
        String saveFile = "PMIB" + state.get("suffix");
        command("CRTSAVF FILE(PMIAGENT/" + saveFile + ") AUT(*EXCLUDE)");
        command("SAVOBJ OBJ(PMIXREAD PMIXQ PMICOLL) LIB(PMIAGENT) DEV(*SAVF) "
                + "SAVF(PMIAGENT/" + saveFile + ") OBJTYPE(*PGM)");
        state.put("saveFile", saveFile);
        save();
    }

    void source(String sourcePath, String target) throws Exception {
        command("CPYFRMSTMF FROMSTMF('" + installPath(sourcePath)
                + "') TOMBR('/QSYS.LIB/PMIAGENT.LIB/PMIRPGSRC.FILE/" + target
                + ".MBR') MBROPT(*REPLACE) CVTDTA(*AUTO) STMFCCSID(1208)");
    }

    /**
     * The live program is deleted if present, then the staged program is duplicated under the live
     * name and given the same authorities that compile grants.
     */
    void promote(String staged, String target) throws Exception {
        if (objectExists(target, "*PGM")) command("DLTPGM PGM(PMIAGENT/" + target + ")");
        command("CRTDUPOBJ OBJ(" + staged + ") FROMLIB(PMIAGENT) OBJTYPE(*PGM) "
                + "TOLIB(PMIAGENT) NEWOBJ(" + target + ")");
        command("GRTOBJAUT OBJ(PMIAGENT/" + target + ") OBJTYPE(*PGM) USER(*PUBLIC) AUT(*EXCLUDE)");
        command("GRTOBJAUT OBJ(PMIAGENT/" + target + ") OBJTYPE(*PGM) USER(PMIQRY) AUT(*USE)");
    }

    void install() throws Exception {
        require("STAGED".equals(state.get("phase")), "native_acceptance_not_passed");
        stopped();
        // The engine that replaces the live one must be the reviewed candidate.
        require(sha(dir.resolve("collector-engine.jar")).equals(CANDIDATE), "candidate_engine_checksum");
        inspect();
        installed();
    }

    /**
     * The part of install behind the engine checks of the candidate and of inspect: backups, the
     * PMIXCFG columns, the promoted programs and sources, the engine swap and the candidate
     * definition.
     */
    void installed() throws Exception {
        // Backup comes before PROMOTING, so restore has the saved plan, save file and engine copy.
        // Each new PMIXCFG column is added only when the catalog lacks it, which lets a repeated
        // install pass this step, and the defaults fill existing rows.
        backup();
        state.put("phase", "PROMOTING");
        save();
        try {
            for (String[] addition : new String[][]{
                    {"CURSOR_SYSMSG", "CHAR(4) FOR BIT DATA NOT NULL DEFAULT X'00000000'"},
                    {"GAP_SYSMSG", "CHAR(1) NOT NULL DEFAULT 'N'"}}) {
                try (PreparedStatement p = prepare("SELECT COUNT(*) FROM QSYS2.SYSCOLUMNS WHERE "
                        + "TABLE_SCHEMA='PMIAGENT' AND TABLE_NAME='PMIXCFG' AND COLUMN_NAME=?")) {
                    p.setString(1, addition[0]);
                    try (ResultSet result = p.executeQuery()) {
                        require(result.next(), "missing_column_catalog");
                        if (result.getInt(1) == 0) sql("ALTER TABLE PMIAGENT.PMIXCFG ADD COLUMN "
                                + addition[0] + " " + addition[1]);
                    }
                }
            }
            String suffix = (String) state.get("suffix");
            // Only four staged programs are promoted under live names; PMIT and PMIN stay under
            // their staged names.
            promote("PMIR" + suffix, "PMIXREAD");
            promote("PMIS" + suffix, "PMISREAD");
            promote("PMIQ" + suffix, "PMIXQ");
            promote("PMIC" + suffix, "PMICOLL");
            // The live source members are replaced with the new sources, so they match the
            // promoted programs.
            source("native/PMIXREAD.SQLRPGLE", "PMIXREAD");
            source("native/PMISREAD.SQLRPGLE", "PMISREAD");
            source("native/PMIXQ.SQLRPGLE", "PMIXQ");
            source("native/PMICOLL.SQLRPGLE", "PMICOLL");
            replace(dir.resolve("collector-engine.jar"));
            // Compare-and-set: the envelope is replaced only if it still equals the value just
            // read. An update count other than 1 means the inbox changed, and the catch rolls
            // back. The new envelope holds only collectionDefinition with the v7 JSON.
            try (PreparedStatement read = prepare("SELECT ENVELOPE FROM PMIAGENT.PMIINBOX WHERE INBOX_ID=1");
                 ResultSet result = read.executeQuery()) {
                require(result.next(), "missing_inbox");
                String before = result.getString(1);
                try (PreparedStatement write = prepare("UPDATE PMIAGENT.PMIINBOX SET ENVELOPE=? "
                        + "WHERE INBOX_ID=1 AND ENVELOPE=?")) {
                    write.setString(1, "{\"collectionDefinition\":"
                            + Plan.parse(text(dir.resolve("definition-v7.json"))).json + '}');
                    write.setString(2, before);
                    require(write.executeUpdate() == 1, "inbox_changed_during_install");
                }
            }
            // LAST_CHECK_AT is cleared on the plan row.
            sql("UPDATE PMIAGENT.PMIPLAN SET LAST_CHECK_AT=NULL WHERE PLAN_ID=1");
            // The digest of the engine now in place is recorded as candidateEngine.
            state.put("candidateEngine", sha(ENGINE));
            state.put("phase", "INSTALLED");
            save();
            System.out.println("PMI_NATIVE_13_31_INSTALLED:ENGINE_1_2:DEFINITION_7_PENDING");
        } catch (Exception error) {
            // A restore that fails too is kept beside the install error, which is the one thrown.
            try {
                // With afterInstall false, restore skips the engine and definition checks, and
                // restored creates a new revision only if the plan version is above 6.
                restore(false);
            } catch (Exception failed) {
                error.addSuppressed(failed);
            }
            throw error;
        }
    }

    /**
     * Removes the pending definition only when it equals v7, using the same compare-and-set on the
     * envelope. A missing inbox row or any other pending value leaves the inbox unchanged, and the
     * update count is not checked.
     */
    void clearOwnCandidate() throws Exception {
        try (PreparedStatement p = prepare("SELECT ENVELOPE FROM PMIAGENT.PMIINBOX WHERE INBOX_ID=1");
             ResultSet result = p.executeQuery()) {
            if (!result.next()) return;
            String envelope = result.getString(1);
            Object pending = Plan.obj(Json.parse(envelope)).get("collectionDefinition");
            if (pending != null && pending.equals(Json.parse(text(dir.resolve("definition-v7.json"))))) {
                try (PreparedStatement clear = prepare("UPDATE PMIAGENT.PMIINBOX SET ENVELOPE='{}' "
                        + "WHERE INBOX_ID=1 AND ENVELOPE=?")) {
                    clear.setString(1, envelope);
                    clear.executeUpdate();
                }
            }
        }
    }

    /**
     * Both modes require stopped workers and a backup jar with the original digest. An explicit
     * rollback also requires the candidate engine in place and an active plan that is still v7 or
     * v6 at its stated version.
     */
    void restore(boolean afterInstall) throws Exception {
        stopped();
        require(sha(dir.resolve("original-engine.jar")).equals(ORIGINAL), "original_backup_checksum");
        if (afterInstall) {
            require(sha(ENGINE).equals(CANDIDATE), "rollback_engine_changed_since_install");
            try (PreparedStatement p = prepare("SELECT ACTIVE_REVISION,VERSION FROM PMIAGENT.PMIPLAN WHERE PLAN_ID=1");
                 ResultSet result = p.executeQuery()) {
                require(result.next(), "missing_plan");
                RuntimeStore.Revision current = store.revision(result.getString(1).trim());
                Object active = Json.parse(current.pack);
                require(current.version == result.getInt(2)
                        && (active.equals(Json.parse(text(dir.resolve("definition-v7.json"))))
                        || active.equals(Json.parse(text(dir.resolve("definition-v6.json"))))),
                        "rollback_definition_changed_since_install");
            }
        }
        restored(afterInstall);
    }

    /**
     * The part of restore behind the engine checks: the saved programs and reviewed sources, a new
     * revision from the saved pack, the original engine.
     */
    void restored(boolean afterInstall) throws Exception {
        // A backup that stopped before SAVOBJ finished has no saveFile, so it stops here before
        // anything is restored.
        require(state.get("saveFile") != null && Files.exists(dir.resolve("original-engine.jar")),
                "backup_incomplete");
        state.put("phase", "ROLLING_BACK");
        save();
        // The three saved programs are restored from the save file with ALWOBJDIF(*ALL), and their
        // sources revert to the reviewed copies. PMISREAD is not in the save file and stays.
        command("RSTOBJ OBJ(PMIXREAD PMIXQ PMICOLL) SAVLIB(PMIAGENT) DEV(*SAVF) "
                + "SAVF(PMIAGENT/" + state.get("saveFile") + ") OBJTYPE(*PGM) ALWOBJDIF(*ALL)");
        source("reviewed/PMIXREAD.SQLRPGLE", "PMIXREAD");
        source("reviewed/PMIXQ.SQLRPGLE", "PMIXQ");
        source("reviewed/PMICOLL.SQLRPGLE", "PMICOLL");
        String active;
        int version;
        try (PreparedStatement p = prepare("SELECT ACTIVE_REVISION,VERSION FROM PMIAGENT.PMIPLAN WHERE PLAN_ID=1");
             ResultSet result = p.executeQuery()) {
            require(result.next(), "missing_plan");
            active = result.getString(1).trim();
            version = result.getInt(2);
        }
        // A newer plan or an explicit rollback gets a fresh revision built from the saved original.
        if (version > 6 || afterInstall) {
            // Example: at plan version 7 the saved pack gets version 8, and a non-empty saved
            // packet gets definitionVersion 8 and engineVersion 1.1; an empty packet is stored as
            // {}.
            Map<String, Object> pack = Plan.obj(Json.parse((String) state.get("oldPack")));
            pack.put("version", version + 1);
            String packEnvelope = Json.stringify(pack);
            Map<String, Object> packet = Plan.obj(Json.parse((String) state.get("oldPacket")));
            if (!packet.isEmpty()) {
                packet.put("definitionVersion", version + 1);
                packet.put("engineVersion", "1.1");
            }
            String artifact = Json.stringify(packet);
            String revisionId = UUID.randomUUID().toString();
            // The store must return a positive slot for the new revision, or the rollback stops
            // with rollback_revision_limit.
            int slot = store.slot();
            require(slot > 0, "rollback_revision_limit");
            try (PreparedStatement insert = prepare("INSERT INTO PMIAGENT.PMIREVS(REVISION_ID,VERSION,"
                    + "PACK,PACKET,COLLECTED_AT,DIGEST,REVISION_SLOT) VALUES(?,?,?,?,CURRENT_TIMESTAMP,?,?)")) {
                insert.setString(1, revisionId);
                insert.setInt(2, version + 1);
                insert.setString(3, packEnvelope);
                insert.setString(4, artifact);
                insert.setString(5, RuntimeStore.digest(packEnvelope + "\n" + artifact));
                insert.setInt(6, slot);
                insert.executeUpdate();
            }
            // Compare-and-set on the active revision read above. It also clears the lease and
            // check time and sets LAST_STATUS to LOCAL_ROLLBACK, and any concurrent plan change
            // stops with rollback_plan_changed.
            try (PreparedStatement activate = prepare("UPDATE PMIAGENT.PMIPLAN SET ACTIVE_REVISION=?,"
                    + "PREVIOUS_REVISION=NULL,VERSION=?,LAST_CHECK_AT=NULL,LAST_STATUS='LOCAL_ROLLBACK',"
                    + "LEASE_OWNER=NULL,LEASE_UNTIL=NULL WHERE PLAN_ID=1 AND ACTIVE_REVISION=?")) {
                activate.setString(1, revisionId);
                activate.setInt(2, version + 1);
                activate.setString(3, active);
                require(activate.executeUpdate() == 1, "rollback_plan_changed");
            }
            clearOwnCandidate();
            // Snapshot 1 gets the rebuilt packet and the original collection time. oldAt was
            // written with Timestamp.toString, the form that valueOf parses back.
            try (PreparedStatement visible = prepare("UPDATE PMIAGENT.PMISECV1 SET PAYLOAD=?,"
                    + "COLLECTED_AT=? WHERE SNAPSHOT_ID=1")) {
                visible.setString(1, artifact);
                visible.setTimestamp(2, Timestamp.valueOf((String) state.get("oldAt")));
                visible.executeUpdate();
            }
            state.put("rollbackVersion", version + 1);
        } else clearOwnCandidate();
        // The engine is restored from the backup jar, and replace checks its digest against the
        // backup.
        replace(dir.resolve("original-engine.jar"));
        state.put("phase", "ROLLED_BACK");
        save();
        System.out.println("PMI_NATIVE_13_31_ROLLED_BACK:SEVEN_SOURCES:15_MINUTE_OPERATIONS:VERSION="
                + state.get("rollbackVersion"));
    }

    /** Runs inspection, staging, worker stop or start, installation, or rollback based on one explicit CLI mode. */
    public static void main(String[] args) {
        // Expects exactly a mode and an action directory, which is made absolute. The connection
        // from Main.local is closed after the action. Any exception is printed with the STOP
        // prefix and the process exits with status 3.
        try {
            require(args.length == 2, "usage_action_directory");
            Path action = Paths.get(args[1]).toAbsolutePath();
            try (Connection db = Main.local()) {
                NativeRelease controller = new NativeRelease(db, action);
                switch (args[0]) {
                    case "--inspect" -> controller.inspect();
                    case "--stage" -> controller.stage(false);
                    case "--stage-fresh" -> controller.stage(true);
                    case "--stop" -> controller.stop();
                    case "--start" -> controller.start();
                    case "--install" -> controller.install();
                    case "--rollback" -> controller.restore(true);
                    default -> throw new IllegalArgumentException("unknown_action");
                }
            }
        } catch (Exception thrown) {
            System.err.println("PMI_NATIVE_13_31_STOP:" + Main.diagnostic(thrown, true));
            System.exit(3);
        }
    }
}
