/*
 * Ensures the current native job has a usable CCSID before a local JDBC connection is opened. It
 * reads the job's attribute bytes, parses the identity and CCSID, chooses a target CCSID, and
 * changes the job only when the two differ, then re-reads to verify the change. The Operations
 * interface separates reading and changing the job from this decision logic. The synchronized
 * static prepare() plugs in the real operations and records success, so later calls in the same
 * JVM skip the work.
 */
package com.renronor.collector;

import com.renronor.preflight.NativeIdentityCheck;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/** Ensures the native Java job has a usable CCSID before the local JDBC connection is opened. */
public final class NativeJdbcJob {
    /**
     * Set only after a successful prepare, so a failed attempt leaves it false and the next call
     * retries.
     */
    private static boolean ready;

    public static final class Job {
        public final String id; public final int ccsid; public final int defaultCcsid;
        Job(String id, int ccsid, int defaultCcsid) { this.id=id; this.ccsid=ccsid; this.defaultCcsid=defaultCcsid; }
    }

    public interface Operations { byte[] read() throws Exception; void change(String id, int ccsid) throws Exception; }

    /**
     * Decodes fixed-width text fields with the Cp037 charset and trims their padding.
     */
    static String chars(byte[] value, int offset, int length) {
        return new String(value, offset, length, Charset.forName("Cp037")).trim();
    }
    /**
     * Needs at least 376 bytes, with big-endian ints at 0 and 4 giving an offset and length that
     * must be consistent. Each name must be 1 to 10 characters from A-Z, 0-9, _, @, # and $, the
     * number must be six digits, and the status must be *ACTIVE. The id is formed as
     * number/user/job, for example 000123/USERA/JOBA.
     */
    public static Job parse(byte[] value) {
        if (value == null || value.length < 376) throw new IllegalStateException("job_attributes_short");
        int offset = ByteBuffer.wrap(value).getInt(0); int length = ByteBuffer.wrap(value).getInt(4);
        if (offset < 376 || offset > value.length || length < offset)
            throw new IllegalStateException("job_attributes_incomplete");
        String job = chars(value, 8, 10); String user = chars(value, 18, 10);
        String number = chars(value, 28, 6); String status = chars(value, 50, 10);
        if (!job.matches("[A-Z0-9_@#$]{1,10}") || !user.matches("[A-Z0-9_@#$]{1,10}") ||
                !number.matches("[0-9]{6}") || !status.equals("*ACTIVE"))
            throw new IllegalStateException("native_job_identity_invalid");
        int ccsid = ByteBuffer.wrap(value).getInt(300);
        int defaultCcsid = ByteBuffer.wrap(value).getInt(372);
        if (ccsid < 1 || ccsid > 0xFFFF) throw new IllegalStateException("job_ccsid_invalid");
        return new Job(number + "/" + user + "/" + job, ccsid, defaultCcsid);
    }

    /**
     * Keeps the current CCSID unless it is 0xFFFF, in which case the default is used if it lies
     * between 1 and 0xFFFE; for example, 0xFFFF with default 37 gives 37.
     */
    public static int target(Job job) {
        if (job.ccsid != 0xFFFF) return job.ccsid;
        if (job.defaultCcsid >= 1 && job.defaultCcsid < 0xFFFF) return job.defaultCcsid;
        throw new IllegalStateException("job_default_ccsid_unusable");
    }

    public static Job prepare(Operations operations) throws Exception {
        Job current = parse(operations.read());
        int desired = target(current);
        if (desired != current.ccsid) {
            operations.change(current.id, desired);
            Job changed = parse(operations.read());
            // Re-reading confirms that the same job now reports the desired CCSID; otherwise the
            // change is treated as failed.
            if (!changed.id.equals(current.id) || changed.ccsid != desired)
                throw new IllegalStateException("native_job_ccsid_verification_failed");
            current = changed;
        }
        return current;
    }

    public static synchronized void prepare() throws Exception {
        if (ready) return;
        Job job = prepare(new Operations() {
            public byte[] read() throws Exception { return NativeIdentityCheck.currentJobAttributes(); }
            public void change(String id, int ccsid) throws Exception {
                // Runs CHGJOB through the system command with inherited I/O and waits up to 15
                // seconds. On timeout the process is killed, and any nonzero exit status is
                // reported in the error text.
                Process process = new ProcessBuilder("/QOpenSys/usr/bin/system",
                        "CHGJOB JOB(" + id + ") CCSID(" + ccsid + ")").inheritIO().start();
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IllegalStateException("native_job_ccsid_change_timeout");
                }
                if (process.exitValue() != 0)
                    throw new IllegalStateException("native_job_ccsid_change_failed_" + process.exitValue());
            }
        });
        ready = true;
        if (Boolean.getBoolean("pmi.diagnostics"))
            System.err.println("PMI_NATIVE_JAVA_JOB:" + job.id + ":CCSID=" + job.ccsid);
    }
}
