/*
 * Parses a JSON mailbox of at most 30000 UTF-8 bytes, first scanning it to locate the string value
 * of a top-level "summary" key. When found, that string is decoded on its own in chunks and the
 * outer object is parsed with the value replaced by an empty string, then the decoded text is put
 * back. Malformed input raises the exception built by bad().
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Bounded mailbox parsing with the summary string decoded in small chunks. */
public final class RecoveryMailboxJson {
  static IllegalArgumentException bad() {
    return new IllegalArgumentException("invalid_recovery_mailbox");
  }

  /**
   * Returns the first index at or after i that is not JSON whitespace, or the length.
   */
  static int ws(String s, int i) {
    while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    return i;
  }

  /**
   * Returns the index just past the closing quote; a backslash skips the next character, so for
   * `"a\"b"` at 0 the result is 6.
   */
  static int end(String s, int start) {
    if (start >= s.length() || s.charAt(start) != '"') throw bad();
    for (int i = start + 1; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"') return i + 1;
      if (c == '\\' && ++i >= s.length()) throw bad();
    }
    throw bad();
  }

  static String decode(String value) {
    StringBuilder out = new StringBuilder();
    int offset = 1;
    int i = 1;
    int limit = value.length() - 1;
    while (i < limit) {
      char c = value.charAt(i++);
      if (c == '"') throw bad();
      if (c == '\\') {
        if (i >= limit) throw bad();
        if (value.charAt(i++) == 'u') i += 4;
        if (i > limit) throw bad();
      }
      // chunks end only after a complete character or escape sequence
      if (i - offset >= 1024) {
        out.append((String) Json.parse('"' + value.substring(offset, i) + '"'));
        offset = i;
      }
    }
    if (offset < limit) {
      out.append((String) Json.parse('"' + value.substring(offset, limit) + '"'));
    }
    String result = out.toString();
    if (result.getBytes(StandardCharsets.UTF_8).length > 24_576) throw bad();
    return result;
  }

  public static Map<String, Object> read(String text) {
    if (text == null || text.getBytes(StandardCharsets.UTF_8).length > 30_000) throw bad();
    int depth = 0;
    int summaryValue = -1;
    int summaryEnd = -1;
    char previous = 0;
    // Strings are skipped whole so brackets inside them do not change depth; a key is recognized
    // only at depth 1 right after { or a comma.
    for (int i = 0; i < text.length(); ) {
      char c = text.charAt(i);
      if (" \t\r\n".indexOf(c) >= 0) {
        i++;
        continue;
      }
      if (c == '"') {
        int stringEnd = end(text, i);
        if (depth == 1 && (previous == '{' || previous == ',')) {
          Object key = Json.parse(text.substring(i, stringEnd));
          int colon = ws(text, stringEnd);
          if ("summary".equals(key)) {
            // A repeated summary key or a missing colon is rejected.
            if (summaryValue >= 0 || colon >= text.length() || text.charAt(colon) != ':') {
              throw bad();
            }
            summaryValue = ws(text, colon + 1);
            summaryEnd = end(text, summaryValue);
            i = summaryEnd;
            previous = '"';
            continue;
          }
        }
        i = stringEnd;
        previous = '"';
        continue;
      }
      if (c == '{' || c == '[') depth++;
      if (c == '}' || c == ']') depth--;
      if (depth < 0) throw bad();
      previous = c;
      i++;
    }
    // Without a summary key the whole text is parsed directly.
    if (summaryValue < 0) return Plan.obj(Json.parse(text));
    String summary = decode(text.substring(summaryValue, summaryEnd));
    String reduced = text.substring(0, summaryValue) + "\"\"" + text.substring(summaryEnd);
    Map<String, Object> outer = Plan.obj(Json.parse(reduced));
    outer.put("summary", summary);
    return outer;
  }
}
