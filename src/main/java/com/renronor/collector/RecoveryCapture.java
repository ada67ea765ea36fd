/*
 * Runs a resumable four-stage capture (save history, libraries, IFS root, /QOpenSys) into a
 * private directory, sealing each stage's result in a checksummed file so a later run returns it
 * instead of redoing the work. run takes a file lock, validates the capture id and the database
 * identity, then calls stage for each name in STAGES order. The Budget ends work when the time
 * window passes or backupGate refuses; that Stop is reported as a resumable partial checkpoint,
 * while other failures write a review marker that makes later runs stop at once. The static phase
 * field records the current step for logs and the summary.
 */
package com.renronor.collector;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;

/** Time-bounded, resumable capture of the backup, library, IFS root, and /QOpenSys stages. */
public final class RecoveryCapture {
  /**
   * Reported as the version field of the summary JSON.
   */
  static final String VERSION = "13.31.58";
  /**
   * Written as the first field of every completed-stage file and required again when that file is
   * read back.
   */
  static final String MAGIC = "PMI_RECOVERY_INTEGRATED_1";
  /**
   * commit accepts only these names, and summary lists committed stages in this order.
   */
  static final String[] STAGES = {"backup", "libraries", "ifsRoot", "ifsOpenSys"};
  /**
   * Shared mutable step name, set by run and stage; summary reports it as failurePhase only when a
   * reason is present.
   */
  static String phase = "START";
  /**
   * Set from the third command-line argument; compared against the database LPAR_ID and against
   * the lpar property stored in library state.
   */
  static String registeredId = "";

  /**
   * Carries a reason code that safeError returns unchanged; WINDOW_FINISHED is the only code run
   * treats as resumable.
   */
  static final class Stop extends Exception {
    Stop(String value) {
      super(value);
    }
  }

  interface Reader {
    String read() throws Exception;
  }

  /**
   * Nanosecond time source; run supplies System::nanoTime.
   */
  interface Clock {
    long nano();
  }

  static final class Budget {
    final Clock clock;
    final long deadline;

    /**
     * Accepts 0 to 120 minutes, and 0 means no deadline; the long multiplier avoids int overflow,
     * e.g. 30 minutes gives a deadline of now plus 1_800_000_000_000 ns.
     */
    Budget(Clock source, int minutes) {
      if (minutes < 0 || minutes > 120) {
        throw new IllegalArgumentException("budget");
      }
      clock = source;
      deadline =
          minutes == 0 ? Long.MAX_VALUE : clock.nano() + minutes * 60_000_000_000L;
    }

    /**
     * The gate is consulted on every call, even when there is no deadline, so it can stop
     * unlimited runs.
     */
    boolean available() throws Exception {
      return (deadline == Long.MAX_VALUE || clock.nano() < deadline) && backupGate.mayStart();
    }
  }

  /**
   * Replaceable static gate; the default lets every check pass.
   */
  static DailyRecovery.Gate backupGate = () -> true;

  /**
   * Requires an absolute path with no symbolic link at any level, creates only the last component
   * as owner-only if absent, and rejects an existing directory whose permissions are anything
   * other than exactly rwx------ rather than changing them.
   */
  static void directory(Path path) throws Exception {
    if (!path.isAbsolute()) {
      throw new IOException("private_directory");
    }
    for (Path parent = path; parent != null; parent = parent.getParent()) {
      if (Files.isSymbolicLink(parent)) {
        throw new IOException("private_directory");
      }
    }
    if (!Files.exists(path)) {
      Files.createDirectory(
          path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
    }
    // Checked after creation as well, so a directory created with different effective permissions
    // still fails.
    if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
        || !Files.getPosixFilePermissions(path)
            .equals(PosixFilePermissions.fromString("rwx------"))) {
      throw new IOException("private_directory");
    }
  }

  /**
   * Returns the SHA-256 of the bytes as 64 lowercase hex characters; masking with 0xff makes a
   * negative byte such as -1 print as "ff".
   */
  static String digest(byte[] bytes) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    StringBuilder value = new StringBuilder();
    for (byte one : digest.digest(bytes)) {
      value.append(String.format(Locale.ROOT, "%02x", one & 0xff));
    }
    return value.toString();
  }

  /**
   * Refuses a symbolic-link target, then delegates the write to RecoveryIfsDev.atomic.
   */
  static void atomic(Path target, byte[] bytes) throws Exception {
    if (Files.isSymbolicLink(target)) {
      throw new IOException("symlink");
    }
    RecoveryIfsDev.atomic(target, bytes);
  }

  /**
   * Accepts only a regular, non-link file of at most maximum bytes and decodes it as UTF-8.
   */
  static String read(Path path, int maximum) throws Exception {
    if (Files.isSymbolicLink(path)
        || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        || Files.size(path) > maximum) {
      throw new IOException("invalid_checkpoint");
    }
    return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
  }

  /**
   * Record layout is MAGIC, stage name, payload digest, payload length, payload. A committed stage
   * is immutable: writing the same value again is a no-op and a different value raises
   * immutable_stage_conflict.
   */
  static void commit(Path directory, String stage, String value) throws Exception {
    if (!Arrays.asList(STAGES).contains(stage)) {
      throw new IOException("stage");
    }
    byte[] payload = value.getBytes(StandardCharsets.UTF_8);
    // 256 KiB, i.e. 262144 payload bytes.
    if (payload.length > 256 * 1024) {
      throw new IOException("report_limit");
    }
    Path target = directory.resolve("private-completed-" + stage + ".bin");
    if (Files.exists(target)) {
      if (!completed(directory, stage).equals(value)) {
        throw new IOException("immutable_stage_conflict");
      }
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream output = new DataOutputStream(bytes)) {
      output.writeUTF(MAGIC);
      output.writeUTF(stage);
      output.writeUTF(digest(payload));
      output.writeInt(payload.length);
      output.write(payload);
    }
    atomic(target, bytes.toByteArray());
  }

  /**
   * Returns null when no record exists. The 263000-byte file cap covers the maximum payload plus
   * header: 27 bytes of MAGIC, 12 for "ifsOpenSys", 66 for the digest and 4 for the length gives
   * 262144 + 109 = 262253.
   */
  static String completed(Path directory, String stage) throws Exception {
    Path target = directory.resolve("private-completed-" + stage + ".bin");
    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      return null;
    }
    if (Files.isSymbolicLink(target) || Files.size(target) > 263000L) {
      throw new IOException("invalid_checkpoint");
    }
    try (DataInputStream input = new DataInputStream(Files.newInputStream(target))) {
      if (!MAGIC.equals(input.readUTF()) || !stage.equals(input.readUTF())) {
        throw new IOException("invalid_checkpoint");
      }
      String expected = input.readUTF();
      int size = input.readInt();
      // Only payload lengths of 2 to 262144 bytes are accepted before allocating the buffer.
      if (size < 2 || size > 256 * 1024) {
        throw new IOException("invalid_checkpoint");
      }
      byte[] payload = new byte[size];
      input.readFully(payload);
      // Any byte after the payload, or a digest mismatch, marks the record invalid.
      if (input.read() != -1 || !digest(payload).equals(expected)) {
        throw new IOException("invalid_checkpoint");
      }
      return new String(payload, StandardCharsets.UTF_8);
    }
  }

  /**
   * A committed value is returned without consulting the budget, so finished stages replay even
   * after the window closes. Otherwise the budget is checked, phase becomes the upper-cased name
   * (e.g. "IFSROOT"), the reader runs, and its value is committed before the progress line is
   * printed.
   */
  static String stage(Path directory, String stage, Budget budget, Reader source)
      throws Exception {
    String existing = completed(directory, stage);
    if (existing != null) {
      return existing;
    }
    if (!budget.available()) {
      throw new Stop("WINDOW_FINISHED");
    }
    phase = stage.toUpperCase(Locale.ROOT);
    String value = source.read();
    commit(directory, stage, value);
    System.out.println("PMI_RECOVERY_INTEGRATED_STAGE:" + stage + ":CAPTURED");
    return value;
  }

  /**
   * Requires exactly one configuration row whose trimmed LPAR_ID equals registeredId; no row, a
   * mismatch or a second row all raise not_dev.
   */
  static void identity(Connection connection) throws Exception {
    try (PreparedStatement query =
            connection.prepareStatement("SELECT LPAR_ID FROM PMIAGENT.PMICFG WHERE CFG_ID=1");
        ResultSet result = query.executeQuery()) {
      if (!result.next()
          || !registeredId.equals(result.getString(1).trim())
          || result.next()) {
        throw new IOException("not_dev");
      }
    }
  }

  /**
   * Runs one named correlation unit at most once: a stored result is accepted only if OBSERVED,
   * otherwise the run stops for review. A new unit needs budget, then RecoveryCorrelationDev.run
   * with the tracked reader; a false return or a non-OBSERVED stored outcome also stops with
   * DOMAIN_REVIEW_REQUIRED.
   */
  static void correlationUnit(
      Connection connection,
      RecoveryBackupDev.State state,
      Path directory,
      String prefix,
      Budget budget,
      RecoveryCorrelationDev.Reader source)
      throws Exception {
    RecoveryBackupDev.Result result = RecoveryBackupDev.get(state, prefix);
    if (result != null) {
      if (!"OBSERVED".equals(result.status)) {
        throw new Stop("DOMAIN_REVIEW_REQUIRED");
      }
      return;
    }
    if (!budget.available()) {
      throw new Stop("WINDOW_FINISHED");
    }
    if (!RecoveryCorrelationDev.run(
        state,
        directory,
        prefix,
        () -> RecoveryCorrelationDev.tracked(connection, state, prefix, source))) {
      throw new Stop("DOMAIN_REVIEW_REQUIRED");
    }
    result = RecoveryBackupDev.get(state, prefix);
    if (!"OBSERVED".equals(result.status)) {
      throw new Stop("DOMAIN_REVIEW_REQUIRED");
    }
  }

  /**
   * Loads saved correlation state or builds and saves a fresh one (which needs budget), then runs
   * units in fixed order: discovery for every library, then objects, then members, then content
   * per save file, then history slices. Each unit prefix is kind plus index, e.g. "objects3", so
   * resumed runs skip finished units.
   */
  static String libraries(Connection connection, Path directory, Budget budget) throws Exception {
    directory(directory);
    RecoveryBackupDev.State state;
    if (Files.exists(directory.resolve("private-state.properties"))) {
      state = RecoveryCorrelationDev.loadCorrelation(directory);
    } else {
      if (!budget.available()) {
        throw new Stop("WINDOW_FINISHED");
      }
      state = new RecoveryBackupDev.State();
      state.p.setProperty("version", "021C1");
      state.p.setProperty("lpar", registeredId);
      String[] days = RecoveryBackupDev.window(connection);
      state.p.setProperty("historyStart", days[0]);
      state.p.setProperty("historyEnd", days[1]);
      RecoveryCorrelationDev.discoverCorrelationLibraries(connection, state);
      RecoveryBackupDev.save(directory, state);
    }
    // State saved under a different registration is refused rather than mixed with this one.
    if (!registeredId.equals(state.p.getProperty("lpar"))) {
      throw new IOException("registration_changed");
    }
    // Effectively final alias so the lambdas can read the state.
    final RecoveryBackupDev.State work = state;
    // Read once; parseInt throws if the libraries property is absent.
    int libraries = Integer.parseInt(state.p.getProperty("libraries"));
    for (int index = 0; index < libraries; index++) {
      final int item = index;
      correlationUnit(
          connection,
          state,
          directory,
          "discovery" + index,
          budget,
          () ->
              RecoveryCorrelationDev.discoverCorrelationSaveFiles(
                  connection, work, work.p.getProperty("library." + item)));
    }
    for (int index = 0; index < libraries; index++) {
      final int item = index;
      correlationUnit(
          connection,
          state,
          directory,
          "objects" + index,
          budget,
          () ->
              RecoveryCorrelationDev.objectRows(
                  connection, directory, "objects" + item, work.p.getProperty("library." + item)));
    }
    for (int index = 0; index < libraries; index++) {
      final int item = index;
      correlationUnit(
          connection,
          state,
          directory,
          "members" + index,
          budget,
          () ->
              RecoveryCorrelationDev.memberRows(
                  connection, directory, "members" + item, work.p.getProperty("library." + item)));
    }
    // The condition re-parses saveFiles, defaulting to 0, on every pass, so it uses the count
    // stored by the discovery units.
    for (int index = 0; index < Integer.parseInt(state.p.getProperty("saveFiles", "0")); index++) {
      final int item = index;
      correlationUnit(
          connection,
          state,
          directory,
          "content" + index,
          budget,
          () ->
              RecoveryCorrelationDev.contentRows(
                  connection,
                  directory,
                  "content" + item,
                  work.p.getProperty("saveLibrary." + item),
                  work.p.getProperty("saveName." + item)));
    }
    // The fixed history units, each bounded by slice(item) and slice(item + 1) of the stored start.
    for (int index = 0; index < RecoveryBackupDev.HISTORY_SLICES; index++) {
      final int item = index;
      correlationUnit(
          connection,
          state,
          directory,
          "history" + index,
          budget,
          () ->
              RecoveryCorrelationDev.historyRows(
                  connection,
                  directory,
                  "history" + item,
                  RecoveryBackupDev.slice(work.p.getProperty("historyStart"), item),
                  RecoveryBackupDev.slice(work.p.getProperty("historyStart"), item + 1)));
    }
    // Both an incomplete state and a summary containing a FAILED status stop for review instead of
    // committing.
    if (!RecoveryCorrelationDev.complete(state)) {
      throw new Stop("DOMAIN_REVIEW_REQUIRED");
    }
    String value = RecoveryCorrelationDev.summary(state, directory);
    if (value.contains("\"status\":\"FAILED\"")) {
      throw new Stop("DOMAIN_REVIEW_REQUIRED");
    }
    return value;
  }

  /**
   * Resumes or creates a scan model, checkpointing a new one immediately; a resumed model must
   * have the same root scope. Each loop step reuses a unit file already saved at the cursor, or
   * queries and saves it before applying, then checkpoints, so an interruption after the save
   * replays the stored unit instead of re-querying.
   */
  static String ifs(Connection connection, Path directory, String scope, Budget budget)
      throws Exception {
    directory(directory);
    RecoveryIfsDev.Model model;
    if (Files.exists(directory.resolve("private-state.properties"))) {
      model = RecoveryIfsDev.resume(directory);
    } else {
      model = new RecoveryIfsDev.Model(scope);
      RecoveryIfsDev.checkpoint(directory, model);
    }
    if (!scope.equals(model.root)) {
      throw new IOException("scope_mismatch");
    }
    while (model.pending()) {
      if (!budget.available()) {
        throw new Stop("WINDOW_FINISHED");
      }
      int cursor = model.cursor;
      RecoveryIfsDev.Unit result;
      if (Files.exists(RecoveryIfsDev.file(directory, cursor))) {
        result = RecoveryIfsDev.readUnit(directory, cursor);
      } else {
        result = RecoveryIfsDev.query(connection, model.next());
        RecoveryIfsDev.writeUnit(directory, cursor, result);
      }
      model.apply(result);
      RecoveryIfsDev.checkpoint(directory, model);
      // Prints progress whenever the cursor reaches a multiple of 50, e.g. 50, 100, 150.
      if (model.cursor % 50 == 0) {
        System.out.println("PMI_RECOVERY_INTEGRATED_IFS_UNITS:" + model.cursor);
      }
    }
    return model.summary("");
  }

  /**
   * Maps exceptions to reason codes: Stop messages pass through, SQL errors become e.g.
   * "SQL_42704" or "SQL_UNKNOWN" when the state is not five uppercase alphanumerics, listed
   * messages are upper-cased (e.g. "symlink" becomes "SYMLINK"), and everything else becomes
   * LOCAL_REVIEW_REQUIRED.
   */
  static String safeError(Exception e) {
    if (e instanceof Stop) {
      return e.getMessage();
    }
    if (e instanceof SQLException) {
      String state = ((SQLException) e).getSQLState();
      return "SQL_" + ((state != null && state.matches("[A-Z0-9]{5}")) ? state : "UNKNOWN");
    }
    if (Arrays.asList(
            "not_dev",
            "invalid_checkpoint",
            "scope_mismatch",
            "private_directory",
            "symlink",
            "immutable_stage_conflict",
            "report_limit")
        .contains(e.getMessage())) {
      return e.getMessage().toUpperCase(Locale.ROOT);
    }
    return "LOCAL_REVIEW_REQUIRED";
  }

  /**
   * Builds the report by concatenation; committed stage values are inserted unquoted, so each must
   * itself be a JSON value. plannedStages is fixed at 4, and completedStages counts only stages
   * with a readable record.
   */
  static String summary(Path directory, String status, String reason) throws Exception {
    StringJoiner stages = new StringJoiner(",", "{", "}");
    int completedCount = 0;
    for (String stage : STAGES) {
      String value = completed(directory, stage);
      if (value != null) {
        stages.add("\"" + stage + "\":" + value);
        completedCount++;
      }
    }
    return "{\"schemaVersion\":1,\"mode\":\"DAILY_RECOVERY_CAPTURE\",\"version\":\""
        + VERSION
        + "\",\"status\":\""
        + status
        + "\",\"completedStages\":"
        + completedCount
        + ",\"plannedStages\":4,\"failurePhase\":\""
        + (reason.isEmpty() ? "NONE" : phase)
        + "\",\"reason\":\""
        + reason
        + "\",\"captureId\":\""
        + read(directory.resolve("capture-id"), 40).trim()
        + "\",\"automaticScheduling\":false,\"automaticDelivery\":false,"
        + "\"workingAgentChanged\":false,\"customerObjectsDeleted\":false,"
        + "\"queryCancellationPolicy\":\"FINISH_CURRENT_QUERY\",\"stages\":"
        + stages
        + "}";
  }

  /**
   * Order matters: private directory check, exclusive lock, review-marker check, capture id, then
   * stages. The lock is held until the summary is written.
   */
  static void run(Path directory, int budgetMinutes) throws Exception {
    directory(directory);
    Path lockPath = directory.resolve("private.lock");
    if (Files.isSymbolicLink(lockPath)) {
      throw new IOException("symlink");
    }
    try (FileChannel lockChannel =
            FileChannel.open(
                lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = lockChannel.tryLock()) {
      // tryLock does not wait; a null lock means another process holds it.
      if (lock == null) {
        throw new Stop("ALREADY_RUNNING");
      }
      // Tightened after opening because CREATE uses default permissions.
      Files.setPosixFilePermissions(lockPath, PosixFilePermissions.fromString("rw-------"));
      if (Files.exists(directory.resolve("private-review-required"), LinkOption.NOFOLLOW_LINKS)) {
        throw new Stop("PREVIOUS_FAILURE_REQUIRES_REVIEW");
      }
      Path idPath = directory.resolve("capture-id");
      // A missing id is created once from a random UUID, and the stored id must then match the
      // lowercase version-4 UUID format or the run stops.
      if (!Files.exists(idPath)) {
        atomic(idPath, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
      }
      if (!read(idPath, 40)
          .trim()
          .matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
        throw new IOException("invalid_checkpoint");
      }
      Budget budget = new Budget(System::nanoTime, budgetMinutes);
      String status = "CAPTURED_REVIEW_REQUIRED";
      String reason = "";
      try (Connection connection = Main.local()) {
        phase = "REGISTRATION_IDENTITY";
        identity(connection);
        // Stages run strictly in order, and the libraries and IFS stages share this budget for
        // their own unit checks.
        stage(
            directory,
            "backup",
            budget,
            () -> SaveHistoryDev.collect(connection));
        stage(
            directory,
            "libraries",
            budget,
            () -> SavfRuntimeBridge.libraries(connection, directory.resolve("libraries"), budget));
        stage(
            directory,
            "ifsRoot",
            budget,
            () -> ifs(connection, directory.resolve("ifs-root"), "/", budget));
        stage(
            directory,
            "ifsOpenSys",
            budget,
            () -> ifs(connection, directory.resolve("ifs-opensys"), "/QOpenSys", budget));
      } catch (Exception e) {
        // WINDOW_FINISHED becomes CHECKPOINTED_PARTIAL for the next run to resume; every other
        // failure becomes STOPPED_REVIEW_REQUIRED. A full success keeps CAPTURED_REVIEW_REQUIRED
        // with an empty reason.
        DiagnosticLog.record("RECOVERY_CAPTURE", phase, e);
        reason = safeError(e);
        status =
            reason.equals("WINDOW_FINISHED")
                ? "CHECKPOINTED_PARTIAL"
                : "STOPPED_REVIEW_REQUIRED";
      }
      if (status.equals("STOPPED_REVIEW_REQUIRED")) {
        atomic(
            directory.resolve("private-review-required"),
            reason.getBytes(StandardCharsets.UTF_8));
      }
      // The summary is written for every outcome, and a stopped run is then rethrown so main exits
      // with status 3.
      atomic(directory.resolve("summary.json"), summary(directory, status, reason).getBytes(StandardCharsets.UTF_8));
      System.out.println("PMI_RECOVERY_INTEGRATED_RESULT:" + status);
      if (status.equals("STOPPED_REVIEW_REQUIRED")) {
        throw new Stop(reason);
      }
    }
  }

  /**
   * Expects the capture directory, budget minutes and registration id. A bad argument, non-numeric
   * minutes or an out-of-range budget all end as LOCAL_REVIEW_REQUIRED on the STOP line with exit
   * status 3.
   */
  public static void main(String[] args) {
    try {
      if (args.length != 3
          || !args[2].matches("[A-Za-z0-9_-]{1,128}")
          || !args[0].matches(
              "/QIBM/UserData/RenroNor/PMIAGENT/recovery/capture-[a-f0-9-]{36}")) {
        throw new IllegalArgumentException("arguments");
      }
      registeredId = args[2];
      run(Paths.get(args[0]), Integer.parseInt(args[1]));
    } catch (Exception e) {
      System.out.println("PMI_RECOVERY_INTEGRATED_STOP:" + safeError(e));
      System.exit(3);
    }
  }
}
