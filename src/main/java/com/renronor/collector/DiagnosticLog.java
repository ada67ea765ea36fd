/*
 * Builds diagnostic event records from exceptions and writes them as JSON files into queue
 * directories under a fixed IFS root, keeping no free-text exception messages. event() walks a
 * throwable's cause chain and reduces it to allowlisted class names, numeric codes and fixed
 * reason and detail codes, with detail() supplying the optional failureDetail. record() skips an
 * event identical to the previous one for the same role key, caps each queue at 64 files and
 * grants authority through QCMDEXC. sanitized() re-checks a parsed event against the same
 * allowlists and limits and rebuilds it in a fixed key order. queryHealth() separately publishes
 * the daily recovery phase to the query directory, and all events share one session id, start time
 * and sequence counter.
 */
package com.renronor.collector;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiagnosticLog {
    static final Path ROOT = Paths.get("/QIBM/UserData/RenroNor/PMIAGENT/diagnostics");
    /**
     * Generated once per class load, so every event from one JVM shares this session id, and
     * sessionSequence and elapsed time are counted from the same load.
     */
    static final String SESSION = UUID.randomUUID().toString();
    static final long START = System.nanoTime();
    static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * Exact class names that may appear in events; any other name becomes UNKNOWN, except
     * SQLException subclasses (see exceptionType).
     */
    static final Set<String> TYPES = new HashSet<String>(Arrays.asList(
            "java.lang.ClassNotFoundException",
            "java.lang.reflect.InvocationTargetException",
            "java.lang.IllegalArgumentException",
            "java.lang.IllegalStateException",
            "java.io.IOException",
            "java.nio.file.AccessDeniedException",
            "java.nio.file.NoSuchFileException",
            "java.sql.SQLException",
            "com.ibm.as400.access.AS400SecurityException",
            "com.ibm.db2.jdbc.app.DB2DBException"));
    /**
     * Stages accepted in events; event() substitutes CAPTURE for any stage not listed, while
     * sanitized() rejects one.
     */
    static final Set<String> STAGES = new HashSet<String>(Arrays.asList(
            "STARTING", "CONFIGURATION", "CLOUD_INITIALIZATION", "READ_OUTBOX", "CLOUD_DELIVERY", "ACKNOWLEDGED",
            "REGISTERED_NO_OUTBOX", "DISABLED", "CONFIGURATION_NOT_READY", "STARTUP_FAILED", "CAPTURE",
            "SUPERVISOR", "CONTROLLED_TEST",
            "BACKUP", "LIBRARIES", "IFSROOT", "IFSOPENSYS", "REGISTRATION_IDENTITY", "NATIVE_JOBLOG", "JOB_CENSUS",
            "INSTALL_PREFLIGHT", "UPDATE_STAGING", "UPDATE_QUIESCENCE", "UPDATE_HEALTH_CHECK",
            "UPDATE_ACTIVATION", "UPDATE_ROLLBACK", "HEALTH", "SECURITY", "MESSAGES", "INQUIRY_REPLY"));
    /**
     * Allowed failureDetail values; every code detail() can return is in this set, and sanitized()
     * rejects anything else.
     */
    static final Set<String> DETAIL_CODES = new HashSet<String>(Arrays.asList(
            "RECEIVER_HEADER", "RECEIVER_LAYOUT", "SUBSTITUTION_LENGTH", "NUMERIC_COUNT_FORMAT", "NATIVE_THREAD_REQUIRED",
            "NATIVE_CALL_REJECTED", "NATIVE_FORMAT_PREFLIGHT",
            "TOOLBOX_DEPENDENCY_MISSING", "NATIVE_JDBC_DEPENDENCY_MISSING", "DEPENDENCY_UNCLASSIFIED",
            "SHORT_REPLACEMENT_DATA", "BINARY_COUNT_FORMAT", "PACKED_COUNT_FORMAT",
            "NEGATIVE_COUNT", "DECIMAL_COUNT_FORMAT", "CLOUD_CAPABILITY_MISSING", "RUNTIME_HASH_MISMATCH",
            "UPDATE_LOCK_BUSY", "CANDIDATE_HASH_MISMATCH", "STATE_IDENTITY_MISMATCH"));
    /**
     * Scans up to eight distinct throwables of the cause chain, outermost first, and returns the
     * code of the deepest one that matches, or null. A ClassNotFoundException is classified by its
     * message, taken as the missing class name; other throwables are classified by exact message
     * text. Example: an exception "header" caused by one with message "negative" yields
     * NEGATIVE_COUNT.
     */
    static String detail(Throwable e) {
        String detail=null;
        // The identity set stops the walk on a cause cycle, and the size check before each add
        // limits it to eight entries.
        Set<Throwable> seen=Collections.newSetFromMap(new IdentityHashMap<Throwable,Boolean>());
        for(Throwable c=e,next;c!=null&&seen.size()<8&&seen.add(c);c=next){
            String m=c.getMessage();
            String code=null;
            if(c instanceof ClassNotFoundException){
                code=Arrays.asList("com.ibm.as400.access.AS400","com.ibm.as400.access.ProgramCall","com.ibm.as400.access.ProgramParameter").contains(m)
                        ?"TOOLBOX_DEPENDENCY_MISSING":
                        "com.ibm.db2.jdbc.app.DB2iSeriesDriver".equals(m)?"NATIVE_JDBC_DEPENDENCY_MISSING":"DEPENDENCY_UNCLASSIFIED";
            } else if(m!=null) switch(m){
                case "header": code="RECEIVER_HEADER"; break;
                case "format_shape": code="RECEIVER_LAYOUT"; break;
                case "vary_or_length": code="SUBSTITUTION_LENGTH"; break;
                case "numeric_format": code="NUMERIC_COUNT_FORMAT"; break;
                case "native_on_thread_required": code="NATIVE_THREAD_REQUIRED"; break;
                case "format_api_failed": code="NATIVE_CALL_REJECTED"; break;
                case "format_api_error": code="NATIVE_FORMAT_PREFLIGHT"; break;
                case "short_token": code="SHORT_REPLACEMENT_DATA"; break;
                case "binary": code="BINARY_COUNT_FORMAT"; break;
                case "packed": case "padding": case "sign": code="PACKED_COUNT_FORMAT"; break;
                case "negative": code="NEGATIVE_COUNT"; break;
                case "decimal": code="DECIMAL_COUNT_FORMAT"; break;
                case "cloud90_required_before_native_update": case "cloud91_required_before_native_update":
                case "cloud_source_sizes_required_before_native_update": case "cloud_ifs_counts_required_before_native_update":
                case "cloud_diagnostic_details_required":
                    code="CLOUD_CAPABILITY_MISSING"; break;
                case "diagnostic_runtime_differs": case "diagnostic_engine_differs":
                    code="RUNTIME_HASH_MISMATCH"; break;
                case "reporter_update_busy": code="UPDATE_LOCK_BUSY"; break;
                case "candidate_differs": code="CANDIDATE_HASH_MISMATCH"; break;
                case "registration_changed": case "registration_changed_requires_review": code="STATE_IDENTITY_MISMATCH"; break;
            }
            // A match overwrites any earlier one, so the innermost classified cause wins; the walk
            // continues to the cause either way.
            if(code!=null){detail=code;next=c.getCause();} else next=c.getCause();
        }
        return detail;
    }

    /**
     * Example: an unlisted SQLException subclass reports as "java.sql.SQLException", while
     * java.io.FileNotFoundException, unlisted and not SQL, reports as UNKNOWN.
     */
    static String exceptionType(Throwable e) {
        String name=e.getClass().getName();
        return TYPES.contains(name)?name:(e instanceof SQLException?"java.sql.SQLException":"UNKNOWN");
    }

    /**
     * Builds one event map. Role is stored as given, and failureDetail is added only when detail()
     * finds a code, so the key is absent rather than null otherwise.
     */
    static Map<String,Object> event(String role, String stage, Throwable e, String kind) {
        List<String> chain=new ArrayList<String>();
        List<String> suppressed=new ArrayList<String>();
        Set<Throwable> seen=Collections.newSetFromMap(new IdentityHashMap<Throwable,Boolean>());
        Throwable c=e;
        String sqlState=null;Integer sqlCode=null,http=null,toolbox=null,nativeRc=null;
        int depth=0;
        // The same eight-level, cycle-stopping walk as detail(); values found deeper overwrite
        // shallower ones, so sqlState, sqlCode, httpStatus and the return codes come from the
        // innermost cause that has them.
        while(c!=null&&depth++<8&&seen.add(c)){
            // The suppressed list is capped at eight names across all levels together, not per
            // level.
            for(Throwable s:c.getSuppressed()) if(suppressed.size()<8) suppressed.add(exceptionType(s));
            String raw=c.getClass().getName();chain.add(exceptionType(c));
            if(c instanceof SQLException){
                SQLException q=(SQLException)c;String state=q.getSQLState();
                // sqlCode is taken from every SQLException, even when its state fails the
                // five-character check and is left out.
                if(state!=null&&state.matches("[A-Z0-9]{5}"))sqlState=state;sqlCode=q.getErrorCode();
            }
            // Matched by name and read by reflection, so the toolbox class is not needed at
            // compile time; any reflection failure leaves toolbox unchanged.
            if(c.getClass().getName().equals("com.ibm.as400.access.AS400SecurityException"))try{
                Object value=c.getClass().getMethod("getReturnCode").invoke(c);if(value instanceof Number)toolbox=((Number)value).intValue();
            }catch(Exception ignored){}
            if(c instanceof SenderStatus.NativeFailure)nativeRc=((SenderStatus.NativeFailure)c).rc;
            String m=c.getMessage();if(m!=null){
                // Only a three-digit code from 100 to 599 following this exact text is kept; the
                // rest of the message never enters the event.
                Matcher code=Pattern.compile("HTTP response code: ([1-5][0-9]{2})").matcher(m);
                if(code.find())http=Integer.parseInt(code.group(1));
            }
            c=c.getCause();
        }
        // The reason depends only on the outermost exception's exact message, never on its causes;
        // NONE appears only when e is null.
        String reason=e==null?"NONE":"UNCLASSIFIED_EXCEPTION";
        if(e!=null){
            if("format_api_error".equals(e.getMessage()))reason="FORMAT_API_ERROR";
            else if("transport_encoding_or_size".equals(e.getMessage()))reason="TRANSPORT_SIZE";
            else if("registration_changed".equals(e.getMessage()))reason="REGISTRATION_CHANGED";
            else if("native_worker_message_waiting".equals(e.getMessage()))reason="NATIVE_JOB_MESSAGE_WAITING";
            else if("cloud90_required_before_native_update".equals(e.getMessage())||"cloud91_required_before_native_update".equals(e.getMessage()))reason="CLOUD_CAPABILITY_REQUIRED";
            else if("diagnostic_runtime_differs".equals(e.getMessage())||"diagnostic_engine_differs".equals(e.getMessage()))reason="RUNTIME_DEPENDENCY_MISMATCH";
            else if("reporter_update_busy".equals(e.getMessage()))reason="UPDATE_LOCK_BUSY";
            else if("reporter_not_observed_or_message_waiting".equals(e.getMessage()))reason="REPORTER_HEALTH_CHECK_FAILED";
            else if("unexpected_reporter_or_pending_repair".equals(e.getMessage()))reason="INSTALLED_REPORTER_OR_PENDING_UPDATE_DIFFERS";
            else if("pause_owned_required".equals(e.getMessage())||"pause_changed".equals(e.getMessage()))reason="PAUSE_OWNERSHIP_MISMATCH";
            else if("backup_differs".equals(e.getMessage())||"receipt_differs".equals(e.getMessage())||"original_run_required".equals(e.getMessage()))reason="ROLLBACK_ASSET_MISMATCH";
            else if("candidate_differs".equals(e.getMessage()))reason="CANDIDATE_INTEGRITY_MISMATCH";
            else if("DEV_only".equals(e.getMessage()))reason="REGISTRATION_CONTEXT_MISMATCH";
        }
        // TEST kind overrides any reason derived from the exception.
        if("TEST".equals(kind))reason="CONTROLLED_SQL_FAILURE";
        // Elapsed milliseconds are clamped at zero. causeTruncated is true when the walk stopped
        // with a cause still left, either at the depth limit or on a cycle.
        Map<String,Object> out=Collector.map("eventId",UUID.randomUUID().toString(),"observedAtUTC",
                Instant.now().toString(),"sessionId",SESSION,"sessionSequence",SEQUENCE.incrementAndGet(),
                "elapsedSinceDiagnosticInitMs",Math.max(0,(System.nanoTime()-START)/1000000L),
                "suppressedClasses",suppressed,
                "role",role,"stage",STAGES.contains(stage)?stage:"CAPTURE","kind",kind,
                "exceptionChain",chain,"sqlState",sqlState,"sqlCode",sqlCode,"httpStatus",http,
                "toolboxReturnCode",toolbox,"nativeReturnCode",nativeRc,"causeTruncated",c!=null,
                "reasonCode",reason);
        String failureDetail=detail(e);if(failureDetail!=null)out.put("failureDetail",failureDetail);return out;
    }

    /**
     * Rebuilds a parsed event with the seventeen core keys in fixed order, throwing IOException
     * with a short code on any shape or value violation. Unlisted class names and unknown reason
     * codes are downgraded rather than rejected, and keys other than the core ones and three
     * optional ones are dropped.
     */
    @SuppressWarnings("unchecked")
    static Map<String,Object> sanitized(Object parsed) throws Exception {
        Map<String,Object> raw=Plan.obj(parsed),out=new LinkedHashMap<String,Object>();
        for(String k:new String[]{"eventId","observedAtUTC","sessionId","sessionSequence","elapsedSinceDiagnosticInitMs","suppressedClasses","role","stage","kind",
                "exceptionChain","sqlState","sqlCode","httpStatus","toolboxReturnCode","nativeReturnCode","causeTruncated","reasonCode"}){
            if(!raw.containsKey(k))throw new IOException("event_shape");out.put(k,raw.get(k));
        }
        // Both ids must be lowercase version-4 UUID text, the form UUID.randomUUID().toString()
        // produces.
        for(String k:new String[]{"eventId","sessionId"})if(!(out.get(k)instanceof String)||!((String)out.get(k)).matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"))throw new IOException("event_identity");
        // Throws the unchecked DateTimeParseException when the timestamp is not an ISO-8601
        // instant.
        Instant.parse(String.valueOf(out.get("observedAtUTC")));
        if(!Arrays.asList("RECOVERY_CAPTURE","RECOVERY_DELIVERY","DIAGNOSTIC_REPORTER","AGENT_STARTUP","HEALTH_OPERATIONS","MESSAGE_CAPTURE","MESSAGE_DELIVERY","INSTALLER","UPDATE_SUPERVISOR").contains(out.get("role"))||
                !STAGES.contains(out.get("stage"))||
                !Arrays.asList("ERROR","STATUS","TEST").contains(out.get("kind"))||!(out.get("causeTruncated")instanceof Boolean))throw new IOException("event_enum");
        for(String k:new String[]{"exceptionChain","suppressedClasses"}){
            // Lists longer than eight are rejected; entries outside TYPES are replaced with
            // UNKNOWN instead.
            if(!(out.get(k)instanceof List)||((List<Object>)out.get(k)).size()>8)throw new IOException("event_chain");List<Object> vals=new ArrayList<Object>();for(Object v:(List<Object>)out.get(k))vals.add(TYPES.contains(v)?String.valueOf(v):"UNKNOWN");out.put(k,vals);
        }
        if(out.get("sqlState")!=null&&(!(out.get("sqlState")instanceof String)||!((String)out.get("sqlState")).matches("[A-Z0-9]{5}")))throw new IOException("event_sql");
        // Each number must be whole and within plus or minus 9007199254740991 (2^53-1), the range
        // in which a double holds every integer exactly. Example: 3.5 fails because doubleValue
        // 3.5 differs from longValue 3.
        for(String k:new String[]{"sqlCode","httpStatus","toolboxReturnCode","nativeReturnCode","sessionSequence","elapsedSinceDiagnosticInitMs"}){Object v=out.get(k);if(v!=null&&(!(v instanceof Number)||((Number)v).doubleValue()!=((Number)v).longValue()||Math.abs(((Number)v).longValue())>9007199254740991L))throw new IOException("event_number");}
        if(!Arrays.asList("NONE","FORMAT_API_ERROR","TRANSPORT_SIZE","REGISTRATION_CHANGED","UNCLASSIFIED_EXCEPTION","CONTROLLED_SQL_FAILURE","NATIVE_JOB_MESSAGE_WAITING","CLOUD_CAPABILITY_REQUIRED","RUNTIME_DEPENDENCY_MISMATCH","UPDATE_LOCK_BUSY","REPORTER_HEALTH_CHECK_FAILED","INSTALLED_REPORTER_OR_PENDING_UPDATE_DIFFERS","PAUSE_OWNERSHIP_MISMATCH","ROLLBACK_ASSET_MISMATCH","CANDIDATE_INTEGRITY_MISMATCH","REGISTRATION_CONTEXT_MISMATCH")
                .contains(out.get("reasonCode")))out.put("reasonCode","UNCLASSIFIED_EXCEPTION");
        if(raw.containsKey("lastNativeCommand")){Object command=raw.get("lastNativeCommand");if(!Arrays.asList("PREFLIGHT","CHGOWN","CHGAUT","CHGJOB","CHGATR","CRTBNDCL","GRTOBJAUT","CRTDUPOBJ","CHGJOBD","SBMJOB","ADDAJE","RMVAJE").contains(command))throw new IOException("event_operation");out.put("lastNativeCommand",command);}
        // updateObservation must hold exactly workerStates, checks and phase: checks a whole
        // number from 0 to 60, phase one of the listed names optionally prefixed FAILED_AT_, and
        // workerStates at most three entries from the listed roles and states.
        if(raw.containsKey("updateObservation")){Map<String,Object>obs=Plan.obj(raw.get("updateObservation"));if(obs.size()!=3||!obs.containsKey("workerStates")||!(obs.get("checks")instanceof Number)||((Number)obs.get("checks")).doubleValue()!=((Number)obs.get("checks")).intValue()||((Number)obs.get("checks")).intValue()<0||((Number)obs.get("checks")).intValue()>60||!(obs.get("phase")instanceof String)||!((String)obs.get("phase")).matches("(FAILED_AT_)?(PREFLIGHT|BACKED_UP|PAUSE_REQUESTED|PAUSE_PENDING|PROMOTING_DAILY|PROMOTING_REPORTER|STARTING|STARTING_RESUME|START_OBSERVED_WEB_PENDING|ROLLED_BACK_WEB_PENDING)"))throw new IOException("event_update_observation");Map<String,Object>states=Plan.obj(obs.get("workerStates"));if(states.size()>3)throw new IOException("event_update_states");for(Map.Entry<String,Object>e:states.entrySet())if(!Arrays.asList("RECOVERY_CAPTURE","RECOVERY_DELIVERY","DIAGNOSTIC_REPORTER").contains(e.getKey())||!Arrays.asList("RUN","DLYW","TIMW","MSGW","THDW","DEQW","NOT_OBSERVED","UNKNOWN","UNAVAILABLE","MULTIPLE").contains(e.getValue()))throw new IOException("event_update_states");out.put("updateObservation",obs);}
        if(raw.containsKey("failureDetail")){if(!DETAIL_CODES.contains(raw.get("failureDetail")))throw new IOException("event_detail");out.put("failureDetail",raw.get("failureDetail"));}
        return out;
    }


    /**
     * Polls QueryJobEvidence, then writes the daily recovery phase for the configured identity to
     * query/health.json and grants PMIAGENT read data authority to it. Any exception after the
     * poll is ignored.
     */
    static void queryHealth(Connection local){
        QueryJobEvidence.poll(local);
        try{
            String id=RecoveryRuntime.identity(RecoveryRuntime.config(local));
            DailyRecovery.State daily=DailyRecovery.load(RecoveryRuntime.ROOT.resolve("private-daily.bin"),id);
            Path out=ROOT.resolve("query/health.json");
            RecoveryCapture.atomic(out,Json.stringify(Collector.map("statePhase",daily.phase.name())).getBytes("UTF-8"));
            try(CallableStatement st=local.prepareCall("CALL QSYS2.QCMDEXC(?)")){st.setString(1,"CHGAUT OBJ('"+out+"') USER(PMIAGENT) DTAAUT(*R) OBJAUT(*NONE)");st.execute();}
        }catch(Exception ignored){}
    }

    /**
     * Last written event signature per key, the role or role/NATIVE for observed native failures;
     * only read and changed inside the synchronized record.
     */
    static final Map<String,String>last=new HashMap<String,String>();

    static void record(String role, String stage, Throwable error){record(role,stage,error,false);}
    static void recordObserved(String role, String stage, Throwable error){record(role,stage,error,true);}
    /**
     * Writes one ERROR event unless it equals the previous one for the same key. Native-observed
     * events use a separate key and always go to the delivery queue.
     */
    static synchronized void record(String role, String stage, Throwable error, boolean native400) {
        String key=role+(native400?"/NATIVE":"");
        // A null error clears the stored signature only on ACKNOWLEDGED or REGISTERED_NO_OUTBOX,
        // so the same failure recurring after that is written again; other null-error stages
        // change nothing.
        if(error==null){if(stage.equals("ACKNOWLEDGED")||stage.equals("REGISTERED_NO_OUTBOX"))last.remove(key);return;}
        Map<String,Object>event=event(role,stage,error,"ERROR");Map<String,Object>compare=new LinkedHashMap<String,Object>(event);
        // Per-event fields are removed so two failures that differ only in timing and sequence
        // produce the same signature.
        compare.remove("eventId");compare.remove("observedAtUTC");compare.remove("sessionSequence");
        compare.remove("elapsedSinceDiagnosticInitMs");String signature=Json.stringify(compare);
        if(signature.equals(last.get(key)))return;
        try{
            boolean queryRole=!native400&&Arrays.asList("RECOVERY_CAPTURE","HEALTH_OPERATIONS","MESSAGE_CAPTURE").contains(role);
            Path queue=ROOT.resolve(queryRole?"query":"delivery");
            if(Files.isSymbolicLink(queue))throw new IOException("symlink");
            int queued=0;
            // Counts only event-*.json files; the queue-full.json counter does not match the
            // pattern.
            try(DirectoryStream<Path>stream=Files.newDirectoryStream(queue,"event-*.json")){for(Path ignored:stream)queued++;}
            // At 64 or more queued events the new event is dropped and counted in queue-full.json,
            // starting from 0 when that file is missing or unreadable. last is not updated, so the
            // same failure is tried again on the next call.
            if(queued>=64){Path dropped=queue.resolve("queue-full.json");long previous=0;
                try{previous=((Number)Plan.obj(Json.parse(RecoveryCapture.read(dropped,1024))).get("droppedEvents")).longValue();}catch(Exception ignored){}
                RecoveryCapture.atomic(dropped,Json.stringify(Collector.map("droppedEvents",previous+1)).getBytes("UTF-8"));
                // Opens a separate connection, closed by try-with-resources; the counter file gets
                // OBJAUT(*NONE), while event files get *OBJEXIST.
                if(queryRole||role.equals("INSTALLER")||role.equals("UPDATE_SUPERVISOR"))try(Connection retry=Main.local();CallableStatement st=retry.prepareCall("CALL QSYS2.QCMDEXC(?)")){st.setString(1,"CHGAUT OBJ('"+dropped+"') USER(PMIAGENT) DTAAUT(*R) OBJAUT(*NONE)");st.execute();}
                return;}
            Path out=queue.resolve("event-"+event.get("eventId")+".json");
            RecoveryCapture.atomic(out,Json.stringify(event).getBytes("UTF-8"));
            if(queryRole||role.equals("INSTALLER")||role.equals("UPDATE_SUPERVISOR"))try(Connection local=Main.local();CallableStatement st=local.prepareCall("CALL QSYS2.QCMDEXC(?)")){st.setString(1,"CHGAUT OBJ('"+out+"') USER(PMIAGENT) DTAAUT(*R) OBJAUT(*OBJEXIST)");st.execute();}
            // The signature is stored only after the write and authority change succeed; any
            // failure prints the marker and leaves last unchanged, so the event is attempted
            // again.
            last.put(key,signature);
        }catch(Exception ignored){System.out.println("PMI_DIAGNOSTIC_CAPTURE_UNAVAILABLE");}
    }
}
