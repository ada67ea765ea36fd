/*
 * Turns one plan source into a status map holding typed per-column values. The Database interface
 * separates catalog and row access from the status logic. Jdbc implements it over the QSYS2
 * catalog on a connection set to read-only. collect first checks which columns exist, then fetches
 * rows, then runs each value through convert. Per-value statuses are folded into a source status
 * of COLLECTED or PARTIAL. SQL and runtime errors become statuses on the returned map instead of
 * propagating.
 */
package com.renronor.collector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Collector {
    public interface Database {
        Set<String> columns(Plan.Source source) throws SQLException;
        List<Map<String,String>> rows(Plan.Source source, Set<String> existing) throws SQLException;
    }
    /**
     * Takes alternating key and value arguments and keeps insertion order, so map("a",1,"b",2)
     * gives {a=1, b=2}. An odd-length array throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String,Object> map(Object... values) {
        Map<String,Object> out=new LinkedHashMap<>();
        for (int i=0;i<values.length;i+=2) out.put((String)values[i],values[i+1]);
        return out;
    }
    /** Collects one source without allowing one source to corrupt the packet. */
    public static Map<String,Object> collect(Plan.Source source,Database database,String capturedAt,
            int offset) {
        // Every key is filled in up front, with status UNKNOWN and empty rows, so each early
        // return still yields a complete map.
        Map<String,Object> out=map("id",source.id,"schema",source.schema,"view",source.view,
            "intervalSeconds",source.interval,"capturedAtLocal",capturedAt,"utcOffsetHHMMSS",offset,
            "status","UNKNOWN","rows",new ArrayList<Object>());
        try {
            Set<String> existing=database.columns(source);
            // A null column set means the catalog has no entry for the view.
            if (existing == null) { out.put("status","UNSUPPORTED"); return out; }
            for (Plan.Column c:source.columns) if (c.required && !existing.contains(c.name)) {
                out.put("status","UNSUPPORTED"); out.put("reason","required_column_missing"); return out;
            }
            List<Map<String,String>> sourceRows=database.rows(source,existing);
            // A source with more than maxRows rows is marked TRUNCATED with no rows at all. Jdbc
            // fetches maxRows+1 rows precisely so that this overflow can be detected.
            if (sourceRows.size()>source.maxRows) { out.put("status","TRUNCATED"); return out; }
            // An empty result keeps status UNKNOWN and only adds the reason.
            if (sourceRows.isEmpty()) { out.put("reason","no_rows"); return out; }
            List<Object> rows=new ArrayList<>();
            boolean complete=true;
            for (Map<String,String> raw:sourceRows) {
                Map<String,Object> row=new LinkedHashMap<>();
                for (Plan.Column c:source.columns) {
                    Map<String,Object> value;
                    // An optional column that is absent from the view gets UNSUPPORTED.
                    if (!existing.contains(c.name)) value=map("status","UNSUPPORTED","value",null);
                    else if (raw.get(c.name)==null) value=map("status",
                        c.nullMeaning.equals("NOT_PENDING")?"NOT_PENDING":"NULL","value",null);
                    else value=convert(c,raw.get(c.name));
                    // Only these four statuses clear complete and make the source PARTIAL. NULL,
                    // NOT_PENDING and COLLECTED values leave it COLLECTED.
                    if (Arrays.asList("UNKNOWN","UNSUPPORTED","TRUNCATED","PERMISSION_DENIED")
                        .contains(value.get("status"))) complete=false;
                    row.put(c.name,value);
                }
                rows.add(row);
            }
            out.put("rows",rows); out.put("status",complete?"COLLECTED":"PARTIAL");
        } catch (SQLException e) {
            String s=e.getSQLState();
            // SQLSTATE 42501 maps to PERMISSION_DENIED, and 42704 or 42703 map to UNSUPPORTED. The
            // source_not_view error thrown by Jdbc carries 42704, so it lands as UNSUPPORTED.
            out.put("status","42501".equals(s)?"PERMISSION_DENIED":
                Arrays.asList("42704","42703").contains(s)?"UNSUPPORTED":"UNKNOWN");
            // Only a five-character upper-case alphanumeric state is kept. A null or malformed
            // state is recorded as HY000.
            out.put("sqlstate",s!=null&&s.matches("[A-Z0-9]{5}")?s:"HY000");
            out.put("sqlcode",e.getErrorCode());
        } catch (RuntimeException e) {
            out.put("status","UNKNOWN"); out.put("reason","collection_validation_failed");
        }
        return out;
    }
    public static Map<String,Object> convert(Plan.Column column,String value) {
        String v=value.trim();
        // The length limit applies after trimming, so surrounding blanks do not count toward
        // maxChars.
        if (v.length()>column.maxChars) return map("status","TRUNCATED","value",null);
        try {
            Object converted=v;
            if (column.type.equals("integer")) {
                if (!v.matches("[+-]?[0-9]+")) throw new NumberFormatException();
                // longValueExact throws ArithmeticException outside the long range. The catch
                // below turns that into UNKNOWN.
                long n=new BigDecimal(v).longValueExact();
                // The bound is 2^53−1, the largest magnitude a double holds exactly, so
                // 9007199254740992 yields UNKNOWN.
                if (n>9_007_199_254_740_991L || n<-9_007_199_254_740_991L) throw new NumberFormatException();
                converted=n;
            } else if (column.type.equals("decimal")) {
                if (!v.matches("[+-]?[0-9]+(?:\\.[0-9]+)?")) throw new NumberFormatException();
                // toPlainString drops the sign and keeps the scale without exponent form, so
                // "+1.50" becomes "1.50".
                converted=new BigDecimal(v).toPlainString();
            } else if (column.type.equals("boolean")) {
                // The match is case-sensitive, so "Yes" or "TRUE" yields UNKNOWN.
                if (!Arrays.asList("YES","NO","1","0","true","false").contains(v)) throw new NumberFormatException();
                converted=Arrays.asList("YES","1","true").contains(v);
            } else if (column.type.equals("timestamp") && !v.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}[- T][0-9]{2}[.:][0-9]{2}[.:][0-9]{2}(?:\\.[0-9]{1,9})?")) {
                // Only the shape of a timestamp is checked: a date, then '-', ' ' or 'T', then a
                // time using '.' or ':' separators and up to nine fraction digits. The value stays
                // the trimmed string, and any other type passes through unchanged as a string.
                throw new NumberFormatException();
            }
            return map("status","COLLECTED","value",converted);
        } catch (Exception e) { return map("status","UNKNOWN","value",null); }
    }
    public static final class Jdbc implements Database {
        final Connection con;
        /**
         * The connection is switched to read-only as soon as it is wrapped.
         */
        public Jdbc(Connection connection) throws SQLException { con=connection; con.setReadOnly(true); }
        @Override
        public Set<String> columns(Plan.Source source) throws SQLException {
            try (PreparedStatement ps=con.prepareStatement(
                    "SELECT TABLE_TYPE FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME=?")) {
                ps.setQueryTimeout(source.timeout); ps.setString(1,source.schema); ps.setString(2,source.view);
                try (ResultSet rs=ps.executeQuery()) {
                    if (!rs.next()) return null;
                    // The catalog type is trimmed because it is padded. The object must be a view,
                    // type V, and must match exactly one catalog row.
                    if (!"V".equals(rs.getString(1).trim()) || rs.next())
                        throw new SQLException("source_not_view","42704");
                }
            }
            Set<String> out=new HashSet<>();
            try (PreparedStatement ps=con.prepareStatement(
                    "SELECT COLUMN_NAME FROM QSYS2.SYSCOLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=?")) {
                ps.setQueryTimeout(source.timeout); ps.setString(1,source.schema); ps.setString(2,source.view);
                try (ResultSet rs=ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(rs.getString(1).trim());
                        // A catalog listing of more than 1024 columns aborts with HY000, which
                        // collect records as UNKNOWN.
                        if (out.size()>1024) throw new SQLException("catalog_budget","HY000");
                    }
                }
            }
            return out;
        }
        @Override
        public List<Map<String,String>> rows(Plan.Source source,Set<String> existing) throws SQLException {
            List<Map<String,String>> out=new ArrayList<>();
            try (PreparedStatement ps=con.prepareStatement(Plan.sql(source,existing))) {
                // Filter values bind to placeholders in list order, so Plan.sql must emit one
                // placeholder per filter value in the same sequence.
                ps.setQueryTimeout(source.timeout); ps.setMaxRows(source.maxRows+1); int i=1;
                for (String filter:source.filterValues) ps.setString(i++,filter);
                try (ResultSet rs=ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String,String> row=new LinkedHashMap<>();
                        for (Plan.Column c:source.columns) row.put(c.name,rs.getString(c.name));
                        out.add(row);
                        // Reading stops at the first row beyond maxRows, which is enough for
                        // collect to report TRUNCATED.
                        if (out.size()>source.maxRows) break;
                    }
                }
            }
            return out;
        }
    }
}
