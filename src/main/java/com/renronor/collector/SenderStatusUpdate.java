/*
 * Replaces daily-recovery.jar only after a chain of checks passes. The registration must have a
 * fixed id and be enabled, the agent path must have no symlinks, and the engine and installed
 * worker must match fixed SHA digests. No sender jobs may be active. Apply mode backs up the
 * worker, rewrites receipt.json at each phase and stages the new jar under a random name, setting
 * owner and authority through CL. It then rechecks, renames the jar into place and submits the
 * sender job. A failed check throws IllegalStateException, whose code is printed before exit 3.
 */
package com.renronor.collector;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Replaces the installed daily recovery worker on the DEV registration. Inspect mode only verifies
 * the preconditions; apply mode backs up the current worker, promotes the staged one and submits
 * the sender job again.
 */
public final class SenderStatusUpdate {
  static final Path ROOT = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");
  static final Path JAR = ROOT.resolve("daily-recovery.jar");
  /**
   * The installed worker is compared with this digest before the backup, on the backup copy and
   * again just before the rename.
   */
  static final String OLD =
      "55d74c05110efcb857f1a46fc21db29ead9fdda0488b2cf7862a2e90d471aaa7";

  static void check(boolean condition, String code) {
    if (!condition) throw new IllegalStateException(code);
  }

  /**
   * A symlink or non-regular file fails here; otherwise the whole file is read and hashed through
   * DailyRecovery.digest.
   */
  static String sha(Path path) throws Exception {
    check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path),
        "regular_file_required");
    return DailyRecovery.digest(Files.readAllBytes(path));
  }

  /**
   * Fails while any job in the PMIAGENT subsystem whose name ends in PMIRCS or QJVACMDSRV is
   * active.
   */
  static void stopped(Connection source) throws Exception {
    try (Statement statement = source.createStatement();
        ResultSet rows = statement.executeQuery(
            "SELECT JOB_NAME FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) X "
                + "WHERE JOB_NAME LIKE '%/PMIAGENT/PMIRCS' OR JOB_NAME LIKE '%/PMIAGENT/QJVACMDSRV'")) {
      check(!rows.next(), "stop_sender_and_wait_for_its_Java_job_to_end");
    }
  }

  static void command(Connection source, String command) throws Exception {
    try (CallableStatement call = source.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
      call.setString(1, command);
      call.execute();
    }
  }

  static void write(Path directory, Map<String, Object> values) throws Exception {
    // Rewrites receipt.json with the whole current receipt, so after a stop it shows the last
    // phase written.
    RecoveryCapture.atomic(directory.resolve("receipt.json"), Json.stringify(values).getBytes("UTF-8"));
  }

  public static void main(String[] arguments) {
    try {
      check(arguments.length == 2
              && Arrays.asList("--inspect", "--apply").contains(arguments[0])
              && arguments[1].matches("/tmp/pmi-sender-status-dev-[0-9]{8}T[0-9]{6}Z-[0-9]+"),
          "arguments");
      Path directory = Paths.get(arguments[1]);
      try (Connection source = Main.local()) {
        RecoveryRuntime.Config config = RecoveryRuntime.config(source);
        check("bb9YDWnrg0i3HBFVD9gr".equals(config.id) && config.enabled, "DEV_running_registration_required");
        // Walks from ROOT up to the file system root, rejecting a symlink at any level.
        for (Path value = ROOT; value != null; value = value.getParent()) {
          check(!Files.isSymbolicLink(value), "agent_symlink");
        }
        check(sha(ROOT.resolve("collector-engine.jar"))
                .equals("cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb"),
            "engine_differs");
        check(sha(JAR).equals(OLD), "installed_worker_differs");
        stopped(source);
        // Inspect mode stops here having changed nothing.
        if ("--inspect".equals(arguments[0])) {
          System.out.println("PMI_SENDER_STATUS_INSPECT_OK:READ_ONLY");
          return;
        }

        // Without REPLACE_EXISTING the copy fails if daily-before.jar exists, so a directory
        // cannot be used for a second apply.
        Files.copy(JAR, directory.resolve("daily-before.jar"));
        Files.setPosixFilePermissions(directory.resolve("daily-before.jar"),
            PosixFilePermissions.fromString("rw-------"));
        check(sha(directory.resolve("daily-before.jar")).equals(OLD), "backup_failed");
        // The new jar must already be staged as daily-recovery.jar in the working directory; sha
        // fails if it is missing.
        Map<String, Object> receipt = Collector.map(new Object[] {
            "version", "13.31.65",
            "phase", "BACKED_UP",
            "jarBefore", OLD,
            "jarAfter", sha(directory.resolve("daily-recovery.jar")),
            "captureWorkerChanged", false,
            "messageWorkersChanged", false,
            "cloudChanged", false,
            "backupDirectory", directory.toString()});
        write(directory, receipt);

        // Staging inside ROOT keeps the final move on one file system; the UUID name avoids
        // clashes with existing files.
        Path temporary = ROOT.resolve("sender-status-" + UUID.randomUUID().toString() + ".jar");
        Files.copy(directory.resolve("daily-recovery.jar"), temporary);
        Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------"));
        command(source, "CHGOWN OBJ('" + temporary + "') NEWOWN(PMIAGENT)");
        command(source, "CHGAUT OBJ('" + temporary + "') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");
        // Jobs and the installed digest can change while the jar is staged, so both are checked
        // again just before the rename.
        stopped(source);
        check(sha(JAR).equals(OLD), "worker_changed_during_update");
        Files.move(temporary, JAR, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        receipt.put("phase", "PROMOTED");
        write(directory, receipt);
        // PROMOTED is recorded before submission, so a failure here still leaves a receipt showing
        // the new jar is in place.
        command(source, "SBMJOB CMD(CALL PGM(PMIAGENT/PMIRSEND)) JOB(PMIRCS) JOBD(PMIAGENT/PMIRCSJD) "
            + "USER(*JOBD) JOBQ(*JOBD) RTGDTA(*JOBD) INLLIBL(*JOBD) OUTQ(*JOBD) LOG(*JOBD *JOBD *JOBD)");
        receipt.put("phase", "SUBMITTED_LIVE_DIAGNOSTIC_PENDING");
        write(directory, receipt);
        System.out.println("PMI_SENDER_STATUS_APPLIED:LIVE_DIAGNOSTIC_PENDING");
      }
    } catch (Exception error) {
      // Only IllegalStateException messages, the check codes, are printed; other exceptions print
      // a fixed pointer to the receipt and job log.
      System.out.println("PMI_SENDER_STATUS_STOP:" + error.getClass().getSimpleName() + ":"
          + (error instanceof IllegalStateException ? error.getMessage() : "see_receipt_and_joblog"));
      System.exit(3);
    }
  }
}
