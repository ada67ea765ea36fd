/*
 * Runs one installer step for a fresh agent installation, chosen by the first command-line
 * argument, against an installer directory given as the second. main checks the arguments and the
 * directory path, then verifies the bundled runtime files against fixed SHA-256 digests before any
 * mode runs. It opens a local database connection for every mode except --assets. The steps run
 * IBM i CL commands through QSYS2.QCMDEXC and SQL on that one connection, and seed and prepare
 * both require the configuration row to still be unregistered. Any failure is printed with the
 * current phase, logged, and ends the process with exit code 3.
 */
package com.renronor.collector;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only static members; phase is the one piece of mutable state, and main's error report
 * reads it.
 */
public final class FreshExtensions {
 /**
  * Printed only after the --assets check passes.
  */
 static final String VERSION="13.31.101";
 /**
  * Install root on the IFS; prepare changes its owner and creates directories and copies beneath
  * it.
  */
 static final Path ROOT=Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");

 /**
  * Expected lowercase hex SHA-256 digests, compared by string equality with hash output. ENGINE
  * serves two files, so collector-engine.jar and diagnostic-engine.jar must be byte-identical.
  */
 static final String DAILY="bb5875b0deafc84c0602d739b5c84d5914a894fbf03b10c21c4cfc893f754293",REPORTER="a920ecf5dab3e3597dc6dfed15f72de2546310703b18a1465265e0f350cf707b",ENGINE="cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb",RUNTIME="b02d6f2e81bf6da45e16bbad1fea021457adbbd632399a7cc022c0e7431000f9";
 /**
  * Starts as PREFLIGHT so failures in the argument and directory checks are reported under that
  * name; main sets it to the mode once those checks pass.
  */
 static String phase="PREFLIGHT";
 /**
  * The failure code becomes the exception message, which main prints as the stop reason because it
  * is an IllegalStateException.
  */
 static void require(boolean ok,String code) {if(!ok)throw new IllegalStateException(code);}
 /**
  * Walks from the absolute path up to the filesystem root and refuses if any component is a
  * symbolic link; a component that does not exist is not a link, so a target that has not been
  * created yet passes.
  */
 static void safe(Path p)throws Exception {for(Path c=p.toAbsolutePath();c!=null;c=c.getParent())require(!Files.isSymbolicLink(c),"symlink_refused");}
 /**
  * Reads the file in 32 KiB blocks and formats each digest byte as two hex digits, masking with
  * 255 so negative bytes don't sign-extend; the 32-byte digest gives 64 characters. The
  * regular-file check does not follow links, so a missing file or a directory fails as
  * asset_missing.
  */
 static String hash(Path p)throws Exception {safe(p);require(Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS),"asset_missing");MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=Files.newInputStream(p)){byte[] b=new byte[32768];int n;while((n=in.read(b))!=-1)d.update(b,0,n);}StringBuilder s=new StringBuilder();for(byte x:d.digest())s.append(String.format("%02x",x&255));return s.toString();}
 /**
  * Prints each command before running it, so when a command fails it is the last PMI_FRESH_COMMAND
  * line in the output; the command goes to QCMDEXC as a bound parameter.
  */
 static void cl(Connection c,String command)throws Exception {System.out.println("PMI_FRESH_COMMAND:"+command);try(CallableStatement st=c.prepareCall("CALL QSYS2.QCMDEXC(?)")){st.setString(1,command);st.execute();}}
 static void sql(Connection c,String statement)throws Exception{try(Statement st=c.createStatement()){st.executeUpdate(statement);}}
 /**
  * Reads only the first column of the first row; an empty result fails as verification_missing.
  */
 static int count(Connection connection,String statement)throws Exception{try(Statement st=connection.createStatement();ResultSet rs=st.executeQuery(statement)){require(rs.next(),"verification_missing");return rs.getInt(1);}}
 /**
  * Passes only when exactly one row with CFG_ID 1 is disabled and has an empty LPAR_ID and
  * MACHINE_SECRET.
  */
 static void unregistered(Connection c)throws Exception{require(count(c,"SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND RUN_ENABLED='N' AND LPAR_ID='' AND MACHINE_SECRET=''")==1,"fresh_unregistered_required");}
 /**
  * Each pair is a path relative to root and its expected digest; the first mismatch stops with a
  * code built from the path, e.g. runtime/reporter.jar gives
  * runtime_asset_checksum_runtime_reporter.jar.
  */
 static void assets(Path root)throws Exception{String[][] values={{"runtime/daily-recovery.jar",DAILY},{"runtime/reporter.jar",REPORTER},{"runtime/diagnostic-runtime.jar",RUNTIME},{"runtime/diagnostic-engine.jar",ENGINE},{"collector-engine.jar",ENGINE},{"runtime/reporter.sh","63b07b2a519c18618624473cc9e9d4c851161baa7a693f2a78b30f4ef4788d78"}};for(String[]x:values)require(hash(root.resolve(x[0])).equals(x[1]),"runtime_asset_checksum_"+x[0].replace('/','_'));}

 /**
  * Refuses unless the system is unregistered and neither reply table exists. PMIRCFG gets a single
  * row, enforced by CHECK(ID=1), with a random generation (a UUID without hyphens is 32 hex
  * characters, fitting CHAR(32)) and replies disabled. The ledger is then journaled with before
  * and after images, and FRCRATIO(1) forces each record write to disk. The receiver must exist
  * before CRTJRN and the journal before STRJRNPF, so the CL order matters.
  */
 static void seed(Connection c)throws Exception{unregistered(c);require(count(c,"SELECT COUNT(*) FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA='PMIAGENT' AND TABLE_NAME IN ('PMIRCFG','PMIRLEDG')")==0,"reply_state_already_exists");sql(c,"CREATE TABLE PMIAGENT.PMIRCFG(ID SMALLINT NOT NULL PRIMARY KEY CHECK(ID=1),GENERATION CHAR(32) NOT NULL,ENABLED CHAR(1) NOT NULL CHECK(ENABLED IN ('N','Y')))");try(PreparedStatement p=c.prepareStatement("INSERT INTO PMIAGENT.PMIRCFG VALUES(1,?,'N')")){p.setString(1,UUID.randomUUID().toString().replace("-",""));require(p.executeUpdate()==1,"reply_seed");}sql(c,"CREATE TABLE PMIAGENT.PMIRLEDG(COMMAND_ID CHAR(64) NOT NULL PRIMARY KEY,LEASE_ID CHAR(32) NOT NULL,GENERATION CHAR(32) NOT NULL,STATE VARCHAR(24) NOT NULL,RESULT_JSON VARCHAR(2048) CCSID 37 NOT NULL,STARTED_AT TIMESTAMP NOT NULL,ACKED CHAR(1) NOT NULL DEFAULT 'N')");cl(c,"CRTJRNRCV JRNRCV(PMIAGENT/PMIRRCV001) AUT(*EXCLUDE)");cl(c,"CRTJRN JRN(PMIAGENT/PMIRJRN) JRNRCV(PMIAGENT/PMIRRCV001) MNGRCV(*SYSTEM) DLTRCV(*NO) AUT(*EXCLUDE)");cl(c,"STRJRNPF FILE(PMIAGENT/PMIRLEDG) JRN(PMIAGENT/PMIRJRN) IMAGES(*BOTH)");cl(c,"CHGPF FILE(PMIAGENT/PMIRLEDG) FRCRATIO(1)");System.out.println("PMI_FRESH_REPLY_STATE_CREATED:REPLIES_DISABLED_PENDING_OWNED_TEST");}
 /**
  * Creates one new directory with owner-only permissions and fails if it already exists, so an
  * earlier install is never reused; it then hands ownership to the given profile.
  */
 static void directory(Connection c,Path p,String owner)throws Exception{safe(p);require(!Files.exists(p,LinkOption.NOFOLLOW_LINKS),"fresh_directory_already_exists");Files.createDirectory(p,PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));cl(c,"CHGOWN OBJ('"+p+"') NEWOWN("+owner+")");}
 /**
  * Checks the source digest and refuses to overwrite an existing target. It copies with owner-only
  * read/write, gives ownership to PMIAGENT and, when client is true, grants PMIQRY read-only data
  * access. It then re-hashes the copy so a bad write is caught.
  */
 static void copy(Connection c,Path source,Path target,String expected,boolean client)throws Exception{require(hash(source).equals(expected),"source_asset_checksum");safe(target);require(!Files.exists(target,LinkOption.NOFOLLOW_LINKS),"runtime_target_exists");Files.copy(source,target);Files.setPosixFilePermissions(target,PosixFilePermissions.fromString("rw-------"));cl(c,"CHGOWN OBJ('"+target+"') NEWOWN(PMIAGENT)");if(client)cl(c,"CHGAUT OBJ('"+target+"') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");require(hash(target).equals(expected),"installed_asset_checksum");}
 /**
  * Needs the unregistered state and re-verifies the assets. CHKOBJ stops the step if either user
  * profile is missing, before any authority changes. Both profiles get only execute on the parent
  * directory, enough to reach ROOT, and PMIQRY gets read and execute on ROOT itself.
  */
 static void prepare(Connection c,Path installer)throws Exception{unregistered(c);assets(installer);for(String user:new String[]{"PMIAGENT","PMIQRY"})cl(c,"CHKOBJ OBJ(QSYS/"+user+") OBJTYPE(*USRPRF)");cl(c,"CHGOWN OBJ('"+ROOT+"') NEWOWN(PMIAGENT)");cl(c,"CHGOWN OBJ('"+ROOT.resolve("collector-engine.jar")+"') NEWOWN(PMIAGENT)");cl(c,"CHGAUT OBJ('"+ROOT.resolve("collector-engine.jar")+"') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");cl(c,"CHGAUT OBJ('/QIBM/UserData/RenroNor') USER(PMIAGENT) DTAAUT(*X) OBJAUT(*NONE) SUBTREE(*NONE)");cl(c,"CHGAUT OBJ('/QIBM/UserData/RenroNor') USER(PMIQRY) DTAAUT(*X) OBJAUT(*NONE) SUBTREE(*NONE)");cl(c,"CHGAUT OBJ('"+ROOT+"') USER(PMIQRY) DTAAUT(*RX) OBJAUT(*NONE)");copy(c,installer.resolve("runtime/daily-recovery.jar"),ROOT.resolve("daily-recovery.jar"),DAILY,true);
  // recovery is owned by PMIQRY, while recovery-delivery is owned by PMIAGENT and PMIQRY can only
  // read it.
  directory(c,ROOT.resolve("recovery"),"PMIQRY");directory(c,ROOT.resolve("recovery-delivery"),"PMIAGENT");cl(c,"CHGAUT OBJ('"+ROOT.resolve("recovery-delivery")+"') USER(PMIQRY) DTAAUT(*RX) OBJAUT(*NONE)");
  // diagnostics and its delivery, reporter and runtime subdirectories belong to PMIAGENT; query
  // belongs to PMIQRY, which gives PMIAGENT read, write and execute there.
  Path diagnostics=ROOT.resolve("diagnostics");directory(c,diagnostics,"PMIAGENT");cl(c,"CHGAUT OBJ('"+diagnostics+"') USER(PMIQRY) DTAAUT(*RX) OBJAUT(*NONE)");for(String sub:new String[]{"query","delivery","reporter","runtime"})directory(c,diagnostics.resolve(sub),sub.equals("query")?"PMIQRY":"PMIAGENT");cl(c,"CHGAUT OBJ('"+diagnostics.resolve("query")+"') USER(PMIAGENT) DTAAUT(*RWX) OBJAUT(*NONE)");
  // reporter.sh is compared with its own current digest here; main's asset check has already
  // compared it with the pinned digest.
  copy(c,installer.resolve("runtime/reporter.jar"),diagnostics.resolve("runtime/reporter.jar"),REPORTER,false);copy(c,installer.resolve("runtime/diagnostic-runtime.jar"),diagnostics.resolve("runtime/diagnostic-runtime.jar"),RUNTIME,false);copy(c,installer.resolve("runtime/diagnostic-engine.jar"),diagnostics.resolve("runtime/diagnostic-engine.jar"),ENGINE,false);copy(c,installer.resolve("runtime/reporter.sh"),diagnostics.resolve("runtime/reporter.sh"),hash(installer.resolve("runtime/reporter.sh")),false);
  // The grants need the tables that seed creates. Public access is excluded, and PMIAGENT gets
  // open, read, add and update but not delete.
  for(String file:new String[]{"PMIRCFG","PMIRLEDG"}){cl(c,"GRTOBJAUT OBJ(PMIAGENT/"+file+") OBJTYPE(*FILE) USER(*PUBLIC) AUT(*EXCLUDE)");cl(c,"GRTOBJAUT OBJ(PMIAGENT/"+file+") OBJTYPE(*FILE) USER(PMIAGENT) AUT(*OBJOPR *READ *ADD *UPD)");}
  // Each row holds the job name, the program, the job description and the run-as user. For each
  // row, the program is excluded from public and usable by that user, and a job description that
  // calls the program as that user is created. An autostart entry is then added to the PMIAGENT
  // subsystem.
  for(String[] job:new String[][]{{"PMIRC","PMIRCRUN","PMIRCJD","PMIQRY"},{"PMIRCS","PMIRSEND","PMIRCSJD","PMIAGENT"},{"PMIDGS","PMIDGRUN","PMIDGSJD","PMIAGENT"}}){cl(c,"GRTOBJAUT OBJ(PMIAGENT/"+job[1]+") OBJTYPE(*PGM) USER(*PUBLIC) AUT(*EXCLUDE)");cl(c,"GRTOBJAUT OBJ(PMIAGENT/"+job[1]+") OBJTYPE(*PGM) USER("+job[3]+") AUT(*USE)");cl(c,"CRTJOBD JOBD(PMIAGENT/"+job[2]+") JOBQ(PMIAGENT/PMIX24Q) USER("+job[3]+") INLLIBL(PMIAGENT) RTGDTA('PMIX24') RQSDTA('CALL PGM(PMIAGENT/"+job[1]+")') LOG(4 00 *SECLVL) OUTQ(PMIAGENT/PMIOUTQ) AUT(*EXCLUDE)");cl(c,"GRTOBJAUT OBJ(PMIAGENT/"+job[2]+") OBJTYPE(*JOBD) USER("+job[3]+") AUT(*USE)");cl(c,"ADDAJE SBSD(PMIAGENT/PMIAGENT) JOB("+job[0]+") JOBD(PMIAGENT/"+job[2]+")");}
  // Only PMIAGENT can use the reply program, and public access to the journal and its receiver is
  // excluded.
  cl(c,"GRTOBJAUT OBJ(PMIAGENT/PMIRPLY) OBJTYPE(*PGM) USER(*PUBLIC) AUT(*EXCLUDE)");cl(c,"GRTOBJAUT OBJ(PMIAGENT/PMIRPLY) OBJTYPE(*PGM) USER(PMIAGENT) AUT(*USE)");for(String object:new String[]{"PMIRJRN","PMIRRCV001"})cl(c,"GRTOBJAUT OBJ(PMIAGENT/"+object+") OBJTYPE("+(object.equals("PMIRJRN")?"*JRN":"*JRNRCV")+") USER(*PUBLIC) AUT(*EXCLUDE)");
  // Directories, authorities and autostart entries are in place, but no job is started here.
  System.out.println("PMI_FRESH_RECOVERY_AND_DIAGNOSTICS_PREPARED:NOT_STARTED");}

 /**
  * Needs an enabled identity whose id is 1 to 128 letters, digits, underscores or hyphens, and a
  * non-empty secret. A probe sent through DiagnosticReporter.exchange must return diagnosticReady
  * true. Then a recovery init message with the id and secret is posted to the configured URL and
  * must return recoveryReady true; a missing flag fails.
  */
 static void cloud(Connection c)throws Exception{RecoveryRuntime.Config cfg=RecoveryRuntime.config(c);require(cfg.enabled&&cfg.id.matches("[A-Za-z0-9_-]{1,128}")&&!cfg.secret.isEmpty(),"registered_identity_required");Map p=DiagnosticReporter.exchange(c,cfg,Collector.map(new Object[]{"action","probe"}));require(Boolean.TRUE.equals(p.get("diagnosticReady")),"regional_diagnostics_not_ready");Map init=Plan.obj(Json.parse(new LocalRecoveryTransport(c).post(cfg.url,Json.stringify(Collector.map(new Object[]{"protocol","pmi-recovery-init-v1","lparId",cfg.id,"machineSecret",cfg.secret})))));require(Boolean.TRUE.equals(init.get("recoveryReady")),"regional_recovery_not_ready");System.out.println("PMI_FRESH_REGIONAL_DIAGNOSTICS_AND_RECOVERY_READY");}

 // Polls the subsystem until all seven workers are seen healthy in five consecutive checks.
 static void verify(Connection c)throws Exception{String[][]jobs={{"PMIAGENT","PMIAGENT"},{"PMIQRY","PMIQRY"},{"PMIXQ","PMIQRY"},{"PMIXS","PMIAGENT"},{"PMIRC","PMIQRY"},{"PMIRCS","PMIAGENT"},{"PMIDGS","PMIAGENT"}};int stable=0;for(int sample=0;sample<30;sample++){Map<String,String>observed=new LinkedHashMap<>();boolean ready=true;for(String[] j:jobs){String state="NOT_OBSERVED";int active=0;try(PreparedStatement p=c.prepareStatement("SELECT JOB_STATUS FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) J WHERE JOB_NAME LIKE ?")){p.setString(1,"%/"+j[1]+"/"+j[0]);try(ResultSet q=p.executeQuery()){while(q.next()){active++;state=q.getString(1).trim();}}}if(active>1)state="MULTIPLE";observed.put(j[0],state);require(!Arrays.asList("MSGW","MULTIPLE").contains(state),"startup_"+j[0]+"_"+state);ready&=active==1&&Arrays.asList("RUN","DLYW","TIMW","THDW","DEQW","EVTW").contains(state);}System.out.println("PMI_FRESH_WORKERS:"+Json.stringify(observed));if(ready){stable++;if(stable==5){System.out.println("PMI_FRESH_SEVEN_WORKERS_OBSERVED_FIVE_CHECKS:LIVE_DATA_PENDING");return;}}else stable=0;Thread.sleep(2000);}throw new IllegalStateException("seven_worker_startup_not_confirmed");}

 /**
  * Accepts exactly a known mode and the installer path, whose absolute form must match the
  * temporary installer pattern with a 32-hex component. Asset digests are checked in every mode.
  * On failure, only IllegalStateException messages are printed as the reason and other exceptions
  * show KEEP_INSTALL_RECORD. SQLSTATE is shown for SQL errors, and a failure to log is ignored so
  * that exit code 3 is still returned.
  */
 public static void main(String[] args){try{require(args.length==2&&Arrays.asList("--assets","--seed-replies","--prepare","--reply-test","--cloud","--verify-workers").contains(args[0]),"arguments");Path installer=Paths.get(args[1]).toAbsolutePath();safe(installer);require(installer.toString().matches("/tmp/renronor-install-[a-f0-9]{32}/renronor-ibmi-client"),"owned_installer_directory_required");phase=args[0];assets(installer);if(args[0].equals("--assets")){System.out.println("PMI_FRESH_RUNTIME_ASSETS_VERIFIED:"+VERSION);return;}try(Connection c=Main.local()){DiagnosticReporter.initializeJob(c);switch(args[0]){case"--seed-replies":seed(c);break;case"--prepare":prepare(c,installer);break;case"--reply-test":replyTest(c,installer);break;case"--cloud":cloud(c);break;case"--verify-workers":verify(c);break;default:throw new IllegalArgumentException("mode");}}}catch(Exception e){System.err.println("PMI_FRESH_EXTENSIONS_STOP:phase="+phase+":type="+e.getClass().getSimpleName()+":sqlstate="+(e instanceof SQLException?((SQLException)e).getSQLState():"not_sql")+":reason="+(e instanceof IllegalStateException?e.getMessage():"KEEP_INSTALL_RECORD"));try{DiagnosticLog.record("INSTALLER","INSTALL_PREFLIGHT",e);}catch(Exception ignored){}System.exit(3);}}
}
