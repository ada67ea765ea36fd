/*
 * Runs the native fixture programs PMIBTSND and PMIBTRPL through SQL procedures and checks each
 * reply receipt, then writes a JSON summary. models must run first on the same connection, because
 * acceptance inserts into the QTEMP tables it creates. acceptance then sets the shared static
 * fields procedureLibrary and startedAt, which call and the job log check read. Each reply case
 * uses sendTest to put an inquiry on a QTEMP queue, then call passes the resulting command to
 * PMIBTRPL.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Acceptance test for the typed-reply fixture programs PMIBTSND and PMIBTRPL. */
public final class BinaryReplyTest {
  /**
   * Schema name that call and sendTest concatenate into CALL text; acceptance sets it and limits
   * it to PMIAGENT or PMIT followed by six hex digits.
   */
  static String procedureLibrary;
  /**
   * Database clock reading taken at the start of acceptance, so the SQL0305 job log count covers
   * only this run.
   */
  static Timestamp startedAt;
  static final String[] NAMES={"PMIXREAD","PMISREAD","PMIXS"};

  static void check(boolean condition,String message) {
    NativeRelease.require(condition,message);
  }

  /**
   * Files.write with no options creates or truncates, so each name holds only the latest value.
   */
  static void write(NativeRelease release,String name,Object value) throws Exception {
    Files.write(release.dir.resolve(name),Json.stringify(value).getBytes(StandardCharsets.UTF_8));
  }

  static String normalized(Path path) throws Exception {
    return NativeRelease.text(path).replace("\r\n","\n");
  }

  /**
   * Returns lowercase SHA-256 hex of the UTF-8 bytes, two digits per byte, so always 64
   * characters.
   */
  static String digest(String value) throws Exception {
    StringBuilder hex=new StringBuilder();
    for(byte b:MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
      hex.append(String.format("%02x",b&0xff));
    return hex.toString();
  }

  /**
   * The routine gets the JSON command as parameter 1, returns its receipt in OUT parameter 2 and
   * gets 0 as parameter 3. The command and result files are overwritten only after execute
   * returns, and a null result is written as the text null.
   */
  static String call(NativeRelease release,String routine,Map<String,Object> command) throws Exception {
    try(CallableStatement statement=release.connection.prepareCall(
        "CALL "+procedureLibrary+"."+routine+"(?,?,?)")){
      statement.setString(1,Json.stringify(command));
      statement.registerOutParameter(2,Types.VARCHAR);
      statement.setLong(3,0);
      statement.execute();
      String result=statement.getString(2);
      write(release,"reply-test-last-command.json",command);
      Files.write(release.dir.resolve("reply-last-result.txt"),
          String.valueOf(result).getBytes(StandardCharsets.UTF_8));
      return result;
    }
  }

  static Map<String,Object> sendTest(NativeRelease release,String generation,String reply) throws Exception {
    // A random UUID makes the text unique, so the MESSAGE_TEXT filter matches only this inquiry; 6
    // plus 36 characters fits the 132-character parameter.
    String message="PMI31 "+UUID.randomUUID();
    try(CallableStatement send=release.connection.prepareCall(
        "CALL "+procedureLibrary+".PMIBTSND(?,?)")){
      send.setString(1,message);
      send.registerOutParameter(2,Types.VARCHAR);
      send.execute();
      String error=send.getString(2);
      // The send program reports failure through the OUT text, which must be empty or blank; a
      // null value also fails.
      check(error!=null&&error.trim().isEmpty(),"owned_test_send_api_"+error);
    }
    Map<String,Object> command;
    try(PreparedStatement unique=release.prepare(
        "SELECT HEX(MESSAGE_KEY),COALESCE(MESSAGE_ID,''),"
            + "COALESCE(MESSAGE_FILE_NAME,''),COALESCE(MESSAGE_FILE_LIBRARY,''),FROM_JOB,"
        + "VARCHAR_FORMAT(MESSAGE_TIMESTAMP,'YYYY-MM-DD-HH24.MI.SS.FF6')"
        + " FROM TABLE(QSYS2.MESSAGE_QUEUE_INFO(QUEUE_LIBRARY=>'QTEMP',QUEUE_NAME=>'PMIRTEST')) M"
        + " WHERE MESSAGE_TYPE='INQUIRY' AND MESSAGE_TEXT=?")){
      unique.setString(1,message);
      try(ResultSet exact=unique.executeQuery()){
        check(exact.next(),"test_inquiry_missing");
        String key=exact.getString(1);
        String job=exact.getString(5);
        String timestamp=exact.getString(6);
        // Turns the timestamp into a seven-digit date: the year minus 1900 padded to three digits,
        // then the month and day digits.
        String date=String.format("%03d",Integer.parseInt(timestamp.substring(0,4))-1900)+
            timestamp.substring(5,7)+timestamp.substring(8,10);
        // Characters 11 to 18 are HH.MI.SS, and removing the dots leaves six digits.
        String time=timestamp.substring(11,19).replace(".","");
        // The expected identity is the digest of the JSON array of key, date, time, the six
        // microsecond digits after position 20, and job. The case in acceptance that sets
        // inquiryEntity to 64 f characters relies on it differing.
        String entity=digest(Json.stringify(Arrays.asList(key,date,time,timestamp.substring(20),job)));
        // Each command gets a 180-second lease, a 64-hex command ID and a 32-hex lease ID (a UUID
        // without hyphens).
        command=Collector.map("inquiryAction","REPLY","inquiryLeaseSeconds",180,
            "inquiryCommandId",digest(UUID.randomUUID().toString()),"inquiryLeaseId",
            UUID.randomUUID().toString().replace("-",""),"inquiryGeneration",generation,
            "inquiryQueueLibrary","QTEMP","inquiryQueue","PMIRTEST","inquiryMessageKey",key,
            "inquiryMessageId",exact.getString(2),"inquiryMessageFile",exact.getString(3),
            "inquiryMessageLibrary",exact.getString(4),"inquiryJob",job,
            "inquiryEntity",entity,"inquiryReplyText",reply);
      }
    }
    return command;
  }

  /**
   * Passes only when status is CONFIRMED and actualReply equals the requested text. The failure
   * message gives lengths, not text; a missing actualReply counts as length 4, from the text null.
   */
  static Map<String,Object> validateReply(String result,String reply) throws Exception {
    Map<String,Object> observed=Plan.obj(Json.parse(result));
    check("CONFIRMED".equals(observed.get("status"))&&reply.equals(observed.get("actualReply")),
        "reply_text_not_confirmed:status="+observed.get("status")+":code="+observed.get("code")+
        ":expectedLength="+reply.length()+":actualLength="+
        String.valueOf(observed.get("actualReply")).length());
    return observed;
  }

  /**
   * Copies the layout of the PMIAGENT tables into QTEMP, so the test rows stay in QTEMP.
   */
  static void models(Connection connection) throws Exception {
    try(Statement statement=connection.createStatement()){
      statement.executeUpdate("CREATE TABLE QTEMP.PMIBTCFG LIKE PMIAGENT.PMIRCFG");
      statement.executeUpdate("CREATE TABLE QTEMP.PMIBTLED LIKE PMIAGENT.PMIRLEDG");
    }
  }

  static Map<String,Object> acceptance(Connection connection,Path release,String binary,
      String procedure) throws Exception {
    // Both library names are checked by whole-string regex because they are concatenated into SQL
    // and EXTERNAL NAME text.
    check(binary.matches("QTEMP|PMIAGENT"),"fixture_program_library");
    check(procedure.matches("PMIAGENT|PMIT[A-F0-9]{6}"),"fixture_procedure_schema");
    NativeRelease nativeRelease=new NativeRelease(connection,release);
    procedureLibrary=procedure;
    try(Statement statement=connection.createStatement();
        ResultSet when=statement.executeQuery("VALUES CURRENT_TIMESTAMP")){
      check(when.next(),"test_clock_missing");
      startedAt=when.getTimestamp(1);
    }
    // One fixed 32-hex generation is shared by the config row, every command and the inserted
    // ledger row.
    String generation="0123456789abcdef0123456789abcdef";
    String state="PMIBTLED";
    nativeRelease.sql("INSERT INTO QTEMP.PMIBTCFG VALUES(1,'"+generation+"','Y')");
    // Both queues use CCSID 37, the same as the procedure parameters.
    FreshExtensions.cl(connection,"CRTMSGQ MSGQ(QTEMP/PMIRTEST) CCSID(37) AUT(*EXCLUDE)");
    FreshExtensions.cl(connection,"CRTMSGQ MSGQ(QTEMP/PMIRRPLY) CCSID(37) AUT(*EXCLUDE)");
    nativeRelease.sql("CREATE PROCEDURE "+procedure+
        ".PMIBTSND(IN T VARCHAR(132) CCSID 37,OUT E VARCHAR(7) CCSID 37) EXTERNAL NAME '"+
        binary+"/PMIBTSND' LANGUAGE RPGLE PARAMETER STYLE GENERAL PROGRAM TYPE MAIN");
    nativeRelease.sql("CREATE PROCEDURE "+procedure+
        ".PMIBTRPL(IN J VARCHAR(32739) CCSID 37,OUT R VARCHAR(2048) CCSID 37,IN E BIGINT) "+
        "EXTERNAL NAME '"+binary+"/PMIBTRPL' LANGUAGE RPGLE PARAMETER STYLE GENERAL PROGRAM TYPE MAIN");
    // These four commands lack a usable action or lease. Each must produce an empty string, not
    // null.
    for(Map<String,Object> command:Arrays.asList(
        Collector.map("accepted",true),
        Collector.map("inquiryAction",null),
        Collector.map("inquiryAction","REPLY"),
        Collector.map("inquiryAction","REPLY","inquiryLeaseSeconds",null))){
      String result=call(nativeRelease,"PMIBTRPL",command);
      check(result!=null&&result.isEmpty(),"no_command_returned_receipt");
    }
    // The four commands must leave the ledger empty.
    try(PreparedStatement count=nativeRelease.prepare("SELECT COUNT(*) FROM QTEMP."+state);
        ResultSet zero=count.executeQuery()){check(zero.next()&&zero.getInt(1)==0,"no_command_wrote_ledger");}
    // SQL0305 is the Db2 message for a null value read without an indicator variable; the
    // null-valued commands must not log it after startedAt.
    try(PreparedStatement count=nativeRelease.prepare(
        "SELECT COUNT(*) FROM TABLE(QSYS2.JOBLOG_INFO('*')) X"
        + " WHERE MESSAGE_ID='SQL0305' AND MESSAGE_TIMESTAMP>=?")){
      count.setTimestamp(1,startedAt);
      try(ResultSet zero=count.executeQuery()){check(zero.next()&&zero.getInt(1)==0,"no_command_sql0305");}
    }
    List<Object> results=new ArrayList<>();
    // The cases are one character, digits only, exactly 132 characters, and text with a quote, a
    // backslash and spaces at both ends, which tests JSON escaping and trimming.
    for(String reply:Arrays.asList("H","9999",String.join("",Collections.nCopies(132,"X"))," quotes \" and slash \\ ")){
      Map<String,Object> command=sendTest(nativeRelease,generation,reply);
      String result=call(nativeRelease,"PMIBTRPL",command);
      write(nativeRelease,"reply-last-result.json",Json.parse(result));
      Map<String,Object> observed=Plan.obj(Json.parse(result));
      validateReply(result,reply);
      // Sending the identical command again must return the exact same receipt text.
      check(result.equals(call(nativeRelease,"PMIBTRPL",command)),"duplicate_delivery_changed_receipt");
      results.add(observed);
    }
    Map<String,Object> changed=sendTest(nativeRelease,generation,"H");
    // A 64-character entity that cannot equal the digest of the queue row must yield
    // IDENTITY_CHANGED.
    changed.put("inquiryEntity",String.join("",Collections.nCopies(64,"f")));
    check("IDENTITY_CHANGED".equals(Plan.obj(Json.parse(call(nativeRelease,"PMIBTRPL",changed))).get("status")),
        "identity_change_did_not_block_send");
    Map<String,Object> answered=sendTest(nativeRelease,generation,"9999");
    call(nativeRelease,"PMIBTRPL",answered);
    // After the first reply succeeds, a fresh command ID for the same message must yield
    // ALREADY_ANSWERED.
    answered.put("inquiryCommandId",digest(UUID.randomUUID().toString()));
    check("ALREADY_ANSWERED".equals(Plan.obj(Json.parse(call(nativeRelease,"PMIBTRPL",answered))).get("status")),
        "already_answered_did_not_block_send");
    Map<String,Object> crash=sendTest(nativeRelease,generation,"H");
    // Puts a STARTED row for this command and lease ID into the ledger before any call, so
    // PMIBTRPL sees an interrupted attempt and must report UNKNOWN. The column order follows the
    // ledger table layout.
    try(PreparedStatement insert=nativeRelease.prepare(
        "INSERT INTO QTEMP."+state+" VALUES(?,?,?,'STARTED','',CURRENT TIMESTAMP,'N')")){
      insert.setString(1,(String)crash.get("inquiryCommandId"));
      insert.setString(2,(String)crash.get("inquiryLeaseId"));
      insert.setString(3,generation);
      insert.execute();
    }
    check("UNKNOWN".equals(Plan.obj(Json.parse(call(nativeRelease,"PMIBTRPL",crash))).get("status")),
        "crash_record_resent_reply");
    // Records the passed checks and, under unqualified, the scenarios this run does not cover.
    Map<String,Object> summary=Collector.map("status","PASSED","results",results,"checks",
        Arrays.asList("normal_no_command","null_action","missing_lease","null_lease",
            "no_command_no_ledger_write","no_command_no_sql0305","one_character","numeric",
            "132_bytes","quotes_and_spaces","duplicate_receipt","identity_changed",
            "already_answered","crash_no_retry"),"unqualified",
        Arrays.asList("reply_exit_replacement","message_definition_invalid_reply",
            "power_loss_journal_recovery","cloud_browser_end_to_end","association_throughput"));
    summary.put("queueLibrary","QTEMP");
    summary.put("stateLibrary","QTEMP");
    summary.put("fixturePrograms",Arrays.asList("PMIBTRPL","PMIBTSND"));
    summary.put("compilersInvoked",false);
    write(nativeRelease,"reply-fixture-acceptance.json",summary);
    return summary;
  }

  static String queueGrantCommand(String queue) {
    // Accepts only QSYSOPR or QSYSMSG and builds a GRTOBJAUT command that gives user PMIAGENT
    // operate, read, execute and add authority on that queue.
    check(Arrays.asList("QSYSOPR","QSYSMSG").contains(queue),"reviewed_queue_required");
    return "GRTOBJAUT OBJ(QSYS/"+queue+") OBJTYPE(*MSGQ) USER(PMIAGENT) "+
        "AUT(*OBJOPR *READ *EXECUTE *ADD)";
  }
}
