/*
 * Audits and repairs who owns, and who may use, the product library, its objects, its two user
 * profiles and the runtime directory tree on IBM i. audit builds an inventory from QSYS2 SQL
 * services and a filesystem walk. apply takes that audit map and runs only if the subsystem is
 * inactive and the native inventory has not changed. It then issues CL commands through QCMDEXC
 * and ends with verify. nativeObjects, programModes and paths both read the inventory and validate
 * it, throwing IllegalStateException on anything unexpected. The repair loops recheck that the
 * subsystem is still inactive as they go.
 */
package com.renronor.collector;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * All members are static helpers; the class holds no state beyond these constant sets.
 */
public final class OwnershipPolicy {
  /**
   * Root of the runtime tree; paths also includes its parent directory.
   */
  static final Path ROOT = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT");
  /**
   * OWNER is the owner expected for native objects and most runtime paths; COMM is the profile
   * that receives limited grants.
   */
  static final String OWNER = "PMIQRY", COMM = "PMIAGENT";
  /**
   * Object types allowed inside the product library; nativeObjects rejects any other type.
   */
  static final Set<String> TYPES = new HashSet<>(Arrays.asList("*PGM", "*FILE", "*DTAARA", "*JRN", "*JRNRCV", "*JOBD", "*JOBQ", "*OUTQ", "*SBSD", "*MSGQ", "*MSGF", "*CLS", "*SQLPKG", "*MODULE", "*SRVPGM", "*USRSPC", "*DTAQ"));
  /**
   * Programs that COMM may run (*USE); any other *PGM gets no grant.
   */
  static final Set<String> PROGRAMS = new HashSet<>(Arrays.asList("PMIAGENT", "PMICLAIM", "PMITRANS", "PMIPARSE", "PMIHLTH", "PMIIDSET", "PMICAPS", "PMIACT", "PMIRSP", "PMIIDENT", "PMIRUN", "PMISTART", "PMISTOP", "PMIXS", "PMIXSRUN", "PMIRPLY", "PMIRSEND", "PMIDGRUN"));
  /**
   * Files COMM may change; READ_FILES below get read-only *USE.
   */
  static final Set<String> WRITE_FILES = new HashSet<>(Arrays.asList("PMICFG", "PMISCHEMA", "PMIQUEUE", "PMILOG", "PMIACTS", "PMICAPS", "PMICOLCFG", "PMIINBOX", "PMIXACK", "PMIRCFG", "PMIRLEDG"));
  static final Set<String> READ_FILES = new HashSet<>(Arrays.asList("PMISECV1", "PMIXCFG", "PMIXOUT", "PMIXFWT"));

  /**
   * Every policy check in this class fails through here, so a violation aborts the whole audit,
   * apply or verify with the reason as the message.
   */
  static void require(boolean condition, String reason) { if (!condition) throw new IllegalStateException(reason); }
  /**
   * Accepts 1 to 10 characters: a first character from A-Z, #, $ or @, then letters, digits, _, #,
   * $ or @. "PMICFG" passes, while "pmicfg", "1ABC" and null fail; the name is then safe to splice
   * into CL commands.
   */
  static String name(String value) { require(value != null && value.matches("[A-Z#$@][A-Z0-9_#$@]{0,9}"), "native_object_name"); return value; }
  // Owner names compare case-insensitively; a missing owner never matches.
  static boolean sameOwner(String owner, String expected) { return owner != null && expected != null && owner.equalsIgnoreCase(expected); }
  // The recovery-delivery, diagnostics/delivery and diagnostics/reporter subtrees
  // belong to the communications profile; everything else to the native owner.
  static String owner(String relative) { return ("recovery-delivery".equals(relative) || relative.startsWith("recovery-delivery/") || "diagnostics/delivery".equals(relative) || relative.startsWith("diagnostics/delivery/") || "diagnostics/reporter".equals(relative) || relative.startsWith("diagnostics/reporter/")) ? COMM : OWNER; }

  /**
   * Maps an object to the authority COMM should hold. Null means no grant at all, so after
   * nativeCommands revokes *ALL, COMM keeps nothing on it.
   */
  static String nativeAccess(String name, String type) {
    if (type.equals("*USRPRF")) return COMM.equals(name) ? "*USE" : null;
    if (type.equals("*LIB")) return "*USE";
    if (type.equals("*PGM")) return PROGRAMS.contains(name) ? "*USE" : null;
    // PMIXFVC gets only open, read and update, without the add and delete rights that *CHANGE
    // carries.
    if (type.equals("*FILE")) return WRITE_FILES.contains(name) ? "*CHANGE" : READ_FILES.contains(name) ? "*USE" : name.equals("PMIXFVC") ? "*OBJOPR *READ *UPD" : null;
    if (type.equals("*JOBD")) return Arrays.asList("PMIJOBD", "PMIXSJD", "PMIRCSJD", "PMIDGSJD").contains(name) ? "*USE" : null;
    // These types get *USE whatever their name; types not covered here, such as *JRN or *SRVPGM,
    // fall through to null.
    if (Arrays.asList("*SBSD", "*JOBQ", "*OUTQ", "*CLS", "*DTAARA").contains(type)) return "*USE";
    if (type.equals("*MSGQ") && name.equals("PMICOMMQ")) return "*CHANGE";
    return null;
  }

  /**
   * Each command is printed before it runs, so the log shows how far a failed apply got.
   */
  static void cl(Connection c, String command) throws Exception { System.out.println("PMI_OWNERSHIP_COMMAND:" + command); try (CallableStatement s = c.prepareCall("CALL QSYS2.QCMDEXC(?)")) { s.setString(1, command); s.execute(); } }
  /**
   * Returns each row as a column-label map with trimmed string values. The limit is checked before
   * each row is added, so 30000 rows pass and a 30001st throws.
   */
  static List<Object> rows(Connection c, String sql, Object... params) throws Exception { List<Object> out = new ArrayList<>(); try (PreparedStatement s = c.prepareStatement(sql)) { for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]); try (ResultSet r = s.executeQuery()) { ResultSetMetaData m = r.getMetaData(); while (r.next()) { require(out.size() < 30000, "inventory_row_limit"); Map<String, Object> row = new LinkedHashMap<>(); for (int i = 1; i <= m.getColumnCount(); i++) { String value = r.getString(i); row.put(m.getColumnLabel(i), value == null ? null : value.trim()); } out.add(row); } } } return out; }
  /**
   * The WHERE 1=0 queries return nothing but fail if a service or column is missing; the third
   * needs the IFS privilege function to actually return a row.
   */
  static void prerequisites(Connection c) throws Exception { rows(c, "SELECT USER_PROFILE FROM QSYS2.PROGRAM_INFO WHERE 1=0"); rows(c, "SELECT SYSTEM_OBJECT_SCHEMA,SYSTEM_OBJECT_NAME,OBJECT_TYPE,AUTHORIZATION_NAME,OBJECT_AUTHORITY,OBJECT_OPERATIONAL,OBJECT_MANAGEMENT,OBJECT_EXISTENCE,OBJECT_ALTER,DATA_READ,DATA_UPDATE,DATA_ADD,DATA_DELETE FROM QSYS2.OBJECT_PRIVILEGES WHERE 1=0"); rows(c, "SELECT AUTHORIZATION_NAME,DATA_AUTHORITY FROM TABLE(QSYS2.IFS_OBJECT_PRIVILEGES('/QIBM/UserData')) X FETCH FIRST 1 ROW ONLY"); }
  /**
   * True when no active job runs in the product subsystem.
   */
  static boolean inactive(Connection c) throws Exception { return rows(c, "SELECT JOB_NAME FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) J WHERE SUBSYSTEM_LIBRARY_NAME='PMIAGENT'").isEmpty(); }

  static List<Object> nativeObjects(Connection c) throws Exception {
    // Ordering by type and name keeps the inventory stable, which the JSON comparison in apply
    // relies on.
    List<Object> out = rows(c, "SELECT OBJNAME,OBJTYPE,OBJOWNER,OBJDEFINER,OBJATTRIBUTE FROM TABLE(QSYS2.OBJECT_STATISTICS('PMIAGENT','*ALL')) X ORDER BY OBJTYPE,OBJNAME");
    require(!out.isEmpty(), "product_library_empty_or_invisible");
    for (Object item : out) { Map<String, Object> o = Plan.obj(item); name((String) o.get("OBJNAME")); require(TYPES.contains(o.get("OBJTYPE")), "unreviewed_object_type"); require(o.get("OBJOWNER") != null, "object_owner_unavailable"); if ("*FILE".equals(o.get("OBJTYPE"))) require(o.get("OBJATTRIBUTE") != null && !String.valueOf(o.get("OBJATTRIBUTE")).isEmpty(), "file_attribute_unavailable_" + o.get("OBJNAME")); }
    // The library and the two profiles live in QSYS, so they are fetched separately and appended
    // after the validated library contents.
    List<Object> library = rows(c, "SELECT OBJNAME,OBJTYPE,OBJOWNER,OBJDEFINER,OBJATTRIBUTE FROM TABLE(QSYS2.OBJECT_STATISTICS('QSYS','*LIB','PMIAGENT')) X"); require(library.size() == 1, "one_product_library_required"); out.addAll(library);
    for (String name : Arrays.asList("PMIAGENT", "PMIQRY")) { List<Object> profile = rows(c, "SELECT OBJNAME,OBJTYPE,OBJOWNER,OBJDEFINER,OBJATTRIBUTE FROM TABLE(QSYS2.OBJECT_STATISTICS('QSYS','*USRPRF',?)) X", name); require(profile.size() == 1, "product_profile_object_missing"); out.addAll(profile); }
    return out;
  }

  /**
   * Each program must run under its user profile (*USER); a program that adopts its owner's
   * authority would gain power from the owner change, so it blocks the run.
   */
  static List<Object> programModes(Connection c) throws Exception {
    List<Object> out = rows(c, "SELECT PROGRAM_NAME,USER_PROFILE FROM QSYS2.PROGRAM_INFO WHERE PROGRAM_LIBRARY='PMIAGENT'");
    for (Object item : out) require("*USER".equals(Plan.obj(item).get("USER_PROFILE")), "adopting_or_unclassified_program_requires_review");
    return out;
  }

  /**
   * Checks the path and every ancestor up to the filesystem root, so a link anywhere above an
   * entry is refused.
   */
  static void safe(Path path) throws Exception { for (Path current = path.toAbsolutePath(); current != null; current = current.getParent()) require(!Files.isSymbolicLink(current), "symlink_refused"); }
  static List<Path> paths() throws Exception {
    safe(ROOT);
    require(Files.isDirectory(ROOT, LinkOption.NOFOLLOW_LINKS), "runtime_directory_missing");
    List<Path> out = new ArrayList<>();
    // The parent of ROOT is included so its traversal authority is also managed; after
    // relativizing it shows up as "..".
    safe(ROOT.getParent());
    out.add(ROOT.getParent());
    // The entry limit counts the parent too. The character pattern keeps quotes and spaces out of
    // paths, because they are later spliced into quoted OBJ('...') strings.
    try (Stream<Path> walk = Files.walk(ROOT)) { for (Path item : (Iterable<Path>) walk::iterator) { safe(item); require(out.size() < 250000, "runtime_entry_limit_250000"); require(Files.isDirectory(item, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(item, LinkOption.NOFOLLOW_LINKS), "runtime_unexpected_file_type:" + item); require(item.toString().matches("[A-Za-z0-9_./-]+"), "runtime_path_requires_review"); out.add(item); } }
    // Sorting puts each directory before its children.
    Collections.sort(out);
    return out;
  }
  static Map<String, Object> audit(Connection connection) throws Exception {
    // Runtime entries under recovery/ are only counted and grouped by owner. Every other entry,
    // including the recovery directory itself, is recorded with its owner, expected owner and full
    // IFS privilege rows.
    List<Object> native_ = nativeObjects(connection), programs = programModes(connection); List<Object> ifs = new ArrayList<>(); int total = 0, recovery = 0;
    Map<String, Integer> recoveryOwners = new TreeMap<>();
    for (Path path : paths()) {
      String relative = ROOT.relativize(path).toString(); String owner = Files.getOwner(path).getName();
      boolean boundary = relative.startsWith("recovery/");
      if (!boundary) ifs.add(Collector.map("path", path.toString(), "owner", owner, "expectedOwner", owner(relative), "directory", Files.isDirectory(path), "authorityEvidence", boundary ? "PRIVATE_SUBTREE_BOUNDARY_ONLY" : "EXACT_OBJECT", "authorities", boundary ? Collections.emptyList() : rows(connection, "SELECT * FROM TABLE(QSYS2.IFS_OBJECT_PRIVILEGES(?)) X", path.toString())));
      if (boundary) { recovery++; recoveryOwners.put(owner, recoveryOwners.getOrDefault(owner, 0) + 1); }
      total++;
      if (total % 10_000 == 0) System.out.println("PMI_OWNERSHIP_AUDIT_ENTRIES:" + total);
    }
    System.out.println("PMI_OWNERSHIP_RECOVERY_OWNER_COUNTS:" + Json.stringify(recoveryOwners));
    List<Object> nativeAuthorities = rows(connection, "SELECT * FROM QSYS2.OBJECT_PRIVILEGES WHERE SYSTEM_OBJECT_SCHEMA='PMIAGENT' OR (SYSTEM_OBJECT_SCHEMA='QSYS' AND ((SYSTEM_OBJECT_NAME='PMIAGENT' AND OBJECT_TYPE='*LIB') OR (SYSTEM_OBJECT_NAME IN ('PMIAGENT','PMIQRY') AND OBJECT_TYPE='*USRPRF')))");
    return Collector.map("policyVersion", 1, "nativeExpectedOwner", OWNER, "productProfileObjectOwner", "QSECOFR", "nativeObjects", native_, "programUserProfiles", programs, "ifs", ifs, "runtimeEntriesTotal", total, "privateRecoveryEntries", recovery, "privateRecoveryOwnerCounts", recoveryOwners, "privateRecoveryAuthorityCoverage", "SUBTREE_BOUNDARY_ONLY_NOT_PER_FILE", "nativeAuthorities", nativeAuthorities, "subsystemInactive", inactive(connection));
  }

  /**
   * User profiles stay owned by QSECOFR; every other native object goes to OWNER.
   */
  static String expectedOwner(String type) { return "*USRPRF".equals(type) ? "QSECOFR" : OWNER; }
  /**
   * Builds an identifier such as "*FILE/PMILOG" for verify's error messages.
   */
  static String key(Map<String, Object> object) { return String.valueOf(object.get("OBJTYPE")) + "/" + object.get("OBJNAME"); }
  /**
   * Order matters. Ownership is changed first, with the old owner's authority revoked. COMM's
   * rights are revoked in full before the single mapped grant, and *PUBLIC is excluded last.
   * Example: *FILE PMILOG owned by another profile yields CHGOBJOWN, RVKOBJAUT, GRTOBJAUT *CHANGE
   * and GRTOBJAUT *PUBLIC *EXCLUDE.
   */
  static List<String> nativeCommands(Map<String, Object> object) { String name = name((String) object.get("OBJNAME")); String type = (String) object.get("OBJTYPE"); boolean profile = type.equals("*USRPRF"); require(TYPES.contains(type) || profile || type.equals("*LIB"), "object_type"); if (profile) require(Arrays.asList("PMIAGENT", "PMIQRY").contains(name), "profile_scope"); if (type.equals("*LIB")) require(name.equals("PMIAGENT"), "library_scope"); String ref = type.equals("*LIB") || profile ? "QSYS/" + name : "PMIAGENT/" + name; String owner = expectedOwner(type); List<String> commands = new ArrayList<>(); if (!owner.equals(object.get("OBJOWNER"))) commands.add("CHGOBJOWN OBJ(" + ref + ") OBJTYPE(" + type + ") NEWOWN(" + owner + ") CUROWNAUT(*REVOKE)"); commands.add("RVKOBJAUT OBJ(" + ref + ") OBJTYPE(" + type + ") USER(" + COMM + ") AUT(*ALL)"); String access = nativeAccess(name, type); if (access != null) commands.add("GRTOBJAUT OBJ(" + ref + ") OBJTYPE(" + type + ") USER(" + COMM + ") AUT(" + access + ")"); commands.add("GRTOBJAUT OBJ(" + ref + ") OBJTYPE(" + type + ") USER(*PUBLIC) AUT(*EXCLUDE)"); return commands; }
  /**
   * Only ROOT/recovery is accepted. It gets three subtree-wide commands instead of per-entry ones,
   * leaving both COMM and *PUBLIC with no access.
   */
  static List<String> privateRecoveryCommands(Path path) { require(path.equals(ROOT.resolve("recovery")), "private_recovery_scope"); String ref = "OBJ('" + path + "') "; return Arrays.asList("CHGOWN " + ref + "NEWOWN(" + OWNER + ") RVKOLDAUT(*YES) SUBTREE(*ALL) SYMLNK(*NO)", "CHGAUT " + ref + "USER(" + COMM + ") DTAAUT(*EXCLUDE) OBJAUT(*NONE) SUBTREE(*ALL) SYMLNK(*NO)", "CHGAUT " + ref + "USER(*PUBLIC) DTAAUT(*EXCLUDE) OBJAUT(*NONE) SUBTREE(*ALL) SYMLNK(*NO)"); }
  /**
   * Physical and logical files can be locked with ALCOBJ; other *FILE attributes are not locked by
   * apply.
   */
  static boolean databaseFile(Map<String, Object> object) { return "*FILE".equals(object.get("OBJTYPE")) && Arrays.asList("PF", "LF", "PF38", "LF38").contains(object.get("OBJATTRIBUTE")); }
  static void apply(Connection connection, Map<String, Object> audit) throws Exception {
    // The audit argument must come from audit; its native inventory is re-read and compared as
    // JSON, so any added, removed or re-owned object stops the run.
    require(inactive(connection), "stop_PMIAGENT_subsystem_manually_before_apply");
    require(Json.stringify(nativeObjects(connection)).equals(Json.stringify(audit.get("nativeObjects"))), "inventory_changed_before_apply");
    programModes(connection);
    List<Map<String, Object>> locked = new ArrayList<>();
    try {
      // WAIT(0) makes the exclusive lock fail at once if any job holds the file, instead of
      // waiting. Files locked so far are recorded for release in finally.
      for (Object item : (List<Object>) audit.get("nativeObjects")) { Map<String, Object> object = Plan.obj(item); if (databaseFile(object)) { String name = name((String) object.get("OBJNAME")); cl(connection, "ALCOBJ OBJ((PMIAGENT/" + name + " *FILE *EXCL)) WAIT(0)"); locked.add(object); } }
      for (Object item : (List<Object>) audit.get("nativeObjects")) { require(inactive(connection), "subsystem_started_during_repair"); Map<String, Object> object = Plan.obj(item); String name = name((String) object.get("OBJNAME")), ref = ((String) object.get("OBJTYPE")).equals("*LIB") ? "QSYS/PMIAGENT" : "PMIAGENT/" + name; for (String command : nativeCommands(object)) cl(connection, command); }
      Path boundary = ROOT.resolve("recovery");
      if (Files.isDirectory(boundary, LinkOption.NOFOLLOW_LINKS)) { require(inactive(connection), "subsystem_started_during_repair"); for (String command : privateRecoveryCommands(boundary)) cl(connection, command); }
      for (Path path : paths()) {
        // The recovery subtree was already handled by the subtree commands above.
        if (path.equals(boundary) || path.startsWith(boundary)) continue;
        require(inactive(connection), "subsystem_started_during_repair");
        String relative = ROOT.relativize(path).toString(), owner = owner(relative); boolean directory = Files.isDirectory(path);
        if (!sameOwner(owner, Files.getOwner(path).getName())) cl(connection, "CHGOWN OBJ('" + path + "') NEWOWN(" + owner + ") RVKOLDAUT(*YES) SUBTREE(*NONE) SYMLNK(*NO)");
        // OWNER-owned entries default to *EXCLUDE for COMM. The ".." parent gets *X. ROOT,
        // diagnostics, the diagnostics/runtime subtree and top-level files get *RX or *R, and
        // diagnostics/query gets *RWX. Below it, event-<36 chars>.json files get *R plus
        // *OBJEXIST. Example: ROOT/config.json gets *R, while ROOT/data/x gets *EXCLUDE.
        if (owner.equals(OWNER)) { String data = relative.equals("..") ? "*X" : null, object = "*NONE"; if (relative.isEmpty() || relative.equals("diagnostics") || relative.equals("diagnostics/runtime") || relative.startsWith("diagnostics/runtime/") || !relative.contains("/") && !directory) data = directory ? "*RX" : "*R"; if (relative.equals("diagnostics/query")) data = "*RWX"; else if (relative.startsWith("diagnostics/query/")) { data = directory ? "*RX" : "*R"; if (path.getFileName().toString().matches("event-[a-f0-9-]{36}\\.json")) object = "*OBJEXIST"; } cl(connection, "CHGAUT OBJ('" + path + "') USER(" + COMM + ") DTAAUT(" + (data == null ? "*EXCLUDE" : data) + ") OBJAUT(" + object + ") SUBTREE(*NONE) SYMLNK(*NO)"); }
        // Runs for every entry, including COMM-owned ones.
        cl(connection, "CHGAUT OBJ('" + path + "') USER(*PUBLIC) DTAAUT(*EXCLUDE) OBJAUT(*NONE) SUBTREE(*NONE) SYMLNK(*NO)");
      }
      verify(connection);
    } finally {
      // Each lock release is tried separately, and a failure is printed rather than thrown, so one
      // failed release neither skips the rest nor hides the error from the try block.
      for (Map<String, Object> object : locked) try { cl(connection, "DLCOBJ OBJ((PMIAGENT/" + name((String) object.get("OBJNAME")) + " *FILE *EXCL))"); } catch (Exception ignored) { System.err.println("PMI_OWNERSHIP_LOCK_RELEASE_REVIEW:" + object.get("OBJNAME")); }
    }
  }
  // The communications profile must keep exactly one grant on its own profile
  // object, with operational and read authority.
  static void requireSelfProfileAccess(List<Object> rows) {
    require(rows.size() == 1, "communications_self_profile_authority_missing");
    Map<String, Object> authority = Plan.obj(rows.get(0));
    require("YES".equals(authority.get("OBJECT_OPERATIONAL")) && "YES".equals(authority.get("DATA_READ")), "communications_self_profile_use_missing");
  }
  /**
   * Runs as the last step of apply, so a violation here fails apply after all commands have run.
   */
  static void verify(Connection connection) throws Exception {
    requireSelfProfileAccess(rows(connection, "SELECT OBJECT_OPERATIONAL,DATA_READ FROM QSYS2.OBJECT_PRIVILEGES WHERE SYSTEM_OBJECT_SCHEMA='QSYS' AND SYSTEM_OBJECT_NAME='PMIAGENT' AND OBJECT_TYPE='*USRPRF' AND AUTHORIZATION_NAME='PMIAGENT'"));
    // Re-reads the inventory so ownership reflects the repaired state, not the audit map.
    for (Object item : nativeObjects(connection)) require(expectedOwner(String.valueOf(Plan.obj(item).get("OBJTYPE"))).equals(Plan.obj(item).get("OBJOWNER")), "native_owner_not_normalized_" + key(Plan.obj(item)));
    programModes(connection);
    for (Path path : paths()) { String relative = ROOT.relativize(path).toString(); require(sameOwner(owner(relative), Files.getOwner(path).getName()), "ifs_owner_not_normalized");
      // Only entries that COMM can read are checked: the parent, ROOT, diagnostics,
      // diagnostics/runtime and below, and top-level files. For these COMM must not hold write
      // data authority or management, existence or alter rights.
      if (!relative.equals("..") && !relative.isEmpty() && !relative.equals("diagnostics") && !relative.equals("diagnostics/runtime") && !relative.startsWith("diagnostics/runtime/") && (relative.contains("/") || Files.isDirectory(path))) continue;
      for (Object item : rows(connection, "SELECT * FROM TABLE(QSYS2.IFS_OBJECT_PRIVILEGES(?)) X WHERE AUTHORIZATION_NAME='PMIAGENT'", path.toString())) { Map<String, Object> authority = Plan.obj(item); require(!String.valueOf(authority.get("DATA_AUTHORITY")).contains("W"), "communications_can_write_runtime_code"); for (String field : Arrays.asList("OBJECT_MANAGEMENT", "OBJECT_EXISTENCE", "OBJECT_ALTER")) require(!"YES".equals(authority.get(field)), "communications_can_replace_runtime_code"); } }
    // *FILE and *MSGQ are skipped because nativeAccess deliberately grants COMM update rights on
    // some of them; for any other object COMM must not modify or replace it.
    for (Object item : rows(connection, "SELECT SYSTEM_OBJECT_NAME,OBJECT_TYPE,OBJECT_AUTHORITY,OBJECT_MANAGEMENT,OBJECT_EXISTENCE,OBJECT_ALTER,DATA_UPDATE,DATA_ADD,DATA_DELETE FROM QSYS2.OBJECT_PRIVILEGES WHERE AUTHORIZATION_NAME='PMIAGENT' AND (SYSTEM_OBJECT_SCHEMA='PMIAGENT' OR (SYSTEM_OBJECT_SCHEMA='QSYS' AND ((SYSTEM_OBJECT_NAME='PMIAGENT' AND OBJECT_TYPE='*LIB') OR (SYSTEM_OBJECT_NAME IN ('PMIAGENT','PMIQRY') AND OBJECT_TYPE='*USRPRF'))))")) { Map<String, Object> authority = Plan.obj(item); String type = (String) authority.get("OBJECT_TYPE"); if (type.equals("*FILE") || type.equals("*MSGQ")) continue; for (String field : Arrays.asList("OBJECT_MANAGEMENT", "OBJECT_EXISTENCE", "OBJECT_ALTER", "DATA_UPDATE", "DATA_ADD", "DATA_DELETE")) require(!"YES".equals(authority.get(field)), "communications_can_modify_protected_object"); }
  }
}
