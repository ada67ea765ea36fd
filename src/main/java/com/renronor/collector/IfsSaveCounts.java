/*
 * Counts save-completion messages for two fixed message IDs into a per-day JSON summary, after
 * checking that the installed message format for each ID starts with an integer field. preflight
 * fetches each ID's format through a NativeProvider and tests its first field with numeric. Any
 * failure is printed as a token chosen by safeFailure and then rethrown wrapped. summary keeps
 * events with those IDs inside a half-open time window and tallies them into one row per calendar
 * day, adding counts through add so that overflow or the MAX cap turns the result into a
 * COUNTER_LIMIT report.
 */
package com.renronor.collector;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

final class IfsSaveCounts {
  /**
   * Format lookups and events are accepted only for these two IDs.
   */
  static final Set<String> IDS = new HashSet<>(Arrays.asList("CPC370C", "CPC370D"));
  /**
   * Cap of 10^18 on any counter, below Long.MAX_VALUE; add rejects totals above it.
   */
  static final long MAX = 1_000_000_000_000_000L;

  static final class NativeProvider implements BackupHistory.Provider, AutoCloseable {
    /**
     * Created on the first get whose ID passes the check, then reused; if it stays null, close
     * does nothing.
     */
    BackupHistory.NativeFormats formats;

    @Override
    public List<BackupHistory.Format> get(String id) throws Exception {
      if (!IDS.contains(id)) {
        throw new IllegalArgumentException("id");
      }
      if (formats == null) {
        formats = new BackupHistory.NativeFormats();
      }
      return formats.get(id);
    }

    @Override
    public void close() throws Exception {
      if (formats != null) {
        formats.close();
      }
    }
  }

  static boolean numeric(BackupHistory.Format field) {
    // && binds tighter than ||, so this reads as (*BIN or *UBIN of length 2, 4 or 8) or (*DEC with
    // scale 0 and length 1 to 31); *DEC of length 9 with scale 2 fails.
    return Arrays.asList("*BIN", "*UBIN").contains(field.type)
        && Arrays.asList(2, 4, 8).contains(field.length)
        || field.type.equals("*DEC") && field.scale == 0 && field.length >= 1 && field.length <= 31;
  }

  static void preflight() throws Exception {
    // The provider is closed before the catch block runs, so a failed check still releases the
    // native formats.
    try (NativeProvider provider = new NativeProvider()) {
      for (String id : new String[] {"CPC370C", "CPC370D"}) {
        List<BackupHistory.Format> format = provider.get(id);
        if (format.isEmpty() || !numeric(format.get(0))) {
          throw new IllegalArgumentException("numeric_format");
        }
        System.out.println("PMI_IFS_FORMAT_PREFLIGHT_VALIDATED:" + id);
      }
    } catch (Exception exception) {
      // The catch also receives the numeric_format error thrown above, so that token is printed
      // before the wrap.
      System.out.println("PMI_IFS_FORMAT_PREFLIGHT_FAILURE:" + safeFailure(exception));
      throw new IllegalStateException("format_api_error", exception);
    }
  }

  // Maps a failure to a closed vocabulary, never to an unstable Java/native message.
  static String safeFailure(Exception failure) {
    // Walks the cause chain from outermost to innermost and returns the first listed message; a
    // cause with a null message never matches.
    for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
      if (Arrays.asList(
              "header",
              "format_shape",
              "vary_or_length",
              "numeric_format",
              "native_on_thread_required",
              "format_api_failed",
              "format_api_error")
          .contains(cause.getMessage())) {
        return cause.getMessage();
      }
    }
    return "unclassified_format_failure";
  }

  static long add(long current, long value) {
    // addExact throws ArithmeticException on long overflow, the same type as the cap error, so
    // summary handles both as one case.
    long total = Math.addExact(current, value);
    if (total > MAX) {
      throw new ArithmeticException("counter_limit");
    }
    return total;
  }

  static String summary(List<BackupHistory.Event> events, LocalDateTime start, LocalDateTime end, int expectedType, int expectedSubtype) {
    int matched = 0;
    Map<LocalDate, long[]> days = new TreeMap<>();
    for (BackupHistory.Event event : events) {
      // An event exactly at start counts and one exactly at end does not; events with negative
      // counts are included here too.
      if (IDS.contains(event.id) && !event.at.isBefore(start) && event.at.isBefore(end)) {
        matched++;
      }
    }
    // Dates run from start's date through end's date inclusive, so a window from 10:00 one day to
    // midnight two days later gives three rows, the last one empty.
    for (LocalDate day = start.toLocalDate(); !day.isAfter(end.toLocalDate()); day = day.plusDays(1)) {
      days.put(day, new long[6]);
    }
    String status = expectedType == 0x1C && expectedSubtype == 0 ? "OBSERVED_SELECTED_MESSAGES" : "PARTIAL";
    StringJoiner values = new StringJoiner(",", "[", "]");
    try {
      for (BackupHistory.Event event : events) {
        if (!IDS.contains(event.id) || event.at.isBefore(start) || !event.at.isBefore(end)) continue;
        // Never null: a matched event's date lies between start's and end's dates, and every such
        // date has a row.
        long[] row = days.get(event.at.toLocalDate());
        // Row layout: events, events with a count, events with a negative count, total count,
        // CPC370C total, CPC370D total.
        row[0]++;
        if (event.count < 0) {
          row[2]++;
          status = "PARTIAL";
        } else {
          row[1]++;
          row[3] = add(row[3], event.count);
          int index = event.id.equals("CPC370C") ? 4 : 5;
          row[index] = add(row[index], event.count);
        }
      }
      for (Map.Entry<LocalDate, long[]> day : days.entrySet()) {
        long[] row = day.getValue();
        values.add("[\"" + day.getKey() + "\"," + row[0] + "," + row[1] + "," + row[2] + "," + row[3] + "," + row[4] + "," + row[5] + "]");
      }
    } catch (ArithmeticException ignored) {
      // Overflow drops every row, so dayCounts becomes [], while completionEventsObserved keeps
      // the count from the first pass.
      status = "COUNTER_LIMIT";
      values = new StringJoiner(",", "[", "]");
    }
    return "{\"schemaVersion\":1,\"status\":\"" + status + "\",\"clock\":\"IBM_I_SYSTEM_LOCAL\""
        + ",\"start\":" + SaveHistoryDev.time(start) + ",\"endExclusive\":" + SaveHistoryDev.time(end)
        + ",\"scope\":\"SAV_COMMAND_COMPLETION_MESSAGES\",\"countBasis\":\"OBJECT_SAVE_OCCURRENCES_INCLUDING_REPEATED_SAVES\""
        + ",\"formatBasis\":\"INSTALLED_QSYS_QCPFMSG_NATIVE_ON_THREAD\""
        + ",\"historyRetentionCoverage\":\"UNVERIFIED\",\"streamFilesOnly\":false"
        + ",\"userDataOnly\":false,\"operationDuration\":null"
        + ",\"completionEventsObserved\":" + matched + ",\"dayCounts\":" + values + "}";
  }
}
