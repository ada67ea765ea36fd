/*
 * Walks the tables outside the excluded system schemas in schema and name order, one catalog page
 * of up to 32 at a time, and sums per-member row and size statistics into one running Totals.
 * advance fills the pending queue from Reader.page, asks Reader.file for each file's member
 * totals, merges them into total, and records the last merged schema and name as the cursor for
 * the next page. Because total, the cursor, pending, files and done persist on the instance,
 * repeated advance calls with fresh time budgets resume where the last one stopped. jdbc supplies
 * a Reader that runs CATALOG and MEMBERS on a caller-owned connection.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Resumable, time-bounded storage accounting. */
final class StorageSweep {
    /**
     * Source of catalog pages and per-file totals; seconds is the remaining budget, which the jdbc
     * reader applies as each query's timeout.
     */
    interface Reader {
        List<String[]> page(String schema, String file, int seconds) throws SQLException;
        Totals file(String schema, String file, int seconds) throws SQLException;
    }
    /**
     * Running sums over all added members, plus at most five member rows that have deleted rows,
     * kept in trim order.
     */
    static final class Totals {
        long members, active, deleted, data, variable, estimated, unknown;
        final List<Map<String, String>> top = new ArrayList<>();
        /**
         * Parses one member row; the four counts must be present and non-negative or number
         * throws. The estimate is deleted rows times average row size, e.g. 40 × 120 = 4800. A
         * missing or negative AVGROWSIZE leaves it null, and a member with deleted rows then
         * counts in unknown. A non-numeric AVGROWSIZE or any overflow becomes an SQLException.
         */
        void add(Map<String, String> c) throws SQLException {
            long r = number(c, "NUMBER_ROWS"), d = number(c, "NUMBER_DELETED_ROWS"), dataSize = number(c, "DATA_SIZE");
            long variableSize = number(c, "VARIABLE_LENGTH_SIZE"); String averageRowSize = c.get("AVGROWSIZE");
            Long est = null;
            try {
                if (averageRowSize != null && Long.parseLong(averageRowSize) >= 0) est = Math.multiplyExact(d, Long.parseLong(averageRowSize));
                members = Math.addExact(members, 1); active = Math.addExact(active, r); deleted = Math.addExact(deleted, d);
                data = Math.addExact(data, dataSize); variable = Math.addExact(variable, variableSize);
                if (est != null) estimated = Math.addExact(estimated, est); else if (d > 0) unknown = Math.addExact(unknown, 1);
            } catch (RuntimeException e) { throw new SQLException("storage_statistics_numeric_overflow_or_invalid", "22003", e); }
            // The kept row carries the keys of ExtendedDatabase.MEMBERS, taking
            // FIXED_ROW_ESTIMATED_BYTES from the computed estimate (null when unknown) and every
            // other key from the input row.
            if (d > 0) { Map<String, String> n = new LinkedHashMap<>(); for (String k : ExtendedDatabase.MEMBERS) n.put(k, k.equals("FIXED_ROW_ESTIMATED_BYTES") ? est == null ? null : est.toString() : c.get(k)); top.add(n); trim(top); }
        }
        /**
         * Adds another Totals field by field with overflow checks, then pools both top lists and
         * trims back to five.
         */
        void merge(Totals o) throws SQLException {
            try { members=Math.addExact(members,o.members); active=Math.addExact(active,o.active); deleted=Math.addExact(deleted,o.deleted); data=Math.addExact(data,o.data); variable=Math.addExact(variable,o.variable); estimated=Math.addExact(estimated,o.estimated); unknown=Math.addExact(unknown,o.unknown); } catch (ArithmeticException e) { throw new SQLException("storage_statistics_overflow", "22003", e); }
            top.addAll(o.top); trim(top);
        }
        /**
         * The order of v must match the ExtendedDatabase.SUMMARY keys index for index.
         */
        Map<String, String> summary() { Map<String, String> r=new LinkedHashMap<>(); long[] v={members,active,deleted,data,variable,estimated,unknown}; for(int i=0;i<v.length;i++) r.put(ExtendedDatabase.SUMMARY.get(i), Long.toString(v[i])); return r; }
    }
    /**
     * schema and name are the last fully merged file and serve as the catalog cursor. pending
     * holds fetched files not yet merged. done is set once a page comes back empty, and
     * completedAt holds System.nanoTime at that moment.
     */
    final Totals total = new Totals(); String schema = "", name = ""; boolean done; long files, completedAt; final Deque<String[]> pending=new ArrayDeque<>();
    /**
     * Handles at most 256 files per call and stops once less than a whole second remains, e.g. 0.6
     * s left gives 0. A file is popped and counted only after its totals merge, so a timeout or
     * failure leaves it at the head for the next call and never counts it twice. files is the
     * running count.
     */
    void advance(Reader r, int seconds) throws SQLException { long deadline=System.nanoTime()+seconds*1_000_000_000L; for(int handled=0; !done && handled<256; handled++){ int s=(int)((deadline-System.nanoTime())/1_000_000_000L); if(s<1) break; if(pending.isEmpty()){ List<String[]> page=r.page(schema,name,s); if(page.isEmpty()) { done=true; completedAt=System.nanoTime(); return; } pending.addAll(page);} int fs=(int)((deadline-System.nanoTime())/1_000_000_000L); if(fs<1) break; String[] f=pending.peek(); Totals part=r.file(f[0],f[1],fs); total.merge(part); schema=f[0]; name=f[1]; pending.remove(); files++; } }
    /**
     * Each call prepares and closes its own statement and leaves the connection open. page binds
     * schema twice and the previous name once, so only files strictly after that pair are
     * returned. file maps each member row's eight columns to strings and adds them to a new
     * Totals.
     */
    static Reader jdbc(Connection c){ return new Reader(){ public List<String[]> page(String schema,String previous,int s) throws SQLException{ try(PreparedStatement p=c.prepareStatement(CATALOG)){p.setQueryTimeout(s);p.setString(1,schema);p.setString(2,schema);p.setString(3,previous);try(ResultSet rs=p.executeQuery()){List<String[]>r=new ArrayList<>();while(rs.next())r.add(new String[]{rs.getString(1),rs.getString(2)});return r;}}} public Totals file(String schema,String file,int s) throws SQLException{ try(PreparedStatement p=c.prepareStatement(MEMBERS)){p.setQueryTimeout(s);p.setString(1,schema);p.setString(2,file);try(ResultSet r=p.executeQuery()){Totals t=new Totals();while(r.next()){Map<String,String>m=new LinkedHashMap<>();for(String k:Arrays.asList("SYSTEM_TABLE_SCHEMA","SYSTEM_TABLE_NAME","SYSTEM_TABLE_MEMBER","NUMBER_ROWS","NUMBER_DELETED_ROWS","DATA_SIZE","VARIABLE_LENGTH_SIZE","AVGROWSIZE"))m.put(k,r.getString(k));t.add(m);}return t;}}}}; }
    /**
     * Rows with an estimate come first, larger first, e.g. 9000, 4800, then null. Ties fall back
     * to more deleted rows, then schema, table and member ascending. The list is then cut to five.
     */
    static void trim(List<Map<String, String>> rows){ Collections.sort(rows,(a,b)->{ String x=a.get("FIXED_ROW_ESTIMATED_BYTES"),y=b.get("FIXED_ROW_ESTIMATED_BYTES"); int r=x==null?y==null?0:1:y==null?-1:Long.compare(Long.parseLong(y),Long.parseLong(x)); if(r==0) r=Long.compare(Long.parseLong(b.get("NUMBER_DELETED_ROWS")),Long.parseLong(a.get("NUMBER_DELETED_ROWS"))); for(String k:Arrays.asList("SYSTEM_TABLE_SCHEMA","SYSTEM_TABLE_NAME","SYSTEM_TABLE_MEMBER")) if(r==0) r=a.get(k).compareTo(b.get(k)); return r; }); while(rows.size()>5) rows.remove(rows.size()-1); }
    /**
     * A missing, non-numeric or negative value raises an SQLException named after the column, e.g.
     * storage_missing_or_invalid_DATA_SIZE.
     */
    static long number(Map<String, String> c,String k) throws SQLException{ try{String s=c.get(k); if(s==null) throw new NumberFormatException(); long n=Long.parseLong(s); if(n<0) throw new NumberFormatException(); return n;}catch(NumberFormatException e){throw new SQLException("storage_missing_or_invalid_"+k,"22003",e);}}
    static final String EXCLUDED = "('QSYS','QSYS2','SYSIBM','SYSIBMADM','SYSTOOLS','QTEMP','PMIAGENT')";
    /**
     * Keyset paging on (TABLE_SCHEMA, TABLE_NAME), limited to types P, T and M and to 32 rows per
     * page.
     */
    static final String CATALOG = "SELECT TABLE_SCHEMA,TABLE_NAME FROM QSYS2.SYSTABLES WHERE TABLE_TYPE IN ('P','T','M') AND SYSTEM_TABLE_SCHEMA NOT IN ('QSYS','QSYS2','SYSIBM','SYSIBMADM','SYSTOOLS','QTEMP','PMIAGENT') AND (TABLE_SCHEMA>? OR (TABLE_SCHEMA=? AND TABLE_NAME>?)) ORDER BY TABLE_SCHEMA,TABLE_NAME FETCH FIRST 32 ROWS ONLY";
    /**
     * Returns one row per member of the named table.
     */
    static final String MEMBERS = "SELECT SYSTEM_TABLE_SCHEMA,SYSTEM_TABLE_NAME,SYSTEM_TABLE_MEMBER,NUMBER_ROWS,NUMBER_DELETED_ROWS,DATA_SIZE,VARIABLE_LENGTH_SIZE,AVGROWSIZE FROM QSYS2.SYSPARTITIONSTAT WHERE TABLE_SCHEMA=? AND TABLE_NAME=?";
}
