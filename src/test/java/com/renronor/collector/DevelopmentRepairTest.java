/*
 * Runs StartupRepair and SenderStatusUpdate as child processes to see where each one stops, then
 * calls the WorkerCapacity and StartupRepair steps directly on a host connection. The host is
 * installed with the sender program PMIRSEND present. Its subsystem allows 10 active jobs and its
 * job queue allows 2. A child reports a refusal with exit status 3 and a *_STOP marker in its
 * output. After each refusal the test checks that no CL command ran, the runtime jar is unchanged
 * and no daily-before.jar copy was written.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StartupRepair and SenderStatusUpdate on the development partition. The engine and worker jar
 * hashes stay pinned, and --apply checks them again between its steps, so only the read-only and
 * capacity steps run from behind them.
 */
class DevelopmentRepairTest {
    @TempDir Path dir;
    Hosts host;

    @BeforeEach
    void developmentHost() throws Exception {
        host = new Hosts(dir.resolve("host")).installed().user("PMIQRY", "*JOBCTL");
        host.sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,AGENT_VERSION,LPAR_ID,MACHINE_SECRET,RUN_ENABLED) VALUES(1,'0.13.26','bb9YDWnrg0i3HBFVD9gr','s3cret','Y')",
            "INSERT INTO PMIAGENT.PMIXCFG(ID,ENABLED,URL) VALUES(1,'Y','https://us-api.collector.example/collectorTelemetry')",
            "INSERT INTO STANDIN.SUBSYSTEMS VALUES('PMIAGENT','PMIAGENT','ACTIVE',10)",
            "INSERT INTO STANDIN.JOB_QUEUES(JOB_QUEUE_LIBRARY,JOB_QUEUE_NAME,SUBSYSTEM_LIBRARY_NAME,SUBSYSTEM_NAME,MAXIMUM_ACTIVE_JOBS) VALUES('PMIAGENT','PMIX24Q','PMIAGENT','PMIAGENT',2)",
            "INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJATTRIBUTE,OBJOWNER) VALUES('PMIAGENT','PMIRSEND','*PGM','CLLE','PMIQRY')");
        // Rewrites the runtime directory so that it holds just these two files, each containing
        // {}.
        Hosts.root("collector-engine.jar", "daily-recovery.jar");
    }

    @Test
    void bothApplyModesStopAtThePinnedHashesAndLeaveTheProgramAndJar() throws Exception {
        // A /tmp name without the timestamp and process id suffix is refused as bad arguments
        // before any other check.
        Child shape = host.run("com.renronor.collector.StartupRepair", "--inspect", "/tmp/pmi-startup-dev-now");
        assertTrue(shape.status == 3 && shape.out.contains("PMI_STARTUP_REPAIR_STOP:IllegalStateException:arguments"), shape.out);
        // The rollback directory carries a timestamp and this process's pid, and it is created
        // before --apply runs.
        Path rollback = Files.createDirectories(Path.of("/tmp/pmi-startup-dev-20261217T120000Z-" + ProcessHandle.current().pid()));
        Child apply = host.run("com.renronor.collector.StartupRepair", "--apply", rollback.toString());
        // This path passes the argument check, and --apply then stops because the engine is not
        // the reviewed one.
        assertTrue(apply.status == 3 && apply.out.contains("PMI_STARTUP_REPAIR_STOP:IllegalStateException:reviewed_engine_required"), apply.out);
        // The census of DailyInstall.diagnostics is written in the finally, whatever the outcome.
        assertTrue(Files.readString(rollback.resolve("diagnostics.json")).contains("\"census\""));
        Path sender = Files.createDirectories(Path.of("/tmp/pmi-sender-status-dev-20261217T120000Z-" + ProcessHandle.current().pid()));
        Child status = host.run("com.renronor.collector.SenderStatusUpdate", "--apply", sender.toString());
        assertTrue(status.status == 3 && status.out.contains("PMI_SENDER_STATUS_STOP:IllegalStateException:engine_differs"), status.out);
        // The first column counts logged CL commands and the second confirms PMIRSEND is still
        // there, so 0|1 means neither command changed the host.
        assertEquals("0|1", host.one("SELECT COUNT(*),(SELECT COUNT(*) FROM STANDIN.OBJECTS WHERE OBJNAME='PMIRSEND') FROM STANDIN.CL_LOG"));
        // The jar still holds the {} that Hosts.root wrote into it.
        assertEquals("{}", Files.readString(StartupRepair.JAR));
        assertTrue(Files.notExists(sender.resolve("daily-before.jar")) && Files.notExists(rollback.resolve("daily-before.jar")));
    }

    @Test
    void capacityIsRaisedAndTheWorkersMustStayTheSameForFivePolls() throws Exception {
        try (Connection c = host.connect()) {
            // With no worker jobs yet, observed passes; after the PMIRCS job row is inserted
            // below, the same call fails.
            StartupRepair.observed(c);
            WorkerCapacity.ensure(c);
            // ensure raises the subsystem limit from 10 to 16 and the job queue limit from 2 to 6.
            assertEquals("16|6", host.one("SELECT S.MAXIMUM_ACTIVE_JOBS,Q.MAXIMUM_ACTIVE_JOBS FROM STANDIN.SUBSYSTEMS S,STANDIN.JOB_QUEUES Q"));
            WorkerCapacity.ensure(c);
            // The second ensure finds both limits already raised, so each change command appears
            // in the log only once.
            assertEquals("1|1", host.one("SELECT SUM(CASE WHEN COMMAND LIKE 'CHGSBSD %' THEN 1 ELSE 0 END),SUM(CASE WHEN COMMAND LIKE 'CHGJOBQE %' THEN 1 ELSE 0 END) FROM STANDIN.CL_LOG"));
            StartupRepair.permissions(c);
            // After permissions, the recovery-delivery directory under ROOT belongs to the
            // pmiagent user.
            assertEquals("pmiagent", Files.getOwner(StartupRepair.ROOT.resolve("recovery-delivery")).getName());

            // PMIRC waits on its data queue (DEQW) while PMIRCS runs; these are the states confirm
            // treats as healthy here.
            host.sql("INSERT INTO STANDIN.JOBS(JOB_USER,JOB_NAME_SHORT,JOB_STATUS,SUBSYSTEM,SUBSYSTEM_LIBRARY_NAME) VALUES('PMIQRY','PMIRC','DEQW','PMIAGENT','PMIAGENT'),('PMIAGENT','PMIRCS','RUN','PMIAGENT','PMIAGENT')");
            AtomicLong now = new AtomicLong(), polls = new AtomicLong();
            // The fake clock advances by each pause times 1,000,000, so confirm's waits pass
            // without real sleeping. polls counts how many pauses it takes.
            WorkerCapacity.confirm(c, now::get, pause -> { polls.incrementAndGet(); now.addAndGet(pause * 1_000_000); });
            assertEquals(4, polls.get());
            // Once worker jobs exist, both the repair check and the sender check refuse to go on.
            assertEquals("cancel_failed_PMIRCS_inquiry_before_repair", assertThrows(IllegalStateException.class, () -> StartupRepair.observed(c)).getMessage());
            assertEquals("stop_sender_and_wait_for_its_Java_job_to_end", assertThrows(IllegalStateException.class, () -> SenderStatusUpdate.stopped(c)).getMessage());
            // A sender that restarts each poll never becomes stable; one in MSGW stops the wait at once.
            assertEquals("recovery_workers_not_stably_running_check_job_queue_and_joblogs", assertThrows(IllegalStateException.class, () -> WorkerCapacity.confirm(c, now::get,
                pause -> { now.addAndGet(pause * 1_000_000); host.sql("UPDATE STANDIN.JOBS SET JOB_NUMBER=LPAD(CAST(NEXT VALUE FOR STANDIN.JOB_NUMBERS AS VARCHAR(6)),6,'0') WHERE JOB_NAME_SHORT='PMIRCS'"); })).getMessage());
            // Putting PMIRC into message wait makes the next confirm fail with
            // recovery_worker_message_waiting_ without pausing at all.
            host.sql("UPDATE STANDIN.JOBS SET JOB_STATUS='MSGW' WHERE JOB_NAME_SHORT='PMIRC'");
            assertTrue(assertThrows(IllegalStateException.class, () -> WorkerCapacity.confirm(c, now::get, pause -> { })).getMessage().startsWith("recovery_worker_message_waiting_"));
        }
    }
}
