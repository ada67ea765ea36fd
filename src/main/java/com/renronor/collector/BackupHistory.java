/*
 * Collects a seven-day window of save-related history log messages over JDBC, decodes object
 * counts and library names from some of them, and returns everything as one JSON object string.
 * The main read method takes the database clock, queries QSYS2.HISTORY_LOG_INFO in 28 six-hour
 * slices and builds an Event per row. For IDs in FORMAT_IDS or IfsSaveCounts.IDS, it fetches field
 * formats from a Provider, caches them per message ID, and hands them with the raw token bytes to
 * decode, which relies on token, size and number. summarize, daily, IfsSaveCounts.summary and
 * SourceSaveSizes.collect then produce sections that read splices into one object. Decode failures
 * are tallied under fixed labels instead of stopping the slice.
 */
package com.renronor.collector;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads save-related messages from the system history log through
 * QSYS2.HISTORY_LOG_INFO.
 */
final class BackupHistory {
    /** Message IDs read from the history log. */
    static final String[] IDS = {
            "CPC3702","CPF3772","CPC3701","CPC3707","CPC3722",
            "CPC3704","CPF3751","CPF3763","CPF3770","CPF3771","CPF3777",
            "CPC9410","CPC9063","CPF9410","CPF902E",
            "CPC370C","CPC370D","CPF3837",
            "CPC2356","CPF2361"
    };

    /** Library identity is decoded only for these count messages. */
    static final Set<String> LIBRARY_IDS = new HashSet<String>(
            Arrays.asList("CPC3701", "CPC3722", "CPC3704", "CPF3771"));
    /** Messages whose QCPFMSG substitution tokens are decoded. */
    static final Set<String> FORMAT_IDS = new HashSet<String>(
            Arrays.asList("CPC3701", "CPC3722", "CPC3704", "CPF3771",
                    "CPC3707", "CPF3777"));

    /**
     * Caps the events kept across all slices; once reached, further rows are skipped, no later
     * slice is started, and one extra issue is recorded.
     */
    static final int MAX_EVENTS = 50000;
    /**
     * Used both to encode text parameters sent to the native program and to decode type names and
     * library tokens that come back.
     */
    static final Charset EBCDIC = Charset.forName("Cp037");

    /** Bounds-checked big-endian 4-byte integer reader. */
    static int integer(byte[] data, int offset) {
        // Written as offset > length - 4 rather than offset + 4 > length so the check cannot
        // overflow near Integer.MAX_VALUE; an array shorter than 4 bytes fails for every offset.
        if (offset < 0 || offset > data.length - 4) {
            throw new IllegalArgumentException("bounds");
        }
        // ByteBuffer is big-endian by default, so bytes 00 00 01 00 read as 256.
        return ByteBuffer.wrap(data, offset, 4).getInt();
    }

    /**
     * Gives the 4-byte big-endian form used for binary program parameters; bin(37) yields 00 00 00
     * 25.
     */
    static byte[] bin(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Left-justifies and blank-pads to exactly length characters before encoding, so txt("*NO",
     * 10) gives 10 bytes with the single-byte charset; longer values throw instead of being
     * truncated.
     */
    static byte[] txt(String value, int length) {
        if (value.length() > length) {
            throw new IllegalArgumentException("length");
        }
        return String.format("%-" + length + "s", value)
                .getBytes(EBCDIC);
    }

    /** One substitution field description from a retrieved message format. */
    static final class Format {
        /**
         * length and scale are copied straight from the 4-byte fields of a format entry; a length
         * of -1 passes formats only for varying types, and size rejects any such entry it is asked
         * to measure.
         */
        int length; int scale; String type;
        Format(int length, int scale, String type) {
            this.length = length; this.scale = scale; this.type = type;
        }
    }

    /** Decodes the RTVM0300 header and its repeated field entries. */
    static List<Format> formats(byte[] data) {
        // 104 bytes cover every header field read below, the last being the 4-byte entry length at
        // offset 100.
        if (data.length < 104) {
            throw new IllegalArgumentException("header");
        }
        // The header supplies total size, bytes used, field count, and the offset, total length,
        // available length and per-entry length of the field-format array.
        int size = integer(data, 0);
        int used = integer(data, 4);
        int count = integer(data, 36);
        int offset = integer(data, 88);
        int formatsLength = integer(data, 92);
        int formatsAvailable = integer(data, 96);
        int entryLength = integer(data, 100);
        // Entries are laid out entryLength bytes apart, so formatsLength must equal count times
        // entryLength and fit between offset and size. Each entry is read for 18 bytes (4 length, 4
        // scale, 10 type), which is why entryLength is at least 18. The long multiplication keeps
        // the product from wrapping.
        if (size < 104 || size > data.length || used > size || count < 1 || count > 100 || entryLength < 18 || entryLength > 256 || offset < 104 || formatsLength != formatsAvailable || formatsLength != (long) count * entryLength || offset > size - formatsLength) {
            throw new IllegalArgumentException("format_shape");
        }
        List<Format> result = new ArrayList<Format>();
        for (int i = 0; i < count; i++) {
            // Cannot overflow or run past size because the shape check limits count to 100 and
            // entryLength to 256 and keeps offset + formatsLength within size; with offset 200 and
            // entryLength 24, entry i=2 starts at 248.
            int entry = offset + i * entryLength;
            int length = integer(data, entry);
            int scale = integer(data, entry + 4);
            // The type name is the 10 EBCDIC bytes after length and scale, trimmed of padding, so
            // "*DEC" padded with blanks becomes "*DEC".
            String type = new String(data, entry + 8, 10, EBCDIC)
                    .trim();
            // Lengths must lie in -1..32767, and -1 is allowed only for the five listed types with
            // scale 2 or 4; one bad entry rejects the whole message format.
            if (length < -1 || length > 32767 || length == -1 && (!Arrays.asList("*CHAR", "*CCHAR", "*QTDCHAR", "*HEX", "*SPP").contains(type) || !Arrays.asList(2, 4).contains(scale))) {
                throw new IllegalArgumentException("vary_or_length");
            }
            result.add(new Format(length, scale, type));
        }
        return result;
    }

    /**
     * Returns the number of bytes a field occupies in the substitution data; token adds these
     * widths to locate a field.
     */
    static int size(Format format) {
        if (format.type.equals("*DEC")) {
            if (format.length < 1 || format.length > 31 || format.scale < 0 || format.scale > format.length) {
                throw new IllegalArgumentException("decimal");
            }
            // Packed decimal stores two digits per byte plus a sign half-byte, so n digits need
            // (n+2)/2 bytes: 5 digits take 3 bytes and 6 digits take 4.
            return (format.length + 2) / 2;
        }
        // Only these fixed-width types can be measured; any other type throws "type", which also
        // blocks token from reaching fields after it.
        if (!Arrays.asList("*CHAR", "*CCHAR", "*BIN", "*UBIN", "*HEX").contains(format.type) || format.length <= 0) {
            throw new IllegalArgumentException("type");
        }
        return format.length;
    }

    /** Slices a substitution token without copying past the supplied data. */
    static byte[] token(List<Format> formats, byte[] data, int index) {
        // A null buffer, a buffer of 4096 bytes or more, or an index outside formats is rejected
        // before any offset is computed.
        if (data == null || data.length >= 4096 || index < 0 || index >= formats.size()) {
            throw new IllegalArgumentException("token");
        }
        int start = 0;
        for (int i = 0; i < index; i++) {
            // start is the sum of the preceding widths; for *BIN 4, *CHAR 10, *CHAR 10, index 2
            // starts at 14. addExact throws ArithmeticException on overflow, which decodeReason
            // labels OTHER_LOCAL_DECODE_FAILURE.
            start = Math.addExact(start, size(formats.get(i)));
        }
        int length = size(formats.get(index));
        // Uses the same overflow-free bound form as integer; a buffer that ends before the field's
        // end gives "short_token".
        if (start > data.length - length) {
            throw new IllegalArgumentException("short_token");
        }
        return Arrays.copyOfRange(data, start, start + length);
    }

    /** Decodes fixed binary and packed decimal counts without coercion. */
    static long number(Format format, byte[] data) {
        // A BigInteger is built first so longValueExact can reject values outside long range
        // instead of wrapping.
        BigInteger value;
        if (format.type.equals("*BIN") || format.type.equals("*UBIN")) {
            // data here is exactly the field's declared width, because token slices size(format)
            // bytes, so this limits binary fields to 2, 4 or 8 bytes.
            if (!Arrays.asList(2, 4, 8).contains(data.length)) {
                throw new IllegalArgumentException("binary");
            }
            // Signum 1 reads *UBIN bytes as unsigned; *BIN is two's complement, so FF FF becomes
            // -1 and later fails "negative".
            value = format.type.equals("*UBIN") ? new BigInteger(1, data) : new BigInteger(data);
        } else if (format.type.equals("*DEC") && format.scale == 0) {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // The byte is sign-extended to int before shifting, so the mask with 15 is what
                // isolates the high half-byte.
                int high = (data[i] >>> 4) & 15;
                int low = data[i] & 15;
                if (high > 9) {
                    throw new IllegalArgumentException("packed");
                }
                digits.append(high);
                if (i == data.length - 1) {
                    // The last byte's low half-byte is the sign; only 12 and 15 pass, so any other
                    // sign value throws "sign".
                    if (low != 12 && low != 15) {
                        throw new IllegalArgumentException("sign");
                    }
                } else {
                    if (low > 9) {
                        throw new IllegalArgumentException("packed");
                    }
                    digits.append(low);
                }
            }
            // An n-byte field yields 2n-1 digits, one more than an even declared length, and that
            // extra leading digit must be zero; length 4 in 3 bytes gives "01234", which becomes
            // "1234", while a leading 1 fails "padding".
            if (digits.length() > format.length) {
                if (digits.charAt(0) != '0' || digits.length() != format.length + 1) {
                    throw new IllegalArgumentException("padding");
                }
                digits.deleteCharAt(0);
            }
            value = new BigInteger(digits.toString());
        } else {
            throw new IllegalArgumentException("numeric_format");
        }
        // longValueExact throws ArithmeticException beyond long range, which decodeReason reports
        // as OTHER_LOCAL_DECODE_FAILURE.
        long result = value.longValueExact();
        if (result < 0) {
            throw new IllegalArgumentException("negative");
        }
        return result;
    }

    /** Calls the IBM Toolbox for Java through reflection. */
    static final class NativeFormats implements Provider, AutoCloseable {
        /**
         * The Toolbox classes are looked up by name, so there is no compile-time dependency on
         * them; the constructor throws if they are missing at run time.
         */
        final Class<?> sysClass;
        final Class<?> parmClass;
        final Class<?> callClass;
        final Object sys;

        NativeFormats() throws Exception {
            sysClass = Class.forName("com.ibm.as400.access.AS400");
            parmClass = Class.forName("com.ibm.as400.access.ProgramParameter");
            callClass = Class.forName("com.ibm.as400.access.ProgramCall");
            // No system name or credentials are set on this object; get later insists that the
            // program call runs on the current thread.
            sys = sysClass.getConstructor().newInstance();
            sysClass.getMethod("setGuiAvailable", boolean.class).invoke(sys, false);
            sysClass.getMethod("setMustUseSockets", boolean.class).invoke(sys, false);
        }

        /**
         * Wraps the bytes with the single-argument ProgramParameter constructor as input data.
         */
        Object input(byte[] value) throws Exception {
            return parmClass.getConstructor(byte[].class).newInstance(value);
        }

        /** Retrieves the message's field formats from QSYS/QCPFMSG through QMHRTVM (RTVM0300). */
        @Override public List<Format> get(String messageId) throws Exception {
            // Only IDs from the two decoded sets may be requested, so the program is never called
            // for other message IDs.
            if (!FORMAT_IDS.contains(messageId)
                    && !IfsSaveCounts.IDS.contains(messageId)) {
                throw new IllegalArgumentException("id");
            }
            // The ProgramCall constructor expects a typed ProgramParameter array, not Object[],
            // hence Array.newInstance and the copy loop below.
            Object parametersArray = Array.newInstance(parmClass, 13);
            // Parameter 0 is a 32768-byte output buffer whose length parameter 1 repeats;
            // parameter 3 is the message ID padded to 7 characters; parameter 9 carries 8 input
            // bytes and returns 8 bytes checked after the call; index 4 is a placeholder replaced
            // below.
            Object[] parameters = {
                    parmClass.getConstructor(int.class).newInstance(32768),
                    input(bin(32768)), input(txt("RTVM0300", 8)),
                    input(txt(messageId, 7)), input(new byte[20]),
                    input(new byte[1]), input(bin(0)),
                    input(txt("*NO", 10)), input(txt("*NO", 10)),
                    parmClass.getConstructor(byte[].class, int.class)
                            .newInstance(new byte[] {
                                    0, 0, 0, 8, 0, 0, 0, 0
                            }, 8),
                    input(txt("*MSGID", 10)), input(bin(37)),
                    input(bin(65535))
            };
            // Builds the 20-byte qualified name, with the file name in bytes 0-9 and the library
            // name in bytes 10-19.
            byte[] qualified = new byte[20];
            System.arraycopy(txt("QCPFMSG", 10), 0, qualified, 0, 10);
            System.arraycopy(txt("QSYS", 10), 0, qualified, 10, 10);
            parameters[4] = input(qualified);
            for (int i = 0; i < parameters.length; i++) {
                Array.set(parametersArray, i, parameters[i]);
            }
            Object call = callClass.getConstructor(sysClass, String.class, parametersArray.getClass()).newInstance(sys, "/QSYS.LIB/QMHRTVM.PGM", parametersArray);
            callClass.getMethod("setThreadSafe", boolean.class)
                    .invoke(call, true);
            // setThreadSafe(true) requests an on-thread call; if the Toolbox still reports it will
            // not stay on the thread, the call is refused before run.
            if (!Boolean.TRUE.equals(callClass.getMethod("isStayOnThread").invoke(call))) {
                throw new IllegalStateException(
                        "native_on_thread_required");
            }
            // A false return from run becomes format_api_failed, and the output buffers are not
            // read.
            if (!Boolean.TRUE.equals(callClass.getMethod("run").invoke(call))) {
                throw new IllegalStateException("format_api_failed");
            }
            // A nonzero 4-byte value at offset 4 of parameter 9's returned bytes is treated as an
            // API error, and it is checked before the format buffer is parsed.
            if (integer((byte[]) parmClass.getMethod("getOutputData")
                    .invoke(parameters[9]), 4) != 0) {
                throw new IllegalStateException("format_api_error");
            }
            byte[] data = (byte[]) parmClass
                    .getMethod("getOutputData").invoke(parameters[0]);
            // Any shape problem in the returned buffer surfaces as the IllegalArgumentException
            // label thrown by formats.
            return formats(data);
        }

        @Override public void close() throws Exception {
            // Disconnects every service of the AS400 object; read calls this in a finally block.
            sysClass.getMethod("disconnectAllServices").invoke(sys);
        }
    }

    /** One save-related message read from the history log. */
    static final class Event {
        /** CPC/CPF message identifier from QSYS2.HISTORY_LOG_INFO. */
        String id;
        /** Job identity (FROM_JOB) reported with the message. */
        String job;
        /** Exact reported message timestamp. */
        LocalDateTime at;
        /** Decoded object or IFS object count; negative means unknown/absent. */
        long count = -1;
        /** Library identity for decoded library-count messages. */
        String library;
        /**
         * count stays -1 and library stays null unless decode completes, so a failed decode leaves
         * both unset.
         */
        Event(String id, String job, LocalDateTime at) {
            this.id = id; this.job = job; this.at = at;
        }
    }

    /** Decodes supported count messages; other message formats remain unclaimed. */
    static void decode(Event event, List<Format> formats, byte[] data) {
        // IDs outside both decoded sets return with the event unchanged.
        if (!FORMAT_IDS.contains(event.id)
                && !IfsSaveCounts.IDS.contains(event.id)) {
            return;
        }
        // The count is always the first substitution field; number rejects it unless it is binary
        // or scale-0 packed decimal.
        long count = number(formats.get(0), token(formats, data, 0));
        String library = null;
        if (LIBRARY_IDS.contains(event.id)) {
            // The library name is the third field and must be declared as 10-byte *CHAR.
            Format format = formats.get(2);
            if (!format.type.equals("*CHAR") || format.length != 10) {
                throw new IllegalArgumentException("library_format");
            }
            library = new String(token(formats, data, 2), EBCDIC)
                    .trim();
            // The trimmed name must be 1 to 10 characters drawn from uppercase letters, digits, _,
            // $, # and @, so an all-blank name fails.
            if (!library.matches("[A-Z0-9_$#@][A-Z0-9_$#@]{0,9}")) {
                throw new IllegalArgumentException("library_identity");
            }
        }
        // IFS counts above one trillion are rejected under the numeric_format label.
        if (IfsSaveCounts.IDS.contains(event.id)
                && count > 1_000_000_000_000L) {
            throw new IllegalArgumentException("numeric_format");
        }
        // Both fields are assigned only after every check passes, so a rejected message never
        // keeps a partial result.
        event.count = count;
        event.library = library;
    }

    /** Coarse classification of a message ID into a save domain. */
    static String domain(String id) {
        // Every ID not matched below, including the library save messages and any unlisted ID,
        // falls through to LIBRARIES.
        if (Arrays.asList("CPC3702", "CPF3772").contains(id)) {
            return "SYSTEM";
        }
        if (id.equals("CPC2356") || id.equals("CPF2361")) {
            return "MENU_OPTION_UNCLASSIFIED";
        }
        if (id.equals("CPC9410") || id.equals("CPC9063") || id.equals("CPF9410") || id.equals("CPF902E")) {
            return "DLO";
        }
        if (id.equals("CPC370C") || id.equals("CPC370D") || id.equals("CPF3837")) {
            return "IFS";
        }
        return "LIBRARIES";
    }

    /** CPC completion, excluding CPC3704. */
    static boolean success(String id) {
        // CPF IDs and CPC3704 count as non-success, so summarize tallies them as warnings and
        // never takes them as a domain's last completion.
        return id.startsWith("CPC") && !id.equals("CPC3704");
    }

    /** Builds the JSON summary of the observed events. */
    static String summarize(List<Event> events, LocalDateTime start,
            LocalDateTime endExclusive, int slices, int issues,
            int decodeFailures) {
        // Sorting puts each domain's latest success last in the loop and each job's list in time
        // order; it sorts the caller's list in place, so later consumers in read see it ordered.
        Collections.sort(events, Comparator.comparing(e -> e.at));
        Map<String, List<Event>> jobs = new LinkedHashMap<String, List<Event>>();
        /** Most recent success is retained independently for every domain. */
        Map<String, Event> last = new LinkedHashMap<String, Event>();
        /** Event counts per message ID. */
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        Set<String> libraries = new HashSet<String>();
        // Events with a null or blank job are counted here and kept out of job windows.
        int unbound = 0;
        for (Event event : events) {
            counts.put(event.id,
                    counts.getOrDefault(event.id, 0) + 1);
            if (success(event.id)) {
                last.put(domain(event.id), event);
            }
            if (event.library != null) {
                libraries.add(event.library);
            }
            if (event.job == null || event.job.trim().isEmpty()) {
                unbound++;
            } else {
                jobs.computeIfAbsent(event.job, k -> new ArrayList<Event>())
                        .add(event);
            }
        }
        StringBuilder json = new StringBuilder();
        // Status is OBSERVATION_WINDOW_READ only when all 28 slices were read with no issues; 27
        // slices, or any issue, gives PARTIAL.
        json.append("{\"status\":\"")
                .append(slices == 28 && issues == 0
                        ? "OBSERVATION_WINDOW_READ" : "PARTIAL")
                .append("\",\"historyRetentionCoverage\":\"UNVERIFIED\",")
                .append("\"clock\":\"IBM_I_SYSTEM_LOCAL\",")
                .append("\"start\":").append(SaveHistoryDev.time(start))
                .append(",\"endExclusive\":")
                .append(SaveHistoryDev.time(endExclusive))
                .append(",\"slicesRead\":").append(slices)
                .append(",\"sliceIssues\":").append(issues)
                .append(",\"eventsObserved\":").append(events.size())
                .append(",\"unboundJobEvents\":").append(unbound)
                .append(",\"countDecodeFailures\":").append(decodeFailures)
                .append(",\"distinctLibrariesWithDecodedSaveEvents\":")
                .append(libraries.size()).append(",\"counts\":{");
        // counts is a TreeMap, so message IDs are emitted in sorted order.
        int i = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (i++ > 0) json.append(',');
            json.append('"').append(entry.getKey()).append("\":")
                    .append(entry.getValue());
        }
        json.append("},\"lastCompletionByDomain\":{");
        i = 0;
        for (Map.Entry<String, Event> entry : last.entrySet()) {
            if (i++ > 0) json.append(',');
            json.append('"').append(entry.getKey()).append("\":")
                    .append(SaveHistoryDev.time(entry.getValue().at));
        }
        json.append("},\"jobActivityWindows\":[");
        List<List<Event>> activities = new ArrayList<List<Event>>(jobs.values());
        // Orders job windows by their last event, newest first; each list is non-empty because
        // computeIfAbsent creates it on its first add.
        activities.sort((a, b) -> b.get(b.size() - 1).at.compareTo(
                a.get(a.size() - 1).at));
        // At most 50 windows are written, and the rest are reported as omitted; 73 jobs gives 50
        // written and 23 omitted.
        int returned = Math.min(50, activities.size());
        for (int a = 0; a < returned; a++) {
            if (a > 0) json.append(',');
            List<Event> activity = activities.get(a);
            Set<String> activityLibraries = new HashSet<String>();
            int warnings = 0;
            int menuCompletions = 0;
            List<Long> saveCounts = new ArrayList<Long>();
            Set<String> touched = new TreeSet<String>();
            for (Event event : activity) {
                if (event.library != null) {
                    activityLibraries.add(event.library);
                }
                // Every non-success ID, CPC3704 included, counts as a warning event.
                if (!success(event.id)) {
                    warnings++;
                }
                if (event.id.equals("CPC2356")) {
                    menuCompletions++;
                }
                // Only CPC3707 events with a decoded count contribute, listed in time order
                // through List.toString, such as [12, 40].
                if (event.id.equals("CPC3707")
                        && event.count >= 0) {
                    saveCounts.add(event.count);
                }
                touched.add(domain(event.id));
            }
            // The span is measured from the job's first to its last event, so a single-event job
            // reports 0 seconds.
            json.append("{\"firstObservedAt\":")
                    .append(SaveHistoryDev.time(activity.get(0).at))
                    .append(",\"lastObservedAt\":")
                    .append(SaveHistoryDev.time(activity.get(
                            activity.size() - 1).at))
                    .append(",\"observedEventSpanSeconds\":")
                    .append(Duration.between(activity.get(0).at,
                            activity.get(activity.size() - 1).at)
                            .getSeconds())
                    .append(",\"backupDuration\":null")
                    .append(",\"distinctLibrariesWithDecodedSaveEvents\":")
                    .append(activityLibraries.size())
                    .append(",\"reportedLibrarySaveCounts\":")
                    .append(saveCounts.toString())
                    .append(",\"warningEvents\":").append(warnings)
                    .append(",\"successfulMenuCompletionEvents\":")
                    .append(menuCompletions).append(",\"domains\":[");
            int d = 0;
            for (String name : touched) {
                if (d++ > 0) json.append(',');
                json.append('"').append(name).append('"');
            }
            json.append("],\"cycleBoundary\":\"NOT_ESTABLISHED\"}");
        }
        json.append("],\"jobActivityWindowsOmitted\":")
                .append(activities.size() - returned)
                .append(",\"menuOptions22And23\":")
                .append("\"NOT_IDENTIFIED_BY_GENERIC_COMPLETION\",")
                .append("\"savedBytes\":null,")
                .append("\"nightlyEstimate\":")
                .append("\"COMPARABLE_CYCLE_BOUNDARIES_REQUIRED\",")
                .append("\"protection\":\"NOT_VERIFIED\"}");
        return json.toString();
    }

    /** Reads without a user library scope. */
    static String read(Connection c) throws Exception {
        // The cast selects the Set overload over the Provider overload for the null argument.
        return read(c, (Set<String>) null);
    }

    /** Uses the local message format table PMIAGENT.PMIRFMT. */
    static String read(Connection c, Set<String> libraryScope)
            throws Exception {
        // Non-IFS formats come from the local table provider.
        return read(c, new LocalMessageFormats(c, "PMIAGENT.PMIRFMT"),
                libraryScope);
    }

    static String read(Connection c, Provider provider) throws Exception {
        return read(c, provider, null);
    }

    /** Uses the native provider for IFS save count formats and closes it afterwards. */
    static String read(Connection c, Provider provider,
            Set<String> libraryScope) throws Exception {
        // A native provider is created for each call and closed in finally; a close failure is
        // only logged and replaces neither the result nor an exception.
        IfsSaveCounts.NativeProvider ifsProvider =
                new IfsSaveCounts.NativeProvider();
        try {
            return read(c, provider, ifsProvider, libraryScope);
        } finally {
            try {
                ifsProvider.close();
            } catch (Exception e) {
                DiagnosticLog.record("RECOVERY_CAPTURE", "BACKUP",
                        e);
            }
        }
    }

    static String read(Connection c, Provider provider,
            Provider ifsProvider, Set<String> libraryScope)
            throws Exception {
        LocalDateTime now;
        // Time comes from the database clock, so the window is in the server's local time.
        try (PreparedStatement p = c.prepareStatement("VALUES CURRENT_TIMESTAMP");
             ResultSet r = p.executeQuery()) {
            if (!r.next()) {
                // An empty result is raised as SQLException with state 75001.
                throw new SQLException("clock", "75001");
            }
            now = r.getTimestamp(1).toLocalDateTime();
        }
        // 28 slices of 6 hours cover 168 hours, exactly the 7 days before now.
        LocalDateTime start = now.minusDays(7);
        StringBuilder ids = new StringBuilder();
        // Builds the quoted IN list from the constant IDS array only.
        for (String id : IDS) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append('\'').append(id).append('\'');
        }
        // The bounds are used twice, as function arguments and in a half-open [start, end) filter
        // on MESSAGE_TIMESTAMP.
        String sql = "SELECT MESSAGE_ID,MESSAGE_TIMESTAMP,FROM_JOB,"
                + "MESSAGE_LIBRARY,MESSAGE_FILE,MESSAGE_TOKENS "
                + "FROM TABLE(QSYS2.HISTORY_LOG_INFO("
                + "START_TIME=>CAST(? AS TIMESTAMP),"
                + "END_TIME=>CAST(? AS TIMESTAMP))) H "
                + "WHERE MESSAGE_TIMESTAMP>=CAST(? AS TIMESTAMP) AND "
                + "MESSAGE_TIMESTAMP<CAST(? AS TIMESTAMP) "
                + "AND MESSAGE_ID IN (" + ids + ")";
        /** Retrieved formats per message ID. */
        Map<String, List<Format>> formatCache =
                new HashMap<String, List<Format>>();
        /** Message IDs whose formats could not be retrieved. */
        Set<String> unavailable = new HashSet<String>();
        List<Event> collected = new ArrayList<Event>();
        int slices = 0, issues = 0, decodeFailures = 0;
        /** Decode failure counts by fixed-vocabulary reason. */
        Map<String, Integer> failureReasons =
                new TreeMap<String, Integer>();
        boolean capped = false;
        /** Observed message-file references; raw values are reduced to fixed labels. */
        Map<String, Integer> referenceCounts = new TreeMap<String, Integer>();
        int scopedSliceCount = 28;
        for (int i = 0; i < scopedSliceCount && !capped; i++) {
            // Long multiplication; slice i=3 covers hours 18 to 24 after start.
            LocalDateTime sliceStart = start.plusHours(i * 6L);
            LocalDateTime sliceEnd = sliceStart.plusHours(6L);
            List<Event> slice = new ArrayList<Event>();
            boolean incomplete = false;
            try (PreparedStatement p = c.prepareStatement(sql)) {
                // Under JDBC, a timeout of 0 means no time limit.
                p.setQueryTimeout(0);
                p.setFetchSize(256);
                // Odd parameters 1 and 3 get sliceStart and even parameters 2 and 4 get sliceEnd,
                // matching the order of placeholders in the SQL.
                for (int n = 1; n <= 4; n++) {
                    p.setTimestamp(n, Timestamp.valueOf(
                            (n % 2 == 1) ? sliceStart : sliceEnd));
                }
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        String id = r.getString(1);
                        Timestamp at = r.getTimestamp(2);
                        // Rows with an unexpected ID, a null timestamp, or a time outside the
                        // slice are dropped and mark the slice incomplete.
                        if (!Arrays.asList(IDS).contains(id)
                                || at == null
                                || at.toLocalDateTime().isBefore(sliceStart)
                                || !at.toLocalDateTime().isBefore(sliceEnd)) {
                            incomplete = true;
                            continue;
                        }
                        // Counts this slice's pending events too; once the cap is hit the
                        // remaining rows are still read but skipped, and capped ends the slice
                        // loop.
                        if (collected.size() + slice.size() >= MAX_EVENTS) {
                            capped = true;
                            continue;
                        }
                        Event event = new Event(id, r.getString(3),
                                at.toLocalDateTime());
                        // Only these IDs are decoded; other events are kept with count -1.
                        if (FORMAT_IDS.contains(id)
                                || IfsSaveCounts.IDS.contains(id)) {
                            // Every candidate row's reference label is counted, whether or not it
                            // is accepted.
                            String reference = reference(
                                    r.getString(4), r.getString(5));
                            referenceCounts.put(reference,
                                    referenceCounts.getOrDefault(
                                            reference, 0) + 1);
                            if (!acceptedReference(reference)) {
                                decodeFailures++;
                                // The reason is MESSAGE_FILE_NOT_QCPFMSG when the file differs,
                                // otherwise the library is neither QSYS nor *LIBL.
                                String reason = !"QCPFMSG".equals(
                                        trim(r.getString(5)))
                                        ? "MESSAGE_FILE_NOT_QCPFMSG"
                                        : "MESSAGE_LIBRARY_UNSUPPORTED";
                                failureReasons.put(reason,
                                        failureReasons.getOrDefault(
                                                reason, 0) + 1);
                            } else {
                                try {
                                    // After one failed retrieval for an ID, later rows with that
                                    // ID fail at once as "unavailable" without calling the
                                    // provider again.
                                    if (unavailable.contains(id))
                                        throw new IllegalStateException(
                                                "unavailable");
                                    List<Format> formats =
                                            formatCache.get(id);
                                    if (formats == null) {
                                        try {
                                            // IFS IDs go to ifsProvider and all others to
                                            // provider.
                                            formats = (IfsSaveCounts.IDS
                                                    .contains(id)
                                                    ? ifsProvider
                                                    : provider).get(id);
                                            formatCache.put(id, formats);
                                        } catch (Exception e) {
                                            unavailable.add(id);
                                            throw e;
                                        }
                                    }
                                    // A decode exception is counted below under its reason, and
                                    // the event is still added without a count.
                                    decode(event, formats,
                                            r.getBytes(6));
                                } catch (Exception e) {
                                    decodeFailures++;
                                    String reason = decodeReason(e);
                                    failureReasons.put(reason,
                                            failureReasons.getOrDefault(
                                                    reason, 0) + 1);
                                }
                            }
                        }
                        slice.add(event);
                    }
                    // A true result from SaveHistoryDev.warning also marks the slice incomplete.
                    incomplete |= SaveHistoryDev.warning(p, r);
                }
                // Counted only when the query completes; because events join collected only here,
                // an SQLException discards that slice's events.
                slices++;
                if (incomplete) {
                    issues++;
                }
                collected.addAll(slice);
            } catch (SQLException e) {
                issues++;
                // These SQL states abort the whole read only while no slice has yet completed; any
                // other error just adds an issue and the loop moves on.
                if (Arrays.asList("42703", "42884", "42704").contains(
                        SaveHistoryDev.code(e)) && slices == 0) {
                    return SaveHistoryDev.failed(e);
                }
            }
            // Progress line printed for each slice attempt, including failed ones.
            System.out.println("PMI_SAVE_HISTORY_DEV_QHST_SLICE:"
                    + (i + 1) + ":OF:" + scopedSliceCount);
        }
        // Hitting the cap adds one issue, so the summary status becomes PARTIAL.
        if (capped) {
            issues++;
        }
        // summarize sorts collected in place before it is passed to the later sections.
        String summary = summarize(collected, start, now, slices, issues,
                decodeFailures);
        StringBuilder reasonJson = new StringBuilder();
        reasonJson.append("{\"decodeFailureReasons\":{");
        int i = 0;
        for (Map.Entry<String, Integer> entry : failureReasons.entrySet()) {
            if (i++ > 0) reasonJson.append(',');
            reasonJson.append('"').append(entry.getKey())
                    .append("\":").append(entry.getValue());
        }
        reasonJson.append("},\"messageReferenceCounts\":{");
        i = 0;
        for (Map.Entry<String, Integer> entry
                : referenceCounts.entrySet()) {
            if (i++ > 0) reasonJson.append(',');
            reasonJson.append('"').append(entry.getKey())
                    .append("\":").append(entry.getValue());
        }
        // Opens one object with the reason maps and the added sections, then appends the summary
        // without its leading '{' so its fields join the same object.
        return reasonJson.append("},\"ifsSaveCounts\":")
                .append(IfsSaveCounts.summary(collected, start, now,
                        slices, issues))
                .append(",\"sourceSaveSizes\":")
                .append(SourceSaveSizes.collect(c, libraryScope,
                        start, now))
                .append(",\"dailyUserLibrarySaves\":")
                .append(daily(collected, start, now, libraryScope))
                .append(",\"decodeFormatBasis\":")
                .append("\"INSTALLED_QSYS_QCPFMSG\",")
                .append("\"relativeReferenceProvenance\":")
                .append("\"HISTORICAL_RESOLUTION_UNVERIFIED\",")
                .append(summary.substring(1)).toString();
    }

    /** Summarizes observed decoded save events for the configured user libraries. */
    static String daily(List<Event> collected,
            LocalDateTime start, LocalDateTime end,
            Set<String> userLibraries) {
        // A null or empty scope yields a status-only object.
        if (userLibraries == null || userLibraries.isEmpty()) {
            return "{\"status\":\"CURRENT_USER_LIBRARY_SCOPE_UNQUALIFIED\"}";
        }
        /** Per day: completion events, objects, to media, to save files, unclassified, outside scope. */
        Map<LocalDate, long[]> rows =
                new TreeMap<LocalDate, long[]>();
        Map<LocalDate, Set<String>> libraries =
                new HashMap<LocalDate, Set<String>>();
        // One row per calendar date from start's date through end's date inclusive; a 7-day window
        // that does not start at midnight spans 8 dates.
        for (LocalDate day = start.toLocalDate();
                !day.isAfter(end.toLocalDate()); day = day.plusDays(1)) {
            rows.put(day, new long[6]);
            libraries.put(day, new HashSet<String>());
        }
        for (Event event : collected) {
            // Only CPC3701 and CPC3722 events within [start, end) are counted.
            if (!Arrays.asList("CPC3701", "CPC3722").contains(event.id)
                    || event.at.isBefore(start)
                    || !event.at.isBefore(end)) continue;
            // A row always exists because any event in [start, end) falls on one of the prefilled
            // dates.
            long[] row = rows.get(event.at.toLocalDate());
            // Index 4 holds events lacking a library or count, index 5 holds libraries outside the
            // scope, and only in-scope events reach indexes 0 to 3.
            if (event.library == null || event.count < 0) {
                row[4]++;
            } else if (!userLibraries.contains(event.library)) {
                row[5]++;
            } else {
                row[0]++;
                row[1] = Math.addExact(row[1], event.count);
                // CPC3722 counts go to index 3 and CPC3701 counts to index 2; an overflow from
                // addExact is not caught and leaves read with an exception.
                row[event.id.equals("CPC3722") ? 3 : 2] = Math.addExact(
                        row[event.id.equals("CPC3722") ? 3 : 2],
                        event.count);
                libraries.get(event.at.toLocalDate()).add(event.library);
            }
        }
        StringJoiner rowsJson = new StringJoiner(",",
                "{\"status\":\"OBSERVED_SAVE_EVENTS\",\"scope\":"
                + "\"MATCHED_TO_CURRENT_ALLUSR_LIBRARY_LIST\","
                + "\"countBasis\":"
                + "\"OBJECT_SAVE_OCCURRENCES_INCLUDING_REPEATED_SAVES\","
                + "\"nightlyCycle\":\"NOT_ESTABLISHED\","
                + "\"days\":[",
                "]}");
        for (Map.Entry<LocalDate, long[]> row : rows.entrySet()) {
            long[] v = row.getValue();
            // True only when the whole day lies within [start, end]; a start at 10:15 makes the
            // first date false, as does the partial final date.
            boolean complete = !row.getKey().atStartOfDay().isBefore(start)
                    && !row.getKey().plusDays(1).atStartOfDay().isAfter(end);
            rowsJson.add("{\"date\":\"" + row.getKey()
                    + "\",\"fullCalendarDayRequested\":" + complete
                    + ",\"saveCompletionEvents\":" + v[0]
                    + ",\"objectsSavedIncludingRepeats\":" + v[1]
                    + ",\"objectsSavedToMedia\":" + v[2]
                    + ",\"objectsSavedToSaveFiles\":" + v[3]
                    + ",\"userLibrariesWithSaveEvents\":"
                    + libraries.get(row.getKey()).size()
                    + ",\"unclassifiedLibrarySaveEvents\":" + v[4]
                    + ",\"outsideCurrentUserLibraryScopeEvents\":" + v[5]
                    + "}");
        }
        return rowsJson.toString();
    }

    /** Stable aggregate labels with no message text, token, or object name. */
    static String decodeReason(Throwable e) {
        // Unwraps InvocationTargetException from the reflective calls to reach the message thrown
        // underneath.
        while (e instanceof InvocationTargetException
                && e.getCause() != null) {
            e = e.getCause();
        }
        String message = e.getMessage();
        // Only exact known messages pass through, uppercased, so "short_token" becomes
        // SHORT_TOKEN; a null or unknown message falls to the generic label.
        if (Arrays.asList("token", "short_token", "binary", "negative",
                "packed", "padding", "sign", "numeric_format",
                "library_format", "library_identity", "type",
                "decimal", "format_shape", "header", "vary_or_length",
                "unavailable",
                "format_api_failed", "format_api_error")
                .contains(message)) {
            return message.toUpperCase(Locale.ROOT);
        }
        return "OTHER_LOCAL_DECODE_FAILURE";
    }

    /** Fixed-vocabulary label for the message file reference. */
    static String reference(String library, String file) {
        // The file is checked first, and a null file or library is treated as empty.
        if (!"QCPFMSG".equals(trim(file))) {
            return "OTHER_MESSAGE_FILE";
        }
        if ("QSYS".equals(trim(library))) {
            return "QSYS";
        }
        if ("*LIBL".equals(trim(library))) {
            return "LIBRARY_LIST";
        }
        return "UNSUPPORTED_LIBRARY";
    }

    /**
     * Only QSYS and library-list references are decoded.
     */
    static boolean acceptedReference(String reference) {
        return "QSYS".equals(reference)
                || "LIBRARY_LIST".equals(reference);
    }

    static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * read caches each returned list per message ID and stops asking once a call throws for that
     * ID.
     */
    interface Provider {
        /** Returns installed substitution fields for one supported message ID. */
        List<Format> get(String id) throws Exception;
    }
}
