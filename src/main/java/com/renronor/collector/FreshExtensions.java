/*
 * Runs one step of a fresh IBM i agent install, chosen by the first argument, against a local
 * database connection. Every mode first requires a well-formed installer path with no symbolic
 * link and runtime files that match fixed SHA-256 digests; "--assets" stops there. Other modes
 * seed the reply tables and journal, confirm restored files and set authorities and autostart
 * entries, probe remote services, watch the workers or run the reply acceptance test. Seed must
 * run before prepare, because prepare grants authority on the tables and journal that seed
 * creates. The phase field carries the mode into the single error line, and any failure ends the
 * process with exit status 3.
 */
package com.renronor.collector;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

public final class FreshExtensions {
    /**
     * Printed after a successful asset check so the log shows which release was verified.
     */
    static final String VERSION = "13.31.113";
    static final Path ROOT = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");
    /**
     * Expected lowercase hex SHA-256 digests, compared as strings with the output of hash; ENGINE
     * is expected for both the diagnostic engine jar and collector-engine.jar.
     */
    static final String DAILY = "bb5875b0deafc84c0602d739b5c84d5914a894fbf03b10c21c4cfc893f754293";
    static final String REPORTER = "a920ecf5dab3e3597dc6dfed15f72de2546310703b18a1465265e0f350cf707b";
    static final String ENGINE = "cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb";
    static final String RUNTIME = "b02d6f2e81bf6da45e16bbad1fea021457adbbd632399a7cc022c0e7431000f9";
    /**
     * Set to the mode before the asset check, so an earlier failure reports PREFLIGHT and later
     * ones report the mode.
     */
    static String phase = "PREFLIGHT";

    /**
     * Every precondition here fails through this method; the reason becomes the reason field of
     * the stop line printed by main.
     */
    static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException(reason);
    }

    static void safe(Path path) throws Exception {
        // Walks from the absolute path up to the root and rejects a link at any level, not only at
        // the last name. A component that does not exist yet passes, since a missing entry is not
        // a link.
        for (Path current = path.toAbsolutePath(); current != null; current = current.getParent()) {
            require(!Files.isSymbolicLink(current), "symlink_refused");
        }
    }

    static String hash(Path path) throws Exception {
        safe(path);
        // NOFOLLOW_LINKS makes a link at the final name count as missing rather than being
        // followed.
        require(Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS), "asset_missing");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[32768]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder result = new StringBuilder();
        // Masking with 255 turns the signed byte into 0 to 255 before formatting, so a byte of -1
        // becomes "ff"; the result is 64 lowercase hex characters, the form of the digest
        // constants.
        for (byte value : digest.digest()) result.append(String.format("%02x", value & 255));
        return result.toString();
    }

    /**
     * Runs a CL command through QSYS2.QCMDEXC with the command bound as its one parameter; echoing
     * it first leaves the last command tried in the log if it fails.
     */
    static void cl(Connection connection, String command) throws Exception {
        System.out.println("PMI_FRESH_COMMAND:" + command);
        try (CallableStatement statement = connection.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
            statement.setString(1, command);
            statement.execute();
        }
    }

    static void sql(Connection connection, String statement) throws Exception {
        try (java.sql.Statement query = connection.createStatement()) { query.executeUpdate(statement); }
    }

    /**
     * Returns the first column of the first row; a query with no row fails with
     * verification_missing.
     */
    static int count(Connection connection, String statement) throws Exception {
        try (java.sql.Statement query = connection.createStatement(); ResultSet result = query.executeQuery(statement)) {
            require(result.next(), "verification_missing"); return result.getInt(1);
        }
    }

    /**
     * Requires config row 1 to be in its fresh state: runs disabled and empty LPAR id and machine
     * secret, so seed, prepare and the reply test refuse a registered system.
     */
    static void unregistered(Connection connection) throws Exception {
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND RUN_ENABLED='N' AND LPAR_ID='' AND MACHINE_SECRET=''") == 1,
                "fresh_unregistered_required");
    }

    static void assets(Path installer) throws Exception {
        String[][] rows = {
                {"runtime/daily-recovery.jar", DAILY},
                {"runtime/reporter.jar", REPORTER},
                {"runtime/diagnostic-runtime.jar", RUNTIME},
                {"runtime/diagnostic-engine.jar", ENGINE},
                {"collector-engine.jar", ENGINE},
                {"runtime/reporter.sh", "63b07b2a519c18618624473cc9e9d4c851161baa7a693f2a78b30f4ef4788d78"}};
        // The first mismatch stops the loop, and the reason names the file, e.g.
        // runtime/reporter.jar gives runtime_asset_checksum_runtime_reporter.jar.
        for (String[] row : rows) require(hash(installer.resolve(row[0])).equals(row[1]), "runtime_asset_checksum_" + row[0].replace('/', '_'));
    }

    static void seed(Connection connection) throws Exception {
        unregistered(connection);
        // A second seed run fails here, before any CREATE TABLE is attempted.
        require(count(connection, "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='PMIAGENT' AND TABLE_NAME IN ('PMIRCFG','PMIRLEDG')") == 0,
                "reply_state_already_exists");
        // The primary key and the check ID=1 together limit the table to one row.
        sql(connection, "CREATE TABLE PMIAGENT.PMIRCFG(ID SMALLINT NOT NULL PRIMARY KEY CHECK(ID=1),"
                + "GENERATION CHAR(32) NOT NULL,ENABLED CHAR(1) NOT NULL CHECK(ENABLED IN ('N','Y')))");
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO PMIAGENT.PMIRCFG VALUES(1,?,'N')")) {
            // A UUID without hyphens is 32 hex characters, exactly filling CHAR(32). Replies stay
            // disabled ('N') until replyTest passes.
            statement.setString(1, UUID.randomUUID().toString().replace("-", ""));
            require(statement.executeUpdate() == 1, "reply_seed");
        }
        sql(connection, "CREATE TABLE PMIAGENT.PMIRLEDG(COMMAND_ID CHAR(64) NOT NULL PRIMARY KEY,"
                + "LEASE_ID CHAR(32) NOT NULL,GENERATION CHAR(32) NOT NULL,STATE VARCHAR(24) NOT NULL,"
                + "RESULT_JSON VARCHAR(2048) CCSID 37 NOT NULL,STARTED_AT TIMESTAMP NOT NULL,"
                + "ACKED CHAR(1) NOT NULL DEFAULT 'N')");
        // The receiver must exist before the journal that names it, and the journal before
        // journaling starts on the ledger table created above.
        cl(connection, "CRTJRNRCV JRNRCV(PMIAGENT/PMIRRCV001) AUT(*EXCLUDE)");
        cl(connection, "CRTJRN JRN(PMIAGENT/PMIRJRN) JRNRCV(PMIAGENT/PMIRRCV001) MNGRCV(*SYSTEM) DLTRCV(*NO) AUT(*EXCLUDE)");
        // IMAGES(*BOTH) records before and after images of each ledger change.
        cl(connection, "STRJRNPF FILE(PMIAGENT/PMIRLEDG) JRN(PMIAGENT/PMIRJRN) IMAGES(*BOTH)");
        // FRCRATIO(1) forces each ledger write to auxiliary storage.
        cl(connection, "CHGPF FILE(PMIAGENT/PMIRLEDG) FRCRATIO(1)");
        System.out.println("PMI_FRESH_REPLY_STATE_CREATED:REPLIES_DISABLED_PENDING_OWNED_TEST");
    }

    /**
     * Creates an owner-only directory and assigns its owner. An existing entry is accepted only
     * for diagnostics and diagnostics/runtime, and then only as a real directory. The parent must
     * already exist, so callers create parents first.
     */
    static void directory(Connection connection, Path path, String owner) throws Exception {
        safe(path);
        if (Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            require(path.equals(ROOT.resolve("diagnostics")) || path.equals(ROOT.resolve("diagnostics/runtime")), "fresh_directory_already_exists");
            require(Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS), "restored_directory_required");
        } else {
            Files.createDirectory(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        }
        cl(connection, "CHGOWN OBJ('" + path + "') NEWOWN(" + owner + ")");
    }

    /**
     * No bytes are copied: the target must already hold the expected digest, and this step only
     * sets owner read/write, makes PMIAGENT the owner and, when query is true, grants PMIQRY read.
     * The final hash fails the step if the file changed meanwhile.
     */
    static void copy(Connection connection, Path source, Path target, String expected, boolean query) throws Exception {
        require(hash(source).equals(expected), "source_asset_checksum");
        safe(target);
        require(Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS) && hash(target).equals(expected),
                "restored_runtime_target_missing_or_differs");
        Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-------"));
        cl(connection, "CHGOWN OBJ('" + target + "') NEWOWN(PMIAGENT)");
        if (query) cl(connection, "CHGAUT OBJ('" + target + "') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");
        require(hash(target).equals(expected), "installed_asset_checksum");
    }

    static void prepare(Connection connection, Path installer) throws Exception {
        // Repeats the fresh-state check and the asset digests immediately before any object is
        // changed.
        unregistered(connection); assets(installer);
        place(connection, installer);
    }

    /**
     * The part of prepare behind the asset check: directories, ownership, authorities, job
     * descriptions and autostart entries.
     */
    static void place(Connection connection, Path installer) throws Exception {
        // CHKOBJ fails if either user profile is missing, before any ownership or authority change
        // names it.
        for (String user : new String[]{"PMIAGENT", "PMIQRY"}) cl(connection, "CHKOBJ OBJ(QSYS/" + user + ") OBJTYPE(*USRPRF)");
        cl(connection, "CHGOWN OBJ('" + ROOT + "') NEWOWN(PMIAGENT)");
        cl(connection, "CHGOWN OBJ('" + ROOT.resolve("collector-engine.jar") + "') NEWOWN(PMIAGENT)");
        cl(connection, "CHGAUT OBJ('" + ROOT.resolve("collector-engine.jar") + "') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");
        // Execute-only data authority lets both profiles pass through the parent to the install
        // root without listing it; SUBTREE(*NONE) limits the grant to that directory.
        cl(connection, "CHGAUT OBJ('/QIBM/UserData/RenroNor') USER(PMIAGENT) DTAAUT(*X) OBJAUT(*NONE) SUBTREE(*NONE)");
        cl(connection, "CHGAUT OBJ('/QIBM/UserData/RenroNor') USER(PMIQRY) DTAAUT(*X) OBJAUT(*NONE) SUBTREE(*NONE)");
        cl(connection, "CHGAUT OBJ('" + ROOT + "') USER(PMIQRY) DTAAUT(*RX) OBJAUT(*NONE)");
        copy(connection, installer.resolve("runtime/daily-recovery.jar"), ROOT.resolve("daily-recovery.jar"), DAILY, true);
        directory(connection, ROOT.resolve("recovery"), "PMIQRY");
        directory(connection, ROOT.resolve("recovery-delivery"), "PMIAGENT");
        cl(connection, "CHGAUT OBJ('" + ROOT.resolve("recovery-delivery") + "') USER(PMIQRY) DTAAUT(*RX) OBJAUT(*NONE)");
        Path diagnostics = ROOT.resolve("diagnostics");
        // diagnostics must exist before the loop below creates its four children.
        directory(connection, diagnostics, "PMIAGENT");
        cl(connection, "CHGAUT OBJ('" + diagnostics + "') USER(PMIQRY) DTAAUT(*RX) OBJAUT(*NONE)");
        // Only query is owned by PMIQRY, and the grant after the loop gives PMIAGENT read, write
        // and execute on it.
        for (String name : new String[]{"query", "delivery", "reporter", "runtime"})
            directory(connection, diagnostics.resolve(name), name.equals("query") ? "PMIQRY" : "PMIAGENT");
        cl(connection, "CHGAUT OBJ('" + diagnostics.resolve("query") + "') USER(PMIAGENT) DTAAUT(*RWX) OBJAUT(*NONE)");
        // query is false for these runtime files, so PMIQRY gets no grant on them.
        copy(connection, installer.resolve("runtime/reporter.jar"), diagnostics.resolve("runtime/reporter.jar"), REPORTER, false);
        copy(connection, installer.resolve("runtime/diagnostic-runtime.jar"),
                diagnostics.resolve("runtime/diagnostic-runtime.jar"), RUNTIME, false);
        copy(connection, installer.resolve("runtime/diagnostic-engine.jar"),
                diagnostics.resolve("runtime/diagnostic-engine.jar"), ENGINE, false);
        copy(connection, installer.resolve("runtime/reporter.sh"), diagnostics.resolve("runtime/reporter.sh"),
                hash(installer.resolve("runtime/reporter.sh")), false);
        // Public access is excluded, and PMIAGENT gets operate, read, add and update but no delete
        // authority.
        for (String table : new String[]{"PMIRCFG", "PMIRLEDG"}) {
            cl(connection, "GRTOBJAUT OBJ(PMIAGENT/" + table + ") OBJTYPE(*FILE) USER(*PUBLIC) AUT(*EXCLUDE)");
            cl(connection, "GRTOBJAUT OBJ(PMIAGENT/" + table + ") OBJTYPE(*FILE) USER(PMIAGENT) AUT(*OBJOPR *READ *ADD *UPD)");
        }
        // Each row is autostart job name, program, job description and run user. For the first,
        // PMIRCRUN is usable only by PMIQRY, PMIRCJD calls it as PMIQRY, and entry PMIRC starts it
        // with subsystem PMIAGENT. The job description is created before it is granted or named in
        // ADDAJE.
        for (String[] job : new String[][]{{"PMIRC", "PMIRCRUN", "PMIRCJD", "PMIQRY"},
                {"PMIRCS", "PMIRSEND", "PMIRCSJD", "PMIAGENT"}, {"PMIDGS", "PMIDGRUN", "PMIDGSJD", "PMIAGENT"}}) {
            cl(connection, "GRTOBJAUT OBJ(PMIAGENT/" + job[1] + ") OBJTYPE(*PGM) USER(*PUBLIC) AUT(*EXCLUDE)");
            cl(connection, "GRTOBJAUT OBJ(PMIAGENT/" + job[1] + ") OBJTYPE(*PGM) USER(" + job[3] + ") AUT(*USE)");
            cl(connection, "CRTJOBD JOBD(PMIAGENT/" + job[2] + ") JOBQ(PMIAGENT/PMIX24Q) USER(" + job[3]
                    + ") INLLIBL(PMIAGENT) RTGDTA('PMIX24') RQSDTA('CALL PGM(PMIAGENT/" + job[1]
                    + ")') LOG(4 00 *SECLVL) OUTQ(PMIAGENT/PMIOUTQ) AUT(*EXCLUDE)");
            cl(connection, "GRTOBJAUT OBJ(PMIAGENT/" + job[2] + ") OBJTYPE(*JOBD) USER(" + job[3] + ") AUT(*USE)");
            cl(connection, "ADDAJE SBSD(PMIAGENT/PMIAGENT) JOB(" + job[0] + ") JOBD(PMIAGENT/" + job[2] + ")");
        }
        cl(connection, "GRTOBJAUT OBJ(PMIAGENT/PMIRPLY) OBJTYPE(*PGM) USER(*PUBLIC) AUT(*EXCLUDE)");
        cl(connection, "GRTOBJAUT OBJ(PMIAGENT/PMIRPLY) OBJTYPE(*PGM) USER(PMIAGENT) AUT(*USE)");
        for (String journal : new String[]{"PMIRJRN", "PMIRRCV001"})
            cl(connection, "GRTOBJAUT OBJ(PMIAGENT/" + journal + ") OBJTYPE(" + (journal.equals("PMIRJRN") ? "*JRN" : "*JRNRCV") + ") USER(*PUBLIC) AUT(*EXCLUDE)");
        System.out.println("PMI_FRESH_RECOVERY_AND_DIAGNOSTICS_PREPARED:NOT_STARTED");
    }

    static void cloud(Connection connection) throws Exception {
        RecoveryRuntime.Config config = RecoveryRuntime.config(connection);
        // Unlike other steps, this needs a registered system: enabled, an id of 1 to 128 letters,
        // digits, underscores or hyphens, and a non-empty secret.
        require(config.enabled && config.id.matches("[A-Za-z0-9_-]{1,128}") && !config.secret.isEmpty(), "registered_identity_required");
        java.util.Map diagnostic = DiagnosticReporter.exchange(connection, config, Collector.map("action", "probe"));
        // A missing or non-Boolean diagnosticReady fails, and the recovery init request is then
        // never sent.
        require(Boolean.TRUE.equals(diagnostic.get("diagnosticReady")), "regional_diagnostics_not_ready");
        java.util.Map init = Plan.obj(Json.parse(new LocalRecoveryTransport(connection).post(config.url,
                Json.stringify(Collector.map("protocol", "pmi-recovery-init-v1", "lparId", config.id,
                        "machineSecret", config.secret)))));
        require(Boolean.TRUE.equals(init.get("recoveryReady")), "regional_recovery_not_ready");
        System.out.println("PMI_FRESH_REGIONAL_DIAGNOSTICS_AND_RECOVERY_READY");
    }

    static void verify(Connection connection) throws Exception {
        // Pairs are job name then user; PMIRC, PMIRCS and PMIDGS are the autostart entries added
        // by place, with the same users.
        String[][] workers = {{"PMIAGENT","PMIAGENT"},{"PMIQRY","PMIQRY"},{"PMIXQ","PMIQRY"},{"PMIXS","PMIAGENT"},
                {"PMIRC","PMIQRY"},{"PMIRCS","PMIAGENT"},{"PMIDGS","PMIAGENT"}};
        // Success needs five consecutive polls in which every worker runs exactly once.
        int passes = 0;
        // Thirty polls two seconds apart give about a minute. An unhealthy poll resets passes, so
        // a failure on the fourth poll means polls five to nine must all pass.
        for (int attempt = 0; attempt < 30; attempt++) {
            java.util.Map<String,String> seen = new LinkedHashMap<>(); int healthy = 1;
            for (String[] worker : workers) {
                int jobs = 0; String status = "NOT_OBSERVED";
                try (PreparedStatement job = connection.prepareStatement("SELECT JOB_STATUS FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) J WHERE JOB_NAME LIKE ?")) {
                    // Matches job names of the form number/user/name by user and job name.
                    job.setString(1, "%/" + worker[1] + "/" + worker[0]);
                    try (ResultSet result = job.executeQuery()) { while (result.next()) { jobs++; status = result.getString(1).trim(); } }
                }
                if (jobs > 1) status = "MULTIPLE";
                seen.put(worker[0], status);
                // A job in message wait or a duplicate job fails at once with a reason such as
                // startup_PMIRC_MSGW.
                require(!java.util.Arrays.asList("MSGW", "MULTIPLE").contains(status), "startup_" + worker[0] + "_" + status);
                // Healthy means exactly one job in a running or waiting status; NOT_OBSERVED or
                // another status makes the poll unhealthy without failing.
                healthy &= jobs == 1 && java.util.Arrays.asList("RUN", "DLYW", "TIMW", "THDW", "DEQW", "EVTW").contains(status) ? 1 : 0;
            }
            System.out.println("PMI_FRESH_WORKERS:" + Json.stringify(seen));
            if (healthy != 0 && ++passes == 5) { System.out.println("PMI_FRESH_SEVEN_WORKERS_OBSERVED_FIVE_CHECKS:LIVE_DATA_PENDING"); return; }
            if (healthy == 0) passes = 0;
            Thread.sleep(2000L);
        }
        throw new IllegalStateException("seven_worker_startup_not_confirmed");
    }

 /**
  * Runs native reply acceptance with a five-character uppercase id from a random UUID, and the
  * finally block deletes each compiled test program that exists even when acceptance fails.
  * Success also needs native-acceptance.json in the installer directory, and the queue grant is
  * applied only to QSYSOPR or QSYSMSG if present. Setting ENABLED to 'Y' last is the only place in
  * this class that turns replies on.
  */
 static void replyTest(Connection c,Path installer)throws Exception{unregistered(c);NativeRelease n=new NativeRelease(c,installer);FreshInquiryTest.startedAt=new Timestamp(System.currentTimeMillis());String id=UUID.randomUUID().toString().replace("-","").substring(0,5).toUpperCase(Locale.ROOT);try{FreshInquiryTest.acceptance(n,id);}finally{for(String program:FreshInquiryTest.compilePrograms)if(n.objectExists(program,"*PGM"))n.command("DLTPGM PGM(PMIAGENT/"+program+")");}require(Files.isRegularFile(installer.resolve("native-acceptance.json")),"native_reply_acceptance_missing");for(String queue:new String[]{"QSYSOPR","QSYSMSG"})if(count(c,"SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('QSYS','*MSGQ','"+queue+"')) X")==1)cl(c,FreshInquiryTest.queueGrantCommand(queue));sql(c,"UPDATE PMIAGENT.PMIRCFG SET ENABLED='Y' WHERE ID=1");System.out.println("PMI_FRESH_INQUIRY_OWNED_TEST_PASSED:WEB_LIVE_ACCEPTANCE_PENDING");}

    public static void main(String[] args) {
        try {
            require(args.length == 2 && java.util.Arrays.asList("--assets", "--seed-replies", "--prepare", "--cloud",
                    "--verify-workers", "--ownership", "--restore-code", "--restore-runtime", "--binary-acceptance", "--reply-test")
                    .contains(args[0]), "arguments");
            // safe runs before the pattern check, so a link in the path is refused even when the
            // name matches.
            Path installer = Paths.get(args[1]).toAbsolutePath(); safe(installer);
            // Only /tmp/renronor-install- plus 32 lowercase hex characters, then
            // /renronor-ibmi-client, passes; uppercase hex or any other last name fails.
            require(installer.toString().matches("/tmp/renronor-install-[a-f0-9]{32}/renronor-ibmi-client"),
                    "owned_installer_directory_required");
            phase = args[0]; assets(installer);
            if (args[0].equals("--assets")) {
                System.out.println("PMI_FRESH_RUNTIME_ASSETS_VERIFIED:" + VERSION);
                return;
            }
            // One connection serves the whole mode and is closed when the mode returns or throws.
            try (Connection connection = Main.local()) {
                DiagnosticReporter.initializeJob(connection);
                switch (args[0]) {
                    case "--restore-code" -> BinaryRestore.restoreCode(connection, installer);
                    case "--restore-runtime" -> BinaryRestore.restoreRuntime(connection, installer);
                    case "--binary-acceptance" -> BinaryRestore.acceptance(connection, installer);
                    case "--seed-replies" -> seed(connection);
                    case "--prepare" -> prepare(connection, installer);
                    case "--ownership" -> {
                        OwnershipPolicy.apply(connection, OwnershipPolicy.audit(connection));
                        System.out.println("PMI_FRESH_OWNERSHIP_VERIFIED:CODE_OWNER_PMIQRY");
                    }
                    case "--cloud" -> cloud(connection);
                    case "--verify-workers" -> verify(connection);
                    case "--reply-test" -> replyTest(connection, installer);
                    default -> throw new IllegalArgumentException("mode");
                }
            }
        } catch (Exception error) {
            // Only IllegalStateException, the type thrown by require, prints its message; other
            // errors print KEEP_INSTALL_RECORD, and SQL errors add their SQLSTATE.
            System.err.println("PMI_FRESH_EXTENSIONS_STOP:phase=" + phase + ":type=" + error.getClass().getSimpleName()
                    + ":sqlstate=" + (error instanceof SQLException sql ? sql.getSQLState() : "not_sql")
                    + ":reason=" + (error instanceof IllegalStateException value ? value.getMessage() : "KEEP_INSTALL_RECORD"));
            try { DiagnosticLog.record("INSTALLER", "INSTALL_PREFLIGHT", error); }
            catch (Exception ignored) { /* Keep the original failure. */ }
            // Exit status 3 tells the calling script that the step failed.
            System.exit(3);
        }
    }
}
