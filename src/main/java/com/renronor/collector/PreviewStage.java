/*
 * Copies a checksum-verified candidate engine jar and its definition into a private staging
 * directory beside the installed engine, leaving the installed jar in place. main takes --stage
 * and a package directory, opens a connection through Main.local and calls stage. stage checks the
 * candidate jar against the package's engine.sha256, requires a 1.1 plan of version 4 with seven
 * sources, and requires the installed engine to match a fixed digest. place then copies or
 * re-verifies the files and sets authorities through CL commands on that connection.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

/** Stages a candidate engine and definition beside the installed engine without replacing it. */
public final class PreviewStage {
  static final Path ROOT=Paths.get("/QIBM/UserData/RenroNor/PMIAGENT"),STAGE=ROOT.resolve("advanced-13.25a"),ENGINE=ROOT.resolve("collector-engine.jar");
  /**
   * The installed engine must hash to this value before anything is staged.
   */
  static final String ORIGINAL_SHA="48219f32f5694700b8d782aeb37218f92f4db8280fc0a27c0fa4246473cf46f7";
  static String fileDigest(Path path)throws Exception{return hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)));}
  /**
   * Masking with 255 keeps each byte to two digits, so byte -1 becomes ff rather than a
   * sign-extended value.
   */
  static String hex(byte[]b){StringBuilder s=new StringBuilder();for(byte value:b)s.append(String.format("%02x",value&255));return s.toString();}
  static void require(boolean ok,String code){if(!ok)throw new IllegalStateException(code);}
  /**
   * Creation fails if the path already exists. Permissions are set explicitly right after, so the
   * final mode does not depend on the defaults used at creation.
   */
  static void privateDir(Path path)throws Exception{Files.createDirectory(path);Files.setPosixFilePermissions(path,PosixFilePermissions.fromString("rwx------"));}
  /**
   * CREATE_NEW makes the write fail rather than overwrite an existing file.
   */
  static void write(Path path,String value)throws Exception{Files.write(path,value.getBytes(StandardCharsets.UTF_8),StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);Files.setPosixFilePermissions(path,PosixFilePermissions.fromString("rw-------"));}
  /**
   * Each CL command runs through QSYS2.QCMDEXC as a bound parameter with a 10-second timeout.
   */
  static void cl(Connection connection,String command)throws SQLException{try(CallableStatement statement=connection.prepareCall("CALL QSYS2.QCMDEXC(?)")){statement.setQueryTimeout(10);statement.setString(1,command);statement.execute();}}
  static void stage(Connection connection,Path source)throws Exception{
    // The jar checksum is verified before the definition is parsed, and the installed engine is
    // checked last. Any failed check throws before place touches the staging directory.
    Path engine=source.resolve("collector-engine.jar"),definition=source.resolve("definition-v4.json");String expected=new String(Files.readAllBytes(source.resolve("engine.sha256")),StandardCharsets.US_ASCII).trim();require(fileDigest(engine).equals(expected),"candidate_checksum");Plan plan=Plan.parse(new String(Files.readAllBytes(definition),StandardCharsets.UTF_8));require(plan.engineVersion.equals("1.1")&&plan.version==4&&plan.sources.size()==7,"candidate_definition");require(fileDigest(ENGINE).equals(ORIGINAL_SHA),"installed_engine_differs_from_working_baseline");
    place(connection,engine,definition,expected);}
  /**
   * Places the checked candidate beside the installed engine and sets its authorities.
   */
  static void place(Connection connection,Path engine,Path definition,String expected)throws Exception{
    // On a rerun with an existing stage, the staged jar is compared with the expected checksum and
    // the staged definition with the candidate instead of copying, so differing content stops the
    // run. A stage missing either file fails while hashing it.
    if(Files.exists(STAGE)){require(fileDigest(STAGE.resolve("collector-engine.jar")).equals(expected),"staged_candidate_differs");require(fileDigest(STAGE.resolve("definition-v4.json")).equals(fileDigest(definition)),"staged_definition_differs");} else {privateDir(STAGE);Files.copy(engine,STAGE.resolve("collector-engine.jar"));Files.copy(definition,STAGE.resolve("definition-v4.json"));}
    // Public access is excluded before PMIQRY is granted. The directory gets read, write and
    // execute, while each file gets read only.
    cl(connection,"CHGAUT OBJ('"+STAGE+"') USER(*PUBLIC) DTAAUT(*EXCLUDE) OBJAUT(*NONE)");cl(connection,"CHGAUT OBJ('"+STAGE+"') USER(PMIQRY) DTAAUT(*RWX) OBJAUT(*NONE)");
    for(String name:Arrays.asList("collector-engine.jar","definition-v4.json")){cl(connection,"CHGAUT OBJ('"+STAGE.resolve(name)+"') USER(*PUBLIC) DTAAUT(*EXCLUDE) OBJAUT(*NONE)");cl(connection,"CHGAUT OBJ('"+STAGE.resolve(name)+"') USER(PMIQRY) DTAAUT(*R) OBJAUT(*NONE)");}
    System.out.println("PMI_STAGE_OK:"+STAGE+":working_engine_unchanged");}
  /**
   * Any failure, including wrong arguments, prints a PMI_STAGE_FAIL line and exits with status 3.
   */
  public static void main(String[] arguments){try{require(arguments.length==2&&arguments[0].equals("--stage"),"usage_stage_package_directory");Path source=Paths.get(arguments[1]).toAbsolutePath();try(Connection connection=Main.local()){stage(connection,source);}}catch(Exception error){System.err.println("PMI_STAGE_FAIL:"+Main.diagnostic(error,true));System.exit(3);}}
}
