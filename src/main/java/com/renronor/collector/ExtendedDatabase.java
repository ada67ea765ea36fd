/*
 * Implements the collector's database interface over one JDBC connection. It answers the
 * user-statistics, last-ipl and two storage source kinds itself and hands every other kind to a
 * wrapped Collector.Jdbc. Both public entry points force the connection read-only for the call and
 * then restore the caller's flag. Profile counts come from one query built by aggregateSQL, and
 * last-ipl reads the system start job. The storage kinds are served from a StorageSweep kept in a
 * field across calls, and they fail with a transient error until that sweep reports done.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** IBM i database wrapper: adds profile aggregates, last IPL and storage sources on top of the plain JDBC collector. */
public final class ExtendedDatabase implements Collector.Database {
    /**
     * The storage field carries sweep progress from one rows() call to the next;
     * beginStorageCycle(true) replaces it so the next storage read starts from nothing, while
     * false keeps whatever progress exists.
     */
    final Connection con; final Collector.Jdbc original; StorageSweep storage = new StorageSweep(); void beginStorageCycle(boolean reset){if(reset)storage=new StorageSweep();}
    /**
     * These eight authorities fix both the generated SQL columns and the AGGREGATES names, in this
     * order.
     */
    static final String[] AUTHORITIES={"ALLOBJ","JOBCTL","SECADM","AUDIT","IOSYSCFG","SAVSYS","SERVICE","SPLCTL"};
    /**
     * AGGREGATES ends up with 28 names: 4 profile totals plus 8 authorities times DIRECT,
     * INHERITED and EFFECTIVE. The three lists are compared by List.equals in extensionShape, so
     * their order is part of the contract.
     */
    static final Set<String>AGGREGATES=new HashSet<>(); static final List<String>IPL,SUMMARY,MEMBERS;
    static{Collections.addAll(AGGREGATES,"TOTAL_PROFILES","ENABLED_PROFILES","DEFAULT_PASSWORD_COUNT","DEFAULT_PASSWORD_KNOWN");for(String a:AUTHORITIES)for(String k:Arrays.asList("DIRECT","INHERITED","EFFECTIVE"))AGGREGATES.add(a+"_"+k);IPL=Arrays.asList("LAST_IPL_LOCAL","UPTIME_SECONDS");SUMMARY=Arrays.asList("TOTAL_MEMBERS","TOTAL_ACTIVE_ROWS","TOTAL_DELETED_ROWS","TOTAL_DATA_BYTES","VARIABLE_DATA_BYTES","FIXED_ROW_ESTIMATED_BYTES","ESTIMATE_UNKNOWN_MEMBERS");MEMBERS=Arrays.asList("SYSTEM_TABLE_SCHEMA","SYSTEM_TABLE_NAME","SYSTEM_TABLE_MEMBER","NUMBER_ROWS","NUMBER_DELETED_ROWS","DATA_SIZE","FIXED_ROW_ESTIMATED_BYTES");}
    /**
     * Accepts a source only if its id equals its kind, its view is ACTIVE_JOB_INFO for last-ipl
     * and SYSPARTITIONSTAT otherwise, maxRows is 5 for storage-members and 1 otherwise, and its
     * column names match the expected list in order. LAST_IPL_LOCAL and SYSTEM_TABLE_* columns
     * must be typed text and all others integer. Any kind other than last-ipl or storage-summary
     * is checked against MEMBERS.
     */
    static boolean extensionShape(Plan.Source s){List<String>names=new ArrayList<>();for(Plan.Column x:s.columns)names.add(x.name);List<String>expected=s.kind.equals("last-ipl")?IPL:s.kind.equals("storage-summary")?SUMMARY:MEMBERS;if(!s.id.equals(s.kind)||!s.view.equals(s.kind.equals("last-ipl")?"ACTIVE_JOB_INFO":"SYSPARTITIONSTAT")||s.maxRows!=(s.kind.equals("storage-members")?5:1)||!names.equals(expected))return false;for(Plan.Column x:s.columns)if(!x.type.equals(IPL.contains(x.name)&&x.name.equals("LAST_IPL_LOCAL")||x.name.startsWith("SYSTEM_TABLE_")?"text":"integer"))return false;return true;}
    /**
     * The storage estimate is deleted rows times AVGROWSIZE, or NULL when AVGROWSIZE is negative.
     * The summary sums those estimates and counts in ESTIMATE_UNKNOWN_MEMBERS each member with
     * deleted rows but a negative size. The member query keeps only members with deleted rows,
     * puts known estimates first, then sorts by largest estimate with name tie-breaks so the top 5
     * are stable.
     */
    static String extensionSQL(String kind){if(kind.equals("last-ipl"))return "SELECT CHAR(JOB_ENTERED_SYSTEM_TIME) AS LAST_IPL_LOCAL,TIMESTAMPDIFF(2,CAST(CURRENT_TIMESTAMP-JOB_ENTERED_SYSTEM_TIME AS CHAR(22))) AS UPTIME_SECONDS FROM TABLE(QSYS2.ACTIVE_JOB_INFO(JOB_NAME_FILTER=>'SCPF',DETAILED_INFO=>'ALL')) X WHERE JOB_NAME='000000/QSYS/SCPF' FETCH FIRST 1 ROW ONLY";String from=" FROM QSYS2.SYSPARTITIONSTAT WHERE SYSTEM_TABLE_SCHEMA NOT IN ('QSYS','QSYS2','SYSIBM','SYSIBMADM','SYSTOOLS','QTEMP','PMIAGENT')",estimate="CASE WHEN AVGROWSIZE>=0 THEN NUMBER_DELETED_ROWS*AVGROWSIZE ELSE NULL END";if(kind.equals("storage-summary"))return "SELECT COUNT_BIG(*) AS TOTAL_MEMBERS,COALESCE(SUM(NUMBER_ROWS),0) AS TOTAL_ACTIVE_ROWS,COALESCE(SUM(NUMBER_DELETED_ROWS),0) AS TOTAL_DELETED_ROWS,COALESCE(SUM(DATA_SIZE),0) AS TOTAL_DATA_BYTES,COALESCE(SUM(VARIABLE_LENGTH_SIZE),0) AS VARIABLE_DATA_BYTES,COALESCE(SUM("+estimate+"),0) AS FIXED_ROW_ESTIMATED_BYTES,COALESCE(SUM(CASE WHEN NUMBER_DELETED_ROWS>0 AND AVGROWSIZE<0 THEN BIGINT(1) ELSE BIGINT(0) END),0) AS ESTIMATE_UNKNOWN_MEMBERS"+from;return "SELECT SYSTEM_TABLE_SCHEMA,SYSTEM_TABLE_NAME,SYSTEM_TABLE_MEMBER,NUMBER_ROWS,NUMBER_DELETED_ROWS,DATA_SIZE,"+estimate+" AS FIXED_ROW_ESTIMATED_BYTES"+from+" AND NUMBER_DELETED_ROWS>0 ORDER BY CASE WHEN AVGROWSIZE>=0 THEN 0 ELSE 1 END ASC,FIXED_ROW_ESTIMATED_BYTES DESC,NUMBER_DELETED_ROWS DESC,SYSTEM_TABLE_SCHEMA,SYSTEM_TABLE_NAME,SYSTEM_TABLE_MEMBER FETCH FIRST 5 ROWS ONLY";}
    /**
     * The wrapped collector is built between saving and restoring the read-only flag, so the
     * caller's setting survives even if that constructor changes it or throws.
     */
    public ExtendedDatabase(Connection c) throws SQLException { con=c; boolean ro=c.isReadOnly(); try{original=new Collector.Jdbc(c);}finally{c.setReadOnly(ro);} }
    /**
     * The previous read-only state is captured before forcing true and put back in finally,
     * whether readColumns returns or throws.
     */
    @Override public Set<String> columns(Plan.Source s) throws SQLException { boolean ro=con.isReadOnly(); con.setReadOnly(true); try{return readColumns(s);}finally{con.setReadOnly(ro);} }
    @Override public List<Map<String,String>> rows(Plan.Source s,Set<String> existing) throws SQLException { boolean ro=con.isReadOnly(); con.setReadOnly(true); try{return readRows(s,existing);}finally{con.setReadOnly(ro);} }
    /**
     * For user-statistics and the storage kinds, the probe counts the current user's USER_INFO row
     * when it holds *ALLOBJ directly or through a group profile. Anything but exactly 1 raises
     * SQLSTATE 42501. Because that throw sits inside the try, it is logged as PROFILE_AUTHORITY
     * before rethrowing, like driver errors.
     */
    private Set<String> readColumns(Plan.Source s) throws SQLException { if(s.kind.equals("last-ipl"))return new HashSet<>(IPL); if(!Arrays.asList("user-statistics","storage-summary","storage-members").contains(s.kind))return original.columns(s);String p="SELECT COUNT(*) FROM QSYS2.USER_INFO U WHERE U.AUTHORIZATION_NAME=CURRENT_USER AND (U.SPECIAL_AUTHORITIES LIKE '%*ALLOBJ%' OR EXISTS (SELECT 1 FROM QSYS2.GROUP_PROFILE_ENTRIES M JOIN QSYS2.USER_INFO G ON G.AUTHORIZATION_NAME=M.GROUP_PROFILE_NAME WHERE M.USER_PROFILE_NAME=U.AUTHORIZATION_NAME AND G.SPECIAL_AUTHORITIES LIKE '%*ALLOBJ%'))";try(PreparedStatement ps=con.prepareStatement(p)){ps.setQueryTimeout(s.timeout);try(ResultSet r=ps.executeQuery()){if(!r.next()||r.getLong(1)!=1L)throw new SQLException("complete_profile_statistics_require_allobj","42501");}}catch(SQLException ex){diagnostic("PROFILE_AUTHORITY",ex);throw ex;}return new HashSet<>(s.kind.equals("storage-summary")?SUMMARY:s.kind.equals("storage-members")?MEMBERS:AGGREGATES);}
    /**
     * Storage kinds advance the sweep once per call and throw the transient PMI01 error until
     * done. Unfiltered QSYS2.GROUP_PTF_INFO reads are checked against a full count. With limit
     * 100, 100 returned and 130 available, an empty row is appended, making 101. With 80 returned
     * and 130 available, the call fails. user-statistics returns an empty list when the aggregate
     * yields no row.
     */
    private List<Map<String,String>> readRows(Plan.Source s,Set<String> existing) throws SQLException { if(Arrays.asList("storage-summary","storage-members").contains(s.kind)){if(!storage.done)storage.advance(StorageSweep.jdbc(con),s.timeout);System.out.println("PMI_STORAGE_SWEEP_PROGRESS:files="+storage.files+":members="+storage.total.members+":complete="+storage.done);if(!storage.done)throw new SQLTransientException("storage_sweep_pending","PMI01");return s.kind.equals("storage-summary")?Collections.singletonList(storage.total.summary()):new ArrayList<>(storage.total.top);} if(s.kind.equals("last-ipl")){try(PreparedStatement ps=con.prepareStatement(extensionSQL(s.kind))){ps.setQueryTimeout(s.timeout);ps.setMaxRows(s.maxRows);try(ResultSet r=ps.executeQuery()){List<Map<String,String>>out=new ArrayList<>();while(r.next()){Map<String,String>m=new LinkedHashMap<>();for(Plan.Column x:s.columns)m.put(x.name,r.getString(x.name));out.add(m);}return out;}}}if(!s.kind.equals("user-statistics")){List<Map<String,String>> rows=original.rows(s,existing); if(s.schema.equals("QSYS2")&&s.view.equals("GROUP_PTF_INFO")&&s.filterColumn==null&&rows.size()<=s.maxRows){try(PreparedStatement c=con.prepareStatement("SELECT COUNT_BIG(*) FROM QSYS2.GROUP_PTF_INFO")){c.setQueryTimeout(s.timeout);try(ResultSet r=c.executeQuery()){if(!r.next())throw new SQLException("missing_ptf_count","HY000");long available=r.getLong(1);System.out.println("PMI_PTF_BOUNDARY:available="+available+":returned="+rows.size()+":limit="+s.maxRows);if(available>rows.size()){if(rows.size()<s.maxRows)throw new SQLException("incomplete_ptf_result","HY000");rows=new ArrayList<>(rows);rows.add(new LinkedHashMap<>());}}}} return rows;}try{try(PreparedStatement ps=con.prepareStatement(aggregateSQL())){ps.setQueryTimeout(s.timeout);ps.setMaxRows(1);try(ResultSet r=ps.executeQuery()){if(!r.next())return Collections.emptyList();Map<String,String>m=new LinkedHashMap<>();for(Plan.Column x:s.columns)m.put(x.name,r.getString(x.name));return Collections.singletonList(m);}}}catch(SQLException e){diagnostic("PROFILE_AGGREGATE",e);throw e;}}
    /**
     * At most three chained exceptions are written to stderr, each on one line with newlines
     * flattened and the message cut to 700 characters; a null message prints as "null".
     */
    static void diagnostic(String phase,SQLException e){int count=0;for(SQLException x=e;x!=null&&count++<3;x=x.getNextException()){String message=String.valueOf(x.getMessage()).replaceAll("[\\r\\n]"," ");if(message.length()>700)message=message.substring(0,700);System.err.println("PMI_SQL_DIAGNOSTIC:phase="+phase+":sqlstate="+x.getSQLState()+":sqlcode="+x.getErrorCode()+":message="+message);}}
    /**
     * INHERITED holds, per user, a 1 for each authority any of its groups has. FLAGS left-joins it
     * so users without groups get 0. EFFECTIVE counts users with either flag.
     * DEFAULT_PASSWORD_COUNT is NULL unless every profile has a known USER_DEFAULT_PASSWORD; with
     * 10 profiles and 9 known it is NULL, and DEFAULT_PASSWORD_KNOWN reads 9.
     */
    static String aggregateSQL(){List<String>agg=new ArrayList<>(),direct=new ArrayList<>(),inherit=new ArrayList<>();agg.add("COUNT_BIG(*) AS TOTAL_PROFILES");agg.add("COALESCE(SUM(CASE WHEN STATUS='*ENABLED' THEN BIGINT(1) ELSE BIGINT(0) END),0) AS ENABLED_PROFILES");agg.add("CASE WHEN COUNT_BIG(USER_DEFAULT_PASSWORD)=COUNT_BIG(*) THEN COALESCE(SUM(CASE WHEN USER_DEFAULT_PASSWORD='YES' THEN BIGINT(1) ELSE BIGINT(0) END),0) ELSE NULL END AS DEFAULT_PASSWORD_COUNT");agg.add("COUNT_BIG(USER_DEFAULT_PASSWORD) AS DEFAULT_PASSWORD_KNOWN");for(String a:AUTHORITIES){direct.add("CASE WHEN U.SPECIAL_AUTHORITIES LIKE '%*"+a+"%' THEN 1 ELSE 0 END AS "+a+"_D");inherit.add("MAX(CASE WHEN G.SPECIAL_AUTHORITIES LIKE '%*"+a+"%' THEN 1 ELSE 0 END) AS "+a+"_I");direct.add("COALESCE(I."+a+"_I,0) AS "+a+"_I");agg.add("COALESCE(SUM(BIGINT("+a+"_D)),0) AS "+a+"_DIRECT");agg.add("COALESCE(SUM(BIGINT("+a+"_I)),0) AS "+a+"_INHERITED");agg.add("COALESCE(SUM(CASE WHEN "+a+"_D=1 OR "+a+"_I=1 THEN BIGINT(1) ELSE BIGINT(0) END),0) AS "+a+"_EFFECTIVE");}return "WITH INHERITED AS (SELECT M.USER_PROFILE_NAME,"+String.join(",",inherit)+" FROM QSYS2.GROUP_PROFILE_ENTRIES M JOIN QSYS2.USER_INFO G ON G.AUTHORIZATION_NAME=M.GROUP_PROFILE_NAME GROUP BY M.USER_PROFILE_NAME), FLAGS AS (SELECT U.STATUS,U.USER_DEFAULT_PASSWORD,"+String.join(",",direct)+" FROM QSYS2.USER_INFO U LEFT JOIN INHERITED I ON I.USER_PROFILE_NAME=U.AUTHORIZATION_NAME) SELECT "+String.join(",",agg)+" FROM FLAGS";}
}
