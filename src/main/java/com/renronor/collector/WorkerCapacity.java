/*
 * Raises the admission limits of one job queue and one subsystem to minimum values, then confirms
 * that two recovery worker jobs are running steadily, all through the QSYS2 SQL services. ensure
 * reads both limits through observe. It changes only the limits that raise reports as too low,
 * running each CL command through command, and then reads the limits again to verify them. confirm
 * polls jobs, uses both to require exactly one job of each worker kind, and returns only once the
 * same job set has been seen on consecutive polls. Every failure is an IllegalStateException that
 * carries the reason code passed to check.
 */
package com.renronor.collector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

final class WorkerCapacity {
    static final int QUEUE_MINIMUM = 6;
    static final int SUBSYSTEM_MINIMUM = 16;
    /**
     * This is 45 seconds in nanoseconds, the overall deadline for confirm, compared against
     * differences of Clock readings.
     */
    private static final long CONFIRM_NANOS = 45_000_000_000L;
    /**
     * This is the number of consecutive identical complete polls needed; with one-second pauses
     * that is about five seconds of stability.
     */
    private static final int STABLE_SECONDS = 5;

    static final class Snapshot {
        int queueMax;
        int subsystemMax;
    }

    /**
     * confirm takes all of its time readings from this interface instead of reading a system clock
     * itself.
     */
    interface Clock {
        long nano();
    }

    interface Sleep {
        void pause(long milliseconds) throws Exception;
    }

    static void check(boolean ok, String reason) {
        if (!ok) throw new IllegalStateException(reason);
    }

    // A capacity of -1 means no limit and never needs raising.
    static boolean raise(int current, int required) {
        // Zero and values below -1 are rejected rather than read as limits; raise(4, 6) is true,
        // while raise(6, 6) and raise(-1, 6) are false.
        check(current == -1 || current > 0, "capacity_invalid");
        return current != -1 && current < required;
    }

    static Snapshot observe(Connection connection) throws Exception {
        Snapshot value = new Snapshot();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT SUBSYSTEM_NAME,SUBSYSTEM_LIBRARY_NAME,"
                     + "JOB_QUEUE_STATUS,MAXIMUM_ACTIVE_JOBS,MAXIMUM_ACTIVE_JOBS_PRIORITY_5 "
                     + "FROM QSYS2.JOB_QUEUE_INFO WHERE JOB_QUEUE_LIBRARY='PMIAGENT' "
                     + "AND JOB_QUEUE_NAME='PMIX24Q'")) {
            check(rows.next(), "telemetry_job_queue_missing");
            // The queue must be served by subsystem PMIAGENT in library PMIAGENT and be released;
            // otherwise ensure stops before it changes anything.
            check("PMIAGENT".equals(rows.getString(1))
                && "PMIAGENT".equals(rows.getString(2))
                && "RELEASED".equals(rows.getString(3)),
                "telemetry_job_queue_not_released_in_owned_subsystem");
            value.queueMax = rows.getInt(4);
            check(!rows.wasNull(), "telemetry_queue_capacity_unknown");
            int priorityFive = rows.getInt(5);
            // A priority-5 limit below QUEUE_MINIMUM would still cap workers, so it must be
            // unlimited or at least 6; it is checked here but never changed.
            check(!rows.wasNull() && (priorityFive == -1 || priorityFive >= QUEUE_MINIMUM),
                "telemetry_priority_limit_requires_review");
            check(!rows.next(), "telemetry_job_queue_ambiguous");
        }
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT STATUS,MAXIMUM_ACTIVE_JOBS "
                     + "FROM QSYS2.SUBSYSTEM_INFO WHERE SUBSYSTEM_DESCRIPTION_LIBRARY='PMIAGENT' "
                     + "AND SUBSYSTEM_DESCRIPTION='PMIAGENT'")) {
            check(rows.next() && "ACTIVE".equals(rows.getString(1)), "owned_subsystem_not_active");
            value.subsystemMax = rows.getInt(2);
            // A NULL subsystem maximum is stored as -1 so that raise treats it as unlimited,
            // whereas a NULL queue maximum fails at the check above.
            if (rows.wasNull()) value.subsystemMax = -1;
            check(!rows.next(), "owned_subsystem_ambiguous");
        }
        return value;
    }

    static void command(Connection connection, String command) throws Exception {
        try (CallableStatement statement = connection.prepareCall("CALL QSYS2.QCMDEXC(?)")) {
            statement.setString(1, command);
            statement.execute();
        }
    }

    static void ensure(Connection connection) throws Exception {
        Snapshot initial = observe(connection);
        boolean queue = raise(initial.queueMax, QUEUE_MINIMUM);
        boolean subsystem = raise(initial.subsystemMax, SUBSYSTEM_MINIMUM);
        // Each command runs only when its limit is positive and below the minimum, so a -1
        // (unlimited) limit is left untouched.
        if (subsystem) {
            command(connection, "CHGSBSD SBSD(PMIAGENT/PMIAGENT) MAXJOBS(" + SUBSYSTEM_MINIMUM + ")");
        }
        if (queue) {
            command(connection, "CHGJOBQE SBSD(PMIAGENT/PMIAGENT) "
                + "JOBQ(PMIAGENT/PMIX24Q) MAXACT("
                + QUEUE_MINIMUM + ")");
        }
        // Reading the limits again proves that the commands took effect; a queue still at 4 fails
        // with worker_capacity_change_not_verified.
        Snapshot verified = observe(connection);
        check(!raise(verified.queueMax, QUEUE_MINIMUM)
            && !raise(verified.subsystemMax, SUBSYSTEM_MINIMUM),
            "worker_capacity_change_not_verified");
        System.out.println("PMI_WORKER_CAPACITY_VERIFIED:QUEUE="
            + verified.queueMax + ":SUBSYSTEM=" + verified.subsystemMax);
    }

    static boolean both(Set<String> jobs) {
        int queue = 0;
        int subsystem = 0;
        for (String job : jobs) {
            if (job.endsWith("/PMIQRY/PMIRC")) queue++;
            if (job.endsWith("/PMIAGENT/PMIRCS")) subsystem++;
        }
        // Two jobs of the same kind throw instead of returning false; for example
        // 123456/PMIQRY/PMIRC together with 654321/PMIQRY/PMIRC fails.
        check(queue <= 1 && subsystem <= 1, "duplicate_recovery_workers");
        return queue == 1 && subsystem == 1;
    }

    static Set<String> jobs(Connection connection) throws Exception {
        Set<String> jobs = new HashSet<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT JOB_NAME,JOB_STATUS FROM "
                     + "TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER=>'PMIAGENT"
                     + "')) X WHERE JOB_NAME LIKE '%/PMIQRY/PMIRC' OR JOB_NAME LIKE "
                     + "'%/PMIAGENT/PMIRCS'")) {
            while (rows.next()) {
                // The name is trimmed before the format and duplicate checks. A single job in MSGW
                // status aborts the whole poll.
                String job = rows.getString(1).trim();
                check(!"MSGW".equals(rows.getString(2)), "recovery_worker_message_waiting_" + job);
                check(job.matches("[0-9]{6}/(PMIQRY/PMIRC|PMIAGENT/PMIRCS)"),
                    "recovery_worker_identity_invalid");
                check(jobs.add(job), "recovery_worker_identity_duplicated");
            }
        }
        return jobs;
    }

    static void confirm(Connection connection, Clock clock, Sleep sleep) throws Exception {
        long started = clock.nano();
        Set<String> previous = null;
        int stable = 0;
        // Elapsed time is measured as a difference from started, so the loop depends only on the
        // interval, not on absolute clock values.
        while (clock.nano() - started < CONFIRM_NANOS) {
            Set<String> current = jobs(connection);
            if (both(current)) {
                // stable counts consecutive polls that show the same pair: a changed job number
                // restarts it at 1, and a missing worker resets it to 0. Five identical polls
                // reach 5 and return after four pauses.
                stable = current.equals(previous) ? stable + 1 : 1;
                previous = current;
            } else {
                stable = 0;
                previous = null;
            }
            if (stable >= STABLE_SECONDS) return;
            sleep.pause(1_000);
        }
        // This is reached when 45 seconds pass without five consecutive identical complete polls.
        throw new IllegalStateException("recovery_workers_not_stably_running_check_job_queue_and_joblogs");
    }
}
