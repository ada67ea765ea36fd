/*
 * Checks, and in apply mode replaces, the sender program PMIRSEND and the daily worker jar. A
 * rollback directory is given as the second argument. Both modes run inspect first, which requires
 * the expected configuration, both jars matching pinned SHA digests, no active PMIRCS job and
 * exactly one PMIRSEND. Apply then compiles a staged program and backs up the old jar and program.
 * It swaps in the new ones, writing receipt.json after each phase, and restores whatever it had
 * replaced if the swap fails. Finally it submits PMIRCS and waits on WorkerCapacity.confirm. Any
 * failure prints a stop line and exits with status 3.
 */
package com.renronor.collector;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Development-only repair of the sender program and daily worker jar, run in inspect or apply mode. */
public final class StartupRepair {
    static final Path ROOT = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");
    static final Path ENGINE = ROOT.resolve("collector-engine.jar");
    static final Path JAR = ROOT.resolve("daily-recovery.jar");
    /**
     * Expected digest of the current worker jar; it is used to accept the live jar and again to
     * verify the backup copy.
     */
    static final String OLD = "6abb806231c38289167c33728b155deba8cb32994b3225403b4f3e872a650408";
    /**
     * Configuration id that must be registered and enabled for either mode to proceed.
     */
    static final String DEV = "bb9YDWnrg0i3HBFVD9gr";

    static void check(boolean valid, String failure) { WorkerCapacity.check(valid, failure); }
    /**
     * Rejects symbolic links and non-regular files before hashing, so the digest belongs to the
     * file at this path and not to a link target.
     */
    static String sha(Path path) throws Exception {
        check(!Files.isSymbolicLink(path) && Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS), "reviewed_file_required");
        return DailyRecovery.digest(Files.readAllBytes(path));
    }
    static void cl(Connection connection, String command) throws Exception {
        // Every CL command is printed before it runs, so the output shows how far apply
        // progressed.
        System.out.println("PMI_STARTUP_COMMAND:" + command); WorkerCapacity.command(connection, command);
    }
    /**
     * Rejects a symlink in ROOT or any of its parents. An existing delivery directory must already
     * be owned by PMIAGENT, while a newly created one is handed to PMIAGENT. PMIAGENT then gets
     * data read on ROOT and the engine jar, plus execute on ROOT, with no object authority.
     */
    static void permissions(Connection connection) throws Exception {
        for (Path item = ROOT; item != null; item = item.getParent()) check(!Files.isSymbolicLink(item), "private_path_symlink");
        Path delivery = ROOT.resolve("recovery-delivery");
        boolean existed = Files.exists(delivery, LinkOption.NOFOLLOW_LINKS);
        RecoveryCapture.directory(delivery);
        if (existed) check("PMIAGENT".equalsIgnoreCase(Files.getOwner(delivery).getName().trim()),
                "delivery_directory_owner_requires_review");
        else {
            cl(connection, "CHGOWN OBJ('" + delivery + "') NEWOWN(PMIAGENT)");
        }
        cl(connection, "CHGAUT OBJ('" + ROOT + "') USER(PMIAGENT) DTAAUT(*RX) OBJAUT(*NONE)");
        cl(connection, "CHGAUT OBJ('" + ENGINE + "') USER(PMIAGENT) DTAAUT(*R) OBJAUT(*NONE)");
    }
    /**
     * Fails if a job ending /PMIAGENT/PMIRCS is active in the PMIAGENT subsystem; called in
     * inspect and again just before PMIRSEND is deleted.
     */
    static void deliveryStopped(Connection connection) throws Exception {
        try (Statement statement=connection.createStatement(); ResultSet set=statement.executeQuery(
                "SELECT JOB_NAME FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) X "
                        + "WHERE JOB_NAME LIKE '%/PMIAGENT/PMIRCS'")) {
            check(!set.next(),"cancel_failed_PMIRCS_inquiry_before_repair");
        }
    }
    /**
     * Because the digests are pinned, any change to either jar stops both modes here.
     */
    static void inspect(Connection connection, Path rollback) throws Exception {
        RecoveryRuntime.Config config = RecoveryRuntime.config(connection);
        check(DEV.equals(config.id) && config.enabled,"DEV_registered_running_required");
        check(sha(ENGINE).equals("cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb"),"reviewed_engine_required");
        check(sha(JAR).equals(OLD),"reviewed_daily_worker_required");
        observed(connection);
    }
    /**
     * The part of inspect behind the pinned hashes: the sender stopped, the worker capacity read,
     * one existing sender program.
     */
    static void observed(Connection connection) throws Exception {
        deliveryStopped(connection);
        WorkerCapacity.observe(connection);
        try (Statement statement=connection.createStatement(); ResultSet set=statement.executeQuery(
                "SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('PMIAGENT','*PGM')) X WHERE OBJNAME='PMIRSEND'")) {
            check(set.next() && set.getInt(1)==1,"existing_sender_program_required");
        }
    }
    static void write(Path rollback, Map<String,Object> receipt) throws Exception {
        // Rewritten through RecoveryCapture.atomic after each phase, so the file names the last
        // phase reached.
        RecoveryCapture.atomic(rollback.resolve("receipt.json"),Json.stringify(receipt).getBytes("UTF-8"));
    }
    public static void main(String[] arguments) {
        int exit=0;
        try {
            // The second argument must match the pattern, for example
            // /tmp/pmi-startup-dev-12345678T123456Z-7; anything else stops before a connection is
            // opened.
            check(arguments.length==2 && Arrays.asList("--inspect","--apply").contains(arguments[0])
                    && arguments[1].matches("/tmp/pmi-startup-dev-[0-9]{8}T[0-9]{6}Z-[0-9]+"),"arguments");
            Path rollback=Paths.get(arguments[1]);
            try (Connection connection=Main.local()) {
                try {
                    inspect(connection,rollback);
                    if ("--inspect".equals(arguments[0])) { System.out.println("PMI_STARTUP_REPAIR_INSPECT_OK:READ_ONLY"); return; }
                    // Five upper-cased hex characters from a random UUID give names such as
                    // PMIS1A2B3 and PMIB1A2B3, which fit the 10-character object name limit; both
                    // must be absent before use.
                    String suffix=UUID.randomUUID().toString().replace("-","").substring(0,5).toUpperCase(Locale.ROOT);
                    String staged="PMIS"+suffix, savf="PMIB"+suffix;
                    for (String object:new String[]{staged,savf}) try (Statement statement=connection.createStatement(); ResultSet set=statement.executeQuery("SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('PMIAGENT','*ALL')) X WHERE OBJNAME='"+object+"'")) {
                        check(set.next() && set.getInt(1)==0,"staging_collision");
                    }
                    cl(connection,"CHGJOB CCSID(37)");
                    // Tags the source stream file as CCSID 1208 (UTF-8) before CRTBNDCL compiles
                    // it into the staged program.
                    cl(connection,"CHGATR OBJ('"+rollback+"/PMIRSEND.CLLE') ATR(*CCSID) VALUE(1208)");
                    cl(connection,"CRTBNDCL PGM(PMIAGENT/"+staged+") SRCSTMF('"+rollback+"/PMIRSEND.CLLE') DBGVIEW(*NONE) USRPRF(*USER)");
                    // The staged program excludes the public and gives PMIAGENT use authority
                    // only.
                    cl(connection,"GRTOBJAUT OBJ(PMIAGENT/"+staged+") OBJTYPE(*PGM) USER(*PUBLIC) AUT(*EXCLUDE)");
                    cl(connection,"GRTOBJAUT OBJ(PMIAGENT/"+staged+") OBJTYPE(*PGM) USER(PMIAGENT) AUT(*USE)");
                    // Inspects again after compiling, so the pinned checks still hold right before
                    // anything live is touched.
                    inspect(connection,rollback);
                    // The backup is made owner read/write only and re-hashed against OLD before
                    // the live jar is replaced.
                    Files.copy(JAR,rollback.resolve("daily-before.jar"));
                    Files.setPosixFilePermissions(rollback.resolve("daily-before.jar"),PosixFilePermissions.fromString("rw-------"));
                    check(sha(rollback.resolve("daily-before.jar")).equals(OLD),"jar_backup_failed");
                    // The old program goes into a new save file so RSTOBJ can bring it back if
                    // promotion fails.
                    cl(connection,"CRTSAVF FILE(PMIAGENT/"+savf+") AUT(*EXCLUDE)");
                    cl(connection,"SAVOBJ OBJ(PMIRSEND) LIB(PMIAGENT) DEV(*SAVF) SAVF(PMIAGENT/"+savf+") OBJTYPE(*PGM)");
                    WorkerCapacity.Snapshot before=WorkerCapacity.observe(connection);
                    Map<String,Object> receipt=Collector.map("version","13.31.59","phase","BACKED_UP",
                            "saveFile",savf,"jarBefore",OLD,"jarAfter",sha(rollback.resolve("daily-recovery.jar")),
                            "queueMaximumBefore",before.queueMax,"subsystemMaximumBefore",before.subsystemMax,
                            "existingMessageWorkersChanged",false,"existingCaptureJobStopped",false,
                            "deliveryValidation","PENDING","rollbackDirectory",rollback.toString());
                    write(rollback,receipt);
                    // These flags record which live objects have changed, so the catch undoes only
                    // those.
                    boolean replaced=false, deletedProgram=false;
                    try {
                        // Capacity and permission changes made here are kept on failure, as the
                        // failure phase name records.
                        WorkerCapacity.ensure(connection); permissions(connection);
                        // The new jar is copied beside the live one under the suffix and then
                        // moved over it atomically, so JAR never holds a partly written file.
                        Path temporary=ROOT.resolve("daily-recovery-"+suffix+".jar");
                        Files.copy(rollback.resolve("daily-recovery.jar"),temporary);
                        Files.setPosixFilePermissions(temporary,PosixFilePermissions.fromString("rw-------"));
                        cl(connection,"CHGOWN OBJ('"+temporary+"') NEWOWN(PMIAGENT)");
                        cl(connection,"CHGAUT OBJ('"+temporary+"') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");
                        Files.move(temporary,JAR,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING); replaced=true;
                        // Checked again so that PMIRSEND is not deleted while a PMIRCS job is
                        // active.
                        deliveryStopped(connection);
                        cl(connection,"DLTPGM PGM(PMIAGENT/PMIRSEND)"); deletedProgram=true;
                        cl(connection,"CRTDUPOBJ OBJ("+staged+") FROMLIB(PMIAGENT) OBJTYPE(*PGM) TOLIB(PMIAGENT) NEWOBJ(PMIRSEND)");
                        receipt.put("phase","PROMOTED_START_PENDING"); write(rollback,receipt);
                    } catch (Exception promotionFailure) {
                        // Restores the program from the save file only if it was deleted, then
                        // restores the jar from daily-before.jar by the same copy and atomic move.
                        if (deletedProgram) cl(connection,"RSTOBJ OBJ(PMIRSEND) SAVLIB(PMIAGENT) DEV(*SAVF) SAVF(PMIAGENT/"+savf+") OBJTYPE(*PGM) ALWOBJDIF(*ALL)");
                        if (replaced) {
                            Path temporary=ROOT.resolve("daily-restore-"+suffix+".jar");
                            Files.copy(rollback.resolve("daily-before.jar"),temporary);
                            Files.setPosixFilePermissions(temporary,PosixFilePermissions.fromString("rw-------"));
                            cl(connection,"CHGOWN OBJ('"+temporary+"') NEWOWN(PMIAGENT)");
                            cl(connection,"CHGAUT OBJ('"+temporary+"') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");
                            Files.move(temporary,JAR,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
                        }
                        receipt.put("phase","FAILED_PROGRAM_AND_JAR_RESTORED_CAPACITY_AND_READ_GRANTS_RETAINED"); write(rollback,receipt);
                        // Rethrown so main prints the stop line and exits with status 3.
                        throw promotionFailure;
                    }
                    // Job description PMIRCSJD supplies the user, queue, routing data, library
                    // list, output queue and logging of the submitted job.
                    cl(connection,"SBMJOB CMD(CALL PGM(PMIAGENT/PMIRSEND)) JOB(PMIRCS) JOBD(PMIAGENT/PMIRCSJD) USER(*JOBD) JOBQ(*JOBD) RTGDTA(*JOBD) INLLIBL(*JOBD) OUTQ(*JOBD) LOG(*JOBD *JOBD *JOBD)");
                    receipt.put("phase","SUBMITTED"); write(rollback,receipt);
                    // Receives the clock and sleep functions it uses while waiting for the workers
                    // to be observed running.
                    WorkerCapacity.confirm(connection,System::nanoTime,Thread::sleep);
                    receipt.put("phase","WORKERS_OBSERVED_RUNNING"); write(rollback,receipt);
                    System.out.println("PMI_STARTUP_REPAIR_DEV_RUNNING:OBSERVED_FIVE_CHECKS:DELIVERY_VALIDATION_PENDING");
                } finally {
                    // Runs whenever the connection opened, including the --inspect return and
                    // every failure path.
                    DailyInstall.diagnostics(connection,rollback);
                }
            }
        } catch (Exception failure) {
            // The message is printed as-is only for an IllegalStateException whose text is 1 to
            // 160 letters, digits, _ or /; otherwise RecoveryCapture.safeError supplies the text.
            System.out.println("PMI_STARTUP_REPAIR_STOP:"+failure.getClass().getSimpleName()+":"
                    +(failure instanceof IllegalStateException&&failure.getMessage()!=null
                    &&failure.getMessage().matches("[A-Za-z0-9_/]{1,160}")?failure.getMessage():RecoveryCapture.safeError(failure)));
            exit=3;
        }
        // Only failures call System.exit; success returns from main normally.
        if(exit!=0) System.exit(exit);
    }
}
