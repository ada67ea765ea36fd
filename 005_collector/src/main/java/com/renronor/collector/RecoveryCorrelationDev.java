/*
 * Collects object statistics, file member statistics, save-file contents and history-log messages
 * from a database connection into private binary unit files, then correlates them into a JSON
 * summary. Each unit goes through run(), which snapshots the shared Properties state, records a
 * Result under the unit key and saves the state; run() skips a key that RecoveryBackupDev.done
 * reports. Library discovery fills the library.N properties and save-file discovery the saveName.N
 * entries, and keys() derives the objects, members and content units from those counts. Only when
 * every listed unit is observed does summary() read the files back, index objects by key, fold
 * save-file copies into per-key candidates and bucket objects and members by recorded and
 * candidate save age.
 */
package com.renronor.collector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

/** Local DEV-only correlation pipeline over libraries, members, save files and history. */
public final class RecoveryCorrelationDev {
    /**
     * Cap on rows per unit file; queryRows, writeRows and readRows all enforce it, so a file that
     * was written also passes the read check.
     */
    static final int ROW_LIMIT = 200000;
    /**
     * Cap on entries in each correlation index (objects by key, save candidates, member keys);
     * exceeding it aborts the correlation with an IOException.
     */
    static final int INDEX_LIMIT = 500000;
    /**
     * Must equal the version property of a loaded state file, otherwise loadCorrelation rejects
     * it.
     */
    static final String VERSION = "021C1";
    /**
     * One record shared by every unit kind; fields a query does not fill stay empty strings rather
     * than null, which the isEmpty checks throughout rely on. History rows reuse type for the
     * message id and saved for its timestamp.
     */
    static final class Row {
        String library = "", name = "", type = "", member = "", asp = "", created = "", changed = "", saved = "", data = "";
        /**
         * NUL separators keep fields apart, so library "AB" with name "C" never collides with
         * library "A" and name "BC".
         */
        String key() { return library + '\0' + name + '\0' + type + '\0' + member + '\0' + asp; }
        /**
         * Leaves out ASP and member, so the same file in two ASPs gives one key; correlation uses
         * this to find names that are not unique.
         */
        String objectNameKey() { return library + '\0' + name + '\0' + "*FILE"; }
    }
    /**
     * Null columns become empty strings and padding is trimmed, so fixed-width names compare equal
     * to their short form.
     */
    static String val(ResultSet r, int c) throws SQLException { String v = r.getString(c); return v == null ? "" : v.trim(); }
    /**
     * Produces LocalDateTime ISO text, the form compare() parses back; a null timestamp becomes
     * empty.
     */
    static String stamp(ResultSet r, int c) throws SQLException { Timestamp v = r.getTimestamp(c); return v == null ? "" : v.toLocalDateTime().toString(); }
    /**
     * wasNull separates a real zero from SQL NULL, which getInt also reports as 0; NULL becomes
     * empty.
     */
    static String asp(ResultSet r, int c) throws SQLException { int v = r.getInt(c); return r.wasNull() ? "" : Integer.toString(v); }
    /**
     * Applied to object rows only: ASP "0" is recorded as "1", any other value passes through.
     */
    static String currentAsp(String v) { return "0".equals(v) ? "1" : v; }

    static Path rowsFile(Path d, String unit) {
        // Only the four data unit kinds with a numeric suffix map to a file, e.g. "objects3" gives
        // private-objects3.bin; "discovery0" or a name with path characters throws before a path
        // is built.
        if (!unit.matches("(objects|members|content|history)[0-9]+")) throw new IllegalArgumentException("invalid_unit");
        return d.resolve("private-" + unit + ".bin");
    }
    static void field(DataOutputStream o, String v) throws IOException { o.writeUTF(v); }
    /**
     * Writes a temporary file in the same directory and renames it over the target, so readers see
     * the old file or the complete new one; after a failure the finally removes the partial temp
     * file.
     */
    static void writeRows(Path d, String unit, List<Row> rows) throws Exception {
        // Checked before writing so the header count never exceeds what readRows accepts.
        if (rows.size() > ROW_LIMIT) throw new IOException("row_limit");
        Path tmp=Files.createTempFile(d,"private-rows-",".part");
        // Owner read/write only, set before any row data is written.
        try{Files.setPosixFilePermissions(tmp,PosixFilePermissions.fromString("rw-------"));
            // Layout: format marker, row count, then nine modified-UTF strings per row in the
            // order readRows mirrors; writeUTF throws if one string encodes to more than 65535
            // bytes.
            try(DataOutputStream o=new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))){o.writeInt(21011);o.writeInt(rows.size());for(Row r:rows){field(o,r.library);field(o,r.name);field(o,r.type);field(o,r.member);field(o,r.asp);field(o,r.created);field(o,r.changed);field(o,r.saved);field(o,r.data);}}
            // Forces the bytes to disk before the rename so a crash cannot leave a renamed but
            // incomplete file.
            try(FileChannel c=FileChannel.open(tmp,StandardOpenOption.WRITE)){c.force(true);}
            // ATOMIC_MOVE needs source and target on the same file store, which is why the temp
            // file is created in d.
            Files.move(tmp,rowsFile(d,unit),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
        }finally{Files.deleteIfExists(tmp);}}
    static List<Row> readRows(Path d, String unit) throws Exception {
        // Refuses symbolic links and files over 100 MB before opening.
        Path f=rowsFile(d,unit); if(Files.isSymbolicLink(f)||Files.size(f)>100_000_000L) throw new IOException("invalid_rows"); List<Row> rows=new ArrayList<>();
        // Rejects a wrong marker, a count outside 0..ROW_LIMIT, a short file (readUTF then throws
        // EOFException) and any byte after the last row.
        try(DataInputStream o=new DataInputStream(new BufferedInputStream(Files.newInputStream(f)))){if(o.readInt()!=21011)throw new IOException("invalid_rows");int n=o.readInt();if(n<0||n>ROW_LIMIT)throw new IOException("row_limit");for(int i=0;i<n;i++){Row r=new Row();r.library=o.readUTF();r.name=o.readUTF();r.type=o.readUTF();r.member=o.readUTF();r.asp=o.readUTF();r.created=o.readUTF();r.changed=o.readUTF();r.saved=o.readUTF();r.data=o.readUTF();rows.add(r);}if(o.read()!=-1)throw new IOException("invalid_rows");}return rows;}
    /**
     * SQLState 75002 marks a limit breach; 75001 elsewhere marks unexpected or warned results.
     */
    static void add(List<Row> rows, Row r) throws SQLException { if(rows.size()>=ROW_LIMIT) throw new SQLException("row_limit","75002"); rows.add(r); }

    /**
     * Runs one parameterised query, maps its columns by unit prefix, and writes the unit file only
     * when the whole result was read without warnings or overflow.
     */
    static RecoveryBackupDev.Result queryRows(Connection c,Path d,String unit,String sql,String...args) throws Exception {
        List<Row> rows=new ArrayList<>();boolean over=false;
        // A JDBC query timeout of 0 means no time limit; args bind in order to the ? markers.
        try(PreparedStatement ps=c.prepareStatement(sql)){ps.setQueryTimeout(0);for(int i=0;i<args.length;i++)ps.setString(i+1,args[i]);
            try(ResultSet r=ps.executeQuery()){while(r.next()){Row row=new Row();
                // Column positions follow each SELECT below: objects 7 columns, members 5, content
                // 7, history 2; the final else takes the history units.
                if(unit.startsWith("objects")){row.library=val(r,1);row.name=val(r,2);row.type=val(r,3);row.asp=currentAsp(asp(r,4));row.created=stamp(r,5);row.changed=stamp(r,6);row.saved=stamp(r,7);}
                else if(unit.startsWith("members")){row.library=val(r,1);row.name=val(r,2);row.type="*FILE";row.member=val(r,3);row.changed=stamp(r,4);row.saved=stamp(r,5);}
                else if(unit.startsWith("content")){row.library=val(r,1);row.name=val(r,2);row.type=val(r,3);row.member=val(r,4);row.asp=asp(r,5);row.saved=stamp(r,6);row.data=val(r,7);} 
                else {row.type=val(r,1);row.saved=stamp(r,2);} 
                // Past the limit rows are still consumed but dropped, and the overflow is raised
                // only after the statement closes; any warning on the result set fails the unit.
                if(rows.size()>=ROW_LIMIT)over=true;else add(rows,row);} if(r.getWarnings()!=null)throw new SQLException("rows_warning","75001");}
            if(ps.getWarnings()!=null)throw new SQLException("query_warning","75001");}
        // No file is written when the limit was hit, so a file from an earlier write stays as it
        // was.
        if(over)throw new SQLException("row_limit","75002");
        writeRows(d,unit,rows);return new RecoveryBackupDev.Result("OBSERVED","NONE",rows.size());}
    /**
     * Stores libraries in name order as library.0, library.1 and so on with their count in
     * libraries; these indices number the discovery, objects and members units.
     */
    static void discoverCorrelationLibraries(Connection c,RecoveryBackupDev.State s)throws Exception{
        List<String> values=new ArrayList<>();boolean over=false;
        try(PreparedStatement ps=c.prepareStatement("SELECT OBJNAME FROM TABLE(QSYS2.OBJECT_STATISTICS('*ALLUSR','*LIB')) O ORDER BY OBJNAME")){ps.setQueryTimeout(0);
            // An empty name fails the whole discovery; more than 10000 libraries or an empty list
            // fail it after the loop.
            try(ResultSet r=ps.executeQuery()){while(r.next()){String v=val(r,1);if(v.isEmpty())throw new SQLException("invalid_scope","75001");if(values.size()>=10000)over=true;else values.add(v);}if(r.getWarnings()!=null)throw new SQLException("scope_warning","75001");}
            if(ps.getWarnings()!=null)throw new SQLException("scope_warning","75001");}
        if(over)throw new SQLException("scope_limit","75002");if(values.isEmpty())throw new SQLException("unknown_scope","75001");
        // Properties are written only after every check has passed.
        for(int i=0;i<values.size();i++)s.p.setProperty("library."+i,values.get(i));s.p.setProperty("libraries",Integer.toString(values.size()));}
    /**
     * Appends this library's save files after those already recorded, so calling it per library
     * numbers them across the whole scope.
     */
    static RecoveryBackupDev.Result discoverCorrelationSaveFiles(Connection c,RecoveryBackupDev.State s,String lib)throws Exception{
        // Without the view and both columns the unit is marked unsupported instead of failing.
        if(!RecoveryBackupDev.has(c,"SAVE_FILE_INFO","SAVE_FILE","SAVE_FILE_LIBRARY"))return new RecoveryBackupDev.Result("UNSUPPORTED","MISSING_CAPABILITY");
        // LinkedHashSet keeps query order and drops repeats.
        Set<String> found=new LinkedHashSet<>();boolean over=false;
        try(PreparedStatement ps=c.prepareStatement("SELECT SAVE_FILE FROM QSYS2.SAVE_FILE_INFO WHERE SAVE_FILE_LIBRARY=? ORDER BY SAVE_FILE")){ps.setQueryTimeout(0);ps.setString(1,lib);
            // Names must be 1 to 10 characters; more than 5000 in one library is a limit breach.
            try(ResultSet r=ps.executeQuery()){while(r.next()){String v=val(r,1);if(v.isEmpty()||v.length()>10)throw new SQLException("invalid_name","75001");if(found.size()>=5000)over=true;else found.add(v);}if(r.getWarnings()!=null)throw new SQLException("scope_warning","75001");}
            if(ps.getWarnings()!=null)throw new SQLException("scope_warning","75001");}
        // Example: with saveFiles=3 and two files found, entries 3 and 4 are written and saveFiles
        // becomes 5; the total may not pass 50000.
        int n=Integer.parseInt(s.p.getProperty("saveFiles","0"));if(over||n+found.size()>50000)throw new SQLException("scope_limit","75002");
        for(String v:found){s.p.setProperty("saveName."+n,v);s.p.setProperty("saveLibrary."+n,lib);n++;}
        s.p.setProperty("saveFiles",Integer.toString(n));return new RecoveryBackupDev.Result("OBSERVED","NONE",found.size());}
    /**
     * Every object in the library, of any type; the library name binds the first table-function
     * argument.
     */
    static RecoveryBackupDev.Result objectRows(Connection c,Path d,String u,String lib)throws Exception{
        return queryRows(c,d,u,"SELECT OBJLIB,OBJNAME,OBJTYPE,IASP_NUMBER,OBJCREATED,CHANGE_TIMESTAMP,SAVE_TIMESTAMP FROM TABLE(QSYS2.OBJECT_STATISTICS(?,'*ALL')) O",lib);}
    /**
     * Member statistics need the catalog view and all five columns; otherwise the unit is
     * unsupported.
     */
    static RecoveryBackupDev.Result memberRows(Connection c,Path d,String u,String lib)throws Exception{if(!RecoveryBackupDev.has(c,"SYSMEMBERSTAT","SYSTEM_TABLE_SCHEMA","SYSTEM_TABLE_NAME","SYSTEM_TABLE_MEMBER","LAST_CHANGE_TIMESTAMP","LAST_SAVE_TIMESTAMP"))return new RecoveryBackupDev.Result("UNSUPPORTED","MISSING_CAPABILITY");
        return queryRows(c,d,u,"SELECT SYSTEM_TABLE_SCHEMA,SYSTEM_TABLE_NAME,SYSTEM_TABLE_MEMBER,LAST_CHANGE_TIMESTAMP,LAST_SAVE_TIMESTAMP FROM QSYS2.SYSMEMBERSTAT WHERE SYSTEM_TABLE_SCHEMA=?",lib);}
    /**
     * Reads the object list stored inside one save file; IGNORE_ERRORS 'NO' makes read problems
     * surface as SQL errors.
     */
    static RecoveryBackupDev.Result contentRows(Connection c,Path d,String u,String lib,String save)throws Exception{
        return queryRows(c,d,u,"SELECT LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,MEMBER_NAME,IASP_NUMBER,SAVE_TIMESTAMP,DATA_SAVED FROM TABLE(QSYS2.SAVE_FILE_OBJECTS(SAVE_FILE=>?,SAVE_FILE_LIBRARY=>?,DETAILED_INFO=>'FILE',IGNORE_ERRORS=>'NO')) S",save,lib);}
    static RecoveryBackupDev.Result historyRows(Connection c,Path d,String unit,String s,String e)throws Exception{
        // Message ids from RecoveryBackupDev.IDS are inlined as quoted literals; the times bind as
        // parameters.
        StringJoiner ids=new StringJoiner(",");for(String id:RecoveryBackupDev.IDS)ids.add("'"+id+"'");
        // The bounds go both to the table function and to the WHERE clause, giving a half-open
        // window start <= t < end.
        return queryRows(c,d,unit,"SELECT MESSAGE_ID,MESSAGE_TIMESTAMP FROM TABLE(QSYS2.HISTORY_LOG_INFO(START_TIME=>CAST(? AS TIMESTAMP),END_TIME=>CAST(? AS TIMESTAMP))) H WHERE MESSAGE_TIMESTAMP>=CAST(? AS TIMESTAMP) AND MESSAGE_TIMESTAMP<CAST(? AS TIMESTAMP) AND MESSAGE_ID IN ("+ids+")",s,e,s,e);}
    /**
     * Both arguments must be ISO local date-times; empty text throws, so callers check isEmpty
     * first.
     */
    static int compare(String a,String b){return LocalDateTime.parse(a).compareTo(LocalDateTime.parse(b));}
    /**
     * Buckets: 3 no change time, 0 never saved, 1 saved before the last change, 2 saved at or
     * after it. Example: changed at 10:00 and saved at 09:00 gives 1; saved at 10:00 gives 2.
     */
    static int metadata(Row r){if(r.changed.isEmpty())return 3;if(r.saved.isEmpty())return 0;return compare(r.saved,r.changed)>=0?2:1;}
    /**
     * latest holds the newest usable save time, uncertain marks a copy that could not be judged,
     * copies counts every matching content row.
     */
    static final class Candidate{String latest="";boolean uncertain;long copies;}
    interface Reader{RecoveryBackupDev.Result read()throws Exception;}
    /**
     * Folds one save-file content row into the candidate for its key, but only when the object it
     * describes is in the object index.
     */
    static void insert(Map<String,Candidate>out,Row src,Map<String,Row>objects)throws Exception{
        // The lookup key leaves member empty, so member rows match their owning file object.
        Row key=new Row();key.library=src.library;key.name=src.name;key.type=src.type;key.asp=src.asp;Row object=objects.get(key.key());if(object==null)return;
        Candidate item=out.get(src.key());if(item==null){if(out.size()>=INDEX_LIMIT)throw new IOException("index_limit");item=new Candidate();out.put(src.key(),item);}item.copies++;
        // A copy without confirmed data, a save time, an object creation time or an ASP makes the
        // candidate uncertain but sets no date.
        if(!"YES".equals(src.data)||src.saved.isEmpty()||object.created.isEmpty()||src.asp.isEmpty()){item.uncertain=true;return;}
        // A save older than the object's creation is counted but not used; otherwise latest keeps
        // the maximum.
        if(compare(src.saved,object.created)<0)return;if(item.latest.isEmpty()||compare(src.saved,item.latest)>0)item.latest=src.saved;}
    /**
     * Same scale as metadata but from save-file copies: 3 for missing change time or ASP, 0 for no
     * copy, 2 or 1 for the newest usable copy at/after or before the change; with no usable copy,
     * 3 if any copy was uncertain, else 0.
     */
    static int candidate(Row r,Candidate item){if(r.changed.isEmpty()||r.asp.isEmpty())return 3;if(item==null)return 0;if(!item.latest.isEmpty())return compare(item.latest,r.changed)>=0?2:1;return item.uncertain?3:0;}
    /**
     * A missing result counts as not observed.
     */
    static boolean observed(RecoveryBackupDev.State s,String u){RecoveryBackupDev.Result r=RecoveryBackupDev.get(s,u);return r!=null&&"OBSERVED".equals(r.status);}
    /**
     * Order: per library discovery, objects, members; then one content unit per save file; then 28
     * history slices.
     */
    static List<String> keys(RecoveryBackupDev.State s){List<String>r=new ArrayList<>();int n=Integer.parseInt(s.p.getProperty("libraries","0"));for(int i=0;i<n;i++){r.add("discovery"+i);r.add("objects"+i);r.add("members"+i);}int f=Integer.parseInt(s.p.getProperty("saveFiles","0"));
        for(int i=0;i<f;i++)r.add("content"+i);for(int i=0;i<28;i++)r.add("history"+i);return r;}
    /**
     * With no libraries recorded the scope is never complete, even though the history keys alone
     * might all be observed.
     */
    static boolean complete(RecoveryBackupDev.State s){if(Integer.parseInt(s.p.getProperty("libraries","0"))<1)return false;for(String k:keys(s))if(!observed(s,k))return false;return true;}
    static String array(long[]v){StringJoiner j=new StringJoiner(",","[","]");for(long x:v)j.add(Long.toString(x));return j.toString();}
    /**
     * Runs only on a complete scope and reads the unit files rather than the properties.
     */
    static String correlation(RecoveryBackupDev.State s,Path d)throws Exception{
        // objects indexes every object by full key; names holds *FILE objects by name key, and
        // duplicateNames collects names seen more than once.
        Map<String,Row>objects=new HashMap<>();Map<String,Row>names=new HashMap<>();Set<String>duplicateNames=new HashSet<>();int n=Integer.parseInt(s.p.getProperty("libraries","0"));
        // A repeated full key or an index overflow aborts.
        for(int i=0;i<n;i++)for(Row r:readRows(d,"objects"+i)){if(objects.size()>=INDEX_LIMIT||objects.put(r.key(),r)!=null)throw new IOException("duplicate_or_limit");if("*FILE".equals(r.type)){String name=r.objectNameKey();if(names.put(name,r)!=null)duplicateNames.add(name);}}
        Map<String,Candidate>candidates=new HashMap<>();long saved=0,copies=0;int f=Integer.parseInt(s.p.getProperty("saveFiles","0"));
        // saved counts all content rows and copies those whose DATA_SAVED is not YES.
        for(int i=0;i<f;i++)for(Row r:readRows(d,"content"+i)){saved++;if(!"YES".equals(r.data))copies++;insert(candidates,r,objects);
            // A member row is entered again with member cleared, so the file object itself also
            // gets the copy as a candidate.
            if(!r.member.isEmpty()){Row obj=new Row();obj.library=r.library;obj.name=r.name;obj.type=r.type;obj.asp=r.asp;obj.saved=r.saved;obj.data=r.data;insert(candidates,obj,objects);}}
        // Four buckets each: om and mm from recorded save times, oc and mc from save-file
        // candidates.
        long[]om=new long[4],oc=new long[4],mm=new long[4],mc=new long[4];for(Row r:objects.values()){om[metadata(r)]++;oc[candidate(r,candidates.get(r.key()))]++;}
        // Members take the ASP of their file only when that name is unique across ASPs. Otherwise
        // the ASP stays blank and the member falls into bucket 3; its copies in the other ASPs then
        // share its key, which fails only for a unique name.
        Set<String>members=new HashSet<>();for(int i=0;i<n;i++)for(Row r:readRows(d,"members"+i)){String k=r.objectNameKey();Row o=names.get(k);if(o!=null&&!duplicateNames.contains(k))r.asp=o.asp;if(members.size()>=INDEX_LIMIT||!members.add(r.key())&&!duplicateNames.contains(k))throw new IOException("duplicate_or_limit");mm[metadata(r)]++;mc[candidate(r,candidates.get(r.key()))]++;}
        return "{\"status\":\"CANDIDATES_ONLY\",\"objects\":{\"recordedSave\":"+array(om)+",\"saveFileCandidates\":"+array(oc)+"},\"members\":{\"recordedSave\":"+array(mm)+",\"saveFileCandidates\":"+array(mc)+"},\"savedContentRows\":"+saved+",\"rowsWithoutConfirmedDataSaved\":"+copies+"}";}
    /**
     * Counts history events per message id and per local weekday-hour, over observed slices only.
     */
    static String historySummary(RecoveryBackupDev.State s,Path d)throws Exception{
        long[]slots=new long[168],counts=new long[RecoveryBackupDev.IDS.length];int observed=0;
        // Example: a message on a Wednesday at 14:30 lands in slot (3-1)*24+14 = 62; an id outside
        // IDS or a blank time throws.
        for(int i=0;i<28;i++){if(!observed(s,"history"+i))continue;observed++;for(Row r:readRows(d,"history"+i)){int idx=Arrays.asList(RecoveryBackupDev.IDS).indexOf(r.type);if(idx<0||r.saved.isEmpty())throw new IOException("invalid_history");LocalDateTime t=LocalDateTime.parse(r.saved);slots[(t.getDayOfWeek().getValue()-1)*24+t.getHour()]++;counts[idx]++;}}
        return "{\"observedSlices\":"+observed+",\"plannedSlices\":28,\"eventCounts\":"+array(counts)+",\"weekdayHourCounts\":"+array(slots)+",\"clock\":\"SYSTEM_LOCAL\",\"cycleConfirmation\":\"NOT_ESTABLISHED\"}";}
    /**
     * Trailing digits are stripped, so "content12" reports stage "content".
     */
    static String errors(RecoveryBackupDev.State s){StringJoiner j=new StringJoiner(",","[","]");for(String k:keys(s)){RecoveryBackupDev.Result r=RecoveryBackupDev.get(s,k);if(r!=null&&!"OBSERVED".equals(r.status))j.add("{\"stage\":\""+k.replaceAll("[0-9]+$","")+"\",\"status\":\""+r.status+"\",\"code\":\""+r.code+"\"}");}return j.toString();}
    /**
     * Statuses other than the three known ones count as failed.
     */
    static String summary(RecoveryBackupDev.State s,Path d)throws Exception{int pending=0,failed=0,unsupported=0,observed=0;for(String k:keys(s)){RecoveryBackupDev.Result r=RecoveryBackupDev.get(s,k);if(r==null)pending++;else if("FAILED".equals(r.status))failed++;else if("UNSUPPORTED".equals(r.status))unsupported++;else if("OBSERVED".equals(r.status))observed++;else failed++;}
        // Correlation runs only when complete; an exception from it becomes a FAILED object so the
        // summary is still produced.
        String correlation="{\"status\":\"PENDING_SCOPE_COMPLETION\"}";if(complete(s))try{correlation=correlation(s,d);}catch(Exception e){correlation="{\"status\":\"FAILED\",\"code\":\""+RecoveryBackupDev.errorCode(e)+"\"}";}
        // Coverage is SCOPED_OBSERVATIONS_FINISHED only when nothing is pending, failed or
        // unsupported and the correlation text has no FAILED status.
        return "{\"schemaVersion\":1,\"mode\":\"DEV_LOCAL_CORRELATION\",\"coverage\":\""+((pending==0&&failed==0&&unsupported==0&&!correlation.contains("\"status\":\"FAILED\""))?"SCOPED_OBSERVATIONS_FINISHED":"PARTIAL")+
            "\",\"plannedLibraries\":"+s.p.getProperty("libraries","0")+",\"plannedSaveFiles\":"+s.p.getProperty("saveFiles","0")+",\"units\":{\"observed\":"+observed+",\"pending\":"+pending+",\"failed\":"+failed+",\"unsupported\":"+unsupported+"},\"errors\":"+errors(s)+
            ",\"authorityCoverage\":\"UNVERIFIED\",\"saveOriginVerified\":false,\"automaticScanEligible\":false,\"scope\":\"ALLUSR_CURRENT_ASP_GROUP_AND_INSPECTED_SAVE_FILES\",\"observationWindow\":"+observationWindow(s)+",\"correlation\":"+correlation+
            ",\"history\":"+historySummary(s,d)+",\"ifsCoverage\":\"PRIOR_DIRECT_OBSERVATION_ONLY_NOT_RESCANNED\",\"securityCoverage\":\"NOT_ASSESSED\",\"configurationCoverage\":\"NOT_ASSESSED\",\"journalChainCoverage\":\"NOT_ASSESSED\"}";}
    /**
     * Rejects a symlinked or oversized state file, a version or lpar value that does not match,
     * and counts outside 1..10000 libraries or 0..50000 save files; then reads back every observed
     * data unit so a damaged file fails here rather than in the summary.
     */
    static RecoveryBackupDev.State loadCorrelation(Path d)throws Exception{Path f=d.resolve("private-state.properties");if(Files.isSymbolicLink(f)||Files.size(f)>1000000L)throw new IOException("invalid_state");RecoveryBackupDev.State s=new RecoveryBackupDev.State();try(InputStream i=Files.newInputStream(f)){s.p.load(i);}if(!VERSION.equals(s.p.getProperty("version"))||!"bb9YDWnrg0i3HBFVD9gr".equals(s.p.getProperty("lpar")))throw new IOException("invalid_state");int n=Integer.parseInt(s.p.getProperty("libraries","0")),f2=Integer.parseInt(s.p.getProperty("saveFiles","0"));if(n<1||n>10000||f2<0||f2>50000)throw new IOException("invalid_state");for(String k:keys(s))if(observed(s,k)&&!k.startsWith("discovery"))readRows(d,k);return s;}
    /**
     * Takes the time from the database server, not the JVM, so unit stamps share the clock of the
     * observed data.
     */
    static String clock(Connection c)throws SQLException{try(PreparedStatement ps=c.prepareStatement("SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1");ResultSet r=ps.executeQuery()){if(!r.next()||r.getTimestamp(1)==null)throw new SQLException("missing_clock","75001");return r.getTimestamp(1).toLocalDateTime().toString();}}
    /**
     * If read throws, started stays set and finished is not written; run then restores the earlier
     * properties.
     */
    static RecoveryBackupDev.Result tracked(Connection c,RecoveryBackupDev.State s,String key,Reader r)throws Exception{s.p.setProperty(key+".started",clock(c));RecoveryBackupDev.Result result=r.read();s.p.setProperty(key+".finished",clock(c));return result;}
    /**
     * Earliest start and latest finish over all units; each stamp is parsed first so malformed
     * text throws.
     */
    static String observationWindow(RecoveryBackupDev.State s){String start="",end="";for(String k:keys(s)){String a=s.p.getProperty(k+".started",""),b=s.p.getProperty(k+".finished","");if(!a.isEmpty()){LocalDateTime.parse(a);if(start.isEmpty()||compare(a,start)<0)start=a;}if(!b.isEmpty()){LocalDateTime.parse(b);if(end.isEmpty()||compare(b,end)>0)end=b;}}
        return "{\"clock\":\"SYSTEM_LOCAL\",\"started\":\""+start+"\",\"lastFinished\":\""+end+"\",\"coherentPointInTimeSnapshot\":false}";}
    /**
     * Properties are copied first; a thrown exception or a FAILED result restores that copy,
     * discarding partial writes such as new saveName entries, before the result is recorded and
     * the state saved.
     */
    static boolean run(RecoveryBackupDev.State s,Path d,String key,Reader reader)throws Exception{if(RecoveryBackupDev.done(s,key))return true;long started=System.nanoTime();Properties before=new Properties();before.putAll(s.p);RecoveryBackupDev.Result result;try{result=reader.read();}catch(Exception e){s.p=before;result=RecoveryBackupDev.failed(e);}if("FAILED".equals(result.status))s.p=before;RecoveryBackupDev.put(s,key,result);RecoveryBackupDev.save(d,s);
        // Returns false only for FAILED, so an UNSUPPORTED unit still reports success.
        System.out.println("PMI_CORRELATION_UNIT:"+result.status+":elapsedMs="+((System.nanoTime()-started)/1000000));return !"FAILED".equals(result.status);}
}
