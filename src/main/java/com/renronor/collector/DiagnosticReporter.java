/*
 * Runs a long-lived reporter loop under the PMIAGENT profile and a file lock. Each cycle gathers
 * local failure events or serves a cloud-requested diagnostic, packs them with health and job
 * census data into a size-limited bundle, and uploads it through the recovery transport. A bundle
 * is first written to an outbox file along with its digest, source event paths and registration
 * identity. deliver then uploads it and, only on a matching acknowledgement, deletes the source
 * events and the outbox. Because deliver runs at the start of every cycle, a bundle that failed to
 * upload is retried before a new one is built.
 */
package com.renronor.collector;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DiagnosticReporter {
  static final Path ROOT = DiagnosticLog.ROOT,
      STATE = ROOT.resolve("reporter"),
      OUT = STATE.resolve("outbox.json");
  /**
   * Derives the diagnostics endpoint by swapping the recovery segment in the configured URL; if
   * that substring is absent the URL is returned unchanged.
   */
  static String url(RecoveryRuntime.Config c) {
    return c.url.replace("collectorRecovery", "collectorDiagnostics");
  }

  /**
   * Last job census, shared by refreshCensus, the on-demand branch of main and health; while null,
   * health falls back to an unavailable census.
   */
  static AgentJobCensus census = null;
  /**
   * Peer job-log progress shown in health: reset to NOT_REQUESTED by each refresh, set to WAITING
   * when an on-demand request is sent, and set to RECEIVED once the peer result merges.
   */
  static String queryEvidenceStatus = "NOT_REQUESTED";

  static void refreshCensus(Connection connection) {
    queryEvidenceStatus = "NOT_REQUESTED";
    census = AgentJobCensus.collect(connection);
    for (Object value : census.jobs) {
      Map<String, Object> job = Plan.obj(value);
      // MSGW is recorded as a native job-log failure, the listed running or waiting states are
      // recorded as acknowledged with no failure, and any other status records nothing.
      if ("MSGW".equals(job.get("status")))
        DiagnosticLog.recordObserved(
            String.valueOf(job.get("role")), "NATIVE_JOBLOG",
            new IllegalStateException("native_worker_message_waiting"));
      else if (Arrays.asList("RUN", "DLYW", "TIMW", "THDW", "DEQW")
          .contains(job.get("status")))
        DiagnosticLog.recordObserved(
            String.valueOf(job.get("role")), "ACKNOWLEDGED", null);
    }
  }

  static Map<String, Object> health(Connection connection) {
    // Every field starts as UNAVAILABLE or null, so a failure partway through leaves earlier
    // fields filled and later ones unknown; the outer catch swallows all errors and the partly
    // filled map is still returned.
    Map<String, Object> h = Collector.map(
        "statePhase",
        "UNAVAILABLE",
        "outboxPresent",
        null,
        "ackMatches",
        null,
        "workerPaused",
        null,
        "outboxCaptureId",
        null,
        "outboxDigest",
        null,
        "outboxSequence",
        null,
        "outboxBytes",
        null,
        "summaryCharacters",
        null,
        "jobs",
        census == null ? AgentJobCensus.unavailable().jobs : census.jobs,
        "jobFootprint",
        census == null ? AgentJobCensus.unavailable().footprint : census.footprint,
        "queryEvidenceStatus",
        queryEvidenceStatus);
    try {
      h.put("outboxPresent", Files.exists(RecoveryRuntime.DELIVERY.resolve("outbox.json")));
      h.put("workerPaused", Files.exists(RecoveryRuntime.DELIVERY.resolve("disabled.json")));
      try {
        Object phase =
            Plan.obj(Json.parse(RecoveryCapture.read(ROOT.resolve("query/health.json"), 1024)))
                .get("statePhase");
        // Only the four known phases are copied; an unknown value or an unreadable file keeps
        // UNAVAILABLE.
        if (Arrays.asList("IDLE", "CAPTURING", "PENDING", "REVIEW_REQUIRED").contains(phase))
          h.put("statePhase", phase);
      } catch (Exception ignored) {
      }
      if (Files.exists(RecoveryRuntime.DELIVERY.resolve("outbox.json"))) {
        h.put("outboxBytes", Files.size(RecoveryRuntime.DELIVERY.resolve("outbox.json")));
        Map<String, Object> o = RecoveryRuntime.readMap(RecoveryRuntime.DELIVERY.resolve("outbox.json"));
        if (o.get("summary") instanceof String summary) h.put("summaryCharacters", summary.length());
        // String.valueOf turns a missing key into "null", which fails the patterns below, so the
        // capture id and digest then stay null.
        String captureId = String.valueOf(o.get("captureId"));
        String digest = String.valueOf(o.get("digest"));
        Object sequence = o.get("sequence");
        // Only the lowercase version-4 UUID form is accepted; an uppercase id, or one without the
        // 4 opening the third group, is left out.
        if (captureId.matches(
            "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"))
          h.put("outboxCaptureId", captureId);
        if (digest.matches("[a-f0-9]{64}")) h.put("outboxDigest", digest);
        // A negative or non-numeric sequence is left null.
        if (sequence instanceof Number n && n.longValue() >= 0) h.put("outboxSequence", sequence);
        // ackMatches is set only when an ack file exists, so null means no acknowledgement, which
        // is distinct from false, a mismatch.
        if (Files.exists(RecoveryRuntime.DELIVERY.resolve("ack.json")))
          h.put(
              "ackMatches",
              RecoveryRuntime.matches(
                  RecoveryRuntime.readMap(RecoveryRuntime.DELIVERY.resolve("ack.json")),
                  captureId,
                  digest));
      }
    } catch (Exception ignored) {
    }
    return h;
  }

  /**
   * Sums droppedEvents from the queue-full markers of both folders; a missing, unreadable or
   * non-numeric marker adds zero, so a query marker of 5 and no delivery marker gives 5.
   */
  static long dropped() {
    long t = 0;
    for (String n : new String[] {"query", "delivery"})
      try {
        t +=
            ((Number)
                    Plan.obj(
                            Json.parse(RecoveryCapture.read(ROOT.resolve(n + "/queue-full.json"), 1024)))
                        .get("droppedEvents"))
                .longValue();
      } catch (Exception ignored) {
      }
    return t;
  }

  /**
   * Count of event files or folders that failed to read in the current collection; main resets it
   * after a successful deliver, and the bundle reports it as unreadableEvidenceUnits.
   */
  static long unreadable = 0;

  static Map<String, Object> bundle(
      String reason, String request, List<Object> events, Connection connection) {
    // Each call draws a new random bundle id; truncated is true when either queue-full marker
    // exists, and health is sampled now, at build time, not at upload.
    return Collector.map(
        "schemaVersion", 1,
        "bundleId", UUID.randomUUID().toString(),
        "agentRelease", "13.31.96",
        "reason", reason,
        "requestId", request,
        "events", events,
        "coverage", Collector.map(
            "scope", "AGENT_NATIVE_STATUS_AND_RECOVERY_JAVA",
            "truncated",
                Files.exists(ROOT.resolve("query/queue-full.json"))
                    || Files.exists(ROOT.resolve("delivery/queue-full.json")),
            "droppedEvents", dropped(),
            "nativeJobLog", "BOUNDED_PRODUCT_JOB_CODES",
            "compilerListing", "NOT_CAPTURED",
            "unreadableEvidenceUnits", unreadable,
            "javaHooks", "RECOVERY_AND_REPORTER",
            "otherWorkerEvidence", "WAITING_JOBS_AND_REQUESTED_STANDARD_CODES"),
        "health", health(connection));
  }

  static Map<String, Object> exchange(
      Connection connection, RecoveryRuntime.Config c, Map<String, Object> request)
      throws Exception {
    // The caller's map is changed in place to add protocol, registration id and secret; the reply
    // must parse as a JSON object, otherwise the error reaches the caller.
    request.put("protocol", "pmi-diagnostics-v1");
    request.put("lparId", c.id);
    request.put("machineSecret", c.secret);
    return Plan.obj(Json.parse(new LocalRecoveryTransport(connection).post(url(c), Json.stringify(request))));
  }

  static void status(String state, Throwable failure) {
    // Failures are swallowed so that writing the status never hides the error being reported.
    try {
      RecoveryCapture.atomic(
          STATE.resolve("status.json"),
          Json.stringify(SenderStatus.fields(state, failure)).getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
    }
  }

  static boolean deliver(Connection connection, RecoveryRuntime.Config c) throws Exception {
    // Returns true when nothing is pending or the bundle was acknowledged, and false when the
    // server answered without a matching acknowledgement; throws on an ownership or digest
    // mismatch or a transport error, leaving the outbox for the next cycle.
    if (!Files.exists(OUT)) return true;
    Map<String, Object> pending =
        Plan.obj(Json.parse(RecoveryCapture.read(OUT, 24000)));
    // An outbox written under a different registration is refused rather than sent with the
    // current credentials.
    if (!RecoveryRuntime.identity(c).equals(pending.get("owner")))
      throw new IOException("registration_changed");
    String json = (String) pending.get("bundle");
    String id = (String) pending.get("bundleId");
    String digest = (String) pending.get("digest");
    // The digest is recomputed over the exact bundle string that queue hashed, so any change to
    // the stored string stops the upload.
    if (!DailyRecovery.digest(json.getBytes(StandardCharsets.UTF_8)).equals(digest))
      throw new IOException("diagnostic_digest");
    Map<String, Object> response =
        exchange(
            connection,
            c,
            Collector.map(
                "action", "upload",
                "bundleId", id,
                "digest", digest,
                "bundle", json));
    // Bundle id and digest must both be echoed back, so an acceptance for a different bundle
    // counts as not acknowledged.
    if (Boolean.TRUE.equals(response.get("diagnosticAccepted"))
        && id.equals(response.get("bundleId"))
        && digest.equals(response.get("digest"))) {
      // The ack record is written before any deletes, and the outbox is removed only after every
      // source is handled, so a failure midway leaves the outbox to be resent.
      RecoveryCapture.atomic(
          STATE.resolve("ack.json"),
          Json.stringify(Collector.map("bundleId", id, "digest", digest, "received", true))
              .getBytes(StandardCharsets.UTF_8));
      // Acknowledged events are removed from the local evidence folders.
      if (pending.get("sourceEvents") instanceof List<?> sources)
        for (Object source : sources) {
          String path = String.valueOf(source);
          // Each stored source must be a query or delivery event name matching the pattern main
          // used when reading, so deletes stay inside those two folders; an invalid entry throws
          // before the outbox is removed.
          if (!path.matches("(query|delivery)/event-[a-f0-9-]{36}\\.json"))
            throw new IOException("diagnostic_path");
          Path event = ROOT.resolve(path);
          if (Files.isSymbolicLink(event)) throw new IOException("symlink");
          Files.deleteIfExists(event);
        }
      Files.delete(OUT);
      status("ACKNOWLEDGED", null);
      return true;
    }
    status("CLOUD_DELIVERY", new IOException("diagnostic_not_acknowledged"));
    return false;
  }

  static void queue(
      Map<String, Object> bundle, List<String> sourceEvents, RecoveryRuntime.Config c)
      throws Exception {
    // The bundle is serialized once and refused above 15000 UTF-8 bytes; the stored digest covers
    // exactly this string, which deliver checks before upload.
    String json = Json.stringify(bundle);
    if (json.getBytes(StandardCharsets.UTF_8).length > 15000)
      throw new IOException("diagnostic_bundle_limit");
    RecoveryCapture.atomic(
        OUT,
        Json.stringify(
                Collector.map(
                    "bundleId", bundle.get("bundleId"),
                    "digest", DailyRecovery.digest(json.getBytes(StandardCharsets.UTF_8)),
                    "bundle", json,
                    "sourceEvents", sourceEvents,
                    "owner", RecoveryRuntime.identity(c)))
            .getBytes(StandardCharsets.UTF_8));
  }

  static void initializeJob(Connection connection) throws SQLException {
    // Runs a CL command through QCMDEXC to change this job's CCSID before any other statement
    // runs.
    try (CallableStatement statement = connection.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
      statement.setString(1, "CHGJOB CCSID(37)");
      statement.execute();
    }
  }

  // Runs deliberately malformed SQL so a real driver failure can be reported.
  static Throwable controlledFailure(Connection connection) throws SQLException {
    // Failure is expected at prepare or execute, and the SQLException is returned wrapped, not
    // thrown; if the statement unexpectedly succeeds, a marker exception is returned instead.
    try (PreparedStatement q = connection.prepareStatement("VALUES CAST(")) {
      q.execute();
      return new IllegalStateException("controlled_probe_did_not_fail");
    } catch (SQLException expected) {
      return new InvocationTargetException(expected);
    }
  }

  public static void main(String[] args) {
    // Startup order is connect, set the CCSID, require the PMIAGENT profile, then take a
    // non-blocking lock; any failure there, or one escaping the loop such as an interrupted sleep,
    // writes STARTUP_FAILED and prints a stop marker.
    try (Connection connection = Main.local()) {
      initializeJob(connection);
      try (Statement statement = connection.createStatement();
          ResultSet result = statement.executeQuery("VALUES CURRENT_USER")) {
        if (!result.next() || !"PMIAGENT".equals(result.getString(1).trim()))
          throw new IOException("reporter_profile_required");
      }
      try (FileChannel channel =
              FileChannel.open(
                  STATE.resolve("private.lock"),
                  StandardOpenOption.CREATE,
                  StandardOpenOption.WRITE);
          FileLock lock = channel.tryLock()) {
        // tryLock gives null while another process holds the lock, so at most one reporter runs
        // per state folder.
        if (lock == null) throw new IOException("reporter_already_running");
        // The disabled marker is checked before each cycle; a disabled config returns at once,
        // closing the lock and the connection.
        while (!Files.exists(STATE.resolve("disabled.json"))) {
          try {
            RecoveryRuntime.Config c = RecoveryRuntime.config(connection);
            if (!c.enabled) return;
            refreshCensus(connection);
            // New evidence is gathered only once the outbox is empty or acknowledged, so at most
            // one bundle is pending at a time.
            if (deliver(connection, c)) {
              unreadable = 0;
              List<Object> events = new ArrayList<>();
              List<String> sources = new ArrayList<>();
              // Delivery is read before query, and at most four events are taken in all; break
              // only leaves the current folder, and the events left over stay on disk for later
              // cycles.
              for (String folder : new String[] {"delivery", "query"})
                try (DirectoryStream<Path> values =
                    Files.newDirectoryStream(ROOT.resolve(folder), "event-*.json")) {
                  for (Path event : values) {
                    if (events.size() >= 4) break;
                    try {
                      // A symlink or unexpected name is counted as unreadable and logged instead
                      // of being bundled.
                      if (Files.isSymbolicLink(event)
                          || !event.getFileName().toString().matches("event-[a-f0-9-]{36}\\.json"))
                        throw new IOException("event_path");
                      events.add(
                          DiagnosticLog.sanitized(Json.parse(RecoveryCapture.read(event, 3000))));
                      // Sources are kept relative to ROOT, in the form deliver's delete check
                      // expects.
                      sources.add(folder + "/" + event.getFileName());
                    } catch (Exception e) {
                      unreadable++;
                      DiagnosticLog.record("DIAGNOSTIC_REPORTER", "SUPERVISOR", e);
                    }
                  }
                } catch (Exception e) {
                  unreadable++;
                  DiagnosticLog.record("DIAGNOSTIC_REPORTER", "SUPERVISOR", e);
                }
              if (!events.isEmpty()) {
                // If this immediate deliver fails, the bundle stays queued and the next cycle's
                // deliver retries it first.
                queue(bundle("AUTOMATIC_FAILURE", null, events, connection), sources, c);
                deliver(connection, c);
              } else {
                // With no local events, the server is polled; a reply that does not confirm
                // diagnosticReady fails the cycle.
                Map<String, Object> poll =
                    exchange(connection, c, Collector.map("action", "poll"));
                boolean ready = Boolean.TRUE.equals(poll.get("diagnosticReady"));
                if (!ready) throw new IOException("diagnostic_poll_unconfirmed");
                Object request = poll.get("request");
                // A reply with no request map means nothing is asked of this cycle.
                if (request instanceof Map<?, ?> m) {
                  Map<String, Object> requestMap = Plan.obj(m);
                  String id = String.valueOf(requestMap.get("id"));
                  String kind = String.valueOf(requestMap.get("kind"));
                  // The id must be a lowercase version-4 UUID and the kind one of the two listed;
                  // otherwise the command is rejected before anything is written.
                  if (!id.matches(
                          "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                      || !Arrays.asList("ON_DEMAND", "CONTROLLED_TEST").contains(kind))
                    throw new IOException("diagnostic_command_invalid");
                  if (kind.equals("ON_DEMAND")) {
                    census = AgentJobCensus.collect(connection, true);
                    queryEvidenceStatus = "WAITING";
                    QueryJobEvidence.request(connection, id);
                    // Wait for the query worker to publish its job log evidence.
                    for (int attempt = 0; attempt < 9; attempt++) {
                      if (QueryJobEvidence.merge(connection, id, census)) {
                        queryEvidenceStatus = "RECEIVED";
                        break;
                      }
                      Thread.sleep(10000);
                      if (Files.exists(STATE.resolve("disabled.json"))) break;
                    }
                  }
                  List<Object> bundleEvents = new ArrayList<>();
                  // For CONTROLLED_TEST the first event carries the real driver failure; ON_DEMAND
                  // gets a STATUS event with no failure.
                  Throwable event =
                      kind.equals("CONTROLLED_TEST") ? controlledFailure(connection) : null;
                  bundleEvents.add(
                      DiagnosticLog.event(
                          "DIAGNOSTIC_REPORTER",
                          kind.equals("CONTROLLED_TEST") ? "CONTROLLED_TEST" : "SUPERVISOR",
                          event,
                          kind.equals("CONTROLLED_TEST") ? "TEST" : "STATUS"));
                  // A second test event adds a nested exception chain.
                  if (kind.equals("CONTROLLED_TEST"))
                    bundleEvents.add(
                        DiagnosticLog.event(
                            "DIAGNOSTIC_REPORTER",
                            "CONTROLLED_TEST",
                            new IllegalStateException(
                                "format_api_error", new IllegalArgumentException("numeric_format")),
                            "TEST"));
                  // No source events are passed, so acknowledging this bundle deletes no local
                  // files.
                  queue(
                      bundle(kind, id, bundleEvents, connection),
                      new ArrayList<>(),
                      c);
                  deliver(connection, c);
                }
              }
            }
          } catch (Exception e) {
            // A cycle failure is recorded in status and the log, and the loop carries on after the
            // normal pause.
            status("CLOUD_DELIVERY", e);
            DiagnosticLog.record("DIAGNOSTIC_REPORTER", "CLOUD_DELIVERY", e);
          }
          // Three-minute pause between cycles, including after an error.
          Thread.sleep(180000);
        }
      }
    } catch (Exception e) {
      status("STARTUP_FAILED", e);
      System.out.println("PMI_DIAGNOSTIC_REPORTER_STOPPED");
    }
  }
}
