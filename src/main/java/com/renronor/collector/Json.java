/*
 * Reads and writes a bounded JSON subset. parse walks the text with a single-position recursive
 * Parser and caps input size, nesting depth, array length and string length. It returns
 * LinkedHashMap objects, ArrayList arrays, BigDecimal numbers, Boolean values and null. stringify
 * writes maps, iterables, strings, numbers and booleans back as pure-ASCII JSON text.
 */
package com.renronor.collector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Small JSON subset parser/writer. */
public final class Json {
    public static Object parse(String text) {
        // Input over 32,739 characters, or null, is refused before any parsing.
        if (text == null || text.length() > 32_739) throw new IllegalArgumentException("json_size");
        Parser p = new Parser(text);
        Object value = p.value(0); p.ws();
        // Only whitespace may follow the single top-level value; "1 2" fails with
        // invalid_json_at_2.
        if (p.pos != text.length()) throw p.bad();
        return value;
    }

    public static String stringify(Object value) {
        StringBuilder b = new StringBuilder(); write(b, value); return b.toString();
    }

    /**
     * Map keys must be Strings and any value type outside null, String, Boolean, Number, Map and
     * Iterable is rejected.
     */
    static void write(StringBuilder b, Object v) {
        if (v == null) { b.append("null"); return; }
        if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else if (v instanceof Boolean || v instanceof Number) {
            String s = v.toString();
            // Floating NaN and infinite values print as words JSON lacks, so they are refused.
            if (s.equals("NaN") || s.contains("Infinity")) throw new IllegalArgumentException("non_finite");
            b.append(s);
        } else if (v instanceof Map) {
            b.append('{'); boolean first = true;
            for (Object key : ((Map<?, ?>) v).keySet()) {
                if (!(key instanceof String)) throw new IllegalArgumentException("key");
                if (!first) b.append(','); write(b, key); b.append(':'); write(b, ((Map<?, ?>) v).get(key)); first = false;
            }
            b.append('}');
        } else if (v instanceof Iterable) { b.append('['); boolean first = true; for (Object e : (Iterable<?>) v) { if (!first) b.append(','); write(b, e); first = false; } b.append(']'); }
        else throw new IllegalArgumentException("json_type");
    }

    static final class Parser {
        final String text; int pos;
        Parser(String text) { this.text = text; }
        /**
         * The error names the position reached, which helps locate the offending character.
         */
        RuntimeException bad() { return new IllegalArgumentException("invalid_json_at_" + pos); }
        void ws() { while (pos < text.length() && " \r\n\t".indexOf(text.charAt(pos)) >= 0) pos++; }
        Object value(int depth) {
            // Containers add one level each, so at most 17 nested objects or arrays are accepted.
            if (depth > 16) throw bad(); ws(); if (pos >= text.length()) throw bad();
            char c = text.charAt(pos);
            if (c == '"') return string(); if (c == '{') return object(depth + 1); if (c == '[') return array(depth + 1);
            for (String lit : new String[]{"true", "false", "null"}) if (text.startsWith(lit, pos)) { pos += lit.length(); return lit.equals("null") ? null : lit.equals("true"); }
            // A leading 0 may not be followed by another digit, so "01" is rejected, and a lone
            // "-" fails because no digits follow.
            int start = pos; if (take('-')) {} if (take('0')) { if (pos < text.length() && Character.isDigit(text.charAt(pos))) throw bad(); }
            else { int digits = pos; while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++; if (digits == pos) throw bad(); }
            if (take('.')) { int digits = pos; while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++; if (digits == pos) throw bad(); }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) { pos++; if (!take('+')) take('-'); int digits = pos; while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++; if (digits == pos) throw bad(); }
            // The matched text always becomes a BigDecimal, so "1.50" keeps its scale and no
            // precision is lost.
            try { return new BigDecimal(text.substring(start, pos)); } catch (Exception e) { throw bad(); }
        }
        boolean take(char c) { if (pos < text.length() && text.charAt(pos) == c) { pos++; return true; } return false; }
        Map<String, Object> object(int depth) {
            pos++; Map<String, Object> map = new LinkedHashMap<>(); ws(); if (take('}')) return map;
            // Repeated keys are rejected, and a trailing comma fails because a quote must follow
            // every comma.
            do { ws(); if (pos >= text.length() || text.charAt(pos) != '"') throw bad(); String key = string(); ws(); if (!take(':') || map.containsKey(key)) throw bad(); map.put(key, value(depth)); ws(); if (take('}')) return map; } while (take(','));
            throw bad();
        }
        List<Object> array(int depth) {
            pos++; List<Object> items = new ArrayList<>(); ws(); if (take(']')) return items;
            // A 257th element fails; a trailing comma fails because ']' does not parse as a value.
            do { items.add(value(depth)); if (items.size() > 256) throw bad(); ws(); if (take(']')) return items; } while (take(','));
            throw bad();
        }
        String string() {
            if (!take('"')) throw bad(); StringBuilder b = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') return b.toString(); if (c < 0x20) throw bad();
                if (c == '\\') { if (pos >= text.length()) throw bad(); char e = text.charAt(pos++); switch (e) {
                    case '"': case '\\': case '/': c = e; break; case 'b': c='\b'; break; case 'f': c='\f'; break; case 'n': c='\n'; break; case 'r': c='\r'; break; case 't': c='\t'; break;
                    case 'u': if (pos + 4 > text.length()) throw bad(); try { c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16); } catch (Exception ex) { throw bad(); } pos += 4; break;
                    default: throw bad(); } }
                // The decoded length, not the raw length, is capped at 16,000 characters.
                b.append(c); if (b.length() > 16_000) throw bad();
            }
            throw bad();
        }
    }
}
