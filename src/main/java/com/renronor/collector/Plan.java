/*
 * Parses and bounds-checks a JSON collection definition into an immutable Plan of Source and
 * Column entries, then renders read-only SQL for view sources. parse rejects oversized text and
 * checks the root fields. Each Source then builds its Columns and checks its own scope. Rules that
 * span sources follow: source counts per engine version, extension kinds, schema and view limits,
 * and a total budget of cells and timeout seconds. The helpers at the end do every type and range
 * check and throw IllegalArgumentException with a short code.
 */
package com.renronor.collector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Plan {
  public static final int MAX_PAYLOAD = 8000, MAX_PACK = 16000;
  public final String engineVersion; public final int version; public final List<Source> sources; public final String json;
  /**
   * Only parse calls this constructor, after validation; it reads engineVersion back out of the
   * serialized JSON rather than taking it as an argument, and wraps sources as unmodifiable.
   */
  private Plan(int v, String json, List<Source> s) { engineVersion = (String) obj(Json.parse(json)).get("engineVersion"); version = v; this.json = json; sources = Collections.unmodifiableList(s); }
  public static final class Column { public final String name, type, nullMeaning; public final boolean required; public final int maxChars;
    /**
     * Listed profile-related column names are rejected outright. maxChars defaults to 64 within 1
     * to 256, and nullMeaning defaults to UNKNOWN; parse later limits NOT_PENDING to the two
     * pending-level columns. required has no default, so a column without it fails with
     * boolean_required.
     */
    Column(Map<String,Object> m){keys(m,"name","type","required","maxChars","nullMeaning");name=ident(m.get("name"));if(Arrays.asList("AUTHORIZATION_NAME","USER_PROFILE_NAME","GROUP_PROFILE_NAME","SUPPLEMENTAL_GROUP_LIST","USER_DEFAULT_PASSWORD","TEXT_DESCRIPTION").contains(name))throw bad("profile_privacy");type=str(m.get("type"),16);if(!Arrays.asList("text","integer","decimal","boolean","timestamp").contains(type))throw bad("column_type");required=bool(m.get("required"));maxChars=m.containsKey("maxChars")?num(m.get("maxChars"),1,256):64;nullMeaning=m.containsKey("nullMeaning")?str(m.get("nullMeaning"),32):"UNKNOWN";if(!Arrays.asList("UNKNOWN","NOT_PENDING").contains(nullMeaning))throw bad("null_meaning");}}
  public static final class Source { public final String id, kind, schema, view, filterColumn; public final int interval, maxRows, timeout; public final List<Column> columns; public final List<String> filterValues; public final boolean required;
    /**
     * Ids start with a lowercase letter and hold at most 32 characters, and kind must be one of
     * five values. keys only forbids unknown fields, so a missing value such as intervalSeconds
     * fails at its own check instead.
     */
    @SuppressWarnings("unchecked") Source(Map<String,Object> m){keys(m,"id","kind","schema","view","required","intervalSeconds","maxRows","timeoutSeconds","columns","filter");id=str(m.get("id"),32);if(!id.matches("[a-z][a-z0-9-]{0,31}"))throw bad("invalid_source_id");kind=str(m.get("kind"),32);if(!Arrays.asList("view","user-statistics","last-ipl","storage-summary","storage-members").contains(kind))throw bad("unsupported_source_kind");
    // The interval floor is 900 seconds only for an operations-status view of
    // QSYS2.SYSTEM_STATUS_INFO with maxRows 1 and no filter, and 3600 otherwise, with a ceiling of
    // 86400. For example, intervalSeconds 1800 passes for that source but fails with number_bounds
    // for any other. maxRows must be 1 to 32 and timeout 1 to 10 seconds.
    schema=ident(m.get("schema"));view=ident(m.get("view"));if(!Arrays.asList("QSYS2","SYSTOOLS","SYSIBMADM").contains(schema))throw bad("source_schema");required=bool(m.get("required"));interval=num(m.get("intervalSeconds"),id.equals("operations-status")&&kind.equals("view")&&schema.equals("QSYS2")&&view.equals("SYSTEM_STATUS_INFO")&&num(m.get("maxRows"),1,32)==1&&!m.containsKey("filter")?900:3600,86400);maxRows=num(m.get("maxRows"),1,32);timeout=num(m.get("timeoutSeconds"),1,10);
    // A filter may only name a declared column. Extension ids must equal their kind, and extension
    // kinds must be unfiltered QSYS2 sources that pass ExtendedDatabase.extensionShape.
    columns=new ArrayList<>();Set<String> names=new HashSet<>();for(Object o:list(m.get("columns"),1,32)){Column c=new Column(obj(o));if(!names.add(c.name))throw bad("duplicate_column");columns.add(c);}filterValues=new ArrayList<>();if(m.containsKey("filter")){Map<String,Object> f=obj(m.get("filter"));keys(f,"column","values");filterColumn=ident(f.get("column"));if(!names.contains(filterColumn))throw bad("missing_filter_column");for(Object v:list(f.get("values"),1,16))filterValues.add(str(v,64));}else filterColumn=null;if(Arrays.asList("last-ipl","storage-summary","storage-members").contains(id)&&!id.equals(kind))throw bad("extension_kind_scope");if(Arrays.asList("last-ipl","storage-summary","storage-members").contains(kind)&&(!schema.equals("QSYS2")||filterColumn!=null||!ExtendedDatabase.extensionShape(this)))throw bad("extension_scope");
    // The aggregate kind is pinned to one unfiltered single-row USER_INFO source whose columns are
    // integer entries of ExtendedDatabase.AGGREGATES.
    if(kind.equals("user-statistics")){if(!id.equals("user-statistics")||!schema.equals("QSYS2")||!view.equals("USER_INFO")||maxRows!=1||filterColumn!=null)throw bad("aggregate_scope");for(Column c:columns)if(!ExtendedDatabase.AGGREGATES.contains(c.name)||!c.type.equals("integer"))throw bad("aggregate_column");}}}
  /**
   * The length check runs before Json.parse, so oversized packs are never parsed. schemaVersion
   * must be exactly 1, engineVersion must be the string 1.0, 1.1 or 1.2, and version is any
   * positive int.
   */
  public static Plan parse(String s){if(s.length()>MAX_PACK)throw bad("pack_size");Map<String,Object>root=obj(Json.parse(s));keys(root,"schemaVersion","engineVersion","version","sources");num(root.get("schemaVersion"),1,1);if(!Arrays.asList("1.0","1.1","1.2").contains(root.get("engineVersion")))throw bad("engine_incompatible");int version=num(root.get("version"),1,Integer.MAX_VALUE);
    int cells=0, seconds=0; List<Source> out=new ArrayList<>(); Set<String> ids=new HashSet<>();
    // latest means 1.2 and advanced means anything but 1.0, so 1.2 sets both flags.
    boolean latest="1.2".equals(root.get("engineVersion")); boolean advanced = !"1.0".equals(root.get("engineVersion"));
    // Source count caps are 10, 7 and 4 for 1.2, 1.1 and 1.0. Each source adds maxRows times its
    // column count to cells, and its timeout to seconds, for the budget check below.
    for(Object o:list(root.get("sources"),1,latest?10:(advanced?7:4))){Source source=new Source(obj(o));if(!ids.add(source.id))throw bad("duplicate_source");cells+=source.maxRows*source.columns.size();seconds+=source.timeout;out.add(source);}
    if(!latest)for(Source source:out)if(Arrays.asList("last-ipl","storage-summary","storage-members").contains(source.kind))throw bad("extension_requires_engine_1_2");
    // Engine 1.0 packs may hold only view sources over QSYS2 or SYSTOOLS, polled hourly or slower,
    // with at most 16 rows.
    if(!advanced)for(Source source:out)if(source.interval<3600||!source.kind.equals("view")||!Arrays.asList("QSYS2","SYSTOOLS").contains(source.schema)||source.maxRows>16)throw bad("engine_1_0_bounds");
    // SYSIBMADM allows only ENV_SYS_INFO, and the user-profile views can only be read through the
    // user-statistics kind.
    for(Source source:out){if(source.schema.equals("SYSIBMADM")&&!source.view.equals("ENV_SYS_INFO"))throw bad("system_schema_scope");if(Arrays.asList("USER_INFO","USER_INFO_BASIC","GROUP_PROFILE_ENTRIES").contains(source.view)&&!source.kind.equals("user-statistics"))throw bad("profile_privacy");for(Column column:source.columns)if(column.nullMeaning.equals("NOT_PENDING")&&!Arrays.asList("PENDING_SECURITY_LEVEL","PENDING_PASSWORD_LEVEL").contains(column.name))throw bad("null_meaning_scope");}
    // Budgets are 320 cells and 100 seconds for 1.2, 256 and 70 for 1.1, and 160 and 40 for 1.0.
    // Four sources of 16 rows by 5 columns give 320 cells, which passes on 1.2 but fails on 1.1.
    if(cells>(latest?320:(advanced?256:160))||seconds>(latest?100:(advanced?70:40)))throw bad("pack_budget");
    // json is serialized again from the parsed tree, not taken from the input text.
    return new Plan(version,Json.stringify(root),out);}
  public static String sql(Source source, Set<String> present){
    // Only view sources get generated SQL; every other kind fails here.
    if(!source.kind.equals("view"))throw bad("aggregate_requires_fixed_query");
    // Columns missing from present become typed NULLs under the same quoted name, so the result
    // keeps the declared column order and count. A filter on an absent column fails rather than
    // being dropped, and each filter value gets its own placeholder.
    List<String> projection=new ArrayList<>();for(Column c:source.columns)projection.add(present.contains(c.name)?quote(c.name):"CAST(NULL AS VARCHAR(1)) AS "+quote(c.name));String sql="SELECT "+String.join(",",projection)+" FROM "+quote(source.schema)+"."+quote(source.view);if(source.filterColumn!=null){if(!present.contains(source.filterColumn))throw bad("missing_filter_column");sql+=" WHERE "+quote(source.filterColumn)+" IN ("+String.join(",",Collections.nCopies(source.filterValues.size(),"?"))+")";}
    // GROUP_PTF_INFO rows put the listed group names first, then sort by name and by level
    // descending. This happens only when both sort columns are present.
    if(source.schema.equals("QSYS2")&&source.view.equals("GROUP_PTF_INFO")&&present.contains("PTF_GROUP_NAME")&&present.contains("PTF_GROUP_LEVEL"))sql+=" ORDER BY CASE WHEN PTF_GROUP_NAME IN ('SF99707','SF99717','SF99727','SF99737','SF99957','SF99967') THEN 0 ELSE 1 END, PTF_GROUP_NAME, PTF_GROUP_LEVEL DESC";
    // One row beyond maxRows is fetched, so a result of maxRows+1 rows shows the limit was
    // exceeded; maxRows 5 emits FETCH FIRST 6 ROWS ONLY.
    return sql+" FETCH FIRST "+(source.maxRows+1)+" ROWS ONLY";}
  /**
   * ident admits only uppercase letters, digits and underscores, so a quoted name can never
   * contain a double quote.
   */
  public static String quote(String identifier){return "\""+ident(identifier)+"\"";}
  /**
   * num accepts any Number whose value is finite, whole and in range, so 2.0 passes while 2.5 or
   * NaN fail. str rejects empty strings and those longer than max.
   */
  public static IllegalArgumentException bad(String message){return new IllegalArgumentException(message);} public static Map<String,Object> obj(Object value){if(!(value instanceof Map))throw bad("object_required");return (Map<String,Object>)value;} static List<Object> list(Object value,int min,int max){if(!(value instanceof List)||((List<?>)value).size()<min||((List<?>)value).size()>max)throw bad("array_bounds");return (List<Object>)value;} static void keys(Map<String,Object> m,String... allowed){Set<String> ok=new HashSet<>(Arrays.asList(allowed));for(String key:m.keySet())if(!ok.contains(key))throw bad("unknown_field_"+key);} static String str(Object value,int max){if(!(value instanceof String)||((String)value).length()>max||((String)value).isEmpty())throw bad("string_bounds");return (String)value;} static int num(Object value,int min,int max){if(!(value instanceof Number))throw bad("number_required");double d=((Number)value).doubleValue();if(!Double.isFinite(d)||d!=Math.rint(d)||d<min||d>max)throw bad("number_bounds");return (int)d;} static boolean bool(Object value){if(!(value instanceof Boolean))throw bad("boolean_required");return (Boolean)value;} public static String ident(Object value){String s=str(value,128);if(!s.matches("[A-Z][A-Z0-9_]{0,127}"))throw bad("invalid_identifier");return s;}
}
