/*
 * Writes a small JSON status file about a recovery-delivery stage, including a bounded
 * classification of the exception chain when there is a failure. fields builds an ordered map from
 * the stage and throwable. record checks the stage name and refuses a symlinked file or parent. It
 * then writes through RecoveryCapture and limits permissions to the owner. bestEffort logs through
 * DiagnosticLog first and then records, swallowing errors from recording. NativeFailure and ids
 * carry native return codes and message ids into fields.
 */
package com.renronor.collector;

import java.io.IOException;
import java.lang.reflect.Array;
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
import java.util.Map;
import java.util.Set;

/** Records bounded sender status classifications. */
public final class SenderStatus {
  static final Path FILE =
      Paths.get("/QIBM/UserData/RenroNor/PMIAGENT/recovery-delivery/sender-status.json");

  /** Carries only a non-leaking transport classification from delivery to status recording. */
  static final class NativeFailure extends IOException {
    /**
     * fields reports rc; ids is copied only if it is one to eight comma-separated seven-character
     * ids, so the empty string from ids is omitted.
     */
    final int rc;
    final String ids;

    NativeFailure(int rc, String ids) {
      super("native_transport_failed");
      this.rc = rc;
      this.ids = ids;
    }
  }

  /** Builds the status object from a classified throwable. */
  static Map<String, Object> fields(String stage, Throwable error) {
    // LinkedHashMap keeps keys in insertion order for stringify.
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    values.put("schemaVersion", 4);
    values.put("observedAtUTC", Instant.now().toString());
    values.put("stage", stage);
    if (error != null) {
      values.put("exceptionClass", error.getClass().getSimpleName());
      // The walk stops after eight levels or at a cause already seen by identity, so a cyclic
      // cause chain ends.
      Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
      Throwable current = error;
      List<String> chain = new ArrayList<String>();
      for (int depth = 0; current != null && depth < 8 && seen.add(current); depth++, current = current.getCause()) {
        String type = current.getClass().getName();
        // The pattern allows at most 160 characters. rootExceptionClass is overwritten at each
        // accepted level and ends as the deepest one.
        if (type.matches("[A-Za-z_$][A-Za-z0-9_.$]{0,159}")) {
          chain.add(type);
          values.put("rootExceptionClass", type);
        }
        // getReturnCode is called reflectively; a class without it is skipped by the catch, and a
        // deeper level overwrites toolboxReturnCode.
        if (type.startsWith("com.ibm.as400.access.")) {
          try {
            Object value = current.getClass().getMethod("getReturnCode").invoke(current);
            if (value instanceof Number) {
              values.put("toolboxReturnCode", Integer.valueOf(((Number) value).intValue()));
            }
          } catch (Exception ignored) {}
        }
        if (current instanceof SQLException) {
          SQLException sql = (SQLException) current;
          String state = sql.getSQLState();
          // sqlCode is always stored but sqlState only when valid; a deeper SQLException
          // overwrites both.
          if (state != null && state.matches("[A-Z0-9]{5}")) {
            values.put("sqlState", state);
          }
          values.put("sqlCode", Integer.valueOf(sql.getErrorCode()));
        }
        if (current instanceof NativeFailure) {
          NativeFailure failure = (NativeFailure) current;
          values.put("nativeReturnCode", Integer.valueOf(failure.rc));
          if (failure.ids.matches("(?:[A-Z0-9]{7})(?:,[A-Z0-9]{7}){0,7}")) {
            values.put("nativeMessageIds", failure.ids);
          }
        }
      }
      values.put("exceptionChain", chain);
    }
    return values;
  }

  /** Atomically records one Java-classified stage. */
  static void record(String stage, Throwable error) throws Exception {
    // The stage must be 1 to 32 uppercase letters or underscores; a lowercase or hyphenated name
    // throws before any file access.
    if (!stage.matches("[A-Z_]{1,32}")) {
      throw new IllegalArgumentException("stage");
    }
    if (Files.isSymbolicLink(FILE) || Files.isSymbolicLink(FILE.getParent())) {
      throw new IOException("status_symlink");
    }
    RecoveryCapture.atomic(FILE, Json.stringify(fields(stage, error)).getBytes("UTF-8"));
    Files.setPosixFilePermissions(FILE, PosixFilePermissions.fromString("rw-------"));
  }

  /** Records status without letting diagnostic I/O replace the original operational failure. */
  static void bestEffort(String stage, Throwable error) {
    // The diagnostic log entry is written outside the try, so only failures from status recording
    // are swallowed here.
    DiagnosticLog.record("RECOVERY_DELIVERY", stage, error);
    try {
      record(stage, error);
    } catch (Exception ignored) {
      // Status recording is best effort.
    }
  }

  /** Extracts up to eight message ids through reflection. */
  static String ids(Object target, Class<?> messageClass) {
    // Calls getMessageList through messageClass and getID on each message, reading at most the
    // first eight. It keeps only seven-character uppercase alphanumeric ids, joined by commas. Any
    // reflection failure returns an empty string.
    try {
      Object messages = messageClass.getMethod("getMessageList").invoke(target);
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < Math.min(8, Array.getLength(messages)); i++) {
        Object message = Array.get(messages, i);
        String id = String.valueOf(message.getClass().getMethod("getID").invoke(message));
        if (id.matches("[A-Z0-9]{7}")) {
          if (out.length() > 0) out.append(',');
          out.append(id);
        }
      }
      return out.toString();
    } catch (Exception ignored) {
      return "";
    }
  }
}
