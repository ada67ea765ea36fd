/*
 * Runs one guarded collection cycle over the PMIAGENT tables. It takes a time-limited lease row in
 * PMIPLAN, loads and verifies the active revision, and checks an inbox definition against it. It
 * then collects only the sources that are due, keeping earlier good data when a fresh attempt
 * fails. It stores the result as a new revision in one of 32 slots, or reuses the current one, and
 * publishes the packet to PMISECV1. Every write to a plan or packet table is conditioned on this
 * run's lease owner, and the lease is released in a finally block.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Executes one bounded definition-only collection cycle against PMIAGENT.
 * SQL text never originates from helper data; persisted tables are reached only
 * after fixed building blocks and a validated identifier define their scope.
 */
public final class RuntimeStore {
    final Connection con;
    final String lib;
    /**
     * The library name must pass Plan.ident and equal PMIAGENT, so the schema prefix concatenated
     * into every SQL string below is fixed.
     */
    public RuntimeStore(final Connection c, final String l){con=c;lib=Plan.ident(l);if(!lib.equals("PMIAGENT"))throw Plan.bad("collector_library_scope");}
    public static String digest(final String s){
        // Produces the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long; a checked
        // failure is rethrown unchecked.
        try{final StringBuilder b=new StringBuilder();for(final byte v:MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))b.append(String.format("%02x",v&255));return b.toString();}catch(final Exception e){throw new IllegalStateException(e);}
    }
    /**
     * Every statement in this class gets a 10-second query timeout.
     */
    PreparedStatement prepare(final String sql) throws SQLException{final PreparedStatement p=con.prepareStatement(sql);p.setQueryTimeout(10);return p;}
    /**
     * Holds one PMIREVS row: the definition text (pack), the collected packet (body), its version
     * and collection time.
     */
    static class Revision{String id,pack,body;int version;Timestamp at;}
    Revision revision(final String id)throws SQLException{
        // Accepts the row only if the stored digest of pack plus newline plus body matches, the
        // parsed definition's version equals the stored VERSION, the body parses as JSON, and
        // exactly one row has the id.
        try(PreparedStatement p=prepare("SELECT PACK,PACKET,VERSION,COLLECTED_AT,DIGEST FROM "+lib+".PMIREVS WHERE REVISION_ID=?")){p.setString(1,id);try(ResultSet r=p.executeQuery()){if(!r.next())throw new SQLException("missing_revision");final Revision x=new Revision();x.id=id;x.pack=r.getString(1);x.body=r.getString(2);x.version=r.getInt(3);x.at=r.getTimestamp(4);if(!digest(x.pack+"\n"+x.body).equals(r.getString(5).trim()))throw new SQLException("revision_checksum");if(Plan.parse(x.pack).version!=x.version)throw new SQLException("revision_version");Json.parse(x.body);if(r.next())throw new SQLException("duplicate_revision");return x;}}
    }
    int slot()throws SQLException{
        // Marks which of slots 1 to 32 are taken; index 0 of the 33-entry array is never used, and
        // any out-of-range slot aborts.
        final boolean[]u=new boolean[33];try(PreparedStatement p=prepare("SELECT REVISION_SLOT FROM "+lib+".PMIREVS");ResultSet r=p.executeQuery()){while(r.next()){final int s=r.getInt(1);if(s<1||s>32)throw new SQLException("invalid_revision_slot");u[s]=true;}}
        for(int s=1;s<=32;s++)if(!u[s])return s;
        String id=null;int s=0;
        // When all 32 slots are taken, picks the oldest revision that PMIPLAN does not reference
        // as active or previous, with slot as tie-breaker.
        try(PreparedStatement p=prepare("SELECT REVISION_ID,REVISION_SLOT FROM "+lib+".PMIREVS WHERE REVISION_ID NOT IN (SELECT ACTIVE_REVISION FROM "+lib+".PMIPLAN UNION SELECT COALESCE(PREVIOUS_REVISION,ACTIVE_REVISION) FROM "+lib+".PMIPLAN) ORDER BY COLLECTED_AT,REVISION_SLOT FETCH FIRST 1 ROW ONLY");ResultSet r=p.executeQuery()){if(r.next()){id=r.getString(1).trim();s=r.getInt(2);}}
        // Zero means no slot can be freed; the caller records STORAGE_LIMIT.
        if(id==null)return 0;
        // The delete repeats the reference check, so a revision that became active in the meantime
        // is kept and 0 is returned.
        try(PreparedStatement p=prepare("DELETE FROM "+lib+".PMIREVS WHERE REVISION_ID=? AND REVISION_ID NOT IN (SELECT ACTIVE_REVISION FROM "+lib+".PMIPLAN UNION SELECT COALESCE(PREVIOUS_REVISION,ACTIVE_REVISION) FROM "+lib+".PMIPLAN)")){p.setString(1,id);return p.executeUpdate()==1?s:0;}
    }
    /**
     * Removes revisions older than one day unless PMIPLAN still references them.
     */
    void prune()throws SQLException{try(PreparedStatement p=prepare("DELETE FROM "+lib+".PMIREVS WHERE COLLECTED_AT<CURRENT_TIMESTAMP-1 DAY AND REVISION_ID NOT IN (SELECT ACTIVE_REVISION FROM "+lib+".PMIPLAN UNION SELECT COALESCE(PREVIOUS_REVISION,ACTIVE_REVISION) FROM "+lib+".PMIPLAN)")){p.executeUpdate();}}
    /**
     * Pairs the plan to run with with the status string recorded for this cycle.
     */
    static final class Decision{final Plan active;final String status;Decision(final Plan a,final String s){active=a;status=s;}}
    /** Decides whether the inbox definition replaces the active one. A valid higher version must pass the column preflight of its required sources. */
    static Decision decide(final Plan active,final String envelope,final Collector.Database db)throws SQLException{
        // A null envelope is treated as an empty object, which has no definition and yields
        // UNCHANGED.
        final Object d=Plan.obj(Json.parse(envelope==null?"{}":envelope)).get("collectionDefinition");
        if(d==null)return new Decision(active,"UNCHANGED");
        // A definition that Plan.parse rejects with IllegalArgumentException leaves the active
        // plan in place.
        final Plan c;try{c=Plan.parse(Json.stringify(d));}catch(final IllegalArgumentException e){return new Decision(active,"REJECTED_INCOMPATIBLE_DEFINITION");}
        if(c.version<active.version)return new Decision(active,"REJECTED_OLD_VERSION");
        // An equal version is accepted as UNCHANGED only when the parsed JSON of both definitions
        // is equal; any difference is a collision.
        if(c.version==active.version)return new Decision(active,Json.parse(c.json).equals(Json.parse(active.json))?"UNCHANGED":"REJECTED_VERSION_COLLISION");
        // Only required sources are checked: a null column set or any missing required column
        // rejects the whole candidate.
        for(final Plan.Source s:c.sources){if(!s.required)continue;final Set<String>cols=db.columns(s);if(cols==null)return new Decision(active,"REJECTED_PREFLIGHT");for(final Plan.Column co:s.columns)if(co.required&&!cols.contains(co.name))return new Decision(active,"REJECTED_PREFLIGHT");}
        return new Decision(c,"APPLIED");
    }
    /**
     * Due when forced, after a newly applied definition, with no prior state, once the interval in
     * seconds has elapsed, or when the clock went back more than two minutes; unreadable prior
     * timestamps make it due.
     */
    static boolean due(final boolean force,final Map<String,Object>prior,final Plan.Source source,final boolean applied,final long now){if(force||applied||prior==null)return true;try{final long at=localMillis((String)prior.get("capturedAtLocal"),((Number)prior.get("utcOffsetHHMMSS")).intValue());return now-at>=source.interval*1000L||now-at<-120_000L;}catch(final Exception e){return true;}}

    /** Tells whether a prior state holds usable collected rows for the source. */
    static boolean successful(final Map<String,Object>state,final Plan.Source source){
        // Rejects missing states, statuses other than COLLECTED or PARTIAL, and truncated states
        // (except source ptf-groups), as well as non-list rows and empty rows (except
        // storage-members sources).
        if(state==null||!Arrays.asList("COLLECTED","PARTIAL").contains(state.get("status"))||Boolean.TRUE.equals(state.get("truncated"))&&!source.id.equals("ptf-groups")||!(state.get("rows")instanceof List)||((List<?>)state.get("rows")).isEmpty()&&!source.kind.equals("storage-members"))return false;
        // An empty row list is usable for storage-members sources, so it starts as true there.
        boolean any=source.kind.equals("storage-members")&&((List<?>)state.get("rows")).isEmpty();
        // Every column must be a status map and every required column must be COLLECTED; at least
        // one COLLECTED field anywhere is needed, so rows whose optional fields all failed give
        // false.
        for(final Object object:(List<?>)state.get("rows")){final Map<?,?>row=Plan.obj(object);for(final Plan.Column column:source.columns){final Object field=row.get(column.name);if(!(field instanceof Map))return false;final String collectionStatus=(String)Plan.obj(field).get("status");if("COLLECTED".equals(collectionStatus))any=true;if(column.required&&!"COLLECTED".equals(collectionStatus))return false;}}
        return any;
    }
    /**
     * Tells whether a source must be collected now. Failed or retained attempts are
     * retried after one minute (PMI01 on storage sources) or five minutes; daily sources
     * are due once per day after 06:00 local time; other sources follow their interval.
     * A clock that moved back more than two minutes makes the source due.
     */
    static boolean dueAt(final boolean force,final Map<String,Object>prior,final Plan.Source source,final boolean applied,final String now,final int offset){
        if(force||applied||prior==null)return true;
        try{
            final long current=localMillis(now,offset),previous=localMillis((String)prior.get("capturedAtLocal"),((Number)prior.get("utcOffsetHHMMSS")).intValue());
            // A prior capture more than 120,000 ms in the future counts as a clock step back.
            if(current-previous<-120_000L)return true;
            if(!prior.containsKey("lastAttemptAtLocal")&&successful(prior,source)){
                if(source.interval!=86_400)return current-previous>=source.interval*1000L;
                // Before 06.00.00 local time the daily boundary is 06:00 of the previous day. At
                // 05.30 the source is due only if the last capture predates yesterday's 06:00.
                LocalDate day=LocalDate.parse(now.substring(0,10));if(now.substring(11,19).compareTo("06.00.00")<0)day=day.minusDays(1);
                // Both stamps use the same yyyy-MM-dd-HH.mm.ss layout, so string comparison of the
                // first 19 characters orders them by time.
                final String boundary=day+"-06.00.00";return ((String)prior.get("capturedAtLocal")).substring(0,19).compareTo(boundary)<0;
            }
            // Failed or retained states retry from the last attempt time if recorded, otherwise
            // from the capture time.
            final long attempt=prior.containsKey("lastAttemptAtLocal")?localMillis((String)prior.get("lastAttemptAtLocal"),((Number)prior.get("lastAttemptOffset")).intValue()):previous;
            // The sqlstate comes from the retained attempt when present, otherwise from the state
            // itself.
            final long retry="PMI01".equals(prior.containsKey("lastAttemptAtLocal")?prior.get("lastAttemptSqlstate"):prior.get("sqlstate"))&&source.kind.startsWith("storage-")?60_000L:300_000L;
            return current-attempt>=retry||current-attempt<-120_000L;
        }catch(final Exception e){return true;}
    }
    static Map<String,Object>retainOnFailure(final Map<String,Object>prior,final Map<String,Object>fresh){
        // The fresh state wins when there is no usable prior (COLLECTED or PARTIAL with rows,
        // empty allowed when the prior id is storage-members) or when the fresh attempt itself
        // succeeded.
        if(prior==null||!Arrays.asList("COLLECTED","PARTIAL").contains(prior.get("status"))||((List<?>)prior.get("rows")).size()<=0&&!"storage-members".equals(prior.get("id"))||Arrays.asList("COLLECTED","PARTIAL").contains(fresh.get("status")))return fresh;
        // Keeps the prior rows and status but records the failed attempt's time, offset, status
        // and SQL codes; dueAt and run read lastAttemptAtLocal to schedule retries and block
        // readiness.
        final LinkedHashMap<String,Object>retained=new LinkedHashMap<String,Object>(prior);retained.put("lastAttemptAtLocal",fresh.get("capturedAtLocal"));retained.put("lastAttemptOffset",fresh.get("utcOffsetHHMMSS"));retained.put("lastAttemptStatus",fresh.get("status"));retained.put("lastAttemptSqlcode",fresh.get("sqlcode"));retained.put("lastAttemptSqlstate",fresh.get("sqlstate"));return retained;
    }
    /**
     * Reads the stamp's date and time as UTC, then removes the HHMMSS offset. Offset -53000 is 5 h
     * 30 min, 19,800 s, so 19,800,000 ms are added; hour parts above 14 or minutes or seconds
     * above 59 are refused.
     */
    static long localMillis(final String stamp,final int offset){final String iso=stamp.substring(0,10)+"T"+stamp.substring(11,19).replace('.',':')+"Z";final int value=Math.abs(offset);if(value/10000>14||value/100%100>59||value%100>59)throw Plan.bad("invalid_offset");final long seconds=value/10000*3600L+value/100%100*60L+value%100;return Instant.parse(iso).toEpochMilli()-Integer.signum(offset)*seconds*1000L;}
    /**
     * Updates nothing if the lease owner or active revision changed; a zero-row result is not
     * treated as an error.
     */
    void status(final String owner,final String revision,final String value)throws SQLException{try(PreparedStatement p=prepare("UPDATE "+lib+".PMIPLAN SET LAST_CHECK_AT=CURRENT_TIMESTAMP,LAST_STATUS=? WHERE PLAN_ID=1 AND ACTIVE_REVISION=? AND LEASE_OWNER=?")){p.setString(1,value);p.setString(2,revision);p.setString(3,owner);p.executeUpdate();}}
    /**
     * Clears the lease only if this owner still holds it.
     */
    void release(final String owner)throws SQLException{try(PreparedStatement p=prepare("UPDATE "+lib+".PMIPLAN SET LEASE_OWNER=NULL,LEASE_UNTIL=NULL WHERE PLAN_ID=1 AND LEASE_OWNER=?")){p.setString(1,owner);p.executeUpdate();}}
    /**
     * Fails if the snapshot row is missing or the lease expired, or if this run no longer owns it,
     * or if the active revision differs.
     */
    void publish(final String owner,final String revision,final String body,final Timestamp at)throws SQLException{Main.step("PUBLISH_HEARTBEAT_SECURITY_PACKET");try(PreparedStatement p=prepare("UPDATE "+lib+".PMISECV1 SET PAYLOAD=?,COLLECTED_AT=? WHERE SNAPSHOT_ID=1 AND EXISTS (SELECT 1 FROM "+lib+".PMIPLAN WHERE PLAN_ID=1 AND ACTIVE_REVISION=? AND LEASE_OWNER=? AND LEASE_UNTIL>=CURRENT_TIMESTAMP)")){p.setString(1,body);p.setTimestamp(2,at);p.setString(3,revision);p.setString(4,owner);if(p.executeUpdate()!=1)throw new SQLException("heartbeat_publication_missing_row_or_lost_lease");}}

    public void run(final Collector.Database inputDb,final boolean manual)throws Exception{
        // Plain JDBC databases are wrapped in ExtendedDatabase on the same connection. With
        // autocommit each statement commits alone, so the lease conditions in the WHERE clauses
        // stand in for a transaction.
        final Collector.Database db=inputDb instanceof Collector.Jdbc?new ExtendedDatabase(((Collector.Jdbc)inputDb).con):inputDb; con.setAutoCommit(true);con.setTransactionIsolation(Connection.TRANSACTION_NONE);con.setReadOnly(false);
        final String owner=UUID.randomUUID().toString();boolean leased=false;
        Main.step("ACQUIRE_COLLECTOR_LEASE");
        // Only one runner gets the 10-minute lease; when it is held and unexpired the method
        // returns quietly without releasing it.
        try(PreparedStatement p=prepare("UPDATE "+lib+".PMIPLAN SET LEASE_OWNER=?,LEASE_UNTIL=CURRENT_TIMESTAMP+10 MINUTES WHERE PLAN_ID=1 AND (LEASE_UNTIL IS NULL OR LEASE_UNTIL<CURRENT_TIMESTAMP)")){p.setString(1,owner);if(p.executeUpdate()!=1)return;leased=true;}
        try{
            Main.step("READ_ACTIVE_REVISION");
            String id;final String bad;int version;final Timestamp last,now;
            try(PreparedStatement p=prepare("SELECT ACTIVE_REVISION,PREVIOUS_REVISION,VERSION,LAST_CHECK_AT,CURRENT_TIMESTAMP FROM "+lib+".PMIPLAN WHERE PLAN_ID=1");ResultSet r=p.executeQuery()){if(!r.next())throw new SQLException("missing_plan");id=r.getString(1).trim();bad=r.getString(2);version=r.getInt(3);last=r.getTimestamp(4);now=r.getTimestamp(5);}
            // Scheduled runs within 60 seconds of the last check stop here, while manual runs
            // continue.
            if(!manual&&last!=null&&now.getTime()-last.getTime()<60000)return;
            // If the active revision fails validation and a previous one exists, the plan is
            // switched to the previous one; otherwise the original error propagates.
            Revision active;try{active=revision(id);}catch(final Exception e){if(bad==null)throw e;final Revision alt=revision(bad.trim());try(PreparedStatement p=prepare("UPDATE "+lib+".PMIPLAN SET ACTIVE_REVISION=?,PREVIOUS_REVISION=NULL,VERSION=?,LAST_STATUS='RECOVERED_PREVIOUS' WHERE PLAN_ID=1 AND ACTIVE_REVISION=? AND LEASE_OWNER=?")){p.setString(1,alt.id);p.setInt(2,alt.version);p.setString(3,id);p.setString(4,owner);if(p.executeUpdate()!=1)throw new SQLException("plan_changed");}id=alt.id;version=alt.version;active=alt;}
            if(active.version!=version)throw new SQLException("plan_revision_version");
            Plan planActive=Plan.parse(active.pack);String envelope="{}",status;
            // With no inbox row the envelope stays {}, which decide treats as unchanged.
            try(PreparedStatement p=prepare("SELECT ENVELOPE FROM "+lib+".PMIINBOX WHERE INBOX_ID=1");ResultSet r=p.executeQuery()){if(r.next())envelope=r.getString(1);}
            Main.step("VALIDATE_CANDIDATE_DEFINITION");
            final Decision decision=decide(planActive,envelope,db);planActive=decision.active;status=decision.status;
            // The clock and its offset come from the database, the offset being read as an integer
            // in the HHMMSS form localMillis expects.
            final String clock;final int offset;try(PreparedStatement p=prepare("SELECT CHAR(CURRENT_TIMESTAMP),CURRENT_TIMEZONE FROM SYSIBM.SYSDUMMY1");ResultSet r=p.executeQuery()){if(!r.next())throw new SQLException("missing_clock");clock=r.getString(1);offset=r.getInt(2);}
            // Prior source states of the active revision, keyed by source id.
            final Map<String,Map<String,Object>>old=new HashMap<String,Map<String,Object>>();if(!active.body.equals("{}"))for(final Object o:(List<?>)Plan.obj(Json.parse(active.body)).get("collections")){final Map<String,Object>m=Packet.expanded(Plan.obj(o));old.put((String)m.get("id"),m);}
            final List<Map<String,Object>>states=new ArrayList<Map<String,Object>>();
            final boolean applied=status.equals("APPLIED");
            int collected=0;boolean requiredReady=true;
            // Storage collection is enabled when forced, newly applied, or when some storage
            // source is due and every storage source already holds usable rows with no pending
            // retry. A null prior stops at successful, so containsKey is never called on null.
            if(db instanceof ExtendedDatabase){boolean storageDue=false;boolean storageReady=true;for(final Plan.Source source:planActive.sources)if(source.kind.startsWith("storage-")){final Map<String,Object>prior=old.get(source.id);storageDue|=dueAt(manual,prior,source,applied,clock,offset);storageReady&=successful(prior,source)&&!prior.containsKey("lastAttemptAtLocal");}((ExtendedDatabase)db).beginStorageCycle(applied||manual||storageDue&&storageReady);}
            // A required source blocks readiness when it is not COLLECTED or only carries retained
            // rows from an earlier success.
            for(final Plan.Source s:planActive.sources){Map<String,Object>state=old.get(s.id);if(dueAt(manual,state,s,applied,clock,offset)){Main.step("COLLECT_"+s.id.toUpperCase(Locale.ROOT).replace('-','_'));state=retainOnFailure(state,Packet.collect(s,db,clock,offset));collected++;}if(s.required&&(!"COLLECTED".equals(state.get("status"))||state.containsKey("lastAttemptAtLocal")))requiredReady=false;states.add(state);}
            // A newly applied definition whose required sources did not collect cleanly is not
            // stored; the inbox is kept and the finally block releases the lease.
            if(applied&&!requiredReady){status(owner,id,"REJECTED_PREFLIGHT");return;}
            Main.step("BUILD_SCHEMA_3_PACKET");final String packet=Packet.build(planActive,states,clock,offset);
            // When nothing was collected, nothing was applied, and the stored body is already
            // schema 3, the current revision is reused and only the status is written.
            final String newId,body;final Timestamp at;if(collected==0&&!applied&&Plan.obj(Json.parse(active.body)).get("schemaVersion")!=null&&((Number)Plan.obj(Json.parse(active.body)).get("schemaVersion")).intValue()==3){newId=id;body=active.body;at=active.at;status(owner,id,status);}else{
                // Pruning runs first so that old unreferenced revisions free their slots before
                // one is reclaimed.
                prune();final int slot=slot();if(slot==0){status(owner,id,"STORAGE_LIMIT");return;}newId=UUID.randomUUID().toString();
                // The digest covers the same definition-newline-packet text that revision()
                // verifies on the next run.
                try(PreparedStatement p=prepare("INSERT INTO "+lib+".PMIREVS(REVISION_ID,VERSION,PACK,PACKET,COLLECTED_AT,DIGEST,REVISION_SLOT) VALUES(?,?,?,?,?,?,?)")){p.setString(1,newId);p.setInt(2,planActive.version);p.setString(3,planActive.json);p.setString(4,packet);p.setTimestamp(5,now);p.setString(6,digest(planActive.json+"\n"+packet));p.setInt(7,slot);p.executeUpdate();}
                // The old active revision becomes previous, enabling recovery. If the lease lapsed
                // the update fails, and the inserted row stays unreferenced until pruning or slot
                // reclaiming removes it.
                try(PreparedStatement p=prepare("UPDATE "+lib+".PMIPLAN SET PREVIOUS_REVISION=ACTIVE_REVISION,ACTIVE_REVISION=?,VERSION=?,LAST_CHECK_AT=CURRENT_TIMESTAMP,LAST_STATUS=? WHERE PLAN_ID=1 AND ACTIVE_REVISION=? AND LEASE_OWNER=? AND LEASE_UNTIL>=CURRENT_TIMESTAMP")){p.setString(1,newId);p.setInt(2,planActive.version);p.setString(3,status);p.setString(4,id);p.setString(5,owner);if(p.executeUpdate()!=1)throw new SQLException("lease_or_plan_changed");}
                body=packet;at=now;
            }
            // Publishes either the reused body with its original time or the new packet stamped
            // with the database time read at plan load.
            publish(owner,newId,body,at);
            // Rejected envelopes stay in the inbox; the clear applies only if the envelope is
            // still the one read earlier.
            if(!"{}".equals(envelope)&&!status.startsWith("REJECTED_"))try(PreparedStatement p=prepare("UPDATE "+lib+".PMIINBOX SET ENVELOPE='{}',LAST_STATUS=? WHERE INBOX_ID=1 AND ENVELOPE=?")){p.setString(1,status);p.setString(2,envelope);p.executeUpdate();}
            // Reports success with the definition version, the source count and the packet length
            // in characters.
            System.out.println("PMI_COLLECTOR_OK:engine=1.2:schema=3:definition="+planActive.version+":sources="+states.size()+":characters="+packet.length());
        }catch(final Exception e){System.err.println("PMI_ENGINE_FAIL:phase="+Main.phase+":type="+e.getClass().getSimpleName());throw e;}finally{if(leased)release(owner);}
    }
}
