/*
 * Records save-file discovery and query results into a capture's property state, and resumes a
 * capture held for review when its only failure is one known discovery warning code. discover and
 * queryRows run one prepared query each, fold the chained JDBC warnings into a Warnings tally, and
 * report OBSERVED or WARNING results. correlationUnit and qualifySummary read those results back
 * when a unit is scheduled or a JSON summary is finalized. resumeIfMatching checks the capture
 * directory, keeps first-time evidence copies, then removes the failed discovery entry, deletes
 * the review marker and saves the daily phase, in that order.
 */
package com.renronor.collector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Private atomic mechanics for continuity-scoped invalid-state recovery. */
final class RecoveryWarningPatch {
    /**
     * Matches a quoted library/name pair of system names after "SAVE FILE" in a warning message,
     * capturing both parts.
     */
    private static final Pattern QUALIFIED_SAVF=Pattern.compile("SAVE FILE ['\\\"]([A-Z@#$][A-Z@#$0-9_.]{0,9})/([A-Z@#$][A-Z@#$0-9_.]{0,9})['\\\"]",Pattern.CASE_INSENSITIVE);
    /**
     * Only status keys of the form discoveryN with one to five digits are accepted as the known
     * failure.
     */
    private static final Pattern DISCOVERY_KEY=Pattern.compile("discovery([0-9]{1,5})\\.status");
    /**
     * The single result code that lets a failed discovery be resumed.
     */
    private static final String CODE="75001:0";

    /**
     * Accumulates a JDBC warning chain; code keeps the SQLState and vendor code of the last
     * warning with a five-character state.
     */
    private static final class Warnings{boolean present;String code="SQL_WARNING";String firstSave="";int total;
        /**
         * Walks at most 128 chained warnings in total across calls. For example, state 01000 with
         * vendor code 123 sets code to "01000:123"; only the first message containing a qualified
         * save file fills firstSave.
         */
        void add(SQLWarning w){for(SQLWarning c=w;c!=null&&total<128;c=c.getNextWarning()){total++;present=true;String state=c.getSQLState();int vendor=c.getErrorCode();if(state!=null&&state.matches("[A-Za-z0-9]{5}"))code=state+":"+vendor;String text=c.getMessage();if(text!=null&&firstSave.isEmpty()){Matcher m=QUALIFIED_SAVF.matcher(text);if(m.find())firstSave=m.group(1)+"/"+m.group(2);}}}
    }

    /**
     * Returns UNSUPPORTED when the catalog lacks the save-file columns. An invalid library name
     * throws rather than reaching the query.
     */
    static RecoveryBackupDev.Result discover(Connection c,RecoveryBackupDev.State s,String library)throws Exception{if(!RecoveryBackupDev.has(c,"SAVE_FILE_INFO","SAVE_FILE","SAVE_FILE_LIBRARY"))return new RecoveryBackupDev.Result("UNSUPPORTED","MISSING_CAPABILITY");if(library==null||!library.toUpperCase(Locale.ROOT).matches("[A-Z@#$][A-Z@#$0-9_.]{0,9}"))throw new SQLException("invalid_scope","75001");
        // A timeout of 0 means no JDBC time limit. An empty or over-long name aborts the whole
        // call, and past 5000 distinct names reading continues but only sets limit.
        Set<String>files=new LinkedHashSet<>();boolean limit=false;Warnings warnings=new Warnings();String sql="SELECT SAVE_FILE FROM QSYS2.SAVE_FILE_INFO WHERE SAVE_FILE_LIBRARY=? ORDER BY SAVE_FILE";try(PreparedStatement w=c.prepareStatement(sql)){w.setQueryTimeout(0);w.setString(1,library);try(ResultSet r=w.executeQuery()){while(r.next()){String f=RecoveryCorrelationDev.val(r,1);if(f.isEmpty()||f.length()>10)throw new SQLException("invalid_name","75001");if(files.size()>=5000)limit=true;else files.add(f);}warnings.add(r.getWarnings());}warnings.add(w.getWarnings());}
        // Entries are appended after the stored saveFiles count, and nothing is written if the
        // limit was hit. For example, 49000 stored plus 1200 new exceeds 50000 and throws
        // scope_limit.
        int n=Integer.parseInt(s.p.getProperty("saveFiles","0"));if(limit||n+files.size()>50000)throw new SQLException("scope_limit","75002");for(String f:files){s.p.setProperty("saveName."+n,f);s.p.setProperty("saveLibrary."+n,library);n++;}s.p.setProperty("saveFiles",Integer.toString(n));if(warnings.present){String p="warning."+library+".";s.p.setProperty(p+"source","QSYS2.SAVE_FILE_INFO");s.p.setProperty(p+"code",warnings.code);s.p.setProperty(p+"count",Integer.toString(warnings.total));if(!warnings.firstSave.isEmpty())s.p.setProperty(p+"firstSaveFile",warnings.firstSave);System.out.println("PMI_RECOVERY_METADATA_WARNING:service=SAVE_FILE_INFO:code="+warnings.code+":count="+warnings.total);}return new RecoveryBackupDev.Result(warnings.present?"WARNING":"OBSERVED",warnings.present?warnings.code:"NONE",files.size());
    }

    /**
     * The kind prefix chooses the column mapping: objects reads seven columns, members five with
     * type fixed to *FILE, content seven, and any other kind only type and saved stamp.
     */
    static RecoveryBackupDev.Result queryRows(Connection c,Path shard,String kind,String sql,String... params)throws Exception{List<RecoveryCorrelationDev.Row>rows=new ArrayList<>();boolean limit=false;Warnings warnings=new Warnings();try(PreparedStatement w=c.prepareStatement(sql)){w.setQueryTimeout(0);for(int i=0;i<params.length;i++)w.setString(i+1,params[i]);try(ResultSet r=w.executeQuery()){while(r.next()){RecoveryCorrelationDev.Row row=new RecoveryCorrelationDev.Row();if(kind.startsWith("objects")){row.library=RecoveryCorrelationDev.val(r,1);row.name=RecoveryCorrelationDev.val(r,2);row.type=RecoveryCorrelationDev.val(r,3);row.asp=RecoveryCorrelationDev.currentAsp(RecoveryCorrelationDev.asp(r,4));row.created=RecoveryCorrelationDev.stamp(r,5);row.changed=RecoveryCorrelationDev.stamp(r,6);row.saved=RecoveryCorrelationDev.stamp(r,7);}else if(kind.startsWith("members")){row.library=RecoveryCorrelationDev.val(r,1);row.name=RecoveryCorrelationDev.val(r,2);row.type="*FILE";row.member=RecoveryCorrelationDev.val(r,3);row.changed=RecoveryCorrelationDev.stamp(r,4);row.saved=RecoveryCorrelationDev.stamp(r,5);}else if(kind.startsWith("content")){row.library=RecoveryCorrelationDev.val(r,1);row.name=RecoveryCorrelationDev.val(r,2);row.type=RecoveryCorrelationDev.val(r,3);row.member=RecoveryCorrelationDev.val(r,4);row.asp=RecoveryCorrelationDev.asp(r,5);row.saved=RecoveryCorrelationDev.stamp(r,6);row.data=RecoveryCorrelationDev.val(r,7);}else{row.type=RecoveryCorrelationDev.val(r,1);row.saved=RecoveryCorrelationDev.stamp(r,2);}if(rows.size()>=RecoveryCorrelationDev.ROW_LIMIT)limit=true;else RecoveryCorrelationDev.add(rows,row);}warnings.add(r.getWarnings());}warnings.add(w.getWarnings());}
        // The row limit is checked before writing, so no partial shard is produced. The logged
        // unit drops trailing digits, turning "objects12" into "objects".
        if(limit)throw new SQLException("row_limit","75002");RecoveryCorrelationDev.writeRows(shard,kind,rows);if(warnings.present)System.out.println("PMI_RECOVERY_METADATA_WARNING:unit="+kind.replaceAll("[0-9]+$","")+":code="+warnings.code+":count="+warnings.total);return new RecoveryBackupDev.Result(warnings.present?"WARNING":"OBSERVED",warnings.present?warnings.code:"NONE",rows.size());
    }

    /**
     * Always throws, so content inspection never runs.
     */
    static RecoveryBackupDev.Result contentRows(Connection c,Path shard,String unitKey,String sql,String targetPath)throws Exception{throw new UnsupportedOperationException("SAVF_CONTENT_INSPECTION_DISABLED");
    }

    /**
     * A unit counts as done only with status OBSERVED or WARNING; a missing result or any other
     * status is false.
     */
    static boolean observed(RecoveryBackupDev.State s,String k){RecoveryBackupDev.Result r=RecoveryBackupDev.get(s,k);return r!=null&&("OBSERVED".equals(r.status)||"WARNING".equals(r.status));}
    /**
     * A unit already recorded is skipped when observed but stops the capture otherwise. A new unit
     * needs remaining budget, and it stops unless the run succeeds and leaves an observed result.
     */
    static void correlationUnit(Connection c,RecoveryBackupDev.State s,Path il,String k,RecoveryCapture.Budget b,RecoveryCorrelationDev.Reader r)throws Exception{if(RecoveryBackupDev.get(s,k)!=null){if(!observed(s,k))throw new RecoveryCapture.Stop("DOMAIN_REVIEW_REQUIRED");return;}if(!b.available())throw new RecoveryCapture.Stop("WINDOW_FINISHED");if(RecoveryCorrelationDev.run(s,il,k,()->RecoveryCorrelationDev.tracked(c,s,k,r))&&observed(s,k))return;throw new RecoveryCapture.Stop("DOMAIN_REVIEW_REQUIRED");}

    /**
     * The input summary must count warnings as failures. With 1 failed and 2 warnings, "failed":3,
     * becomes "failed":1,"warnings":2, and finished coverage becomes PARTIAL_WARNING. Without
     * warnings it is returned unchanged.
     */
    static String qualifySummary(String summary,RecoveryBackupDev.State s){int w=0,f=0;for(String k:RecoveryCorrelationDev.keys(s)){RecoveryBackupDev.Result r=RecoveryBackupDev.get(s,k);if(r==null)continue;if("WARNING".equals(r.status))w++;else if("FAILED".equals(r.status))f++;}if(w==0)return summary;String old="\"failed\":"+(f+w)+",";if(!summary.contains(old))throw new IllegalStateException("summary_shape_mismatch");String out=summary.replace(old,"\"failed\":"+f+",\"warnings\":"+w+",");if(out.contains("\"coverage\":\"SCOPED_OBSERVATIONS_FINISHED\""))out=out.replace("\"coverage\":\"SCOPED_OBSERVATIONS_FINISHED\"","\"coverage\":\"PARTIAL_WARNING\"");return out;}

    /**
     * True only for a regular file that is not a symbolic link.
     */
    private static boolean ordinary(Path p)throws IOException{return Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)&&!Files.isSymbolicLink(p);}
    /**
     * An existing evidence file is kept, never overwritten. The copy goes to a temp file in the
     * evidence directory with owner-only permissions, then moves atomically, and the finally
     * clause removes the temp file if the move did not happen.
     */
    private static void evidenceCopy(Path source,Path evidence)throws Exception{if(Files.exists(evidence,LinkOption.NOFOLLOW_LINKS)){if(!ordinary(evidence))throw new IOException("recovery_evidence_invalid");return;}if(!ordinary(source))throw new IOException("recovery_evidence_absent");Path t=Files.createTempFile(evidence.getParent(),"private-0368-",".part");try{Files.setPosixFilePermissions(t, PosixFilePermissions.fromString("rw-------"));Files.copy(source,t,StandardCopyOption.REPLACE_EXISTING);Files.setPosixFilePermissions(t, PosixFilePermissions.fromString("rw-------"));Files.move(t,evidence,StandardCopyOption.ATOMIC_MOVE);}finally{Files.deleteIfExists(t);}}

    /** Resumes the same capture when its only failure is the known discovery warning. */
    static void resumeIfMatching(Path base,DailyRecovery.State daily)throws Exception{
        // Only a capture halted for review is considered.
        if(daily.phase!=DailyRecovery.Phase.REVIEW_REQUIRED)return;
        // The id must be a lowercase version-4 UUID, so the directory name built from it holds
        // only hex digits and hyphens.
        if(daily.id==null||!daily.id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"))return;
        Path cap=base.resolve("capture-"+daily.id);Path il=cap.resolve("libraries");Path state=il.resolve("private-state.properties");Path pre=il.resolve("private-state.pre-0368.properties");Path summary=cap.resolve("summary.json");Path review=cap.resolve("private-review-required");Path preReview=cap.resolve("private-review-required.pre-0368");
        // Any symlinked or missing directory, state file or id file ends the method without
        // changes.
        if(!Files.isDirectory(cap,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(cap)||!Files.isDirectory(il,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(il)||!ordinary(state)||!ordinary(cap.resolve("capture-id")))return;
        // The capture directory must belong to the same capture as the daily state.
        String currentId=RecoveryCapture.read(cap.resolve("capture-id"),40).trim();if(!daily.id.equals(currentId))return;
        // Either the review marker is an ordinary file, or it is gone and its earlier copy exists.
        if(!ordinary(summary)||(!Files.exists(review,LinkOption.NOFOLLOW_LINKS)&&!ordinary(preReview))||(Files.exists(review,LinkOption.NOFOLLOW_LINKS)&&!ordinary(review)))return;
        RecoveryBackupDev.State current=RecoveryCorrelationDev.loadCorrelation(il);String lpar=current.p.getProperty("lpar","");if(!lpar.matches("[A-Za-z0-9_-]{1,128}"))return;
        // Every FAILED status must be a single discovery key carrying CODE with a valid library
        // name; any other failure returns without changes.
        String discoveryPrefix=null;for(String key:current.p.stringPropertyNames()){if(key.endsWith(".status")&&"FAILED".equals(current.p.getProperty(key))){Matcher m=DISCOVERY_KEY.matcher(key);if(!m.matches()||discoveryPrefix!=null)return;String p="discovery"+m.group(1);if(!CODE.equals(current.p.getProperty(p+".code")))return;int discoveryNumber=Integer.parseInt(m.group(1));if(!current.p.getProperty("library."+discoveryNumber,"").toUpperCase(Locale.ROOT).matches("[A-Z@#$][A-Z@#$0-9_.]{0,9}"))return;discoveryPrefix=p;}}
        // When no discovery failure remains, an earlier run got past the state save; the
        // pre-change copy must then show exactly one matching discovery failure that the current
        // state no longer has. Subtracting 7 strips ".status".
        if(discoveryPrefix==null){if(!ordinary(pre))return;Properties old=new Properties();try(InputStream in=Files.newInputStream(pre)){old.load(in);}for(String key:old.stringPropertyNames()){if(key.endsWith(".status")&&"FAILED".equals(old.getProperty(key))){if(!DISCOVERY_KEY.matcher(key).matches()||!CODE.equals(old.getProperty(key.substring(0,key.length()-7)+".code")))return;if(discoveryPrefix!=null)return;discoveryPrefix=key.substring(0,key.length()-7);}}if(discoveryPrefix==null||current.p.containsKey(discoveryPrefix+".status"))return;}
        // Copies are taken before any change, and a rerun keeps the first ones.
        evidenceCopy(state,pre);evidenceCopy(summary,cap.resolve("summary.pre-0368.json"));if(Files.exists(review,LinkOption.NOFOLLOW_LINKS))evidenceCopy(review,preReview);
        // All five keys of the failed discovery are removed and saved before the marker is
        // deleted, so an interrupted run can resume through the pre-change copy.
        if(current.p.containsKey(discoveryPrefix+".status")){current.p.remove(discoveryPrefix+".status");current.p.remove(discoveryPrefix+".code");current.p.remove(discoveryPrefix+".counts");current.p.remove(discoveryPrefix+".started");current.p.remove(discoveryPrefix+".finished");RecoveryBackupDev.save(il,current);}
        if(Files.exists(review,LinkOption.NOFOLLOW_LINKS))Files.delete(review);
        // The phase is saved last, so the capture stays in review until every earlier step has
        // succeeded.
        daily.phase=DailyRecovery.Phase.CAPTURING;DailyRecovery.save(base.resolve("private-daily.bin"),daily);System.out.println("PMI_RECOVERY_PATCH_0368:RESUME_SAME_CAPTURE:KNOWN_SQL_WARNING");
    }
}
