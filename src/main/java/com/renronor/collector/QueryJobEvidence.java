/*
 * Passes job-log evidence between the reporter profile and the PMIQRY query worker through two
 * files in the query folder. The reporter writes a request holding a request id and registration
 * identity, grants PMIQRY read access, and then calls merge repeatedly. poll, run as PMIQRY,
 * checks the request, takes its own job census and writes a result that it grants to PMIAGENT.
 * merge accepts that result only when schema, request id and owner match, then copies job-log
 * fields onto the reporter's census by role.
 */
package com.renronor.collector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class QueryJobEvidence {
  static final Path REQUEST = DiagnosticLog.ROOT.resolve("query/joblog-request.json"),
      RESULT = DiagnosticLog.ROOT.resolve("query/joblog-result.json");
  /**
   * A valid result carries exactly these three roles; mergePayload rejects any other role or any
   * duplicate.
   */
  static final List<String> ROLES = Arrays.asList("HEALTH_OPERATIONS", "MESSAGE_CAPTURE", "RECOVERY_CAPTURE");

  static void safe(Path p) throws Exception {
    // Walks from the path up to the root, so a symlinked parent folder is refused as well as the
    // file itself.
    for (Path q = p; q != null; q = q.getParent())
      if (Files.isSymbolicLink(q)) throw new IOException("peer_symlink");
  }

  static boolean uuid(Object value) {
    return value instanceof String s &&
        s.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
  }

  static Map<String, Object> read(Path p, int size) throws Exception {
    safe(p);
    return Plan.obj(Json.parse(RecoveryCapture.read(p, size)));
  }

  // Lets the other agent profile read the exchanged file.
  static void grantRead(Connection connection, Path path, String user) throws Exception {
    try (CallableStatement grant = connection.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
      // Data authority *R with object authority *NONE grants that user read access to the file's
      // data.
      grant.setString(1, "CHGAUT OBJ('" + path + "') USER(" + user + ") DTAAUT(*R) OBJAUT(*NONE)");
      grant.execute();
    }
  }

  static void request(Connection connection, String requestId) throws Exception {
    if (!uuid(requestId)) throw new IOException("peer_request_invalid");
    safe(REQUEST);
    // Overwrites any earlier request, so only the latest request id is answered.
    RecoveryCapture.atomic(
        REQUEST,
        Json.stringify(
                Collector.map(
                    "schemaVersion",
                    1,
                    "requestId",
                    requestId,
                    "owner",
                    RecoveryRuntime.identity(RecoveryRuntime.config(connection))))
            .getBytes(StandardCharsets.UTF_8));
    grantRead(connection, REQUEST, "PMIQRY");
  }

  static void poll(Connection connection) {
    try {
      // The check does not follow links, so a symlinked request counts as present and is then
      // refused by read.
      if (!Files.exists(REQUEST, LinkOption.NOFOLLOW_LINKS)) return;
      try (Statement statement = connection.createStatement();
          ResultSet result = statement.executeQuery("VALUES CURRENT_USER")) {
        if (!result.next() || !"PMIQRY".equals(result.getString(1).trim()))
          throw new IOException("peer_profile_required");
      }
      Map<String, Object> request = read(REQUEST, 2048);
      String owner = RecoveryRuntime.identity(RecoveryRuntime.config(connection));
      // Exactly three keys are required; a missing or non-numeric schemaVersion throws, and the
      // catch below logs it.
      if (request.size() != 3
          || ((Number) request.get("schemaVersion")).intValue() != 1
          || !uuid(request.get("requestId"))
          || !owner.equals(request.get("owner"))) throw new IOException("peer_request_invalid");
      // A result already written for this request and owner ends the poll, so repeated polls do no
      // extra work; an unreadable result is just rewritten.
      if (Files.exists(RESULT))
        try {
          Map<String, Object> existing = read(RESULT, 14000);
          if (request.get("requestId").equals(existing.get("requestId"))
              && owner.equals(existing.get("owner"))) return;
        } catch (Exception ignored) {
        }
      // The census is limited to PMIQRY-owned jobs and then filtered to the three known roles.
      AgentJobCensus census = AgentJobCensus.collectOwned(connection, true, "PMIQRY");
      List<Object> jobs = new ArrayList<>();
      for (Object value : census.jobs) {
        Map<String, Object> job = Plan.obj(value);
        if (ROLES.contains(job.get("role"))) jobs.add(job);
      }
      safe(RESULT);
      RecoveryCapture.atomic(
          RESULT,
          Json.stringify(
                  Collector.map(
                      "schemaVersion",
                      1,
                      "requestId",
                      request.get("requestId"),
                      "owner",
                      owner,
                      "jobs",
                      jobs))
              .getBytes(StandardCharsets.UTF_8));
      grantRead(connection, RESULT, "PMIAGENT");
    } catch (Exception e) {
      // Every failure is logged here, so poll never throws to its caller.
      DiagnosticLog.record("RECOVERY_CAPTURE", "NATIVE_JOBLOG", e);
    }
  }

  static boolean merge(Connection connection, String requestId, AgentJobCensus census)
      throws Exception {
    // No result yet returns false so the caller keeps waiting.
    if (!Files.exists(RESULT)) return false;
    return mergePayload(
        read(RESULT, 14000), RecoveryRuntime.identity(RecoveryRuntime.config(connection)), requestId, census);
  }

  static boolean mergePayload(
      Map<String, Object> result, String owner, String requestId, AgentJobCensus census)
      throws Exception {
    // A result for another request or owner, or one with extra keys, returns false so the wait
    // continues; a matching result with a malformed jobs list throws instead.
    if (result.size() != 4
        || ((Number) result.get("schemaVersion")).intValue() != 1
        || !requestId.equals(result.get("requestId"))
        || !owner.equals(result.get("owner"))) return false;
    // Exactly three jobs are required, and the role check below makes each role appear once.
    if (!(result.get("jobs") instanceof List<?> reported)
        || reported.size() != 3) throw new IOException("peer_result_invalid");
    Set<String> seen = new HashSet<>();
    List<Map<String, Object>> safeJobs = new ArrayList<>();
    for (Object value : reported) {
      Map<String, Object> job = AgentJobCensus.safeJob(value);
      String role = (String) job.get("role");
      if (!ROLES.contains(role) || !seen.add(role)) throw new IOException("peer_result_invalid");
      safeJobs.add(job);
    }
    // Only the four job-log keys present in a peer job are copied onto census jobs with the same
    // role; other fields, and jobs of other roles, are left untouched.
    for (Map<String, Object> source : safeJobs)
      for (Object value : census.jobs) {
        Map<String, Object> target = Plan.obj(value);
        if (source.get("role").equals(target.get("role")))
          for (String key : Arrays.asList("jobLogStatus", "codes", "codeEvidence", "logError"))
            if (source.containsKey(key)) target.put(key, source.get(key));
      }
    return true;
  }
}
