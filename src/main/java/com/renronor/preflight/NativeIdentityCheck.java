/*
 * Reads the IBM i serial number and system name and inspects a data-area marker by calling system
 * programs through the IBM Toolbox for Java, which is loaded by reflection. Each entry point
 * builds an AS400 object, turns off GUI prompts and socket use, and requires native optimizations.
 * It then runs call for each program and disconnects in finally. call wraps the values as
 * ProgramParameter objects, runs the program on the current thread, checks the trailing error code
 * and returns the first parameter's output. serial, name and marker then validate that receiver's
 * layout with number and chars, which decode EBCDIC Cp037. main prints one PMI_IDENTITY JSON line
 * and exits 0, or prints the error and exits 3.
 */
package com.renronor.preflight;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

/** Bounded read-only IBM i system identity and PMI marker lookup. */
public final class NativeIdentityCheck {
    private static final Charset CP = Charset.forName("Cp037");
    /**
     * Pads with blanks to exactly n characters and throws if the value is longer; Cp037 is
     * single-byte, so the array is n bytes, e.g. "JOBI0400" fills 8.
     */
    static byte[] text(String v, int n) { if (v.length() > n) throw new IllegalArgumentException("field length"); StringBuilder b = new StringBuilder(v); while (b.length() < n) b.append(' '); return b.toString().getBytes(CP); }
    /**
     * Big-endian four-byte binary, since ByteBuffer defaults to big-endian.
     */
    static byte[] integer(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }
    /**
     * Reads a big-endian int at o; the bound is written as o > length - 4 so it cannot overflow
     * the way o + 4 could.
     */
    static int number(byte[] b, int o) { if (b == null || o < 0 || o > b.length - 4) throw new IllegalArgumentException("short receiver"); return ByteBuffer.wrap(b).getInt(o); }
    /**
     * Decodes n bytes at o and trims, so an all-blank field yields "".
     */
    static String chars(byte[] b, int o, int n) { if (b == null || o < 0 || n < 0 || n > b.length || o > b.length - n) throw new IllegalArgumentException("short field"); return new String(b, o, n, CP).trim(); }
    /**
     * Uppercases, then accepts 1 to 8 characters from the listed set, e.g. "abc" becomes "ABC",
     * while "" or nine characters throw.
     */
    static String validIdentity(String value) {
        String v = value.toUpperCase(Locale.ROOT);
        if (!v.matches("[A-Z0-9_$#@.-]{1,8}")) throw new IllegalArgumentException("identity unavailable");
        return v;
    }
    /**
     * Expects count 1 at offset 0 and an entry offset of at least 8 at offset 4. The entry holds
     * key QSRLNBR (10 chars), type C, a blank, length 8 at +12 and the value at +16; an offset of
     * 8 puts the value in bytes 24 to 31.
     */
    static String serial(byte[] r) {
        if (number(r, 0) != 1) throw new IllegalArgumentException("wrong value count"); int first = number(r, 4); if (first < 8 || !chars(r, first, 10).equals("QSRLNBR") || !chars(r, first + 10, 1).equals("C") || !chars(r, first + 11, 1).isEmpty() || number(r, first + 12) != 8) throw new IllegalArgumentException("invalid serial receiver"); return validIdentity(chars(r, first + 16, 8));
    }
    /**
     * Same layout check as serial, for the SYSNAME network attribute.
     */
    static String name(byte[] r) { if (number(r, 0) != 1) throw new IllegalArgumentException("wrong attribute count"); int a = number(r, 4); if (a < 8 || !chars(r, a, 10).equals("SYSNAME") || !chars(r, a + 10, 1).equals("C") || !chars(r, a + 11, 1).isEmpty() || number(r, a + 12) != 8) throw new IllegalArgumentException("invalid network receiver"); return validIdentity(chars(r, a + 16, 8)); }
    /**
     * The header must report 164 bytes returned and available (36 + 128), type *CHAR, the library
     * equal to installation and a value length of 128; otherwise it throws. The value must split
     * into exactly five colon fields, keeping empty ones. A well-formed header with a non-matching
     * value returns UNRECOGNIZED_MARKER instead of throwing.
     */
    static String marker(byte[] r, String installation, String expectedPlatform, String expectedInstance) {
        int total = number(r, 0), available = number(r, 4); if (available < 36 || available > r.length || total != available || !chars(r, 8, 10).equals("*CHAR") || !chars(r, 18, 10).equals(installation) || number(r, 28) != 128 || available != 36 + 128) throw new IllegalArgumentException("invalid marker receiver");
        String v = chars(r, 36, 128); String[] p = v.split(":", -1);
        return p.length == 5 && p[0].equals("RenroNor") && p[1].equals("13.8") && p[2].matches("[a-f0-9]{32}") && p[3].equals(expectedPlatform) && p[4].equals(expectedInstance) ? "RENRONOR_MARKER" : "UNRECOGNIZED_MARKER";
    }
    /**
     * Looks up a public method by exact parameter types on the target's runtime class.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getMethod(name, types); return method.invoke(target, args);
    }
    /**
     * values follow the program's parameter order. A raw Integer becomes an output-only parameter
     * of that many bytes (the receiver, read back as parameter 0). A byte array becomes an input,
     * except the last value, which must be the error code and becomes input/output with 16 bytes
     * of output.
     */
    private static byte[] call(Object as400, String program, Object... values) throws Exception {
        Class<?> parameterClass = Class.forName("com.ibm.as400.access.ProgramParameter");
        Class<?> systemClass = Class.forName("com.ibm.as400.access.AS400");
        Class<?> programClass = Class.forName("com.ibm.as400.access.ProgramCall");
        Object parameters = Array.newInstance(parameterClass, values.length);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            Object parameter = value instanceof Integer
                ? parameterClass.getConstructor(int.class).newInstance(value)
                : i == values.length - 1
                    ? parameterClass.getConstructor(byte[].class, int.class).newInstance(value, 16)
                    : parameterClass.getConstructor(byte[].class).newInstance(value);
            Array.set(parameters, i, parameter);
        }
        Object call = programClass.getConstructor(systemClass, String.class, parameters.getClass())
            .newInstance(as400, "/QSYS.LIB/" + program + ".PGM", parameters);
        invoke(call, "setThreadSafe", new Class<?>[] { boolean.class }, true);
        // Setting thread-safe is not enough; the call must actually run on this thread, otherwise
        // it is refused.
        if (invoke(call, "getSystemThread", new Class<?>[0]) != Thread.currentThread()) {
            throw new IllegalStateException("native on-thread calls unavailable");
        }
        Object completed = invoke(call, "run", new Class<?>[0]);
        if (!Boolean.TRUE.equals(completed)) throw new IllegalStateException("native identity API failed");
        byte[] error = (byte[]) invoke(Array.get(parameters, values.length - 1), "getOutputData", new Class<?>[0]);
        // Bytes 4 to 7 of the returned error code are bytes available, so non-zero means the
        // program reported an error; bytes 8 to 14 hold its 7-character message id.
        if (error == null || error.length < 16 || number(error, 4) != 0) {
            throw new IllegalStateException("native_API_error:" + program + ":"
                + (error != null && error.length >= 15 ? chars(error, 8, 7) : "unavailable"));
        }
        return (byte[]) invoke(Array.get(parameters, 0), "getOutputData", new Class<?>[0]);
    }
    /**
     * 20-byte qualified name with the object in bytes 0 to 9 and the library in 10 to 19, both
     * blank-padded.
     */
    private static byte[] qualified(String object, String library) { byte[] p = new byte[20]; System.arraycopy(text(object, 10), 0, p, 0, 10); System.arraycopy(text(library, 10), 0, p, 10, 10); return p; }
    /**
     * 16-byte error code whose bytes-provided field is 16, so the program writes errors into it
     * for call to inspect.
     */
    private static byte[] error() { byte[] e = new byte[16]; ByteBuffer.wrap(e).putInt(16); return e; }
    public static byte[] currentJobAttributes() throws Exception {
        Object as400 = Class.forName("com.ibm.as400.access.AS400").getConstructor().newInstance();
        try {
            invoke(as400, "setGuiAvailable", new Class<?>[] { boolean.class }, false);
            invoke(as400, "setMustUseSockets", new Class<?>[] { boolean.class }, false);
            invoke(as400, "setUsePasswordCache", new Class<?>[] { boolean.class }, false);
            if (!Boolean.TRUE.equals(invoke(as400, "canUseNativeOptimizations", new Class<?>[0]))) {
                throw new IllegalStateException("native_job_context_required");
            }
            // Asks QUSRJOBI for format JOBI0400 of job "*" with a blank internal job id into a
            // 1024-byte receiver, and returns the raw receiver.
            return call(as400, "QUSRJOBI", 1024, integer(1024), text("JOBI0400", 8), text("*", 26), text("", 16), error());
        } finally { invoke(as400, "disconnectAllServices", new Class<?>[0]); }
    }
    /** Returns the installation id from the marker after checking it against the cleanup marker. */
    public static String installationId(String installation, String platform, String instance) throws Exception {
        // Each name must be 1 to 10 of A–Z, 0–9 or _, starting with a letter other than Q, e.g.
        // "QGPL" is rejected.
        for (String name : new String[] { installation, platform, instance }) {
            if (!name.matches("[A-PR-Z][A-Z0-9_]{0,9}")) throw new IllegalArgumentException("invalid installation name");
        }
        Object as400 = Class.forName("com.ibm.as400.access.AS400").getConstructor().newInstance();
        try {
            invoke(as400, "setGuiAvailable", new Class<?>[] { boolean.class }, false);
            invoke(as400, "setMustUseSockets", new Class<?>[] { boolean.class }, false);
            if (!Boolean.TRUE.equals(invoke(as400, "canUseNativeOptimizations", new Class<?>[0]))) {
                throw new IllegalStateException("native context required");
            }
            // Reads 128 characters from position 1 of data area PMIMARK in the installation
            // library.
            byte[] marker = call(as400, "QWCRDTAA", 164, integer(164), qualified("PMIMARK", installation),
                integer(1), integer(128), error());
            if (!marker(marker, installation, platform, instance).equals("RENRONOR_MARKER")) {
                throw new IllegalStateException("installation ownership unknown");
            }
            // Field 2 of the checked marker is the 32-hex-digit id.
            String id = chars(marker, 36, 128).split(":", -1)[2];
            // PMICLEANID must return 68 bytes (36-byte header + 32) whose value equals the marker
            // id exactly.
            byte[] confirmed = call(as400, "QWCRDTAA", 68, integer(68), qualified("PMICLEANID", installation),
                integer(1), integer(32), error());
            if (number(confirmed, 4) != 68 || number(confirmed, 0) != 68 || !chars(confirmed, 8, 10).equals("*CHAR")
                || !chars(confirmed, 18, 10).equals(installation) || number(confirmed, 28) != 32
                || !chars(confirmed, 36, 32).equals(id)) {
                throw new IllegalStateException("cleanup marker mismatch");
            }
            return id;
        } finally { invoke(as400, "disconnectAllServices", new Class<?>[0]); }
    }
    public static void main(String[] args) {
        // Stays 3 unless every required step succeeds.
        int exit = 3; Object as400 = null;
        try {
            // Runs only in a JVM reporting os.name OS/400, where native calls are possible.
            if (!"OS/400".equalsIgnoreCase(System.getProperty("os.name", ""))) throw new IllegalStateException("IBM i JVM required");
            if (args.length != 3) throw new IllegalArgumentException("expected installation names");
            for (String a : args) if (!a.matches("[A-PR-Z][A-Z0-9_]{0,9}")) throw new IllegalArgumentException("invalid installation name");
            Class<?> systemClass = Class.forName("com.ibm.as400.access.AS400");
            as400 = systemClass.getConstructor().newInstance();
            invoke(as400, "setGuiAvailable", new Class<?>[] { boolean.class }, false);
            invoke(as400, "setMustUseSockets", new Class<?>[] { boolean.class }, false);
            invoke(as400, "setUsePasswordCache", new Class<?>[] { boolean.class }, false);
            if (!Boolean.TRUE.equals(invoke(as400, "canUseNativeOptimizations", new Class<?>[0]))) {
                throw new IllegalStateException("native optimizations unavailable");
            }
            // 256-byte receivers for one value each, the QSRLNBR system value and the SYSNAME
            // network attribute; a failure in either ends the run with exit 3.
            String serial = serial(call(as400, "QWCRSVAL", 256, integer(256), integer(1), text("QSRLNBR", 10), error()));
            String sysName = name(call(as400, "QWCRNETA", 256, integer(256), integer(1), text("SYSNAME", 10), error()));
            String markerState = "UNKNOWN";
            // A marker failure leaves markerState as UNKNOWN instead of failing the run.
            try {
                markerState = marker(call(as400, "QWCRDTAA", 164, integer(164), qualified("PMIMARK", args[0]),
                    integer(1), integer(128), error()), args[0], args[1], args[2]);
            } catch (Exception ignored) { }
            // validIdentity limits serial and system name to characters that need no JSON
            // escaping, and markerState is one of three fixed words.
            System.out.println("PMI_IDENTITY:{\"serialNumber\":\"" + serial + "\",\"systemName\":\"" + sysName + "\",\"markerState\":\"" + markerState + "\"}");
            exit = 0;
        } catch (Throwable e) { System.err.println("PMI_IDENTITY_ERROR:" + e.getClass().getSimpleName() + ": " + e.getMessage()); }
        finally { if (as400 != null) try { invoke(as400, "disconnectAllServices", new Class<?>[0]); } catch (Exception ignored) { } }
        // Called after the finally block so that disconnection runs before the process ends with 0
        // or 3.
        System.exit(exit);
    }
}
