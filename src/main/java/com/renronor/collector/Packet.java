/*
 * Wraps a database read so rows beyond the source's maxRows are cut and flagged, and converts
 * collections between row objects, where each cell is a map with a status and a value, and a
 * compact form with one column list and bare-value rows. build compacts every collection,
 * assembles the packet and serializes it. While the JSON exceeds Plan.MAX_PAYLOAD it trims
 * ptf-groups rows one at a time, and it throws if the packet still cannot fit.
 */
package com.renronor.collector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Packet {
    /**
     * Wraps the database to cap rows at source.maxRows and records the truncation. A
     * storage-members source with no rows counts as COLLECTED. PARTIAL is set only when some rows
     * remain.
     */
    static Map<String,Object> collect(final Plan.Source source, final Collector.Database database,
                                      String timestamp, int offset) {
        // A one-element array lets the anonymous Database below record truncation, because a
        // captured local must be effectively final.
        boolean[] truncated = {false};
        Map<String,Object> result = Collector.collect(source, new Collector.Database() {
            public Set<String> columns(Plan.Source value) throws SQLException {
                return database.columns(value);
            }
            public List<Map<String,String>> rows(Plan.Source value, Set<String> columns)
                    throws SQLException {
                List<Map<String,String>> loaded = database.rows(value, columns);
                // The flag is set only when strictly more than maxRows rows were loaded.
                if (loaded.size() > value.maxRows) {
                    truncated[0] = true;
                    // Copies the subList into a new list so the result is independent of the
                    // loaded list.
                    return new ArrayList<Map<String,String>>(loaded.subList(0, value.maxRows));
                }
                return loaded;
            }
        }, timestamp, offset);
        // For storage-members, an empty member list is a normal result, so the no_rows outcome
        // from Collector.collect is rewritten as COLLECTED with no reason.
        if (source.kind.equals("storage-members") && "no_rows".equals(result.get("reason"))) {
            result.put("status", "COLLECTED");
            result.remove("reason");
        }
        // A truncated read whose rows list came back empty keeps the status that Collector.collect
        // gave it.
        if (truncated[0] && !((List<?>) result.get("rows")).isEmpty()) {
            result.put("status", "PARTIAL");
            result.put("truncated", true);
        }
        return result;
    }

    /** Accepts both row objects and compact row arrays, returning row objects. */
    static Map<String,Object> expanded(Map<String,Object> collection) {
        Map<String,Object> result = new LinkedHashMap<String,Object>(collection);
        // The compact form is recognised only by a "columns" list; without one, the collection is
        // returned as a shallow copy with its rows untouched.
        if (collection.get("columns") instanceof List<?>) {
            @SuppressWarnings("unchecked") List<String> columns = (List<String>) collection.get("columns");
            @SuppressWarnings("unchecked") List<List<Object>> rows =
                    (List<List<Object>>) collection.get("rows");
            List<Map<String,Object>> expandedRows = new ArrayList<Map<String,Object>>();
            for (List<Object> row : rows) {
                if (row.size() != columns.size()) throw Plan.bad("compact_row_width");
                Map<String,Object> expandedRow = new LinkedHashMap<String,Object>();
                for (int slot = 0; slot < columns.size(); slot++) {
                    Object value = row.get(slot);
                    // A cell that is already a map is kept as is, null becomes status NULL, and
                    // any other value is wrapped as COLLECTED; for example, columns [A,B] with row
                    // ["x",null] gives A {COLLECTED,"x"} and B {NULL,null}.
                    expandedRow.put(columns.get(slot), value instanceof Map<?,?> ? value :
                            Collector.map("status", value == null ? "NULL" : "COLLECTED", "value", value));
                }
                expandedRows.add(expandedRow);
            }
            result.put("rows", expandedRows);
            // Removing "columns" leaves the result in object form, so passing it through expanded
            // again leaves it unchanged.
            result.remove("columns");
        }
        return result;
    }

    /** Preserves every status and column while reducing repeated column names and cell objects. */
    static Map<String,Object> compact(Map<String,Object> collection) {
        // For example, {"A":{"status":"COLLECTED","value":"x"}} compacts to columns ["A"] and rows
        // [["x"]].
        Map<String,Object> result = new LinkedHashMap<String,Object>(expanded(collection));
        @SuppressWarnings("unchecked") List<Map<String,Object>> rows =
                (List<Map<String,Object>>) result.get("rows");
        // With no rows there is no first row to take column names from, so the result has no
        // "columns" key.
        if (rows.isEmpty()) return result;
        // Column order comes from the first row, and every later row must have the same keys in
        // the same order or the call throws row_column_mismatch.
        List<String> columns = new ArrayList<String>(rows.get(0).keySet());
        List<List<Object>> compactRows = new ArrayList<List<Object>>();
        for (Map<String,Object> row : rows) {
            if (!new ArrayList<String>(row.keySet()).equals(columns))
                throw Plan.bad("row_column_mismatch");
            List<Object> compactRow = new ArrayList<Object>();
            for (String column : columns) {
                Map<String,Object> cell = Plan.obj(row.get(column));
                String status = (String) cell.get("status");
                // This reverses expanded: a COLLECTED cell becomes its bare value, a NULL cell
                // becomes null, and any other status keeps its whole cell map, so the status
                // survives.
                compactRow.add(status.equals("COLLECTED") ? cell.get("value") :
                        (status.equals("NULL") ? null : cell));
            }
            compactRows.add(compactRow);
        }
        result.put("columns", columns);
        result.put("rows", compactRows);
        return result;
    }

    /** Drops trailing rows from the largest ptf-groups collection until the packet fits 8000 characters. */
    static String build(Plan plan, List<Map<String,Object>> collections,
                        String timestamp, int offset) {
        List<Map<String,Object>> payload = new ArrayList<Map<String,Object>>();
        for (Map<String,Object> collection : collections) payload.add(compact(collection));
        Map<String,Object> packet = Collector.map(
                "schemaVersion", 3, "engineVersion", "1.2", "collector", "definition-security-v1",
                "definitionVersion", plan.version, "collectedAtLocal", timestamp,
                "utcOffsetHHMMSS", offset, "collections", payload);
        String json = Json.stringify(packet);
        // Each pass picks the ptf-groups collection with the most rows, taking the first one on a
        // tie, drops its last row and serializes again. For example, collections holding 40 and 12
        // rows lose rows from the first one until the JSON fits or both hold 12.
        while (json.length() > Plan.MAX_PAYLOAD) {
            Map<String,Object> worstPtf = null;
            int worstRows = 0;
            for (Map<String,Object> collection : payload) {
                int rowCount = ((List<?>) collection.get("rows")).size();
                if ("ptf-groups".equals(collection.get("id")) && rowCount > worstRows) {
                    worstPtf = collection;
                    worstRows = rowCount;
                }
            }
            // This happens when no ptf-groups collection is left with any rows to drop.
            if (worstPtf == null) throw Plan.bad("packet_budget_exceeded_preserving_required_data");
            @SuppressWarnings("unchecked") List<Object> rows =
                    (List<Object>) worstPtf.get("rows");
            // The rows list belongs to the packet map itself, so the next stringify sees the row
            // removed.
            rows.remove(rows.size() - 1);
            worstPtf.put("truncated", true);
            // A collection emptied by trimming is marked TRUNCATED rather than PARTIAL.
            worstPtf.put("status", rows.isEmpty() ? "TRUNCATED" : "PARTIAL");
            json = Json.stringify(packet);
        }
        return json;
    }
}
