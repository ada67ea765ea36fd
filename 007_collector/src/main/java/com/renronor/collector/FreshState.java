/*
 * Prepares and checks the collector's database state, with the command-line mode choosing the
 * stage. --preflight checks the engine jar checksum and the plan definition, and checks that the
 * needed catalog services answer. --seed creates four state tables and their starting rows on an
 * unregistered install. --complete and --verify check the receipt, registration, tables, installed
 * jar, autostart jobs and routing entries. Every check goes through require, and main turns any
 * exception into one stop line and exit status 3. The expected order is seed, then complete, which
 * flips the receipt from READY N to Y, then verify, which demands Y.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;

public final class FreshState {
  /**
   * VERSION is written into the receipt row and matched by later checks. ENGINE is the lowercase
   * hex SHA-256 that the staged jar and the installed jar must both hash to.
   */
  public static final String VERSION = "13.29.1", ENGINE = "7c631b6a3ca9fdb3e2cc1a30fc962c221d85ac7a253ad995b3cd238347ded72a";
  /**
   * Fixed install location whose jar verify hashes, whereas preflight and seed hash the jar under
   * the root given on the command line.
   */
  static final Path INSTALLED = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");

  /**
   * Sole failure path of the checks: the code string becomes the exception message that main
   * prints.
   */
  static void require(boolean ok, String code) { if (!ok) throw new IllegalStateException(code); }

  /**
   * Reads the whole file into memory and renders each digest byte as two lowercase hex digits, so
   * 32 bytes give 64 characters comparable to ENGINE; masking with 0xff prints a byte of -1 as ff
   * rather than a sign-extended value.
   */
  static String hash(Path path) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))) {
      out.append(String.format("%02x", b & 0xff));
    }
    return out.toString();
  }

  /**
   * Accepts exactly 32 lowercase hex characters, matching the CHAR(32) INSTALL_ID column;
   * uppercase or dashed UUID text fails, and null fails before matches is called.
   */
  static void identity(String value) { require(value != null && value.matches("[a-f0-9]{32}"), "invalid_install_id"); }

  /**
   * Writes nothing: it only reads the jar, the definition file and catalog rows.
   */
  static void preflight(Connection db, Path root) throws Exception {
    require(hash(root.resolve("collector-engine.jar")).equals(ENGINE), "engine_checksum");
    definition(root);
    require(count(db, "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='QSYS2' AND TABLE_NAME='SYSTEM_VALUE_INFO'") == 1, "required_system_value_service_missing");
    // These two counts are not compared with anything, so they pass on any result as long as the
    // queries run without an SQL error.
    count(db, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT'");
    count(db, "SELECT COUNT(*) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) X WHERE SUBSYSTEM_LIBRARY_NAME='PMIAGENT'");
    System.out.println("PMI_CLEAN_NATIVE_PREFLIGHT_OK:13.29.1:JAVA8_NATIVE_JDBC:ENGINE_HASH_OK:NO_INSTALLED_OBJECT_CHANGES");
  }

  /**
   * Parses the file as UTF-8 and requires version 6, engine version 1.1 and seven sources, with
   * the third (index 2) being operations-status at interval 900; seed stores the returned json as
   * the revision pack.
   */
  static String definition(Path root) throws Exception {
    Plan plan = Plan.parse(new String(Files.readAllBytes(root.resolve("definition-v6.json")), StandardCharsets.UTF_8));
    require(plan.version==6 && plan.engineVersion.equals("1.1") && plan.sources.size()==7 &&
      plan.sources.get(2).id.equals("operations-status") && plan.sources.get(2).interval==900, "baseline_definition_required");
    return plan.json;
  }

  /**
   * Binds args as 1-based parameters with a 10-second limit; an empty result set throws rather
   * than giving 0, though COUNT(*) always returns one row.
   */
  static int count(Connection db, String sql, Object... args) throws Exception {
    try (PreparedStatement s = db.prepareStatement(sql)) {
      s.setQueryTimeout(10);
      for (int i=0;i<args.length;i++) s.setObject(i+1, args[i]);
      try (ResultSet r = s.executeQuery()) { require(r.next(), "missing_verification_result"); return r.getInt(1); }
    }
  }

  /**
   * Any affected-row count other than 1 throws, so an insert or update that matches nothing fails.
   */
  static void update(Connection db, String sql, Object... args) throws Exception {
    try (PreparedStatement s = db.prepareStatement(sql)) {
      s.setQueryTimeout(10);
      for (int i=0;i<args.length;i++) s.setObject(i+1, args[i]);
      require(s.executeUpdate()==1, "unexpected_row_count");
    }
  }

  /**
   * The install id, the definition and the checksum are checked before any table is created, and
   * the next two guards stop a rerun over existing tables or over a configuration that is already
   * enabled or registered.
   */
  static void seed(Connection db, Path root, String installId) throws Exception {
    identity(installId);
    String pack = definition(root);
    require(hash(root.resolve("collector-engine.jar")).equals(ENGINE), "engine_checksum");
    require(count(db, "SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='PMIAGENT' AND TABLE_NAME IN ('PMIPLAN','PMIREVS','PMIINBOX','PMICINST')")==0, "existing_collector_state");
    require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND RUN_ENABLED='N' AND LPAR_ID='' AND MACHINE_SECRET=''")==1, "fresh_unregistered_state_required");
    // The CHECK on each id column pins that table to the single row with id 1, while PMIREVS
    // allows up to 32 revision slots.
    try (Statement s = db.createStatement()) {
      s.executeUpdate("CREATE TABLE PMIAGENT.PMIPLAN(PLAN_ID SMALLINT NOT NULL PRIMARY KEY CHECK(PLAN_ID=1),VERSION INTEGER NOT NULL,ACTIVE_REVISION CHAR(36) NOT NULL,PREVIOUS_REVISION CHAR(36),LAST_CHECK_AT TIMESTAMP,LAST_STATUS VARCHAR(64),LEASE_OWNER CHAR(36),LEASE_UNTIL TIMESTAMP)");
      s.executeUpdate("CREATE TABLE PMIAGENT.PMIINBOX(INBOX_ID SMALLINT NOT NULL PRIMARY KEY CHECK(INBOX_ID=1),ENVELOPE VARCHAR(32000) CCSID 37 NOT NULL,LAST_STATUS VARCHAR(64),RECEIVED_AT TIMESTAMP)");
      s.executeUpdate("CREATE TABLE PMIAGENT.PMIREVS(REVISION_ID CHAR(36) NOT NULL PRIMARY KEY,REVISION_SLOT SMALLINT NOT NULL UNIQUE CHECK(REVISION_SLOT BETWEEN 1 AND 32),VERSION INTEGER NOT NULL,PACK VARCHAR(16000) CCSID 37 NOT NULL,PACKET VARCHAR(8000) CCSID 37 NOT NULL,COLLECTED_AT TIMESTAMP NOT NULL,DIGEST CHAR(64) NOT NULL)");
      s.executeUpdate("CREATE TABLE PMIAGENT.PMICINST(ID SMALLINT NOT NULL PRIMARY KEY CHECK(ID=1),INSTALL_ID CHAR(32) NOT NULL,VERSION VARCHAR(16) NOT NULL,READY CHAR(1) NOT NULL,CREATED_AT TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
    }
    // The UUID string is 36 characters, fitting the CHAR(36) revision columns.
    String revision = UUID.randomUUID().toString();
    // The digest covers pack, a newline and the empty packet {}, the same value stored in PACKET.
    update(db, "INSERT INTO PMIAGENT.PMIREVS(REVISION_ID,REVISION_SLOT,VERSION,PACK,PACKET,COLLECTED_AT,DIGEST) VALUES(?,1,6,?,'{}',CURRENT_TIMESTAMP,?)", revision, pack, RuntimeStore.digest(pack + "\n{}"));
    update(db, "INSERT INTO PMIAGENT.PMIPLAN(PLAN_ID,VERSION,ACTIVE_REVISION,LAST_STATUS) VALUES(1,6,?,'BOOTSTRAPPED')", revision);
    update(db, "INSERT INTO PMIAGENT.PMIINBOX(INBOX_ID,ENVELOPE) VALUES(1,'{}')");
    // The receipt starts with READY='N'; only --complete sets it to Y.
    update(db, "INSERT INTO PMIAGENT.PMICINST(ID,INSTALL_ID,VERSION,READY) VALUES(1,?,?,'N')", installId, VERSION);
    System.out.println("PMI_FRESH_STATE_READY:13.29.1:STANDARD=6:EMPTY_PACKET:NOT_YET_COLLECTED");
  }

  /**
   * With ready true the receipt must already be Y; --complete passes false so it can run before
   * the flag is set.
   */
  static void verify(Connection db, String installId, boolean ready) throws Exception {
    identity(installId);
    require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND INSTALL_ID=? AND VERSION=?"+(ready?" AND READY='Y'":""), installId, VERSION)==1, "installation_receipt_mismatch");
    require(hash(INSTALLED.resolve("collector-engine.jar")).equals(ENGINE), "installed_engine_checksum");
    // Registration counts as done only with non-blank LPAR id and secret, an empty claim token and
    // agent version 0.13.26.
    require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND LENGTH(TRIM(LPAR_ID))>0 AND LENGTH(TRIM(MACHINE_SECRET))>0 AND CLAIM_TOKEN='' AND AGENT_VERSION='0.13.26'")==1, "registration_not_verified");
    // The active revision must exist in PMIREVS with the same version as the plan.
    require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMIPLAN P JOIN PMIAGENT.PMIREVS R ON P.ACTIVE_REVISION=R.REVISION_ID WHERE P.PLAN_ID=1 AND P.VERSION=R.VERSION AND R.REVISION_SLOT BETWEEN 1 AND 32")==1, "plan_revision_missing");
    require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMIINBOX WHERE INBOX_ID=1")==1, "inbox_missing");
    require(count(db, "SELECT COUNT(*) FROM PMIAGENT.PMIXCFG WHERE ID=1 AND ENABLED='Y'")==1, "telemetry_configuration_missing");
    require(count(db, "SELECT COUNT(*) FROM QSYS2.SUBSYSTEM_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT'")==1, "one_subsystem_required");
    require(count(db, "SELECT COUNT(*) FROM QSYS2.SUBSYSTEM_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND MAXIMUM_ACTIVE_JOBS=10")==1, "subsystem_capacity_mismatch");
    // Exactly four entries overall, and the loop then requires each listed job and description
    // pair once, so an extra or renamed job fails.
    require(count(db, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT'")==4, "four_autostarts_required");
    for (String[] job : new String[][]{{"PMIAGENT","PMIJOBD"},{"PMIQRY","PMIQRYJD"},{"PMIXQ","PMIXQJD"},{"PMIXS","PMIXSJD"}}) {
      require(count(db, "SELECT COUNT(*) FROM QSYS2.AUTOSTART_JOB_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND AUTOSTART_JOB_NAME=? AND JOB_DESCRIPTION_LIBRARY='PMIAGENT' AND JOB_DESCRIPTION=?", job[0], job[1])==1, "autostart_job_description_mismatch");
    }
    // Exactly two routes: sequence 10 for QCMDI to the agent class and sequence 20 for PMIX24 to
    // QBATCH.
    require(count(db, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT'")==2, "two_routes_required");
    require(count(db, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND SEQUENCE_NUMBER=10 AND CLASS_LIBRARY='PMIAGENT' AND CLASS='PMIAGENT' AND COMPARISON_DATA='QCMDI'")==1, "primary_class_mismatch");
    require(count(db, "SELECT COUNT(*) FROM QSYS2.ROUTING_ENTRY_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' AND SUBSYSTEM_DESCRIPTION='PMIAGENT' AND SEQUENCE_NUMBER=20 AND CLASS_LIBRARY='QSYS' AND CLASS='QBATCH' AND COMPARISON_DATA='PMIX24'")==1, "telemetry_class_mismatch");
  }

  /**
   * Preflight takes two arguments; the other modes take mode, root and install id, and the id is
   * validated before the mode name.
   */
  public static void main(String[] args) {
    try {
      if (args.length==2 && args[0].equals("--preflight")) { try (Connection db = Main.local()) { preflight(db, Paths.get(args[1]).toAbsolutePath()); } return; }
      require(args.length==3, "usage_mode_root_install_id");
      Path root = Paths.get(args[1]).toAbsolutePath();
      identity(args[2]);
      require(Arrays.asList("--seed","--complete","--verify").contains(args[0]), "unknown_mode");
      try (Connection db = Main.local()) {
        if (args[0].equals("--seed")) seed(db, root, args[2]);
        else { verify(db, args[2], args[0].equals("--verify")); if (args[0].equals("--complete")) update(db, "UPDATE PMIAGENT.PMICINST SET READY='Y' WHERE ID=1 AND INSTALL_ID=? AND VERSION=? AND READY='N'", args[2], VERSION); System.out.println("PMI_FRESH_INSTALL_VERIFIED:13.29.1:"+args[2]); }
      }
    } catch (Exception e) {
      // SQL failures report their SQLState, and other exceptions report their message, such as a
      // require code.
      System.err.println("PMI_FRESH_INSTALL_STOP:"+e.getClass().getSimpleName()+":"+(e instanceof SQLException?((SQLException)e).getSQLState():e.getMessage()));
      System.exit(3);
    }
  }
}
