package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SaveHistoryDev, RecoveryBackupDev and RecoveryCorrelationDev on a development partition's backup evidence. */
class BackupEvidenceJobsTest {
    /**
     * JUnit creates a new directory for each test, so each test builds its own host and the tests
     * share no database state.
     */
    @TempDir Path dir;
    Hosts host;

    @BeforeEach
    void developmentPartition() throws Exception {
        // installed() runs before the inserts below, which write to PMIAGENT.PMICFG, so it must
        // leave that table in place.
        host = new Hosts(dir.resolve("host")).installed();
        // The two save files APPSAVE and SALESSAV are both SAVED, which gives the planned and
        // observed counts of 2 asserted in the backup test. The data area holds two 50-character
        // records whose timestamps are 30 minutes apart, which the save-history test expects as
        // one completed run of 1800 seconds. The CPC370C format lists two 4-byte binary fields,
        // matching the eight-byte token on its history entry.
        host.sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,AGENT_VERSION,LPAR_ID,MACHINE_SECRET,RUN_ENABLED) VALUES(1,'0.13.26','bb9YDWnrg0i3HBFVD9gr','s3cret','Y')",
            "CREATE SCHEMA APPDATA", "CREATE TABLE APPDATA.ORDERS(ID INTEGER NOT NULL PRIMARY KEY)", "CREATE SCHEMA SALES",
            "CREATE TABLE SALES.INVOICES(ID INTEGER NOT NULL PRIMARY KEY)", "CREATE SCHEMA BACKUPS",
            "INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,SAVE_TIMESTAMP,SAVE_COMMAND,LAST_SAVE_SIZE) VALUES"
                + "('QSYS','APPDATA','*LIB',CURRENT TIMESTAMP - 2 DAYS,'SAVLIB',1048576),('APPDATA','ORDERS','*FILE',CURRENT TIMESTAMP - 2 DAYS,'SAVLIB',65536),"
                + "('QSYS','QSAVSYS','*DTAARA',CURRENT TIMESTAMP - 6 DAYS,'SAVSYS',NULL)",
            "INSERT INTO STANDIN.SAVE_FILES VALUES('BACKUPS','APPSAVE','APPDATA',CURRENT TIMESTAMP - 2 DAYS,'SAVLIB','SAVED'),"
                + "('BACKUPS','SALESSAV','SALES',CURRENT TIMESTAMP - 1 DAYS,'SAVOBJ','SAVED')",
            "INSERT INTO STANDIN.SAVE_FILE_OBJECTS(SAVE_FILE_LIBRARY,SAVE_FILE,LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,OBJECT_SIZE) VALUES"
                + "('BACKUPS','APPSAVE','APPDATA','ORDERS','*FILE',65536),('BACKUPS','SALESSAV','SALES','INVOICES','*FILE',16384)",
            "INSERT INTO STANDIN.DATA_AREAS(LIBRARY,NAME,LENGTH,DATA_AREA_VALUE) VALUES('QUSRSYS','QSRSAV21',2000,"
                + "RPAD('20261211010000 SAVSYS',50)||RPAD('20261211013000 ********',50))",
            "INSERT INTO STANDIN.MESSAGE_FORMATS(MESSAGE_ID,ORDINAL,FIELD_TYPE,LENGTH) VALUES('CPC370C',1,'*BIN',4),('CPC370C',2,'*BIN',4)",
            "INSERT INTO STANDIN.HISTORY_LOG(MESSAGE_ID,MESSAGE_TIMESTAMP,MESSAGE_TEXT,MESSAGE_TOKENS) VALUES"
                + "('CPC3722',CURRENT TIMESTAMP - 2 DAYS,'2 objects saved from library APPDATA.',X'00000002C1D7D7C4C1E3C140'),"
                + "('CPC370C',CURRENT TIMESTAMP - 1 DAYS,'12 objects saved.',X'0000000C00000000')");
    }

    /**
     * Owner-only rwx------ lets the programs accept the directory; the correlation test shows that
     * an rwxr-xr-x directory is refused.
     */
    Path privateDirectory(String name) throws Exception {
        return Files.createDirectory(dir.resolve(name), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
    }

    @Test
    void saveHistoryReadsTwentyEightSlicesForItsOwnRegistrationOnly() throws Exception {
        // The run directory lives outside the JUnit temp directory, so the finally block has to
        // delete it; the pid suffix keeps concurrent test JVMs from sharing it.
        Path run = Files.createDirectories(Path.of("/tmp/pmi-backup-statistics-dev-20261217T000000Z-" + ProcessHandle.current().pid()));
        try {
            Child ready = host.run("com.renronor.collector.SaveHistoryDev", run.toString());
            assertEquals(0, ready.status, ready.out + ready.err);
            // Exactly 28 lines must match the slice pattern, one for each slice of 28.
            assertEquals(28, ready.out.lines().filter(l -> l.matches("PMI_SAVE_HISTORY_DEV_QHST_SLICE:[0-9]+:OF:28")).count());
            assertTrue(ready.out.endsWith("PMI_SAVE_HISTORY_DEV_AGGREGATE_READY\n"), ready.out);
            String summary = Files.readString(run.resolve("summary.json"));
            assertTrue(summary.contains("\"SYSTEM\":{\"status\":\"RECORDED_SAVE_INDICATOR\""), summary);
            assertTrue(summary.contains("\"completedRuns\":[{\"start\":\"2026-12-11T01:00\",\"end\":\"2026-12-11T01:30\",\"elapsedLocalSeconds\":1800}]"), summary);
            assertTrue(summary.contains(",1,1,0,12,12,0]"), summary);

            // With the registration id changed, the same program on the same directory stops with
            // status 3 and prints only the stop line, so it reads only for its own registration.
            host.sql("UPDATE PMIAGENT.PMICFG SET LPAR_ID='CUSTOMER0001'");
            Child other = host.run("com.renronor.collector.SaveHistoryDev", run.toString());
            assertEquals(3, other.status);
            assertEquals("PMI_SAVE_HISTORY_DEV_STOP:READ_REVIEW_REQUIRED", other.out.trim());
        } finally {
            PreviewJobsTest.delete(run);
        }
    }

    @Test
    void backupEvidenceStartsOnceThenResumes() throws Exception {
        Path run = privateDirectory("backup");
        // --start on an empty private directory reads every unit and writes summary.json.
        Child start = host.run("com.renronor.collector.RecoveryBackupDev", "--start", run.toString());
        assertEquals(0, start.status, start.out + start.err);
        assertTrue(start.out.contains("PMI_RECOVERY_BACKUP_UNIT:status=OBSERVED:") && start.out.endsWith("PMI_RECOVERY_BACKUP_READY:REVIEW_SUMMARY\n"), start.out);
        assertTrue(Files.readString(run.resolve("summary.json")).contains("\"plannedSaveFiles\":2,\"observedSaveFiles\":2"));
        // A second --start on a directory that is already in use is refused with status 3, while
        // --resume just reports the ready line again.
        Child again = host.run("com.renronor.collector.RecoveryBackupDev", "--start", run.toString());
        assertEquals(3, again.status);
        assertEquals("PMI_RECOVERY_BACKUP_READY:REVIEW_SUMMARY", host.run("com.renronor.collector.RecoveryBackupDev", "--resume", run.toString()).out.trim());
        // slice with 28 moves the start seven days later and returns it in the Timestamp text
        // form, ending in .0.
        assertEquals("2026-12-24 00:00:00.0", RecoveryBackupDev.slice("2026-12-17 00:00:00", 28));
    }

    @Test
    void correlationCheckpointsAFailedUnitAndResumesOnlyIt() throws Exception {
        Path run = privateDirectory("correlation");
        // One unit fails on this host, so --start exits 3 after recording both observed and failed
        // units and checkpointing the failure.
        Child start = host.run("com.renronor.collector.RecoveryCorrelationDev", "--start", run.toString());
        assertEquals(3, start.status);
        assertTrue(start.out.contains("PMI_CORRELATION_UNIT:OBSERVED:") && start.out.contains("PMI_CORRELATION_UNIT:FAILED:"), start.out);
        assertTrue(start.out.endsWith("PMI_CORRELATION_READY:FAILED_UNIT_CHECKPOINTED\n"), start.out);
        // --resume then prints exactly one unit line, so only the failed unit runs again.
        Child resume = host.run("com.renronor.collector.RecoveryCorrelationDev", "--resume", run.toString());
        assertEquals(1, resume.out.lines().filter(l -> l.startsWith("PMI_CORRELATION_UNIT:")).count(), resume.out);

        // A directory that group and others can read and traverse is refused at --start with
        // status 3 and a STOP line.
        Path open = Files.createDirectory(dir.resolve("open"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
        Child refused = host.run("com.renronor.collector.RecoveryCorrelationDev", "--start", open.toString());
        assertTrue(refused.status == 3 && refused.out.startsWith("PMI_CORRELATION_STOP:"), refused.out);
    }

    @Test
    void membersOfAFileNameInTwoAspsFallIntoTheUnknownBucket() throws Exception {
        Path run = privateDirectory("asps");
        // Two file rows with the same library, name and type differ only in ASP, 1 and 33. The
        // member rows carry no ASP, so a member cannot be tied to either file.
        List<RecoveryCorrelationDev.Row> files = new ArrayList<>(), members = new ArrayList<>();
        for (String asp : new String[]{"1", "33"}) {
            RecoveryCorrelationDev.Row file = new RecoveryCorrelationDev.Row(), member = new RecoveryCorrelationDev.Row();
            file.library = member.library = "APPDATA";
            file.name = member.name = member.member = "ORDERS";
            file.type = member.type = "*FILE";
            file.asp = asp;
            files.add(file);
            members.add(member);
        }
        // The rows go under the names objects0 and members0, which correlation reads back from the
        // run directory.
        RecoveryCorrelationDev.writeRows(run, "objects0", files);
        RecoveryCorrelationDev.writeRows(run, "members0", members);
        RecoveryBackupDev.State state = new RecoveryBackupDev.State();
        // correlation needs a libraries count in the state before it is called.
        state.p.setProperty("libraries", "1");
        String correlation = RecoveryCorrelationDev.correlation(state, run);
        // Both members land in the fourth slot of each array, the bucket the test name calls
        // unknown, and the first three slots stay at 0.
        assertTrue(correlation.contains("\"members\":{\"recordedSave\":[0,0,0,2],\"saveFileCandidates\":[0,0,0,2]}"), correlation);
    }
}
