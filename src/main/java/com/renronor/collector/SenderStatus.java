/*
 * Builds a small JSON status record for a named recovery-delivery stage and writes it to a fixed
 * file, optionally describing an error without copying its message text. The fields method walks
 * the error's cause and SQL next-exception links, keeping only pattern-checked class names, SQL
 * state and code, and fixed marker tokens. The record method checks its input before writing,
 * bestEffort logs first and then calls record, and ids reads message IDs by reflection.
 */
package com.renronor.collector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Constrained recovery-delivery status diagnostics without payloads. */
public final class SenderStatus {
  static final Path FILE =
      Paths.get("/QIBM/UserData/RenroNor/PMIAGENT/recovery-delivery/sender-status.json");

  static Map<String, Object> fields(String stage, Throwable error) {
    Map<String, Object> out = new LinkedHashMap<String, Object>();
    out.put("schemaVersion", 6);
    out.put("observedAtUTC", Instant.now().toString());
    out.put("stage", stage);
    // With no error, the map holds only schemaVersion, observedAtUTC and stage.
    if (error == null) return out;
    out.put("exceptionClass", error.getClass().getSimpleName());
    // An identity set ends the walk on a cycle of cause or next-exception links, even if a
    // throwable overrides equals.
    Set<Throwable> visited =
        Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
    List<String> chain = new ArrayList<String>();
    Throwable cursor = error;
    // The walk stops at null, at a repeated throwable, or after 12 steps, since depth++ < 12
    // passes only for depth 0 through 11.
    for (int depth = 0; cursor != null && depth++ < 12 && visited.add(cursor); ) {
      String className = cursor.getClass().getName();
      if (className.matches("[A-Za-z_$][A-Za-z0-9_.$]{0,159}")) {
        chain.add(className);
        // This is overwritten at each accepted step, so it ends as the last accepted class name in
        // the walk.
        out.put("rootExceptionClass", className);
      }
      if (cursor instanceof SQLException) {
        SQLException sql = (SQLException) cursor;
        String sqlState = sql.getSQLState();
        if (sqlState != null && sqlState.matches("[A-Z0-9]{5}")) out.put("sqlState", sqlState);
        // When several SQLExceptions appear in the chain, later ones overwrite sqlState, sqlCode
        // and the message-derived keys.
        out.put("sqlCode", sql.getErrorCode());
        String message = sql.getMessage();
        if (message != null) {
          // Preserve only fixed diagnostic markers, never row values or URLs.
          for (String token :
              new String[] {
                "SQL4302", "SQL0443", "MCH1001", "CPF9898", "CWBCO1003",
                "UnknownHostException", "SSLHandshakeException", "ConnectException",
                "SocketTimeoutException", "HTTPTransportException",
                "FileNotFoundException", "IllegalArgumentException"
              }) {
            // The first token in array order wins, so a message containing both ConnectException
            // and SQL4302 records SQL4302.
            if (message.contains(token)) {
              out.put("sqlDiagnosticMarker", token);
              break;
            }
          }
          if (message.toLowerCase(Locale.ROOT).contains("http")) {
            out.put("sqlMessageMentionsHttp", true);
          }
          java.util.regex.Matcher status =
              java.util.regex.Pattern.compile("(?i)HTTP (?:response )?code[: ]+([1-5][0-9][0-9])")
                  .matcher(message);
          // For example, "HTTP response code: 503" yields httpStatus 503.
          if (status.find()) out.put("httpStatus", Integer.valueOf(status.group(1)));
          for (String token :
              new String[] {
                "UnknownHostException", "ConnectException", "SocketTimeoutException",
                "SSLHandshakeException", "SSLException", "CertificateException",
                "HTTPTransportException", "IOException", "SQL4302", "SQL0443", "CWBCO1003"
              }) {
            // Tokens are tested in listed order, so the specific network names are checked before
            // the generic IOException.
            if (message.contains(token)) {
              out.put("sqlRoutineFailureCategory", token);
              break;
            }
          }
        }
        SQLException next = sql.getNextException();
        // A next exception is followed instead of the cause, and continue skips getCause for this
        // step.
        if (next != null && !visited.contains(next)) {
          cursor = next;
          continue;
        }
      }
      cursor = cursor.getCause();
    }
    out.put("exceptionChain", chain);
    return out;
  }

  static void record(String stage, Throwable error) throws Exception {
    // A stage must be 1 to 32 uppercase letters or underscores, such as SEND_DONE.
    if (stage == null || !stage.matches("[A-Z_]{1,32}")) {
      throw new IllegalArgumentException("stage");
    }
    if (Files.isSymbolicLink(FILE) || Files.isSymbolicLink(FILE.getParent())) {
      throw new IOException("status_symlink");
    }
    // The JSON is written as UTF-8 through RecoveryCapture.atomic, then the file is set to owner
    // read and write only.
    RecoveryCapture.atomic(FILE, Json.stringify(fields(stage, error)).getBytes("UTF-8"));
    Files.setPosixFilePermissions(FILE, PosixFilePermissions.fromString("rw-------"));
  }

  /** Logs the failure and records status; errors while writing the status are ignored. */
  static void bestEffort(String stage, Throwable error) {
    // Logging comes first, so the log entry exists even when the status write fails.
    DiagnosticLog.record("RECOVERY_DELIVERY", stage, error);
    try {
      record(stage, error);
    } catch (Exception ignored) {
    }
  }

  /** Extracts up to eight IBM message IDs from a result's message list. */
  static String ids(Object result, Class<?> eventList) {
    try {
      Object variants = eventList.getMethod("getMessageList").invoke(result);
      StringBuilder out = new StringBuilder();
      // Only the first eight entries are read, and IDs that fail the check are skipped, so fewer
      // may be returned.
      for (int i = 0, n = Math.min(8, java.lang.reflect.Array.getLength(variants)); i < n; i++) {
        Object variant = java.lang.reflect.Array.get(variants, i);
        String id = String.valueOf(variant.getClass().getMethod("getID").invoke(variant));
        // Accepted IDs are seven uppercase letters or digits, joined by commas, such as
        // CPF9898,MCH1001.
        if (id.matches("[A-Z0-9]{7}")) {
          if (out.length() > 0) out.append(',');
          out.append(id);
        }
      }
      return out.toString();
    } catch (Exception ignored) {
      // Any reflective failure, including a missing method or a null list, gives an empty string.
      return "";
    }
  }

  /** Native transport failure carrying a return code and message IDs. */
  static final class NativeFailure extends IOException {
    final int rc;
    final String ids;

    NativeFailure(int rc, String ids) {
      // The message is fixed, so the return code and IDs are carried only in the fields.
      super("native_transport_failed");
      this.rc = rc;
      this.ids = ids;
    }
  }
}
