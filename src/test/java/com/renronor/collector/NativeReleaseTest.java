/*
 * Exercises NativeRelease's release commands and MessageRepair, both as separate runs through
 * host.run and as direct calls on a NativeRelease built from a connection and the action
 * directory. Each test starts from installed(): definition 6 bootstrapped and seeded, a source
 * file whose three members match files under action/reviewed, and two PMIQRY jobs in subsystem
 * PMIAGENT. NativeRelease keeps its progress in action/state.json, whose phase and suffix the
 * tests read back, so stage comes before install and install before rollback. NativeRelease.ENGINE
 * is a file under PreviewStage.ROOT that tests create with foreign content when absent, which
 * makes the separate runs refuse.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NativeRelease on a host set up for a 13.29.1 install: definition v6 active, reviewed sources in place. */
class NativeReleaseTest {
    static final String MAIN = "com.renronor.collector.NativeRelease";
    @TempDir Path dir;
    Hosts host;
    Path action;

    @BeforeEach
    void installed() throws Exception {
        // A registered host plus a PMIQRY user profile with *JOBCTL special authority.
        host = new Hosts(dir.resolve("host")).registered().user("PMIQRY", "*JOBCTL");
        action = Files.createDirectories(dir.resolve("action/reviewed"));
        // Creating action/reviewed and then taking its parent leaves action as the release
        // directory with the reviewed folder already present.
        action = action.getParent();
        // Reuses ValidateTest's definition with a single operations-status source; replacing
        // "version":1 gives version 6, which only works while that exact text appears in
        // ValidateTest's output.
        Path v6 = Files.writeString(action.resolve("definition-v6.json"), ValidateTest.definition(
                String.format(ValidateTest.SOURCE, "operations-status", "TOTAL_JOBS_IN_SYSTEM")).replace("\"version\":1", "\"version\":6"));
        try (Connection c = host.connect()) {
            Main.bootstrap(c, "PMIAGENT", v6.toString());
            Main.seed(c, "PMIAGENT", v6.toString());
        }
        // A source physical file with sequence and data columns, which the three members below are
        // recorded against.
        host.sql("CREATE TABLE PMIAGENT.PMIRPGSRC(SRCSEQ DECIMAL(6,2), SRCDTA CHAR(112))");
        for (String id : new String[]{"PMIXREAD", "PMIXQ", "PMICOLL"}) {
            // The reviewed files end lines with CRLF and the members with LF, yet reviewed()
            // passes on these unchanged members, so its comparison treats the two line endings
            // alike.
            Files.writeString(action.resolve("reviewed/" + id + ".SQLRPGLE"), "     H " + id + "\r\n     C                   RETURN\r\n");
            host.sql("INSERT INTO STANDIN.SOURCE_MEMBERS VALUES('PMIAGENT','PMIRPGSRC','" + id + "','     H " + id + "\n     C                   RETURN\n')");
        }
        // Two worker jobs, PMIQRY and PMIXQ, which stop is expected to end.
        host.sql("INSERT INTO STANDIN.JOBS(JOB_USER,JOB_NAME_SHORT,SUBSYSTEM,SUBSYSTEM_LIBRARY_NAME) VALUES('PMIQRY','PMIQRY','PMIAGENT','PMIAGENT'),('PMIQRY','PMIXQ','PMIAGENT','PMIAGENT')");
    }

    @Test
    void inspectRefusesAnotherEngineAndComparesTheReviewedSourcesBehindTheCheck() throws Exception {
        Files.createDirectories(PreviewStage.ROOT);
        // Written only when absent, so an engine file already at that path stays; either way it is
        // not the reviewed build.
        if (!Files.exists(NativeRelease.ENGINE)) Files.writeString(NativeRelease.ENGINE, "an engine of another build");
        Child refused = host.run(MAIN, "--inspect", action.toString());
        assertTrue(refused.status == 3 && refused.err.contains("message=installed_engine_is_not_reviewed_13_29_1"), refused.err);
        try (Connection c = host.connect()) {
            // Calling reviewed() directly skips the engine check that made --inspect refuse; it
            // copies each of the three members to a stream file, logged as three completed
            // CPYTOSTMF commands.
            new NativeRelease(c, action).reviewed();
            assertEquals("3", host.one("SELECT COUNT(*) FROM STANDIN.CL_LOG WHERE COMMAND LIKE 'CPYTOSTMF %' AND OUTCOME='COMPLETED'"));
            // Changing one member makes the comparison fail, naming that member.
            host.sql("UPDATE STANDIN.SOURCE_MEMBERS SET SOURCE_TEXT='changed' WHERE MEMBER='PMIXQ'");
            assertEquals("reviewed_native_source_differs_PMIXQ",
                    assertThrows(IllegalStateException.class, () -> new NativeRelease(c, action).reviewed()).getMessage());
        }
    }

    @Test
    void stopEndsTheWorkersButNotWhileTheCollectorHoldsItsLeaseAndStartSubmitsThem() throws Exception {
        // The collector's lease is held by loop for ten more minutes.
        host.sql("UPDATE PMIAGENT.PMIPLAN SET LEASE_OWNER='loop',LEASE_UNTIL=CURRENT_TIMESTAMP+10 MINUTES");
        Child leased = host.run(MAIN, "--stop", action.toString());
        assertTrue(leased.status == 3 && leased.err.contains("message=collector_lease_active"), leased.err);
        // Even the refused stop leaves two controlled ENDJOB commands with a 30-second delay in
        // the log, matching the two job rows.
        assertEquals("2", host.one("SELECT COUNT(*) FROM STANDIN.CL_LOG WHERE COMMAND LIKE 'ENDJOB JOB(%) OPTION(*CNTRLD) DELAY(30)'"));
        // With the lease expired a minute ago, stop succeeds and lists both jobs it ended.
        host.sql("UPDATE PMIAGENT.PMIPLAN SET LEASE_UNTIL=CURRENT_TIMESTAMP-1 MINUTE");
        assertEquals("PMI_NATIVE_WORKERS_STOPPED:PMIQRY:PMIXQ", host.run(MAIN, "--stop", action.toString()).out.trim());

        Child start = host.run(MAIN, "--start", action.toString());
        assertEquals(3, start.status);
        // Start gets as far as building the SBMJOB command, but the host runs no RPG or CL
        // program, so the run fails with that command in its message.
        assertTrue(start.err.contains("SBMJOB CMD(CALL PGM(PMIAGENT/PMIQRYRUN))") && start.err.contains("runs no RPG or CL program"), start.err);
    }

    /** The native sources of the release, as the action directory holds them. */
    void sources(String folder, String... ids) throws Exception {
        Files.createDirectories(action.resolve(folder));
        // Each file holds a D spec naming the id and a RETURN line; the regex drops everything
        // from the first dot, so PMIXREAD.SQLRPGLE gives PMIXREAD.
        for (String id : ids) Files.writeString(action.resolve(folder + "/" + id), "     D " + id.replaceAll("\\..*", "") + "         PI\n     C                   RETURN\n");
    }

    @Test
    void stageCompilesAndStopsAtTheSenderProgramThenRemovesItsTestObjects() throws Exception {
        Files.createDirectories(PreviewStage.ROOT);
        if (!Files.exists(NativeRelease.ENGINE)) Files.writeString(NativeRelease.ENGINE, "an engine of another build");
        // In the starting state each of the three commands is refused with its own message before
        // anything is staged.
        for (String[] refused : new String[][]{{"--stage", "already_updated_engine_use_status"}, {"--install", "native_acceptance_not_passed"}, {"--rollback", "workers_still_running"}}) {
            Child run = host.run(MAIN, refused[0], action.toString());
            assertTrue(run.status == 3 && run.err.contains("message=" + refused[1]), run.err);
        }
        sources("native", "PMIXREAD.SQLRPGLE", "PMISREAD.SQLRPGLE", "PMIXQ.SQLRPGLE", "PMICOLL.SQLRPGLE", "PMITREAD.SQLRPGLE", "PMITSEND.RPGLE");
        try (Connection c = host.connect()) {
            // staged() compiles the six sources and goes on until calling a PMIN program, whose
            // failure surfaces as an SQLException beginning with CPF9898.
            java.sql.SQLException call = assertThrows(java.sql.SQLException.class, () -> new NativeRelease(c, action).staged());
            assertTrue(call.getMessage().startsWith("CPF9898") && call.getMessage().contains("CALL PGM(PMIAGENT/PMIN"), call.getMessage());
            // state.json records the suffix given to the test programs, so the expected list is
            // one program per letter C, N, Q, R, S and T, each followed by that suffix.
            String suffix = (String) Plan.obj(Json.parse(Files.readString(action.resolve("state.json")))).get("suffix");
            assertEquals("[PMIC" + suffix + ", PMIN" + suffix + ", PMIQ" + suffix + ", PMIR" + suffix + ", PMIS" + suffix + ", PMIT" + suffix + "]",
                host.rows("SELECT OBJNAME FROM STANDIN.OBJECTS WHERE OBJTYPE='*PGM' ORDER BY OBJNAME").toString());
            // Message commands run in this order, and the message queue and file are deleted even
            // though the call failed; the next assertion confirms none remain.
            assertEquals("[ADDMSGD, ADDMSGD, SNDMSG, SNDPGMMSG, DLTMSGQ, DLTMSGF]", host.rows("SELECT SUBSTRING(COMMAND,1,LOCATE(' ',COMMAND)-1) FROM STANDIN.CL_LOG "
                + "WHERE OUTCOME='COMPLETED' AND (COMMAND LIKE '%MSG%' AND COMMAND NOT LIKE 'CRT%') ORDER BY SEQ").toString());
            assertEquals("0", host.one("SELECT COUNT(*) FROM STANDIN.OBJECTS WHERE OBJTYPE IN ('*MSGQ','*MSGF')"));
            // A second stage refuses because state.json already records a created stage.
            assertEquals("stage_already_created_use_install_or_rollback", assertThrows(IllegalStateException.class, () -> new NativeRelease(c, action).staged()).getMessage());
        }
    }

    @Test
    void messageRepairComparesTheLiveSourcesAndStopsAtTheSenderBeforeTheWorkersStop() throws Exception {
        Files.createDirectories(PreviewStage.ROOT);
        if (!Files.exists(NativeRelease.ENGINE)) Files.writeString(NativeRelease.ENGINE, "an engine of another build");
        Child refused = host.run("com.renronor.collector.MessageRepair", action.toString());
        // At plan version 6 the repair refuses; setting version 7 below gets past that check.
        assertTrue(refused.status == 3 && refused.err.contains("message=message_repair_requires_verified_v7_engine"), refused.err);
        host.sql("UPDATE PMIAGENT.PMIPLAN SET VERSION=7", "INSERT INTO STANDIN.SOURCE_MEMBERS VALUES('PMIAGENT','PMIRPGSRC','PMISREAD','     H PMISREAD' || CHAR(10))");
        sources("native", "PMIXREAD.SQLRPGLE", "PMISREAD.SQLRPGLE", "PMITREAD.SQLRPGLE", "PMITSEND.RPGLE");
        Files.createDirectories(action.resolve("message-reviewed"));
        // The reviewed copy of PMISREAD matches the member text inserted above, while PMIXREAD's
        // copy is what the live member is compared against.
        Files.writeString(action.resolve("message-reviewed/PMIXREAD.SQLRPGLE"), "     H PMIXREAD\n     C                   RETURN\n");
        Files.writeString(action.resolve("message-reviewed/PMISREAD.SQLRPGLE"), "     H PMISREAD\n");
        try (Connection c = host.connect()) {
            host.sql("UPDATE STANDIN.SOURCE_MEMBERS SET SOURCE_TEXT='changed' WHERE MEMBER='PMIXREAD'");
            // The live PMIXREAD no longer matches its reviewed copy, so fix stops and names it.
            assertEquals("message_receiver_source_differs_PMIXREAD", assertThrows(IllegalStateException.class, () -> MessageRepair.fix(new NativeRelease(c, action))).getMessage());
            host.sql("UPDATE STANDIN.SOURCE_MEMBERS SET SOURCE_TEXT='     H PMIXREAD' || CHAR(10) || '     C                   RETURN' || CHAR(10) WHERE MEMBER='PMIXREAD'");
            // With PMIXREAD matching again, fix reaches the sender program call and fails there.
            java.sql.SQLException call = assertThrows(java.sql.SQLException.class, () -> MessageRepair.fix(new NativeRelease(c, action)));
            assertTrue(call.getMessage().startsWith("CPF9898"), call.getMessage());
            // 0|0|2 means no message objects are left, no ENDJOB was issued and both job rows
            // remain, so the failure came before the workers were stopped.
            assertEquals("0|0|2", host.one("SELECT (SELECT COUNT(*) FROM STANDIN.OBJECTS WHERE OBJTYPE IN ('*MSGQ','*MSGF')),"
                + "(SELECT COUNT(*) FROM STANDIN.CL_LOG WHERE COMMAND LIKE 'ENDJOB%'),(SELECT COUNT(*) FROM STANDIN.JOBS WHERE SUBSYSTEM='PMIAGENT')"));
            // With the live members set to the text sources() wrote under native, fix then runs to
            // the end without throwing.
            for (String id : new String[]{"PMIXREAD", "PMISREAD"})
                host.sql("UPDATE STANDIN.SOURCE_MEMBERS SET SOURCE_TEXT='     D " + id + "         PI' || CHAR(10) || '     C                   RETURN' || CHAR(10) WHERE MEMBER='" + id + "'");
            MessageRepair.fix(new NativeRelease(c, action));
        }
    }

    @Test
    void installPromotesTheStagedProgramsAndRollbackRestoresThemWithANewRevision() throws Exception {
        Files.createDirectories(PreviewStage.ROOT);
        Files.writeString(NativeRelease.ENGINE, "the installed engine of another build");
        Files.writeString(action.resolve("collector-engine.jar"), "the candidate engine of another build");
        Files.writeString(action.resolve("definition-v7.json"), FreshInstallTest.definition());
        sources("native", "PMIXREAD.SQLRPGLE", "PMISREAD.SQLRPGLE", "PMIXQ.SQLRPGLE", "PMICOLL.SQLRPGLE", "PMITREAD.SQLRPGLE", "PMITSEND.RPGLE");
        // Three existing programs owned by PMIQRY for install to duplicate and rollback to
        // restore, and no job left in subsystem PMIAGENT.
        host.sql("INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJATTRIBUTE,OBJOWNER) VALUES('PMIAGENT','PMIXREAD','*PGM','SQLRPGLE','PMIQRY'),"
            + "('PMIAGENT','PMIXQ','*PGM','SQLRPGLE','PMIQRY'),('PMIAGENT','PMICOLL','*PGM','SQLRPGLE','PMIQRY')", "DELETE FROM STANDIN.JOBS WHERE SUBSYSTEM='PMIAGENT'");
        try (Connection c = host.connect()) {
            // Staging fails at the program call as in the stage test, leaving phase STAGING in
            // state.json.
            assertThrows(java.sql.SQLException.class, () -> new NativeRelease(c, action).staged());
            // The phase is rewritten to STAGED by plain text replacement so install can proceed.
            Files.writeString(action.resolve("state.json"), Files.readString(action.resolve("state.json")).replace("\"STAGING\"", "\"STAGED\""));
            Child unreviewed = host.run(MAIN, "--install", action.toString());
            // The separate run refuses with a candidate_engine_checksum message, while the direct
            // installed() call below carries on.
            assertTrue(unreviewed.status == 3 && unreviewed.err.contains("message=candidate_engine_checksum"), unreviewed.err);
            new NativeRelease(c, action).installed();
            assertEquals("INSTALLED", Plan.obj(Json.parse(Files.readString(action.resolve("state.json")))).get("phase"));
            assertEquals("the candidate engine of another build", Files.readString(NativeRelease.ENGINE));
            // The inbox now holds definition version 7 and the PMIXCFG table has gained a
            // CURSOR_SYSMSG column.
            assertEquals("TRUE|1", host.one("SELECT ENVELOPE LIKE '{\"collectionDefinition\":{%\"version\":7,%',(SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE TABLE_NAME='PMIXCFG' AND COLUMN_NAME='CURSOR_SYSMSG') FROM PMIAGENT.PMIINBOX"));
            assertEquals("4", host.one("SELECT COUNT(*) FROM STANDIN.CL_LOG WHERE COMMAND LIKE 'CRTDUPOBJ %' AND OUTCOME='COMPLETED'"));

            // The rollback leaves alone a pending definition that is not its own candidate.
            host.sql("UPDATE PMIAGENT.PMIINBOX SET ENVELOPE='{\"collectionDefinition\":{\"version\":9}}'");
            // The envelope set just above carries version 9, not the candidate's 7.
            new NativeRelease(c, action).restored(true);
            // The plan returns to version 7 marked LOCAL_ROLLBACK, and the version 9 envelope is
            // left as it was.
            assertEquals("7|LOCAL_ROLLBACK|{\"collectionDefinition\":{\"version\":9}}", host.one("SELECT P.VERSION,P.LAST_STATUS,I.ENVELOPE FROM PMIAGENT.PMIPLAN P,PMIAGENT.PMIINBOX I"));
            assertEquals("the installed engine of another build", Files.readString(NativeRelease.ENGINE));
            // Each of the three programs now carries a restore timestamp.
            assertEquals("3", host.one("SELECT COUNT(*) FROM STANDIN.OBJECTS WHERE OBJNAME IN ('PMIXREAD','PMIXQ','PMICOLL') AND RESTORE_TIMESTAMP IS NOT NULL"));
        }
    }
}
