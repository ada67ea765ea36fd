/*
 * Takes a bounded census of active jobs in the PMIAGENT subsystem, sorts each job into a fixed
 * role by the last segment of its job name, and reports per-role status plus standard message IDs
 * read from selected job logs. collectOwned passes each row through role(), counts roles and MSGW
 * waits, then builds one entry per ROLE with status, job-log status, codes and timestamped
 * evidence. If the active-job query fails, the result is the all-UNAVAILABLE shape from
 * unavailable(). safeJob checks a received entry against the same enums, code pattern and limits,
 * using the same localStamp, validState and messageType checks.
 */
package com.renronor.collector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Read-only fixed-role runtime census; no raw diagnostic text crosses this boundary. */
public final class AgentJobCensus {
    /**
     * ROLE and NAME line up by index, so the job base name NAME[i] maps to ROLE[i]; ROLE's order
     * also sets the order of the per-role entries and count keys.
     */
    static final String[] ROLE = {"AGENT_STARTUP","HEALTH_OPERATIONS","MESSAGE_CAPTURE","MESSAGE_DELIVERY","RECOVERY_CAPTURE","RECOVERY_DELIVERY","DIAGNOSTIC_REPORTER"};
    static final String[] NAME = {"PMIAGENT","PMIQRY","PMIXQ","PMIXS","PMIRC","PMIRCS","PMIDGS"};
    /**
     * footprint holds the subsystem totals and role counts; jobs holds one map per ROLE entry.
     */
    final Map<String,Object> footprint; final List<Object> jobs;
    AgentJobCensus(Map<String,Object> footprint, List<Object> jobs) { this.footprint=footprint; this.jobs=jobs; }
    /**
     * Matching uses only the text after the last '/', trimmed: "123456/PMIAGENT/PMIXQ" gives
     * MESSAGE_CAPTURE, while "123456/QSYS/PMIAGENT" gives SUBSYSTEM, and a PMIAGENT job elsewhere
     * whose function lacks the SBS- prefix gives AGENT_STARTUP.
     */
    static String role(String name, String function) {
        String base=name.substring(name.lastIndexOf('/')+1).trim();
        if("QJVACMDSRV".equals(base)) return "JAVA_COMPANION";
        if("PMIAGENT".equals(base) && (name.endsWith("/QSYS/PMIAGENT") || function.startsWith("SBS-"))) return "SUBSYSTEM";
        for(int i=0;i<NAME.length;i++) if(NAME[i].equals(base)) return ROLE[i];
        return "OTHER";
    }
    /**
     * Seven role entries, all UNAVAILABLE, with an empty counts map, so callers get the same keys
     * whether or not the query ran.
     */
    static AgentJobCensus unavailable() {
        List<Object> j=new ArrayList<>(); for(String r:ROLE) j.add(Collector.map("role",r,"status","UNAVAILABLE","jobLogStatus","UNAVAILABLE","codes",new ArrayList<Object>(),"codeEvidence",new ArrayList<Object>(),"logError",null));
        return new AgentJobCensus(Collector.map("schemaVersion",1,"coverage","UNAVAILABLE","subsystemObservedJobs",null,"messageWaitingJobs",null,"externalSqlCompanionCoverage","NOT_IDENTIFIED","roles",new LinkedHashMap<String,Object>()),j);
    }
    static final class Row { final String name,status,role; Row(String n,String s,String r){name=n;status=s;role=r;} }
    static AgentJobCensus collect(Connection c) { return collect(c, false); }
    /**
     * The plain form reads job logs only for MSGW jobs and treats PMIAGENT as the owning library
     * segment.
     */
    static AgentJobCensus collect(Connection c, boolean diagnostic) { return collectOwned(c, diagnostic, "PMIAGENT"); }
    static AgentJobCensus collectOwned(Connection c, boolean diagnostic, String owner) {
        List<Row> rows = new ArrayList<>(); boolean truncated=false;
        // One extra row beyond 500 is fetched only to detect that the list was cut, which marks
        // coverage TRUNCATED.
        try (Statement st=c.createStatement(); ResultSet rs=st.executeQuery("SELECT JOB_NAME,JOB_STATUS,COALESCE(FUNCTION,'') FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT')) J FETCH FIRST 501 ROWS ONLY")) {
            while(rs.next()) { if(rows.size()==500){truncated=true;break;}
                String name = rs.getString(1), status = rs.getString(2), function = rs.getString(3);
                // Null columns become "", "UNKNOWN" or "" so role() and the status checks never
                // see null.
                rows.add(new Row(name == null ? "" : name.trim(), status == null ? "UNKNOWN" : status.trim(), role(name == null ? "" : name.trim(), function == null ? "" : function.trim())));
            }
        } catch(SQLException e) { DiagnosticLog.record("DIAGNOSTIC_REPORTER","JOB_CENSUS",e); return AgentJobCensus.unavailable(); }
        // The counts keys cover every value role() can return, so the increment below always finds
        // an existing Integer.
        Map<String,Object> counts=new LinkedHashMap<>(); for(String r:ROLE) counts.put(r,0); counts.put("SUBSYSTEM",0); counts.put("JAVA_COMPANION",0); counts.put("OTHER",0); int msgw=0, logReads=0; List<Object> roleRows=new ArrayList<>();
        for(Row r:rows) { counts.put(r.role,((Number)counts.get(r.role)).intValue()+1); if("MSGW".equals(r.status)) msgw++; }
        for(String target:ROLE) { List<Row> members=new ArrayList<>(); for(Row r:rows) if(target.equals(r.role)) members.add(r);
            // Status starts as NOT_OBSERVED for no jobs, MULTIPLE for several, or UNKNOWN for one
            // job whose state is not in the list below.
            String status=members.isEmpty()?"NOT_OBSERVED":members.size()>1?"MULTIPLE":"UNKNOWN", logStatus="NOT_READ"; Set<String> codes=new LinkedHashSet<>(); List<Object> evidence=new ArrayList<>(); Map<String,Object> error=null;
            for(Row r:members) {
                if(members.size()==1 && Arrays.asList("RUN","DLYW","TIMW","MSGW","THDW","DEQW").contains(r.status)) status=r.status;
                // Outside diagnostic mode only MSGW jobs get a job-log read; MSGW then overrides
                // MULTIPLE too.
                if(!"MSGW".equals(r.status) && !diagnostic) continue;
                if("MSGW".equals(r.status)) status="MSGW";
                // Jobs whose name lacks the owner segment are not read, and the role is marked as
                // waiting instead.
                if(!r.name.contains("/"+owner+"/")){ logStatus="WAITING_ON_QUERY_WORKER"; continue; }
                // logReads is shared by all roles, so at most 16 job logs are read per census;
                // later candidates are marked LIMITED.
                if(logReads++>=16){ logStatus="LIMITED"; continue; }
                // The 32 newest messages are scanned; only IDs matching the standard prefixes are
                // kept, up to 32 distinct codes, and up to 4 evidence items per role.
                try(PreparedStatement jl=c.prepareStatement("SELECT MESSAGE_ID, MESSAGE_TIMESTAMP, MESSAGE_TYPE, SEVERITY FROM TABLE(QSYS2.JOBLOG_INFO(?)) X ORDER BY ORDINAL_POSITION DESC FETCH FIRST 32 ROWS ONLY")){ jl.setString(1,r.name); try(ResultSet rs=jl.executeQuery()){ while(rs.next()){ String id=rs.getString(1); if(id!=null && id.trim().matches("(CPF[0-9A-F]{4}|SQL[0-9]{4}|RN[FSD][0-9]{4}|MCH[0-9A-F]{4}|JVA[0-9]{4})") && codes.size()<32){ codes.add(id.trim()); if(evidence.size()<4){ String ts=rs.getString(2), type=rs.getString(3); Integer severity=null; String rawSeverity=rs.getString(4); try{severity=rawSeverity==null?null:Integer.valueOf(rawSeverity.trim());}catch(Exception ignored){}
                        // A space-separated timestamp becomes ISO form before checking; evidence
                        // is dropped unless the stamp, type and a severity of 0 to 99 (or
                        // unparseable, giving null) all pass.
                        if(ts!=null) ts=ts.trim().replace(' ','T'); if(localStamp(ts) && messageType(type) && (severity==null || severity>=0&&severity<=99)) evidence.add(Collector.map("id",id.trim(),"sentAtLocal",ts,"type",type.trim(),"severity",severity)); } } } }
                    // An earlier UNAVAILABLE or LIMITED within the same role is kept rather than
                    // replaced by a later successful read.
                    if(!"UNAVAILABLE".equals(logStatus) && !"LIMITED".equals(logStatus)) logStatus="BOUNDED_STANDARD_CODES";
                }catch(SQLException e){ logStatus="UNAVAILABLE"; error=Collector.map("sqlState",validState(e.getSQLState())?e.getSQLState():null,"sqlCode",e.getErrorCode()); }
            }
            roleRows.add(Collector.map("role",target,"status",status,"jobLogStatus",logStatus,"codes",new ArrayList<>(codes),"codeEvidence",evidence,"logError",error));
        }
        // subsystemObservedJobs is at most 500, since a truncated scan stops there.
        return new AgentJobCensus(Collector.map("schemaVersion",1,"coverage",truncated?"TRUNCATED":"OBSERVED","subsystemObservedJobs",rows.size(),"messageWaitingJobs",msgw,"externalSqlCompanionCoverage","NOT_IDENTIFIED","roles",counts),roleRows);
    }
    /**
     * The pattern alone accepts impossible values such as month 13; LocalDateTime.parse rejects
     * those.
     */
    static boolean localStamp(String v){if(v!=null && v.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?")){try{LocalDateTime.parse(v);return true;}catch(Exception e){return false;}} return false;}
    /**
     * validState requires exactly five upper-case letters or digits; messageType compares the
     * trimmed value with the fixed list.
     */
    static boolean validState(String v){return v!=null&&v.matches("[A-Z0-9]{5}");} static boolean messageType(String v){return v!=null&&Arrays.asList("COMMAND","COMPLETION","DIAGNOSTIC","ESCAPE","INFORMATIONAL","INQUIRY","NOTIFY","REPLY","REQUEST","SCOPE","SENDER").contains(v.trim());}
    static Map<String,Object> safeJob(Object value) throws Exception {
        Map<String,Object> j=Plan.obj(value);
        // Any key outside the six entry fields is rejected; a missing enum or list field fails the
        // checks that follow.
        for(String key:j.keySet()) if(!Arrays.asList("role","status","jobLogStatus","codes","codeEvidence","logError").contains(key)) throw new IOException("peer_private_field");
        if(!Arrays.asList(ROLE).contains(j.get("role")) || !Arrays.asList("RUN","DLYW","TIMW","MSGW","THDW","DEQW","NOT_OBSERVED","UNKNOWN","UNAVAILABLE","MULTIPLE").contains(j.get("status")) || !Arrays.asList("NOT_READ","UNAVAILABLE","BOUNDED_STANDARD_CODES","LIMITED","WAITING_ON_QUERY_WORKER").contains(j.get("jobLogStatus"))) throw new IOException("peer_enum");
        // Evidence may hold up to 8 items here, though collection adds at most 4.
        if(!(j.get("codes") instanceof List) || ((List<?>)j.get("codes")).size()>32 || !(j.get("codeEvidence") instanceof List) || ((List<?>)j.get("codeEvidence")).size()>8) throw new IOException("peer_count");
        for(Object s:(List<?>)j.get("codes")) if(!(s instanceof String) || !((String)s).matches("(CPF[0-9A-F]{4}|SQL[0-9]{4}|RN[FSD][0-9]{4}|MCH[0-9A-F]{4}|JVA[0-9]{4})")) throw new IOException("peer_code");
        // Each evidence map needs exactly four keys, an id already listed in codes, and a severity
        // that is null or a whole number from 0 to 99, so 3.5 fails.
        for(Object rawEvidence:(List<?>)j.get("codeEvidence")){Map<String,Object> e=Plan.obj(rawEvidence); if(e.size()!=4||!e.keySet().containsAll(Arrays.asList("id","sentAtLocal","type","severity"))||!(((List<?>)j.get("codes")).contains(e.get("id")))||!localStamp((String)e.get("sentAtLocal"))||!messageType((String)e.get("type"))||(e.get("severity")!=null&&(!(e.get("severity") instanceof Number)||((Number)e.get("severity")).doubleValue()!=((Number)e.get("severity")).intValue()||((Number)e.get("severity")).intValue()<0||((Number)e.get("severity")).intValue()>99)))throw new IOException("peer_evidence");}
        // logError, when present, must have exactly sqlState and sqlCode, with a whole-number
        // code.
        if(j.get("logError")!=null){Map<String,Object> error=Plan.obj(j.get("logError")); if(error.size()!=2||!error.containsKey("sqlState")||!error.containsKey("sqlCode")||(error.get("sqlState")!=null&&!validState((String)error.get("sqlState")))||!(error.get("sqlCode") instanceof Number)||((Number)error.get("sqlCode")).doubleValue()!=((Number)error.get("sqlCode")).intValue()) throw new IOException("peer_sql");}
        return j;
    }
}
