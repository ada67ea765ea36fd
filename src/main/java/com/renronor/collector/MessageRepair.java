/*
 * Repairs two installed message-receiver programs, PMIXREAD and PMISREAD. It compiles new copies
 * under a random five-character suffix, tests them against a temporary message queue and message
 * file at CCSID 37 and at CCSID 65535, and only then swaps them in while the workers are stopped.
 * main opens a local connection, repair checks the engine hash, and fix checks the plan version
 * and compares the live source against two expected texts. Promotion is backed by a save file, so
 * a failed swap restores the old programs and source.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MessageRepair {

    /**
     * Entry for the CCSID 65535 run, in which verify requires every row's text to come from
     * "IBM_SQL_SERVICE".
     */
    static void acceptance65535(NativeRelease release, String suffix)
            throws Exception {
        acceptance(release, suffix, 65535);
    }

    static void acceptance(NativeRelease release, String suffix, int ccsid)
            throws Exception {
        // Refuses to start if either test object already exists, so the finally block never
        // deletes objects that this run did not create.
        NativeRelease.require(!release.objectExists("PMITESTQ", "*MSGQ")
                && !release.objectExists("PMITESTF", "*MSGF"),
                "message_test_objects_already_exist");
        // These flags record which objects were actually created, so cleanup undoes only completed
        // steps; for example, if CRTMSGF fails, only the queue is deleted.
        boolean queue = false;
        boolean file = false;
        boolean procedure = false;
        try {
            release.command("CRTMSGQ MSGQ(PMIAGENT/PMITESTQ) CCSID("
                    + ccsid + ") AUT(*EXCLUDE)");
            queue = true;
            release.command("CRTMSGF MSGF(PMIAGENT/PMITESTF) CCSID("
                    + ccsid + ") AUT(*EXCLUDE)");
            file = true;
            // The two descriptions carry a character and a binary substitution value; verify later
            // expects exactly four rows, including the impromptu SNDMSG text with its quote and
            // ampersand.
            release.command("ADDMSGD MSGID(PMI0001) " +
                    "MSGF(PMIAGENT/PMITESTF) MSG('Formatted value &1') " +
                    "SEV(40) FMT((*CHAR 8))");
            release.command("ADDMSGD MSGID(PMI0002) " +
                    "MSGF(PMIAGENT/PMITESTF) MSG('Binary number &1') " +
                    "SEV(60) FMT((*BIN 4))");
            release.command("SNDMSG MSG('PMI quotes \" and ampersand & marker') " +
                    "TOMSGQ(PMIAGENT/PMITESTQ)");
            release.command("CALL PGM(PMIAGENT/PMIN" + suffix + ")");
            // Registers the staged PMIT program under a fixed procedure name; the flag set after
            // it lets finally drop it only once it exists.
            release.sql("CREATE PROCEDURE PMIAGENT.PMITRCV("
                    + "INOUT K CHAR(4) FOR BIT DATA,"
                    + "OUT R VARCHAR(8000) CCSID 37,"
                    + "OUT S CHAR(16) CCSID 37) EXTERNAL NAME 'PMIAGENT/PMIT"
                    + suffix + "' LANGUAGE RPGLE PARAMETER STYLE GENERAL "
                    + "PROGRAM TYPE MAIN");
            procedure = true;
            // Two complete receives must return identical rows, which verify checks to show that
            // reading leaves the queue unchanged; the third call resumes from the byte array in
            // element 0 of the first result and must find nothing.
            Object[] first = NativeRelease.completeMessages(release::receive);
            Object[] second = NativeRelease.completeMessages(release::receive);
            Object[] cursor = release.receive((byte[]) first[0]);
            verify(first, second, cursor, ccsid == 65535);
            // The report name carries the CCSID, so the 37 and 65535 runs each leave their own
            // file in the work directory.
            Files.write(release.dir.resolve("message-" + ccsid
                            + "-acceptance.json"),
                    Json.stringify(Collector.map("status", "PASSED",
                            "ccsid", ccsid, "rows", Json.parse((String) first[1]),
                            "checks", Arrays.asList("exact_text",
                            "binary_substitution", "impromptu",
                            "long_text_truncation", "IBM_SQL_SERVICE",
                            "unchanged_replay", "cursor_end")))
                            .getBytes(StandardCharsets.UTF_8));
            System.out.println("PMI_MESSAGE_" + ccsid + "_ACCEPTANCE_PASSED");
        } finally {
            if (procedure) release.sql("DROP PROCEDURE PMIAGENT.PMITRCV");
            if (queue) release.command("DLTMSGQ MSGQ(PMIAGENT/PMITESTQ)");
            if (file) release.command("DLTMSGF MSGF(PMIAGENT/PMITESTF)");
        }
    }

    /**
     * Result arrays are read by position: element 1 is a JSON array of rows as text, and element 2
     * must be "END".
     */
    static void verify(Object[] first, Object[] second, Object[] cursor,
            boolean requireFallback) {
        List<?> rows = (List<?>) Json.parse((String) first[1]);
        NativeRelease.require(rows.size() == 4 && "END".equals(first[2]),
                "65535_count_or_end");
        NativeRelease.require(first[1].equals(second[1]),
                "65535_receiver_mutated_queue");
        // Texts go into a set so the three expected strings can be checked whatever the row order.
        Set<String> texts = new HashSet<>();
        int fallback = 0;
        boolean truncated = false;
        for (Object value : rows) {
            Map<?, ?> row = Plan.obj(value);
            String text = (String) row.get("text");
            texts.add(text);
            NativeRelease.require("COLLECTED".equals(row.get("textStatus"))
                    || "TRUNCATED".equals(row.get("textStatus")),
                    "65535_text_not_recovered");
            if ("IBM_SQL_SERVICE".equals(row.get("textSource"))) fallback++;
            // Only a text of exactly 1024 characters, all X, with status TRUNCATED sets truncated;
            // a 1023-character or mixed text leaves it false, and the check below fails.
            if (text.length() == 1024 && text.matches("X+")
                    && "TRUNCATED".equals(row.get("textStatus")))
                truncated = true;
        }
        // With requireFallback, all four rows must come from "IBM_SQL_SERVICE"; at CCSID 37, none
        // may.
        NativeRelease.require(fallback == (requireFallback ? 4 : 0),
                "unexpected_fallback_count");
        NativeRelease.require(texts.contains("Formatted value KNOWN123")
                && texts.contains("Binary number 42")
                && texts.contains("PMI quotes \" and ampersand & marker")
                && truncated, "65535_exact_text_or_truncation");
        NativeRelease.require("END".equals(cursor[2])
                        && ((List<?>) Json.parse((String) cursor[1])).isEmpty(),
                "65535_cursor_not_end");
    }

    static void repair(NativeRelease release) throws Exception {
        // Proceeds only when the engine file's SHA hash equals this fixed value.
        NativeRelease.require(NativeRelease.sha(NativeRelease.ENGINE)
                .equals("cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb"),
                "message_repair_requires_verified_v7_engine");
        fix(release);
    }

    /**
     * The part of repair behind the engine check: the definition and the live sources, staging,
     * acceptance at both CCSIDs, and the promotion between stopping and starting the workers.
     */
    static void fix(NativeRelease release) throws Exception {
        // Only plan version 7 is accepted; a missing row also fails, because rows.next() returns
        // false.
        try (PreparedStatement query = release.prepare(
                "SELECT VERSION FROM PMIAGENT.PMIPLAN WHERE PLAN_ID=1");
             ResultSet rows = query.executeQuery()) {
            NativeRelease.require(rows.next() && rows.getInt(1) == 7,
                    "message_repair_requires_definition_7");
        }
        boolean installed = true;
        // Each live member is exported and must match either the reviewed text or the new native
        // source, after line endings are normalised to LF; installed stays true only if both
        // members already equal the native source, in which case nothing changes.
        for (String name : Arrays.asList("PMIXREAD", "PMISREAD")) {
            Path exported = release.dir.resolve("export-" + name + ".txt");
            Files.deleteIfExists(exported);
            release.command("CPYTOSTMF FROMMBR('/QSYS.LIB/PMIAGENT.LIB/"
                    + "PMIRPGSRC.FILE/" + name + ".MBR') TOSTMF('" + exported
                    + "') STMFOPT(*NONE) STMFCCSID(1208)");
            String live = NativeRelease.text(exported).replace("\r\n", "\n");
            String reviewed = NativeRelease.text(release.dir.resolve("message-reviewed/" + name
                    + ".SQLRPGLE")).replace("\r\n", "\n");
            String nativeSource = NativeRelease.text(release.dir.resolve("native/"
                    + name + ".SQLRPGLE")).replace("\r\n", "\n");
            NativeRelease.require(live.equals(reviewed) || live.equals(nativeSource),
                    "message_receiver_source_differs_" + name);
            installed &= live.equals(nativeSource);
        }
        if (installed) {
            System.out.println("PMI_MESSAGE_FIX_ALREADY_INSTALLED");
            return;
        }
        NativeRelease.require(!release.objectExists("PMITESTQ", "*MSGQ")
                && !release.objectExists("PMITESTF", "*MSGF"), "test_objects_exist");
        // The suffix is the first five hex digits of a random UUID in upper case, so a UUID
        // starting 3f9a1c gives 3F9A1; each staged name is a four-letter prefix plus this suffix.
        String suffix = UUID.randomUUID().toString().replace("-", "")
                .substring(0, 5).toUpperCase(Locale.ROOT);
        // Any existing object with one of these names aborts the run before compiling, since the
        // staged programs and the save file must be new.
        for (String prefix : Arrays.asList("PMIR", "PMIS", "PMIT", "PMIN", "PMIV")) {
            NativeRelease.require(!release.objectExists(prefix + suffix, "*ALL"),
                    "repair_stage_collision");
        }
        release.compile("PMIR" + suffix, "native/PMIXREAD.SQLRPGLE");
        release.compile("PMIS" + suffix, "native/PMISREAD.SQLRPGLE");
        release.compile("PMIT" + suffix, "native/PMITREAD.SQLRPGLE");
        // The send program is plain RPGLE, so it is copied into a source member and built with
        // CRTBNDRPG rather than release.compile.
        release.command("CPYFRMSTMF FROMSTMF('" + release.installPath("native/PMITSEND.RPGLE")
                + "') TOMBR('/QSYS.LIB/PMIAGENT.LIB/PMIRPGSRC.FILE/PMIN"
                + suffix + ".MBR') MBROPT(*REPLACE) CVTDTA(*AUTO) STMFCCSID(1208)");
        release.command("CRTBNDRPG PGM(PMIAGENT/PMIN" + suffix
                + ") SRCFILE(PMIAGENT/PMIRPGSRC) SRCMBR(PMIN" + suffix
                + ") DBGVIEW(*NONE)");
        // Both acceptance runs must pass before the workers are touched; a failure here leaves the
        // live programs as they were.
        acceptance(release, suffix, 37);
        acceptance65535(release, suffix);
        boolean stopped = false;
        boolean restored = false;
        boolean recoveryAllowed = true;
        try {
            // stopped is set before stop, so if stopping or saving fails, finally still tries to
            // restart the workers.
            stopped = true;
            release.stop();
            release.command("CRTSAVF FILE(PMIAGENT/PMIV" + suffix
                    + ") AUT(*EXCLUDE)");
            release.command("SAVOBJ OBJ(PMIXREAD PMISREAD) LIB(PMIAGENT) "
                    + "DEV(*SAVF) SAVF(PMIAGENT/PMIV" + suffix
                    + ") OBJTYPE(*PGM)");
            // Once the save exists, a failure during promotion blocks the automatic restart until
            // the rollback completes; recoveryAllowed becomes true again after a successful
            // promotion or a finished restore.
            restored = true;
            recoveryAllowed = false;
            try {
                release.promote("PMIR" + suffix, "PMIXREAD");
                release.promote("PMIS" + suffix, "PMISREAD");
                release.source("native/PMIXREAD.SQLRPGLE", "PMIXREAD");
                release.source("native/PMISREAD.SQLRPGLE", "PMISREAD");
                recoveryAllowed = true;
            } catch (Exception cause) {
                // Roll back to the saved programs and exported source
                if (restored) {
                    // ALWOBJDIF(*ALL) lets the saved programs replace objects the promotion may
                    // have changed; the members are then refilled from the exports taken at the
                    // start.
                    release.command("RSTOBJ OBJ(PMIXREAD PMISREAD) "
                            + "SAVLIB(PMIAGENT) DEV(*SAVF) SAVF(PMIAGENT/PMIV"
                            + suffix + ") OBJTYPE(*PGM) ALWOBJDIF(*ALL)");
                    release.source("export-PMIXREAD.txt", "PMIXREAD");
                    release.source("export-PMISREAD.txt", "PMISREAD");
                    recoveryAllowed = true;
                }
                // Rethrowing hands the failure to main; finally restarts the workers only if the
                // rollback finished.
                throw cause;
            }
            release.start();
            stopped = false;
            System.out.println("PMI_13_31_MESSAGE_FIX_VERIFIED:"
                    + "CCSID_65535:WORKERS_RUNNING");
        } finally {
            // If the rollback itself threw, recoveryAllowed is still false, so the workers stay
            // stopped and a notice goes to standard error.
            if (stopped && recoveryAllowed) release.start();
            else if (stopped) System.err.println("PMI_MESSAGE_FIX_WORKERS_LEFT_STOPPED:"
                    + "review_rollback_failure");
        }
    }

    public static void main(String[] arguments) {
        try {
            NativeRelease.require(arguments.length == 1, "usage_message_repair_directory");
            // The absolute path may contain only letters, digits, underscore, dot, slash and
            // hyphen, because it is placed inside quoted CL commands such as CPYTOSTMF.
            Path work = Paths.get(arguments[0]).toAbsolutePath();
            NativeRelease.require(work.toString().matches("[A-Za-z0-9_./-]+"),
                    "unsafe_repair_path");
            try (Connection connection = Main.local()) {
                repair(new NativeRelease(connection, work));
            }
        } catch (Exception cause) {
            // Any failure prints a prefixed diagnostic and a stack trace, then exits with status
            // 3.
            System.err.println("PMI_MESSAGE_FIX_STOP:"
                    + Main.diagnostic(cause, true));
            cause.printStackTrace(System.err);
            System.exit(3);
        }
    }
}
