/*
 * Stand-in host: turns the Db2 for i SQL that the program sends into the H2 SQL that the stand-in's
 * database takes. Only what H2 does not take, or misreads, is rewritten; string literals are left
 * alone.
 */
package standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Dialect {
    private Dialect() { }

    /** The stand-in's table functions and the order of their arguments, for named arguments. */
    static final Map<String, List<String>> SIGNATURES = Map.of(
            "QSYS2.ACTIVE_JOB_INFO", List.of("SUBSYSTEM_LIST_FILTER", "JOB_NAME_FILTER", "DETAILED_INFO"),
            "QSYS2.DATA_AREA_INFO", List.of("DATA_AREA_NAME", "DATA_AREA_LIBRARY", "IGNORE_ERRORS"),
            "QSYS2.HISTORY_LOG_INFO", List.of("START_TIME", "END_TIME"),
            "QSYS2.IFS_OBJECT_PRIVILEGES", List.of("PATH_NAME"),
            "QSYS2.IFS_OBJECT_STATISTICS", List.of("START_PATH_NAME", "SUBTREE_DIRECTORIES", "OBJECT_TYPE_LIST",
                    "OMIT_LIST", "IGNORE_ERRORS"),
            "QSYS2.JOBLOG_INFO", List.of("JOB_NAME"),
            "QSYS2.MESSAGE_QUEUE_INFO", List.of("QUEUE_LIBRARY", "QUEUE_NAME"),
            "QSYS2.OBJECT_STATISTICS", List.of("OBJECT_SCHEMA", "OBJTYPELIST", "OBJECT_NAME"),
            "QSYS2.SAVE_FILE_OBJECTS", List.of("SAVE_FILE", "SAVE_FILE_LIBRARY", "OBJECT_NAME_FILTER",
                    "OBJECT_TYPE_FILTER", "DETAILED_INFO", "IGNORE_ERRORS"));

    static final String STAMP = "'YYYY-MM-DD-HH24.MI.SS.FF6'";
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']++|'')*+'|\"(?:[^\"]++|\"\")*+\"");
    private static final Pattern HOLE = Pattern.compile("\uE000(\\d+)\uE000");
    private static final List<String> EXPRESSION_WORDS = Arrays.asList("SELECT", "THEN", "ELSE", "WHEN", "AND",
            "OR", "WHERE", "BY", "NOT", "VALUES", "ON", "IN", "RETURN", "SET", "HAVING");

    public static String rewrite(String sql) throws SQLException {
        List<String> literals = new ArrayList<>();
        Matcher m = LITERAL.matcher(sql);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            literals.add(m.group());
            m.appendReplacement(b, Matcher.quoteReplacement("\uE000" + (literals.size() - 1) + "\uE000"));
        }
        m.appendTail(b);
        String s = b.toString();
        s = tableFunctions(s);
        // In this stub every CCSID clause is dropped, so no column keeps its own encoding as it
        // would on Db2 for i.
        s = s.replaceAll("(?i)\\s+CCSID\\s+\\d+", "");
        s = s.replaceAll("(?i)\\b(\\d+)\\s+(YEAR|MONTH|DAY|HOUR|MINUTE|SECOND|MICROSECOND)S\\b", "$1 $2");
        s = s.replaceAll("(?i)\\bCURRENT[ _]TIMESTAMP\\b", "LOCALTIMESTAMP");
        // In this stub, CURRENT TIMEZONE is the UTC offset as hours times 10000 plus minutes times
        // 100. The seconds digits of Db2's hhmmss duration are therefore always zero.
        s = s.replaceAll("(?i)\\bCURRENT[ _]TIMEZONE\\b", "CAST(EXTRACT(TIMEZONE_HOUR FROM CURRENT_TIMESTAMP)*10000"
                + "+EXTRACT(TIMEZONE_MINUTE FROM CURRENT_TIMESTAMP)*100 AS DECIMAL(6,0))");
        s = s.replaceAll("(?i)\\bTIMESTAMPDIFF\\(\\s*2\\s*,\\s*CAST\\(\\s*([^()]+?)\\s*-\\s*([^()]+?)\\s+AS\\s+CHAR\\(\\s*22\\s*\\)\\s*\\)\\s*\\)",
                "DATEDIFF(SECOND,$2,$1)");
        // In this stub, CHAR of a bare name is always formatted as a timestamp, whatever the
        // column's type. Db2 converts CHAR according to the argument's type.
        s = s.replaceAll("(?i)(?<![\\w.])CHAR\\(\\s*([A-Za-z_][\\w.]*)\\s*\\)", "TO_CHAR($1," + STAMP + ")");
        s = s.replaceAll("(?i)\\bVARCHAR_FORMAT\\(", "TO_CHAR(");
        s = s.replaceAll("(?i)\\bCOUNT_BIG\\(", "COUNT(");
        s = s.replaceAll("(?is)^\\s*CREATE\\s+TABLE\\s+([\\w.]+)\\s+LIKE\\s+([\\w.]+)\\s*$", "CREATE TABLE $1 AS SELECT * FROM $2 WHERE 1=0");
        for (String type : new String[]{"BIGINT", "DATE", "DECIMAL"}) s = casts(s, type);
        m = HOLE.matcher(s);
        b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
        m.appendTail(b);
        return b.toString();
    }

    /** TABLE(QSYS2.F(NAME=>value,...)) X becomes QSYS2.F(value,...) X, in the stand-in's argument order. */
    static String tableFunctions(String s) throws SQLException {
        Pattern start = Pattern.compile("(?i)\\bTABLE\\s*\\(\\s*((?:QSYS2|SYSTOOLS)\\.\\w+)\\s*\\(");
        Matcher m = start.matcher(s);
        while (m.find()) {
            String name = m.group(1).toUpperCase(Locale.ROOT);
            int open = m.end() - 1, close = match(s, open);
            int outer = close + 1;
            while (outer < s.length() && Character.isWhitespace(s.charAt(outer))) outer++;
            if (outer >= s.length() || s.charAt(outer) != ')') throw new SQLException("table function " + name, "42601", -104);
            List<String> given = split(s.substring(open + 1, close));
            if (given.size() == 1 && given.get(0).isBlank()) given = List.of();
            List<String> signature = SIGNATURES.get(name);
            String args;
            if (signature == null) args = String.join(",", given);
            else {
                String[] out = new String[signature.size()];
                Arrays.fill(out, "NULL");
                int position = 0, lastMarker = -1;
                for (String arg : given) {
                    Matcher named = Pattern.compile("(?s)\\s*(\\w+)\\s*=>\\s*(.*)").matcher(arg);
                    int index;
                    String value;
                    if (named.matches()) {
                        index = signature.indexOf(named.group(1).toUpperCase(Locale.ROOT));
                        value = named.group(2).trim();
                        if (index < 0) throw new SQLException("Parameter " + named.group(1) + " not valid for " + name, "42884", -440);
                    } else { index = position; value = arg.trim(); }
                    if (index >= out.length) throw new SQLException("Too many arguments for " + name, "42884", -440);
                    if (value.contains("?")) {
                        // Db2 for i takes named arguments in any order. This stub instead rejects
                        // a parameter marker that would land before an earlier one, because
                        // reordering it would change which bound value each marker receives.
                        if (index < lastMarker) throw new SQLException("stand-in cannot reorder a parameter marker", "42601", -104);
                        lastMarker = index;
                    }
                    out[index] = value;
                    position = index + 1;
                }
                args = String.join(",", out);
            }
            s = s.substring(0, m.start()) + name + "(" + args + ")" + s.substring(outer + 1);
            m = start.matcher(s);
        }
        return s;
    }

    /** FN(x) in an expression becomes CAST(x AS FN); DECIMAL(x,p,s) becomes CAST(x AS DECIMAL(p,s)). */
    static String casts(String s, String type) throws SQLException {
        Pattern p = Pattern.compile("(?i)(?<![\\w.])" + type + "\\s*\\(");
        int from = 0;
        Matcher m = p.matcher(s);
        while (m.find(from)) {
            String before = s.substring(0, m.start()).stripTrailing();
            String word = before.replaceAll("(?s).*?(\\w*)$", "$1").toUpperCase(Locale.ROOT);
            char last = before.isEmpty() ? '(' : before.charAt(before.length() - 1);
            boolean expression = "(,=+-*/<>|".indexOf(last) >= 0 || EXPRESSION_WORDS.contains(word);
            if (!expression) { from = m.end(); continue; }
            int open = m.end() - 1, close = match(s, open);
            List<String> args = split(s.substring(open + 1, close));
            String target = type.toUpperCase(Locale.ROOT);
            // In this stub, DECIMAL with one argument always becomes DECIMAL(31,0). Db2 chooses
            // the default precision from the argument's type.
            if (target.equals("DECIMAL")) target = "DECIMAL(" + (args.size() > 1 ? args.get(1).trim() : "31")
                    + "," + (args.size() > 2 ? args.get(2).trim() : "0") + ")";
            String replacement = "CAST(" + args.get(0).trim() + " AS " + target + ")";
            s = s.substring(0, m.start()) + replacement + s.substring(close + 1);
            from = m.start() + 5;
            m = p.matcher(s);
        }
        return s;
    }

    static int match(String s, int open) throws SQLException {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == '(') depth++;
            else if (s.charAt(i) == ')' && --depth == 0) return i;
        }
        throw new SQLException("unbalanced parentheses", "42601", -104);
    }

    static List<String> split(String args) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(args.substring(start, i)); start = i + 1; }
        }
        out.add(args.substring(start));
        return out;
    }
}
