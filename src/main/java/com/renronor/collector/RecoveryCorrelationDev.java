package com.renronor.collector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

public final class RecoveryCorrelationDev {
  static final int ROW_LIMIT = 200_000, INDEX_LIMIT = 500_000;
  static final String VERSION = "021C1";
  private static RecoveryBackupDev.Result discoveryStage(Connection db, RecoveryBackupDev.State s, int i) throws Exception { return tracked(db, s, "discovery" + i, () -> discoverCorrelationSaveFiles(db, s, s.p.getProperty("library." + i))); }
  private static RecoveryBackupDev.Result objectStage(Connection db, RecoveryBackupDev.State s, int i, Path store) throws Exception { return tracked(db, s, "objects" + i, () -> objectRows(db, store, "objects" + i, s.p.getProperty("library." + i))); }
  private static RecoveryBackupDev.Result memberStage(Connection db, RecoveryBackupDev.State s, int i, Path store) throws Exception { return tracked(db, s, "members" + i, () -> memberRows(db, store, "members" + i, s.p.getProperty("library." + i))); }
  private static RecoveryBackupDev.Result contentStage(Connection db, RecoveryBackupDev.State s, int i, Path store) throws Exception { return tracked(db, s, "content" + i, () -> contentRows(db, store, "content" + i, s.p.getProperty("saveLibrary." + i), s.p.getProperty("saveName." + i))); }
  private static RecoveryBackupDev.Result historyStage(Connection db, RecoveryBackupDev.State s, int i, Path store) throws Exception { return tracked(db, s, "history" + i, () -> historyRows(db, store, "history" + i, RecoveryBackupDev.slice(s.p.getProperty("historyStart"), i), RecoveryBackupDev.slice(s.p.getProperty("historyStart"), i + 1))); }
  static String val(ResultSet r, int i) throws SQLException { String v = r.getString(i); return v == null ? "" : v.trim(); }
  static String stamp(ResultSet r, int i) throws SQLException { Timestamp v = r.getTimestamp(i); return v == null ? "" : v.toLocalDateTime().toString(); }
  static String asp(ResultSet r, int i) throws SQLException { int v = r.getInt(i); return r.wasNull() ? "" : Integer.toString(v); }
  static String currentAsp(String asp) { return "0".equals(asp) ? "1" : asp; }
  static final class Row { String library = "", name = "", type = "", member = "", asp = "", created = "", changed = "", saved = "", data = "";
    String key() { return library + "\u0000" + name + "\u0000" + type + "\u0000" + member + "\u0000" + asp; }
    String objectNameKey() { return library + "\u0000" + name + "\u0000*FILE"; } }
  static Path rowsFile(Path store, String stage) {
    if (!stage.matches("(objects|members|content|history)[0-9]+")) throw new IllegalArgumentException("invalid_unit");
    return store.resolve("private-" + stage + ".bin");
  }
  static void field(DataOutputStream o, String v) throws IOException { o.writeUTF(v); }
  static void writeRows(Path store, String stage, List<Row> rows) throws Exception {
    if (rows.size() > ROW_LIMIT) throw new IOException("row_limit");
    Path temp = Files.createTempFile(store, "private-rows-", ".part");
    try {
      Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
      try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
        out.writeInt(21011); out.writeInt(rows.size());
        for (Row r : rows) { field(out, r.library); field(out, r.name); field(out, r.type); field(out, r.member); field(out, r.asp); field(out, r.created); field(out, r.changed); field(out, r.saved); field(out, r.data); } }
      try (FileChannel ch = FileChannel.open(temp, StandardOpenOption.WRITE)) { ch.force(true); }
      Files.move(temp, rowsFile(store, stage), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally { Files.deleteIfExists(temp); }
  }
  static List<Row> readRows(Path store, String stage) throws Exception {
    Path p = rowsFile(store, stage);
    if (Files.isSymbolicLink(p) || Files.size(p) > 100_000_000L) throw new IOException("invalid_rows");
    List<Row> rows = new ArrayList<>();
    try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p)))) {
      if (in.readInt() != 21011) throw new IOException("invalid_rows"); int count = in.readInt();
      if (count < 0 || count > ROW_LIMIT) throw new IOException("row_limit");
      for (int i = 0; i < count; i++) { Row r = new Row(); r.library = in.readUTF(); r.name = in.readUTF(); r.type = in.readUTF(); r.member = in.readUTF(); r.asp = in.readUTF(); r.created = in.readUTF(); r.changed = in.readUTF(); r.saved = in.readUTF(); r.data = in.readUTF(); rows.add(r); }
      if (in.read() != -1) throw new IOException("invalid_rows");
    }
    return rows;
  }
  static void add(List<Row> rows, Row r) throws SQLException { if (rows.size() >= ROW_LIMIT) throw new SQLException("row_limit", "75002"); rows.add(r); }
  static RecoveryBackupDev.Result queryRows(Connection db, Path store, String stage, String sql, String... parameters) throws Exception {
    return RecoveryWarningPatch.queryRows(db, store, stage, sql, parameters);
  }
  static void discoverCorrelationLibraries(Connection db, RecoveryBackupDev.State s) throws Exception {
    List<String> libraries = new ArrayList<>(); boolean truncated = false;
    try (PreparedStatement q = db.prepareStatement("SELECT OBJNAME FROM TABLE(QSYS2.OBJECT_STATISTICS('*ALLUSR','*LIB')) O ORDER BY OBJNAME")) {
      q.setQueryTimeout(0);
      try (ResultSet r = q.executeQuery()) {
        while (r.next()) { String library = val(r, 1); if (library.isEmpty()) throw new SQLException("invalid_scope", "75001"); if (libraries.size() >= 10_000) { truncated = true; continue; } libraries.add(library); }
        if (r.getWarnings() != null) throw new SQLException("scope_warning", "75001");
      }
      if (q.getWarnings() != null) throw new SQLException("scope_warning", "75001");
    }
    if (truncated) throw new SQLException("scope_limit", "75002");
    if (libraries.isEmpty()) throw new SQLException("unknown_scope", "75001");
    for (int i = 0; i < libraries.size(); i++) s.p.setProperty("library." + i, libraries.get(i));
    s.p.setProperty("libraries", Integer.toString(libraries.size()));
  }
  static RecoveryBackupDev.Result discoverCorrelationSaveFiles(Connection db, RecoveryBackupDev.State s, String library) throws Exception { return RecoveryWarningPatch.discover(db, s, library); }
  static RecoveryBackupDev.Result objectRows(Connection db, Path store, String stage, String library) throws Exception {
    return queryRows(db, store, stage, "SELECT OBJLIB,OBJNAME,OBJTYPE,IASP_NUMBER,OBJCREATED,CHANGE_TIMESTAMP,SAVE_TIMESTAMP FROM TABLE(QSYS2.OBJECT_STATISTICS(?,'*ALL')) O", library);
  }
  static RecoveryBackupDev.Result memberRows(Connection db, Path store, String stage, String library) throws Exception {
    if (!RecoveryBackupDev.has(db,"SYSMEMBERSTAT","SYSTEM_TABLE_SCHEMA","SYSTEM_TABLE_NAME","SYSTEM_TABLE_MEMBER","LAST_CHANGE_TIMESTAMP","LAST_SAVE_TIMESTAMP")) return new RecoveryBackupDev.Result("UNSUPPORTED","MISSING_CAPABILITY");
    return queryRows(db, store, stage, "SELECT SYSTEM_TABLE_SCHEMA,SYSTEM_TABLE_NAME,SYSTEM_TABLE_MEMBER,LAST_CHANGE_TIMESTAMP,LAST_SAVE_TIMESTAMP FROM QSYS2.SYSMEMBERSTAT WHERE SYSTEM_TABLE_SCHEMA=?", library);
  }
  static RecoveryBackupDev.Result contentRows(Connection db, Path store, String stage, String library, String name) throws Exception { return RecoveryWarningPatch.contentRows(db, store, stage, library, name); }
  static RecoveryBackupDev.Result historyRows(Connection db, Path store, String stage, String start, String end) throws Exception {
    StringJoiner ids = new StringJoiner(","); for (String id : RecoveryBackupDev.IDS) ids.add("'" + id + "'");
    return queryRows(db, store, stage, "SELECT MESSAGE_ID,MESSAGE_TIMESTAMP FROM TABLE(QSYS2.HISTORY_LOG_INFO(START_TIME=>CAST(? AS TIMESTAMP),END_TIME=>CAST(? AS TIMESTAMP))) H WHERE MESSAGE_TIMESTAMP>=CAST(? AS TIMESTAMP) AND MESSAGE_TIMESTAMP<CAST(? AS TIMESTAMP) AND MESSAGE_ID IN (" + ids + ")", start,end,start,end);
  }
  static int compare(String left, String right) { return LocalDateTime.parse(left).compareTo(LocalDateTime.parse(right)); }
  // 0 = no save recorded, 1 = changed after save, 2 = saved after change, 3 = unknown
  static int metadata(Row r) { if (r.changed.isEmpty()) return 3; if (r.saved.isEmpty()) return 0; return compare(r.saved, r.changed) >= 0 ? 2 : 1; }
  static final class Candidate { String latest = ""; boolean uncertain; long copies; }
  static void insert(Map<String,Candidate> index, Row save, Map<String,Row> objects) throws Exception {
    Row probe = new Row(); probe.library = save.library; probe.name = save.name; probe.type = save.type; probe.asp = save.asp;
    Row object = objects.get(probe.key()); if (object == null) return;
    Candidate c = index.get(save.key());
    if (c == null) { if (index.size() >= INDEX_LIMIT) throw new IOException("index_limit"); c = new Candidate(); index.put(save.key(), c); }
    c.copies++;
    if (!"YES".equals(save.data) || save.saved.isEmpty() || object.created.isEmpty() || save.asp.isEmpty()) { c.uncertain = true; return; }
    if (compare(save.saved, object.created) < 0) return;
    if (c.latest.isEmpty() || compare(save.saved, c.latest) > 0) c.latest = save.saved;
  }
  static int candidate(Row object, Candidate c) {
    if (object.changed.isEmpty() || object.asp.isEmpty()) return 3;
    if (c == null) return 0; if (!c.latest.isEmpty()) return compare(c.latest, object.changed) >= 0 ? 2 : 1;
    return c.uncertain ? 3 : 0;
  }
  static boolean observed(RecoveryBackupDev.State s, String key) { return RecoveryWarningPatch.observed(s, key); }
  static List<String> keys(RecoveryBackupDev.State s) {
    List<String> keys = new ArrayList<>(); int libraries = Integer.parseInt(s.p.getProperty("libraries", "0")), saves = Integer.parseInt(s.p.getProperty("saveFiles", "0"));
    for (int i = 0; i < libraries; i++) { keys.add("discovery"+i); keys.add("objects"+i); keys.add("members"+i); }
    for (int i = 0; i < saves; i++) keys.add("content"+i);
    for (int i = 0; i < RecoveryBackupDev.HISTORY_SLICES; i++) keys.add("history"+i);
    return keys;
  }
  static boolean complete(RecoveryBackupDev.State s) { if (Integer.parseInt(s.p.getProperty("libraries","0")) < 1) return false; for (String key : keys(s)) if (!observed(s,key)) return false; return true; }
  static String array(long[] values) { StringJoiner j = new StringJoiner(",", "[", "]"); for (long v : values) j.add(Long.toString(v)); return j.toString(); }
  static String correlation(RecoveryBackupDev.State s, Path store) throws Exception {
    Map<String,Row> objects = new HashMap<>(); Map<String,Row> fileObjects = new HashMap<>(); Set<String> duplicateObjects = new HashSet<>();
    int libraries = Integer.parseInt(s.p.getProperty("libraries", "0"));
    for (int i = 0; i < libraries; i++) for (Row r : readRows(store, "objects"+i)) {
      if (objects.size() >= INDEX_LIMIT || objects.put(r.key(), r) != null) throw new IOException("duplicate_or_limit");
      if ("*FILE".equals(r.type)) { String objectName = r.objectNameKey(); if (fileObjects.put(objectName, r) != null) duplicateObjects.add(objectName); }
    }
    Map<String,Candidate> index = new HashMap<>(); long savedRows = 0, unsupportedMetadata = 0;
    int saves = Integer.parseInt(s.p.getProperty("saveFiles", "0"));
    for (int i = 0; i < saves; i++) for (Row r : readRows(store, "content"+i)) {
      savedRows++; if (!"YES".equals(r.data)) unsupportedMetadata++;
      insert(index, r, objects);
      if (!r.member.isEmpty()) { Row rootSaveFile = new Row(); rootSaveFile.library = r.library; rootSaveFile.name = r.name; rootSaveFile.type = r.type; rootSaveFile.asp = r.asp; rootSaveFile.saved = r.saved; rootSaveFile.data = r.data; insert(index, rootSaveFile, objects); }
    }
    long[] objectSave = new long[4], objectCandidate = new long[4], memberSave = new long[4], memberCandidate = new long[4];
    for (Row r : objects.values()) { objectSave[metadata(r)]++; objectCandidate[candidate(r, index.get(r.key()))]++; }
    Set<String> memberKeys = new HashSet<>();
    for (int i = 0; i < libraries; i++) for (Row r : readRows(store, "members"+i)) {
      String objectName = r.objectNameKey(); Row owner = fileObjects.get(objectName);
      if (owner != null && !duplicateObjects.contains(objectName)) r.asp = owner.asp;
      // A member of a file name in several ASPs keeps a blank ASP, so its copies share one key.
      if (memberKeys.size() >= INDEX_LIMIT || !memberKeys.add(r.key()) && !duplicateObjects.contains(objectName)) throw new IOException("duplicate_or_limit");
      memberSave[metadata(r)]++; memberCandidate[candidate(r, index.get(r.key()))]++;
    }
    return "{\"status\":\"CANDIDATES_ONLY\",\"objects\":{\"recordedSave\":" + array(objectSave) + ",\"saveFileCandidates\":" + array(objectCandidate) + "},\"members\":{\"recordedSave\":" + array(memberSave) + ",\"saveFileCandidates\":" + array(memberCandidate) + "},\"savedContentRows\":" + savedRows + ",\"rowsWithoutConfirmedDataSaved\":" + unsupportedMetadata + "}";
  }
  static String historySummary(RecoveryBackupDev.State s, Path store) throws Exception {
    long[] weekday = new long[168], event = new long[RecoveryBackupDev.IDS.length]; int observed = 0;
    for (int i = 0; i < RecoveryBackupDev.HISTORY_SLICES; i++) if (observed(s, "history"+i)) { observed++; for (Row r : readRows(store, "history"+i)) { int id = Arrays.asList(RecoveryBackupDev.IDS).indexOf(r.type); if (id < 0 || r.saved.isEmpty()) throw new IOException("invalid_history"); LocalDateTime t = LocalDateTime.parse(r.saved); weekday[(t.getDayOfWeek().getValue() - 1) * 24 + t.getHour()]++; event[id]++; } }
    return "{\"observedSlices\":" + observed + ",\"plannedSlices\":28,\"eventCounts\":" + array(event) + ",\"weekdayHourCounts\":" + array(weekday) + ",\"clock\":\"SYSTEM_LOCAL\",\"cycleConfirmation\":\"NOT_ESTABLISHED\"}";
  }
  static String errors(RecoveryBackupDev.State s) { StringJoiner j = new StringJoiner(",","[","]"); for (String key : keys(s)) { RecoveryBackupDev.Result r = RecoveryBackupDev.get(s, key); if (r != null && !"OBSERVED".equals(r.status)) j.add("{\"stage\":\""+key.replaceAll("[0-9]+$","")+"\",\"status\":\""+r.status+"\",\"code\":\""+r.code+"\"}"); } return j.toString(); }
  static String summary(RecoveryBackupDev.State s, Path store) throws Exception {
    int pending = 0, failed = 0, unsupported = 0, observed = 0;
    for (String key : keys(s)) { RecoveryBackupDev.Result r = RecoveryBackupDev.get(s, key); if (r == null) pending++; else if ("FAILED".equals(r.status)) failed++; else if ("UNSUPPORTED".equals(r.status)) unsupported++; else if ("OBSERVED".equals(r.status)) observed++; else failed++; }
    String correlation = "{\"status\":\"PENDING_SCOPE_COMPLETION\"}";
    if (complete(s)) { try { correlation = correlation(s, store); } catch (Exception e) { correlation = "{\"status\":\"FAILED\",\"code\":\""+RecoveryBackupDev.errorCode(e)+"\"}"; } }
    return RecoveryWarningPatch.qualifySummary("{\"schemaVersion\":1,\"mode\":\"DEV_LOCAL_CORRELATION\",\"coverage\":\"" + (pending == 0 && failed == 0 && unsupported == 0 && !correlation.contains("\"status\":\"FAILED\"") ? "SCOPED_OBSERVATIONS_FINISHED" : "PARTIAL") + "\",\"plannedLibraries\":" + s.p.getProperty("libraries", "0") + ",\"plannedSaveFiles\":" + s.p.getProperty("saveFiles", "0") + ",\"units\":{\"observed\":" + observed + ",\"pending\":" + pending + ",\"failed\":" + failed + ",\"unsupported\":" + unsupported + "},\"errors\":" + errors(s) + ",\"authorityCoverage\":\"UNVERIFIED\",\"saveOriginVerified\":false,\"automaticScanEligible\":false,\"scope\":\"ALLUSR_CURRENT_ASP_GROUP_AND_INSPECTED_SAVE_FILES\",\"observationWindow\":" + observationWindow(s) + ",\"correlation\":" + correlation + ",\"history\":" + historySummary(s, store) + ",\"ifsCoverage\":\"PRIOR_DIRECT_OBSERVATION_ONLY_NOT_RESCANNED\",\"securityCoverage\":\"NOT_ASSESSED\",\"configurationCoverage\":\"NOT_ASSESSED\",\"journalChainCoverage\":\"NOT_ASSESSED\"}", s);
  }
  static RecoveryBackupDev.State loadCorrelation(Path store) throws Exception {
    Path stateFile = store.resolve("private-state.properties");
    if (Files.isSymbolicLink(stateFile) || Files.size(stateFile) > 1_000_000L) throw new IOException("invalid_state");
    RecoveryBackupDev.State s = new RecoveryBackupDev.State(); try (var in = Files.newInputStream(stateFile)) { s.p.load(in); }
    if (!VERSION.equals(s.p.getProperty("version")) || !CustomerIdentity.current().equals(s.p.getProperty("lpar"))) throw new IOException("invalid_state");
    int libraries = Integer.parseInt(s.p.getProperty("libraries","0")), saves = Integer.parseInt(s.p.getProperty("saveFiles","0"));
    if (libraries < 1 || libraries > 10_000 || saves < 0 || saves > 50_000) throw new IOException("invalid_state");
    for (String key : keys(s)) if (observed(s, key) && !key.startsWith("discovery")) readRows(store, key);
    return s;
  }
  interface Reader { RecoveryBackupDev.Result read() throws Exception; }
  static String clock(Connection db) throws SQLException { try (PreparedStatement q = db.prepareStatement("SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1"); ResultSet r = q.executeQuery()) { if (!r.next() || r.getTimestamp(1) == null) throw new SQLException("missing_clock", "75001"); return r.getTimestamp(1).toLocalDateTime().toString(); } }
  static RecoveryBackupDev.Result tracked(Connection db, RecoveryBackupDev.State s, String key, Reader read) throws Exception { s.p.setProperty(key + ".started", clock(db)); RecoveryBackupDev.Result result = read.read(); s.p.setProperty(key + ".finished", clock(db)); return result; }
  static String observationWindow(RecoveryBackupDev.State s) { String started = "", finished = ""; for (String key : keys(s)) { String a = s.p.getProperty(key+".started",""), b = s.p.getProperty(key+".finished",""); if (!a.isEmpty()) { LocalDateTime.parse(a); if (started.isEmpty() || compare(a,started) < 0) started = a; } if (!b.isEmpty()) { LocalDateTime.parse(b); if (finished.isEmpty() || compare(b,finished) > 0) finished = b; } } return "{\"clock\":\"SYSTEM_LOCAL\",\"started\":\""+started+"\",\"lastFinished\":\""+finished+"\",\"coherentPointInTimeSnapshot\":false}"; }
  static boolean run(RecoveryBackupDev.State s, Path store, String key, Reader read) throws Exception {
    if (RecoveryBackupDev.done(s, key)) return true;
    long started = System.nanoTime(); Properties backup = new Properties(); backup.putAll(s.p); RecoveryBackupDev.Result result;
    try { result = read.read(); } catch (Exception e) { s.p = backup; result = RecoveryBackupDev.failed(e); }
    if ("FAILED".equals(result.status)) s.p = backup;
    RecoveryBackupDev.put(s, key, result); RecoveryBackupDev.save(store, s);
    System.out.println("PMI_CORRELATION_UNIT:" + result.status + ":elapsedMs=" + (System.nanoTime()-started)/1_000_000);
    return !"FAILED".equals(result.status);
  }
    /**
     * The directory must be owner-only and not a link. A second process gets no lock and stops
     * with busy. --start refuses to overwrite existing state.
     */
    public static void main(String[]args){RecoveryBackupDev.State s=null;Path d=null;int code=0;try{if(args.length!=2||!Arrays.asList("--start","--resume").contains(args[0]))throw new IOException("usage");d=Paths.get(args[1]).toAbsolutePath();if(Files.isSymbolicLink(d)||!Files.isDirectory(d)||!Files.getPosixFilePermissions(d).equals(PosixFilePermissions.fromString("rwx------")))throw new IOException("private_directory");Path lockPath=d.resolve("private.lock");if(Files.isSymbolicLink(lockPath))throw new IOException("private_lock");try(FileChannel ch=FileChannel.open(lockPath,StandardOpenOption.CREATE,StandardOpenOption.WRITE);FileLock lock=ch.tryLock()){if(lock==null)throw new IOException("busy");Files.setPosixFilePermissions(lockPath,PosixFilePermissions.fromString("rw-------"));if("--start".equals(args[0])&&Files.exists(d.resolve("private-state.properties")))throw new IOException("resume_required");
        // Runs only when the configured LPAR id equals the fixed one stored in state.
        try(Connection c=Main.local()){try(PreparedStatement ps=c.prepareStatement("SELECT LPAR_ID FROM PMIAGENT.PMICFG WHERE CFG_ID=1");ResultSet r=ps.executeQuery()){if(!r.next()||!"bb9YDWnrg0i3HBFVD9gr".equals(val(r,1)))throw new IOException("DEV_only");}s="--resume".equals(args[0])?loadCorrelation(d):new RecoveryBackupDev.State();if("--start".equals(args[0])){s.p.setProperty("version",VERSION);s.p.setProperty("lpar","bb9YDWnrg0i3HBFVD9gr");String[]window=RecoveryBackupDev.window(c);s.p.setProperty("historyStart",window[0]);s.p.setProperty("historyEnd",window[1]);discoverCorrelationLibraries(c,s);RecoveryBackupDev.save(d,s);}
        // 60000000000 ns is a 60 s budget. Units not reached stay pending for a later --resume,
        // and a failed unit stops every loop.
        final RecoveryBackupDev.State fs=s;final Path fd=d;final Connection fc=c;long deadline=System.nanoTime()+60000000000L;boolean ok=true;int n=Integer.parseInt(s.p.getProperty("libraries"));for(int i=0;ok&&i<n&&System.nanoTime()<deadline;i++){int j=i;ok=run(s,d,"discovery"+i,()->tracked(fc,fs,"discovery"+j,()->discoverCorrelationSaveFiles(fc,fs,fs.p.getProperty("library."+j))));}
// The save file count is read on each pass because it grows as discovery units finish. History
// slice j spans from slice(start,j) to slice(start,j+1).
for(int i=0;ok&&i<n&&System.nanoTime()<deadline;i++){int j=i;ok=run(s,d,"objects"+i,()->tracked(fc,fs,"objects"+j,()->objectRows(fc,fd,"objects"+j,fs.p.getProperty("library."+j))));}for(int i=0;ok&&i<n&&System.nanoTime()<deadline;i++){int j=i;ok=run(s,d,"members"+i,()->tracked(fc,fs,"members"+j,()->memberRows(fc,fd,"members"+j,fs.p.getProperty("library."+j))));}for(int i=0;ok&&i<Integer.parseInt(s.p.getProperty("saveFiles","0"))&&System.nanoTime()<deadline;i++){int j=i;ok=run(s,d,"content"+i,()->tracked(fc,fs,"content"+j,()->contentRows(fc,fd,"content"+j,fs.p.getProperty("saveLibrary."+j),fs.p.getProperty("saveName."+j))));}for(int i=0;ok&&i<28&&System.nanoTime()<deadline;i++){int j=i;ok=run(s,d,"history"+i,()->tracked(fc,fs,"history"+j,()->historyRows(fc,fd,"history"+j,RecoveryBackupDev.slice(fs.p.getProperty("historyStart"),j),RecoveryBackupDev.slice(fs.p.getProperty("historyStart"),j+1))));}
// Exit code 3 marks a failed unit or a failed correlation. After an exception a summary is still
// written when state was loaded.
String out=summary(s,d);Files.write(d.resolve("summary.json"),Collections.singleton(out));if(!ok||out.contains("\"status\":\"FAILED\""))code=3;System.out.println("PMI_CORRELATION_READY:"+(code==0?"REVIEW_SUMMARY":"FAILED_UNIT_CHECKPOINTED"));}}}catch(Exception e){code=3;System.out.println("PMI_CORRELATION_STOP:"+RecoveryBackupDev.errorCode(e));if(s!=null&&d!=null)try{Files.write(d.resolve("summary.json"),Collections.singleton(summary(s,d)));}catch(Exception ignored){}}
if(code!=0)System.exit(code);}
}
