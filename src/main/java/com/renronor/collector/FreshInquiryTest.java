/*
 * Runs an end-to-end acceptance test of the native inquiry-reply program against a private,
 * throwaway copy of its environment on the host. acceptance rewrites the reply source to use
 * copied config and ledger tables and a test queue, then compiles it. It also builds a sender
 * program, and wraps both as SQL procedures. sendTest posts a real inquiry through the sender and
 * turns it into a reply request, call runs the reply procedure, and validateReply checks its
 * receipt. Every created object is tracked by a flag and dropped in the finally block in reverse
 * order.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class FreshInquiryTest {
  /**
   * Insertion-ordered set of every program name passed to the host compiler in this run, shared
   * across calls; adding a name twice keeps one entry.
   */
  static final Set<String> compilePrograms = new LinkedHashSet<>();
  /**
   * Only read here as the lower bound of the job-log scan in acceptance, so it has to be assigned
   * before acceptance runs.
   */
  static Timestamp startedAt;
  static final String[] NAMES = {"PMIXREAD", "PMISREAD", "PMIXS"};
  static void check(boolean ok, String message) { NativeRelease.require(ok, message); }
  static void write(NativeRelease release, String name, Object value) throws Exception { Files.write(release.dir.resolve(name), Json.stringify(value).getBytes(StandardCharsets.UTF_8)); }
  static String normalized(Path path) throws Exception { return NativeRelease.text(path).replace("\r\n", "\n"); }
  /**
   * Hashes the UTF-8 bytes with SHA-256 and prints each byte as two lowercase hex digits (masked
   * with 255 so negative bytes are not sign-extended), giving a 64-character string.
   */
  static String digest(String text) throws Exception { StringBuilder out = new StringBuilder(); for (byte value : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", value & 255)); return out.toString(); }
  static void compile(NativeRelease release, String program, String source) throws Exception { compilePrograms.add(program); release.compile(program, source); }
  /**
   * Compiles the rewritten sender source already written to test-send.RPGLE into library PMIAGENT
   * under the given program name, so that file must exist before this command runs.
   */
  static String senderCompileCommand(NativeRelease release, String program) { return "CRTBNDRPG PGM(PMIAGENT/" + program + ") SRCSTMF('" + release.installPath("test-send.RPGLE") + "') TGTCCSID(37) DBGVIEW(*NONE) USRPRF(*USER)"; }
  /**
   * Invokes a reply procedure with the JSON request, an output VARCHAR for the receipt and a third
   * argument fixed at 0. The request and raw result are written to files after every call, so they
   * always hold the latest call, and a null result is stored as the text "null".
   */
  static String call(NativeRelease release, String program, Map<String, Object> request) throws Exception {
    try (CallableStatement statement = release.connection.prepareCall("CALL PMIAGENT." + program + "(?,?,?)")) {
      statement.setQueryTimeout(30); statement.setString(1, Json.stringify(request)); statement.registerOutParameter(2, Types.VARCHAR); statement.setLong(3, 0L); statement.execute();
      String value = statement.getString(2); write(release, "reply-test-last-command.json", request);
      Files.write(release.dir.resolve("reply-last-result.txt"), String.valueOf(value).getBytes(StandardCharsets.UTF_8)); return value;
    }
  }
  /**
   * Sends a uniquely worded test inquiry to PMIRTEST and builds a REPLY request that targets
   * exactly that message, with a fresh command id and lease id each time.
   */
  static Map<String, Object> sendTest(NativeRelease release, String entity, String reply) throws Exception {
    // The random UUID makes the text unique, so the queue lookup below can match on MESSAGE_TEXT
    // and find only this message.
    String text = "PMI31 " + UUID.randomUUID();
    // The sender reports failure through its output string; success means a non-null, all-blank
    // value, otherwise the error is appended to the failure code.
    try (CallableStatement statement = release.connection.prepareCall("CALL PMIAGENT.PMIRTSND(?,?)")) { statement.setQueryTimeout(10); statement.setString(1, text); statement.registerOutParameter(2, Types.VARCHAR); statement.execute(); String error = statement.getString(2); check(error != null && error.trim().isEmpty(), "owned_test_send_api_" + error); }
    // Looks up the posted inquiry to read its key, message id, file, library, sending job and a
    // six-digit-fraction timestamp. For example, year 2000 becomes date prefix "100", the time
    // drops its dots, and the text after position 20 is the microsecond field.
    try (PreparedStatement statement = release.prepare("SELECT HEX(MESSAGE_KEY),COALESCE(MESSAGE_ID,''),COALESCE(MESSAGE_FILE_NAME,''),COALESCE(MESSAGE_FILE_LIBRARY,''),FROM_JOB,VARCHAR_FORMAT(MESSAGE_TIMESTAMP,'YYYY-MM-DD-HH24.MI.SS.FF6') FROM TABLE(QSYS2.MESSAGE_QUEUE_INFO(QUEUE_LIBRARY=>'PMIAGENT',QUEUE_NAME=>'PMIRTEST')) M WHERE MESSAGE_TYPE='INQUIRY' AND MESSAGE_TEXT=?")) {
      // The entity hash is built from the message key, the timestamp split into century-relative date, time and microseconds, and the sending job.
      statement.setString(1, text); try (ResultSet row = statement.executeQuery()) { check(row.next(), "test_inquiry_missing"); String key = row.getString(1); String job = row.getString(5); String stamp = row.getString(6); String date = String.format("%03d", Integer.parseInt(stamp.substring(0, 4)) - 1900) + stamp.substring(5, 7) + stamp.substring(8, 10); String time = stamp.substring(11, 19).replace(".", ""); String entityHash = digest(Json.stringify(Arrays.asList(key, date, time, stamp.substring(20), job)));
        return Collector.map("inquiryAction", "REPLY", "inquiryLeaseSeconds", 180, "inquiryCommandId", digest(UUID.randomUUID().toString()), "inquiryLeaseId", UUID.randomUUID().toString().replace("-", ""), "inquiryGeneration", entity, "inquiryQueueLibrary", "PMIAGENT", "inquiryQueue", "PMIRTEST", "inquiryMessageKey", key, "inquiryMessageId", row.getString(2), "inquiryMessageFile", row.getString(3), "inquiryMessageLibrary", row.getString(4), "inquiryJob", job, "inquiryEntity", entityHash, "inquiryReplyText", reply); } }
  }
  /**
   * Requires status CONFIRMED and an actualReply equal to the sent text. The failure message
   * reports the expected and actual lengths rather than the texts themselves.
   */
  static Map<String, Object> validateReply(String raw, String reply) throws Exception { Map<String, Object> result = Plan.obj(Json.parse(raw)); check("CONFIRMED".equals(result.get("status")) && reply.equals(result.get("actualReply")), "reply_text_not_confirmed:status=" + result.get("status") + ":code=" + result.get("code") + ":expectedLength=" + reply.length() + ":actualLength=" + String.valueOf(result.get("actualReply")).length()); return result; }
  static void acceptance(NativeRelease release, String runId) throws Exception {
    // Refuses to start if either test queue already exists, so the finally block never deletes a
    // queue this run did not create.
    check(!release.objectExists("PMIRTEST", "*MSGQ") && !release.objectExists("PMIRRPLY", "*MSGQ"), "owned_acceptance_queue_collision");
    String testProgram = "PMIT" + runId; String entity = "0123456789abcdef0123456789abcdef"; String configCopy = "PMIC" + runId; String ledgerCopy = "PMIL" + runId;
    String sender = "PMIN" + runId; check(!release.objectExists(testProgram, "*ALL") && !release.objectExists(sender, "*ALL"), "owned_test_program_collision");
    // Each flag turns true only after its object is created, so cleanup after a partial setup
    // drops only what exists.
    boolean configCreated = false; boolean ledgerCreated = false; boolean queueCreated = false; boolean replyQueueCreated = false; boolean senderCreated = false; boolean procedureCreated = false;
    try {
      // The config copy gets one row carrying the fixed entity value, which sendTest later puts
      // into inquiryGeneration.
      release.sql("CREATE TABLE PMIAGENT." + configCopy + " LIKE PMIAGENT.PMIRCFG"); configCreated = true; release.sql("INSERT INTO PMIAGENT." + configCopy + " VALUES(1,'" + entity + "','Y')");
      release.sql("CREATE TABLE PMIAGENT." + ledgerCopy + " LIKE PMIAGENT.PMIRLEDG"); ledgerCreated = true;
      // Literal text substitutions point the reply program at the copied tables and replace its
      // QSYSOPR/QSYSMSG queue guard with one that accepts only PMIAGENT/PMIRTEST. Each replace
      // needs an exact match in the native source, and the copy is compiled under the run-specific
      // program name.
      String source = NativeRelease.text(release.dir.resolve("native/PMIRPLY.SQLRPGLE")).replace("PMIAGENT.PMIRCFG", "PMIAGENT." + configCopy).replace("PMIAGENT.PMIRLEDG", "PMIAGENT." + ledgerCopy).replace("if QLib<>'QSYS' or (Queue<>'QSYSOPR' and Queue<>'QSYSMSG');", "if QLib<>'PMIAGENT' or Queue<>'PMIRTEST';").replace("if Queue='QSYSOPR';", "if Queue='PMIRTEST';"); Files.write(release.dir.resolve("reply-test.SQLRPGLE"), source.getBytes(StandardCharsets.UTF_8)); compile(release, testProgram, "reply-test.SQLRPGLE");
      release.command("CRTMSGQ MSGQ(PMIAGENT/PMIRTEST) CCSID(37) AUT(*EXCLUDE)"); queueCreated = true; release.command("CRTMSGQ MSGQ(PMIAGENT/PMIRRPLY) CCSID(37) AUT(*EXCLUDE)"); replyQueueCreated = true;
      // The regex renames the sender's procedure-interface line to the run-specific name,
      // left-justified in 15 columns, so the compiled program matches its name. The source file is
      // tagged with CCSID 1208 before compiling, and PMIRTSND then exposes the program to
      // sendTest.
      String senderSource = NativeRelease.text(release.dir.resolve("native/PMIRTST.RPGLE")).replaceAll("(?m)^     D PMIRTST +PI$", String.format("     D %-15s PI", sender)); Files.write(release.dir.resolve("test-send.RPGLE"), senderSource.getBytes(StandardCharsets.UTF_8)); release.command("CHGATR OBJ('" + release.installPath("test-send.RPGLE") + "') ATR(*CCSID) VALUE(1208)"); compilePrograms.add(sender); release.command(senderCompileCommand(release, sender)); release.sql("CREATE PROCEDURE PMIAGENT.PMIRTSND(IN T VARCHAR(132) CCSID 37,OUT E VARCHAR(7) CCSID 37) EXTERNAL NAME 'PMIAGENT/" + sender + "' LANGUAGE RPGLE PARAMETER STYLE GENERAL PROGRAM TYPE MAIN"); senderCreated = true;
      // PMIRTREP exposes the rewritten reply program with the same three parameters that call()
      // binds.
      release.sql("CREATE PROCEDURE PMIAGENT.PMIRTREP(IN J VARCHAR(32739) CCSID 37,OUT R VARCHAR(2048) CCSID 37,IN E BIGINT) EXTERNAL NAME 'PMIAGENT/" + testProgram + "' LANGUAGE RPGLE PARAMETER STYLE GENERAL PROGRAM TYPE MAIN"); procedureCreated = true;
      // Requests that carry no complete command: no action, a null action, REPLY with no lease and
      // REPLY with a null lease.
      Map<String, Object>[] neutral = new Map[] {Collector.map("accepted", true), Collector.map("inquiryAction", null), Collector.map("inquiryAction", "REPLY"), Collector.map("inquiryAction", "REPLY", "inquiryLeaseSeconds", null)};
      // Each of these has to return an empty string rather than a receipt.
      for (Map<String, Object> request : neutral) { String result = call(release, "PMIRTREP", request); check(result != null && result.isEmpty(), "no_command_returned_receipt"); }
      // After the requests with no command, the ledger copy has to be empty.
      try (PreparedStatement count = release.prepare("SELECT COUNT(*) FROM PMIAGENT." + ledgerCopy); ResultSet row = count.executeQuery()) { check(row.next() && row.getInt(1) == 0, "no_command_wrote_ledger"); }
      // Counts SQL0305 messages in the current job log since startedAt; any such message logged
      // during the run fails the check.
      try (PreparedStatement scan = release.prepare("SELECT COUNT(*) FROM TABLE(QSYS2.JOBLOG_INFO('*')) X WHERE MESSAGE_ID='SQL0305' AND MESSAGE_TIMESTAMP>=?")) { scan.setTimestamp(1, startedAt); try (ResultSet row = scan.executeQuery()) { check(row.next() && row.getInt(1) == 0, "no_command_sql0305"); } }
      // Reply texts cover one character, a numeric value, 132 characters, and embedded quotes, a
      // backslash and leading and trailing spaces.
      List<Map<String, Object>> results = new ArrayList<>(); String[] replies = {"H", "9999", String.join("", Collections.nCopies(132, "X")), " quotes \" and slash \\ "};
      // Each reply targets a freshly posted inquiry. Sending the identical request a second time
      // has to return a byte-identical receipt, which proves a duplicate delivery is answered from
      // the ledger and not replied again.
      for (String reply : replies) { Map<String, Object> request = sendTest(release, entity, reply); String raw = call(release, "PMIRTREP", request); write(release, "reply-last-result.json", Json.parse(raw)); Map<String, Object> result = validateReply(raw, reply); check(raw.equals(call(release, "PMIRTREP", request)), "duplicate_delivery_changed_receipt"); results.add(result); }
      // Swapping the entity hash for 64 'f' characters, the same length as a digest, has to make
      // the program refuse with IDENTITY_CHANGED.
      Map<String, Object> changed = sendTest(release, entity, "H"); changed.put("inquiryEntity", String.join("", Collections.nCopies(64, "f"))); check("IDENTITY_CHANGED".equals(Plan.obj(Json.parse(call(release, "PMIRTREP", changed))).get("status")), "identity_change_did_not_block_send");
      // After a first reply, a new command id for the same message has to be refused with
      // ALREADY_ANSWERED.
      Map<String, Object> answered = sendTest(release, entity, "9999"); call(release, "PMIRTREP", answered); answered.put("inquiryCommandId", digest(UUID.randomUUID().toString())); check("ALREADY_ANSWERED".equals(Plan.obj(Json.parse(call(release, "PMIRTREP", answered))).get("status")), "already_answered_did_not_block_send");
      // A STARTED ledger row is inserted for this command and lease before any call, as if a send
      // had been interrupted. The program then has to report UNKNOWN instead of sending the reply.
      Map<String, Object> crashed = sendTest(release, entity, "H"); try (PreparedStatement insert = release.prepare("INSERT INTO PMIAGENT." + ledgerCopy + " VALUES(?,?,?,'STARTED','',CURRENT TIMESTAMP,'N')")) { insert.setString(1, (String) crashed.get("inquiryCommandId")); insert.setString(2, (String) crashed.get("inquiryLeaseId")); insert.setString(3, entity); insert.execute(); } check("UNKNOWN".equals(Plan.obj(Json.parse(call(release, "PMIRTREP", crashed))).get("status")), "crash_record_resent_reply");
      // Records the receipts, the names of the checks run above, and a separate list of scenarios
      // this test does not cover.
      write(release, "native-acceptance.json", Collector.map("status", "PASSED", "results", results, "checks", Arrays.asList("normal_no_command", "null_action", "missing_lease", "null_lease", "no_command_no_ledger_write", "no_command_no_sql0305", "one_character", "numeric", "132_bytes", "quotes_and_spaces", "duplicate_receipt", "identity_changed", "already_answered", "crash_no_retry"), "unqualified", Arrays.asList("reply_exit_replacement", "message_definition_invalid_reply", "power_loss_journal_recovery", "cloud_browser_end_to_end", "association_throughput")));
    } finally { if (procedureCreated) release.sql("DROP PROCEDURE PMIAGENT.PMIRTREP"); if (senderCreated) release.sql("DROP PROCEDURE PMIAGENT.PMIRTSND"); if (queueCreated) release.command("DLTMSGQ MSGQ(PMIAGENT/PMIRTEST)"); if (replyQueueCreated) release.command("DLTMSGQ MSGQ(PMIAGENT/PMIRRPLY)"); if (ledgerCreated) release.sql("DROP TABLE PMIAGENT." + ledgerCopy); if (configCreated) release.sql("DROP TABLE PMIAGENT." + configCopy); }
  }
  /**
   * Accepts only QSYSOPR or QSYSMSG and builds the command that grants PMIAGENT operational, read,
   * execute and add authority on that queue in library QSYS.
   */
  static String queueGrantCommand(String queue) { check(Arrays.asList("QSYSOPR", "QSYSMSG").contains(queue), "reviewed_queue_required"); return "GRTOBJAUT OBJ(QSYS/" + queue + ") OBJTYPE(*MSGQ) USER(PMIAGENT) AUT(*OBJOPR *READ *EXECUTE *ADD)"; }
}
