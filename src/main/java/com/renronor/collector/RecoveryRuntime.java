/*
 * Runs one of two long-lived workers, chosen by the single command-line argument, that share two
 * directories: a checkpoint root and a delivery mailbox. The capture worker reads configuration
 * each minute, builds the recovery state from the registration the delivery worker left in the
 * mailbox, and lets the daily tick capture a checkpoint and place it in the outbox. The delivery
 * worker registers with the cloud endpoint, posts any outbox entry and writes the acknowledgement
 * back to the mailbox. The capture worker then turns a matching acknowledgement into a
 * confirmation mark and prunes older confirmed checkpoints.
 */
package com.renronor.collector;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class RecoveryRuntime {
  static final Path ROOT = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT/recovery");
  static final Charset JOB = Charset.forName("Cp037");

  static final class Config {
    String id;
    String secret;
    String url;
    boolean enabled;
  }

  /**
   * Reads one configuration row joined to the route row with ID 1, trimming every column. Any
   * route other than the two accepted telemetry routes is rejected, and the recovery endpoint is
   * chosen by whether the route names the us-api region, so the stored URL is never posted to
   * directly.
   */
  static Config config(Connection c) throws Exception {
    try (Statement s = c.createStatement();
        ResultSet r =
            s.executeQuery(
                "SELECT C.LPAR_ID,C.MACHINE_SECRET,C.RUN_ENABLED,X.URL FROM PMIAGENT.PMICFG C JOIN PMIAGENT.PMIXCFG X ON X.ID=1 WHERE C.CFG_ID=1")) {
      if (!r.next()) throw new IOException("configuration_missing");
      Config x = new Config();
      x.id = r.getString(1).trim();
      x.secret = r.getString(2).trim();
      x.enabled = "Y".equals(r.getString(3).trim());
      String u = r.getString(4).trim();
      if (!u.matches("https://(us-api|ca-api)\\.collector\\.example/collectorTelemetry"))
        throw new IOException("registered_route_not_reviewed");
      x.url =
          u.contains("us-api")
              ? "https://recovery-us.example/collectorRecovery"
              : "https://recovery-ca.example/collectorRecovery";
      return x;
    }
  }

  /**
   * Takes the time from the database server rather than the JVM, so both workers and the daily
   * tick use one clock.
   */
  static LocalDateTime clock(Connection c) throws Exception {
    try (Statement s = c.createStatement();
        ResultSet r = s.executeQuery("VALUES CURRENT TIMESTAMP")) {
      if (!r.next()) throw new IOException("clock_missing");
      return r.getTimestamp(1).toLocalDateTime();
    }
  }

  /**
   * Wraps the local transport for use in try-with-resources; close releases nothing, and the
   * connection stays owned by the caller.
   */
  static final class Transport implements AutoCloseable {
    final LocalRecoveryTransport local;

    Transport(Connection c) {
      local = new LocalRecoveryTransport(c);
    }

    String post(String url, String body) throws Exception {
      return local.post(url, body);
    }

    @Override
    public void close() {}
  }

  /**
   * Adds the credentials to the caller's map before sending, so that map, including an outbox map
   * in the delivery loop, carries them afterwards.
   */
  static Map<String, Object> post(Transport t, Config c, Map<String, Object> body)
      throws Exception {
    body.put("lparId", c.id);
    body.put("machineSecret", c.secret);
    return Plan.obj(Json.parse(t.post(c.url, Json.stringify(body))));
  }

  /**
   * Builds the owner string as a digest of "id|url|digest(secret)", so a change to any of the
   * three yields a new owner and forces re-registration and a registration_changed check.
   */
  static String identity(Config c) throws Exception {
    return DailyRecovery.digest(
        (c.id + "|" + c.url + "|" + DailyRecovery.digest(c.secret.getBytes("UTF-8")))
            .getBytes("UTF-8"));
  }

  /**
   * Checks query health on a short-lived connection of its own before touching the checkpoint
   * directory.
   */
  static byte[] capture(String captureId, String registeredId) throws Exception {
    try (Connection c = Main.local()) {
      DiagnosticLog.queryHealth(c);
    }
    int existing = 0;
    try (DirectoryStream<Path> items = Files.newDirectoryStream(ROOT, "capture-*")) {
      for (Path ignored : items) existing++;
    }
    // With 32 or more capture entries present, only an existing capture may be resumed; a new
    // identifier is refused.
    if (existing >= 32 && !Files.exists(ROOT.resolve("capture-" + captureId)))
      throw new IOException("checkpoint_retention_limit");
    Path d = ROOT.resolve("capture-" + captureId);
    RecoveryCapture.directory(d);
    Path id = d.resolve("capture-id");
    // The identifier is written only once, so a resumed capture keeps the file that retention
    // later compares with the directory name.
    if (!Files.exists(id)) RecoveryCapture.atomic(id, captureId.getBytes("UTF-8"));
    // Set as shared static state before the run, which reads it.
    RecoveryCapture.registeredId = registeredId;
    RecoveryCapture.run(d, 0);
    // The summary is capped at the 24,576 bytes that the mailbox and retention read of it.
    Map<String, Object> summary =
        Plan.obj(Json.parse(RecoveryCapture.read(d.resolve("summary.json"), 24_576)));
    // A partial checkpoint is deferred rather than failed, so the tick can resume it later;
    // anything else must report exactly 4 completed stages.
    if ("CHECKPOINTED_PARTIAL".equals(summary.get("status")))
      throw new DailyRecovery.Deferred();
    if (!"CAPTURED_REVIEW_REQUIRED".equals(summary.get("status"))
        || ((Number) summary.get("completedStages")).intValue() != 4)
      throw new IOException("capture_not_complete");
    return Json.stringify(summary).getBytes("UTF-8");
  }

  static final Path DELIVERY = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT/recovery-delivery");

  /**
   * Links and non-regular files are refused before reading, and at most 30,000 bytes are read.
   */
  static Map<String, Object> readMap(Path p) throws Exception {
    if (Files.isSymbolicLink(p) || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("mailbox_invalid");
    return RecoveryMailboxJson.read(RecoveryCapture.read(p, 30_000));
  }

  /**
   * Writes atomically, then hands ownership to PMIAGENT, the profile main requires for the
   * delivery role, so files written by the capture worker stay usable by the delivery worker.
   */
  static void mailbox(Connection c, String name, Map<String, Object> value) throws Exception {
    Path p = DELIVERY.resolve(name);
    RecoveryCapture.atomic(p, Json.stringify(value).getBytes("UTF-8"));
    try (CallableStatement x = c.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
      x.setString(1, "CHGOWN OBJ('" + p + "') NEWOWN(PMIAGENT)");
      x.execute();
    }
  }

  /**
   * An existing state file is only loaded for this owner. Otherwise the state is seeded from the
   * registration file, which must name this owner, carry a version-4 UUID generation and a
   * nextSequence of at least 1; for nextSequence 5 the stored sequence is 4.
   */
  static void setupState(String owner) throws Exception {
    Path state = ROOT.resolve("private-daily.bin");
    if (Files.exists(state)) {
      DailyRecovery.load(state, owner);
      return;
    }
    Map<String, Object> registration = readMap(DELIVERY.resolve("registration.json"));
    Object generation = registration.get("generation");
    Object nextSequence = registration.get("nextSequence");
    if (!owner.equals(registration.get("owner"))
        || !(generation instanceof String)
        || !String.valueOf(generation)
            .matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
        || !(nextSequence instanceof Number)
        || ((Number) nextSequence).longValue() < 1L) throw new IOException("recovery_init_unconfirmed");
    DailyRecovery.State s = new DailyRecovery.State();
    s.owner = owner;
    s.generation = (String) generation;
    s.sequence = ((Number) nextSequence).longValue() - 1L;
    DailyRecovery.save(state, s);
  }

  /**
   * An acknowledgement counts only when it names the same capture and digest and sets
   * recoveryAccepted to true.
   */
  static boolean matches(Map<String, Object> a, String captureId, String digest) {
    return captureId.equals(a.get("captureId"))
        && digest.equals(a.get("digest"))
        && Boolean.TRUE.equals(a.get("recoveryAccepted"));
  }

  /**
   * Loops once a minute until configuration disables delivery. Each pass reports the stage it
   * reached, and an exception only records that stage before the next pass.
   */
  static void delivery(Connection c) throws Exception {
    try (Transport t = new Transport(c)) {
      RecoveryCapture.directory(DELIVERY);
      // Holds the owner last registered in this process; it starts empty, so the first pass with
      // usable configuration always registers.
      String unconfirmed = "";
      while (true) {
        String stage = "CONFIGURATION";
        try {
          Config x = config(c);
          if (!x.enabled || Files.exists(DELIVERY.resolve("disabled.json"))) {
            SenderStatus.bestEffort("DISABLED", null);
            return;
          }
          if (x.id.matches("[A-Za-z0-9_-]{1,128}") && !x.secret.isEmpty()) {
            String trust = identity(x);
            // Registration is repeated only when the identity changes, for example after the
            // secret is rotated.
            if (!trust.equals(unconfirmed)) {
              stage = "CLOUD_INITIALIZATION";
              SenderStatus.bestEffort(stage, null);
              Map<String, Object> b = new LinkedHashMap<>();
              b.put("protocol", "pmi-recovery-init-v1");
              Map<String, Object> reg = post(t, x, b);
              if (!Boolean.TRUE.equals(reg.get("recoveryReady")))
                throw new IOException("recovery_init_unconfirmed");
              // The owner is stored in the registration so setupState in the capture worker can
              // check it was made for the same identity.
              reg.put("owner", trust);
              mailbox(c, "registration.json", reg);
              unconfirmed = trust;
            }

            stage = "READ_OUTBOX";
            Path out = DELIVERY.resolve("outbox.json");
            if (Files.exists(out, LinkOption.NOFOLLOW_LINKS)) {
              Map<String, Object> a = readMap(out);
              // The owner is removed from the map before posting, so the cloud receives the entry
              // without it, and an outbox written for another identity stops here.
              if (!unconfirmed.equals(a.remove("owner"))) throw new IOException("registration_changed");
              String capture = String.valueOf(a.get("captureId"));
              String digest = String.valueOf(a.get("digest"));
              Path ackFile = DELIVERY.resolve("ack.json");
              // A stored acknowledgement for the same capture and digest means the entry was
              // already delivered, so it is not posted again.
              if (Files.exists(ackFile) && matches(readMap(ackFile), capture, digest)) {
                SenderStatus.bestEffort("ACKNOWLEDGED", null);
              } else {
                stage = "CLOUD_DELIVERY";
                SenderStatus.bestEffort(stage, null);
                Map<String, Object> ack = post(t, x, a);
                if (!matches(ack, capture, digest)) throw new IOException("delivery_not_confirmed");
                mailbox(c, "ack.json", ack);
                SenderStatus.bestEffort("ACKNOWLEDGED", null);
              }
            } else {
              SenderStatus.bestEffort("REGISTERED_NO_OUTBOX", null);
            }
          } else {
            SenderStatus.bestEffort("CONFIGURATION_NOT_READY", null);
          }
        } catch (Exception e) {
          SenderStatus.bestEffort(stage, e);
        }
        Thread.sleep(60_000);
      }
    }
  }

  /**
   * Re-reads configuration so a change since the tick began ends the attempt. With a matching
   * acknowledgement it removes the outbox only if it holds this capture, writes the digest as the
   * confirmation mark that retention verifies, and returns a confirmed acknowledgement; otherwise
   * it queues the capture in the outbox and returns null.
   */
  static DailyRecovery.Ack sendMailbox(
      Connection c, Config x, String trust, String captureId, String digest, byte[] bytes)
      throws Exception {
    Config now = config(c);
    if (!now.enabled || !identity(now).equals(trust)) throw new IOException("registration_changed");
    Path ackFile = DELIVERY.resolve("ack.json");
    if (Files.exists(ackFile) && matches(readMap(ackFile), captureId, digest)) {
      Path outbox = DELIVERY.resolve("outbox.json");
      if (Files.exists(outbox)) {
        Map<String, Object> a = readMap(outbox);
        if (captureId.equals(a.get("captureId")) && digest.equals(a.get("digest")))
          Files.delete(outbox);
      }
      RecoveryCapture.atomic(
          ROOT.resolve("capture-" + captureId).resolve("private-confirmed"),
          digest.getBytes("UTF-8"));
      return new DailyRecovery.Ack(true, captureId, digest);
    }
    // Generation and sequence come from the state seeded by setupState, so the cloud can order
    // captures within one registration.
    DailyRecovery.State st = DailyRecovery.load(ROOT.resolve("private-daily.bin"), trust);
    Map<String, Object> b = new LinkedHashMap<>();
    b.put("owner", trust);
    b.put("protocol", "pmi-recovery-capture-v1");
    b.put("generation", st.generation);
    b.put("sequence", st.sequence);
    b.put("captureId", captureId);
    b.put("digest", digest);
    b.put("summary", new String(bytes, "UTF-8"));
    mailbox(c, "outbox.json", b);
    return null;
  }

  // Keeps the seven most recently confirmed checkpoints and deletes the older ones.
  static void retainCheckpoints(Path root) throws Exception {
    List<Path> protectedRuns = new ArrayList<>();
    // Only directories named capture- plus a version-4 UUID, not links, and holding a confirmation
    // mark are considered.
    try (DirectoryStream<Path> items = Files.newDirectoryStream(root, "capture-*")) {
      for (Path candidate : items) {
        String name = candidate.getFileName().toString();
        if (!name.matches("capture-[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
            || Files.isSymbolicLink(candidate)
            || !Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS)) continue;
        Path mark = candidate.resolve("private-confirmed");
        if (!Files.exists(mark, LinkOption.NOFOLLOW_LINKS)) continue;
        // Eight characters strip the capture- prefix, so the name must match the stored
        // identifier.
        if (!name.substring(8).equals(RecoveryCapture.read(candidate.resolve("capture-id"), 40).trim()))
          throw new IOException("retention_identity_invalid");
        String digest = RecoveryCapture.read(mark, 64);
        // The mark must equal the digest recomputed over the re-serialised summary; any mismatch
        // aborts retention before anything is deleted.
        if (!digest.matches("[a-f0-9]{64}")
            || !DailyRecovery.digest(
                    Json.stringify(
                            Json.parse(
                                RecoveryCapture.read(candidate.resolve("summary.json"), 24_576)))
                        .getBytes("UTF-8"))
                .equals(digest)) throw new IOException("retention_receipt_invalid");
        protectedRuns.add(candidate);
      }
    }
    // Sorted newest mark first, so with ten confirmed runs the last three are deleted.
    protectedRuns.sort(
        (a, b) -> {
          try {
            return Files.getLastModifiedTime(b.resolve("private-confirmed"))
                .compareTo(Files.getLastModifiedTime(a.resolve("private-confirmed")));
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        });
    for (int index = 7; index < protectedRuns.size(); index++) {
      Path run = protectedRuns.get(index);
      String owner = Files.getOwner(root).getName();
      List<Path> trees = new ArrayList<>();
      try (Stream<Path> nested = Files.walk(run)) {
        nested.forEach(trees::add);
      }
      // Every entry must be a non-link owned by the root's owner and lie inside the run; checks
      // finish before any deletion.
      for (Path path : trees)
        if (Files.isSymbolicLink(path)
            || !Files.getOwner(path).getName().equals(owner)
            || !path.normalize().startsWith(run)) throw new IOException("retention_scope_invalid");
      // Reverse order puts children before their parent directories, so each directory is empty
      // when deleted.
      trees.sort(Comparator.reverseOrder());
      for (Path path : trees) Files.delete(path);
    }
  }

  // Refuses to start a capture while a save command is active; the job list is queried at most
  // once a minute, and a detected save holds further starts for fifteen minutes.
  static final class BackupGate implements DailyRecovery.Gate {
    final Connection c;
    long checked = 0;
    long refused = 0;
    boolean ready = false;
    boolean value = false;
    boolean limited = false;

    BackupGate(Connection c) {
      this.c = c;
    }

    @Override
    public boolean mayStart() throws Exception {
      if (Files.exists(DELIVERY.resolve("disabled.json"))) return false;
      long now = System.nanoTime();
      // Inside the one-minute window the cached answer is reused; the hold ends once now passes
      // refused, compared by subtraction so nanoTime wrap does not matter.
      if (ready && now - checked < 60_000_000_000L)
        return value && (!limited || now - refused >= 0);
      // Marked as checked before querying, so a failed query is not retried for a minute either.
      checked = now;
      ready = true;
      try (Statement s = c.createStatement();
          ResultSet r =
              s.executeQuery(
                  "SELECT COUNT(*) FROM TABLE(QSYS2.ACTIVE_JOB_INFO()) J WHERE FUNCTION_TYPE='CMD' AND FUNCTION IN ('SAV','SAVLIB','SAVOBJ','SAVCHGOBJ','SAVSYS','SAVSECDTA','SAVCFG','SAVDLO')")) {
        if (!r.next()) throw new IOException("backup_gate_unavailable");
        if (r.getLong(1) > 0) {
          refused = now + 900_000_000_000L;
          limited = true;
          value = false;
        } else {
          value = true;
        }
      } catch (SQLException ignored) {
        value = false;
      }
      return value && (!limited || now - refused >= 0);
    }
  }

  /**
   * Exits with status 3 after printing a stop line on any failure outside the per-pass handling.
   */
  public static void main(String[] args) {
    // The delivery role reports status before the connection is opened, so a connection failure
    // still follows a STARTING report.
    if (args.length == 1 && "delivery".equals(args[0]))
      SenderStatus.bestEffort("STARTING", null);
    try (Connection c = Main.local()) {
      if (args.length != 1 || !Arrays.asList("capture", "delivery").contains(args[0])) {
        throw new IOException("role_required");
      }
      // Each role must run under its own profile; a mismatch stops before any file is touched.
      String workerProfile =
          "delivery".equals(args[0]) ? "PMIAGENT" : "PMIQRY";
      try (Statement s = c.createStatement();
          ResultSet user = s.executeQuery("VALUES CURRENT_USER")) {
        if (!user.next() || !workerProfile.equals(user.getString(1).trim())) {
          throw new IOException("worker_profile_required");
        }
      }
      try (CallableStatement x = c.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
        x.setString(1, "CHGJOB CCSID(37)");
        x.execute();
      }
      if ("delivery".equals(args[0])) {
        delivery(c);
        return;
      }
      RecoveryCapture.directory(ROOT);
      String last = "";
      BackupGate gate = new BackupGate(c);
      RecoveryCapture.backupGate = gate;
      while (true) {
        Config x = config(c);
        if (!x.enabled || Files.exists(DELIVERY.resolve("disabled.json"))) {
          return;
        }
        if (!x.id.matches("[A-Za-z0-9_-]{1,128}") || x.secret.isEmpty()) {
          Thread.sleep(60_000);
          continue;
        }
        String trust = identity(x);
        // A state file that is present is loaded for this identity before setupState, which loads
        // it again.
        if (Files.exists(ROOT.resolve("private-daily.bin")))
          DailyRecovery.load(ROOT.resolve("private-daily.bin"), trust);
        try {
          setupState(trust);
        } catch (IOException blocked) {
          Thread.sleep(60_000);
          continue;
        }
        DiagnosticLog.queryHealth(c);
        String status =
            DailyRecovery.tick(
                ROOT,
                trust,
                () -> clock(c),
                gate,
                captureId -> capture(captureId, x.id),
                (captureId, digest, bytes) -> sendMailbox(c, x, trust, captureId, digest, bytes));
        DiagnosticLog.queryHealth(c);
        // Retention runs only after a delivery; a failure is reported and the worker continues.
        if ("DELIVERED".equals(status)) {
          try {
            retainCheckpoints(ROOT);
          } catch (Exception ignored) {
            System.out.println("PMI_DAILY_RECOVERY:CHECKPOINT_RETENTION_REVIEW_REQUIRED");
          }
        }
        // Status is printed only when it changes, so repeated minutes with the same result stay
        // quiet.
        if (!status.equals(last)) {
          System.out.println("PMI_DAILY_RECOVERY:" + status);
          last = status;
        }
        Thread.sleep(60_000);
      }
    } catch (Exception e) {
      if (args.length == 1 && "delivery".equals(args[0]))
        SenderStatus.bestEffort("STARTUP_FAILED", e);
      System.out.println("PMI_DAILY_RECOVERY_STOP:" + RecoveryCapture.safeError(e));
      System.exit(3);
    }
  }
}
