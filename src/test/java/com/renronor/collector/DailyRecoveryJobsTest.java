package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RecoveryService;

/** RecoveryCapture and the RecoveryRuntime capture and delivery workers, with the stand-in recovery service. */
class DailyRecoveryJobsTest {
    static final Path PMIAGENT = Path.of("/QIBM/UserData/RenroNor/PMIAGENT");
    @TempDir Path dir;
    Hosts host;
    RecoveryService service;

    @BeforeEach
    void registered() throws Exception {
        for (String d : new String[]{"recovery", "recovery-delivery", "diagnostics"}) PreviewJobsTest.delete(PMIAGENT.resolve(d));
        Files.createDirectory(PMIAGENT.resolve("recovery"), java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                java.nio.file.attribute.PosixFilePermissions.fromString("rwx------")));
        Path ifs = dir.resolve("ifs");
        // The tree has home/a with 40 files, QOpenSys/usr with one file and an empty QSYS.LIB. The
        // summary counts asserted for the root and QOpenSys walks follow from it.
        for (String d : new String[]{"home/a", "QOpenSys/usr", "QSYS.LIB"}) Files.createDirectories(ifs.resolve(d));
        for (int i = 0; i < 40; i++) Files.writeString(ifs.resolve("home/a/f" + i), "data " + i);
        Files.writeString(ifs.resolve("QOpenSys/usr/tool"), "tool");
        // Port 0 lets the service pick a free port, which the HTTP route below reads back through
        // service.port().
        service = RecoveryService.start(0, dir.resolve("service"), Map.of("LPAR0001", "s3cret"));
        host = new Hosts(dir.resolve("host")).installed().user("PMIQRY", "*JOBCTL");
        host.sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,AGENT_VERSION,LPAR_ID,MACHINE_SECRET,RUN_ENABLED) VALUES(1,'0.13.26','LPAR0001','s3cret','Y')",
            "INSERT INTO PMIAGENT.PMIXCFG(ID,ENABLED,URL) VALUES(1,'Y','https://us-api.collector.example/collectorTelemetry')",
            "UPDATE STANDIN.SYSTEM SET IFS_ROOT='" + ifs + "'",
            "INSERT INTO STANDIN.HTTP_ROUTES VALUES('https://recovery-us.example','http://127.0.0.1:" + service.port() + "')");
    }

    @AfterEach
    void stop() { service.stop(); RecoveryCapture.backupGate = () -> true; RecoveryCapture.registeredId = ""; }

    Child capture(String... args) throws Exception {
        return Child.run(host.properties("PMIQRY"), "com.renronor.collector.RecoveryCapture", args);
    }

    @Test
    void aCaptureRunsItsFourStagesForItsRegistrationOnly() throws Exception {
        Path run = PMIAGENT.resolve("recovery/capture-" + UUID.randomUUID());
        // The arguments are the run directory, 0 and the registration id. With LPAR0002, which is
        // not the registration in PMICFG, the program stops with NOT_DEV and status 3.
        Child whole = capture(run.toString(), "0", "LPAR0001");
        assertEquals(0, whole.status, whole.out + whole.err);
        for (String stage : RecoveryCapture.STAGES) assertTrue(whole.out.contains("PMI_RECOVERY_INTEGRATED_STAGE:" + stage + ":CAPTURED"), whole.out);
        assertTrue(whole.out.endsWith("PMI_RECOVERY_INTEGRATED_RESULT:CAPTURED_REVIEW_REQUIRED\n"), whole.out);
        String summary = Files.readString(run.resolve("summary.json"));
        assertTrue(summary.contains("\"ifsRoot\":{\"root\":\"/\",\"coverage\":\"WALKED\",\"directories\":3,\"streamFiles\":40,"), summary);
        assertTrue(summary.contains("\"ifsOpenSys\":{\"root\":\"/QOpenSys\",\"coverage\":\"WALKED\",\"directories\":2,\"streamFiles\":1,"), summary);

        Child other = capture(PMIAGENT.resolve("recovery/capture-" + UUID.randomUUID()).toString(), "0", "LPAR0002");
        assertEquals(3, other.status);
        assertTrue(other.out.contains("PMI_RECOVERY_INTEGRATED_STOP:NOT_DEV"), other.out);
    }

    @Test
    void aCaptureCutShortResumesToTheEnd() throws Exception {
        Path run = PMIAGENT.resolve("recovery/capture-" + UUID.randomUUID());
        String os = System.getProperty("os.name");
        AtomicInteger starts = new AtomicInteger();
        RecoveryCapture.registeredId = "LPAR0001";
        System.setProperty("pmi.standin.user", "PMIQRY");
        System.setProperty("os.name", "OS/400");
        try {
            // The gate passes its first four calls and then blocks, so the first run checkpoints
            // after one completed stage. The second run, with the gate always open, resumes the
            // same directory and finishes all four stages.
            RecoveryCapture.backupGate = () -> starts.incrementAndGet() <= 4;
            RecoveryCapture.run(run, 0);
            assertTrue(Files.readString(run.resolve("summary.json")).contains("\"status\":\"CHECKPOINTED_PARTIAL\",\"completedStages\":1,"));
            RecoveryCapture.backupGate = () -> true;
            RecoveryCapture.run(run, 0);
        } finally {
            System.setProperty("os.name", os);
            System.clearProperty("pmi.standin.user");
        }
        assertTrue(Files.readString(run.resolve("summary.json")).contains("\"status\":\"CAPTURED_REVIEW_REQUIRED\",\"completedStages\":4,"));
    }

    @Test
    void aCaptureWhoseSummaryTheMailboxCannotCarryIsRefused() throws Exception {
        String id = UUID.randomUUID().toString(), os = System.getProperty("os.name");
        Path run = RecoveryRuntime.ROOT.resolve("capture-" + id);
        RecoveryCapture.directory(run);
        // Two 12,500-character values give the backup stage a summary of over 25,000 characters.
        RecoveryCapture.commit(run, "backup", Json.stringify(Collector.map("note", "x".repeat(12_500), "more", "y".repeat(12_500))));
        System.setProperty("pmi.standin.user", "PMIQRY");
        System.setProperty("os.name", "OS/400");
        try {
            // capture rejects this checkpoint as invalid_checkpoint. The summary.json left behind
            // stays under 32,739 characters and still records four completed stages.
            assertEquals("invalid_checkpoint", assertThrows(java.io.IOException.class, () -> RecoveryRuntime.capture(id, "LPAR0001")).getMessage());
        } finally {
            System.setProperty("os.name", os);
            System.clearProperty("pmi.standin.user");
        }
        String summary = Files.readString(run.resolve("summary.json"));
        assertTrue(summary.length() < 32_739 && summary.contains("\"status\":\"CAPTURED_REVIEW_REQUIRED\",\"completedStages\":4,"), summary.length() + "");
    }

    @Test
    void confirmedCapturesBeyondTheNewestSevenAreRemoved() throws Exception {
        // Nine confirmed captures get private-confirmed timestamps of 1,000,000 ms times 1 through
        // 9, and one more directory has no confirmation. Retention keeps the seven newest
        // confirmed ones plus the unconfirmed one, 8 in all, and removes the first two.
        Path root = Files.createDirectories(dir.resolve("recovery"));
        String summary = "{\"status\":\"CAPTURED_REVIEW_REQUIRED\"}";
        // The digest is taken over the summary after a parse and re-stringify, the form that
        // counts as a matching confirmation.
        String digest = DailyRecovery.digest(Json.stringify(Json.parse(summary)).getBytes(StandardCharsets.UTF_8));
        List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < 9; i++) {
            String id = UUID.randomUUID().toString();
            ids.add(id);
            Path run = Files.createDirectory(root.resolve("capture-" + id));
            Files.writeString(run.resolve("capture-id"), id);
            Files.writeString(run.resolve("summary.json"), summary);
            Files.writeString(run.resolve("private-confirmed"), digest);
            Files.setLastModifiedTime(run.resolve("private-confirmed"), java.nio.file.attribute.FileTime.fromMillis(1_000_000L * (i + 1)));
        }
        Files.createDirectory(root.resolve("capture-" + UUID.randomUUID()));
        RecoveryRuntime.retainCheckpoints(root);
        try (var left = Files.list(root)) { assertEquals(8, left.count()); }
        assertTrue(Files.notExists(root.resolve("capture-" + ids.get(0))) && Files.notExists(root.resolve("capture-" + ids.get(1))));
        assertTrue(Files.exists(root.resolve("capture-" + ids.get(2))));
    }

    @Test
    void theServiceRefusesACaptureWhoseDigestDoesNotMatchItsSummary() throws Exception {
        try (Connection c = host.connect()) {
            // The init call returns the generation that the capture request must carry.
            Map<String, Object> init = Plan.obj(Json.parse(new LocalRecoveryTransport(c).post("https://recovery-us.example/collectorRecovery",
                    "{\"protocol\":\"pmi-recovery-init-v1\",\"lparId\":\"LPAR0001\",\"machineSecret\":\"s3cret\"}")));
            // A digest of 64 zeros cannot match the summary "{}", so the service answers 422,
            // which reaches the caller as an SQLException with state 38000 and SQL4302.
            String body = Json.stringify(Collector.map("protocol", "pmi-recovery-capture-v1", "lparId", "LPAR0001", "machineSecret", "s3cret",
                    "generation", init.get("generation"), "sequence", 1, "captureId", UUID.randomUUID().toString(), "digest", "0".repeat(64), "summary", "{}"));
            SQLException refused = assertThrows(SQLException.class, () -> new LocalRecoveryTransport(c).post("https://recovery-us.example/collectorRecovery", body));
            assertEquals("38000", refused.getSQLState());
            assertTrue(refused.getMessage().contains("SQL4302") && refused.getMessage().contains("HTTP response code: 422"), refused.getMessage());
            // Under the limit in characters, over it in the UTF-8 bytes that the database counts.
            assertEquals("transport_encoding_or_size", assertThrows(java.io.IOException.class,
                    () -> new LocalRecoveryTransport(c).post("https://recovery-us.example/collectorRecovery", "\u00e9".repeat(20_000))).getMessage());
        }
    }

    /**
     * Polls the condition every 200 ms for up to 150 seconds and fails with the awaited name if it
     * never holds.
     */
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.nanoTime() + 150_000_000_000L; System.nanoTime() < end; Thread.sleep(200))
            if (condition.call()) return;
        throw new AssertionError("timed out waiting for " + what);
    }

    @Test
    void aRoundDeliversTheDaysCaptureThroughALostAckAndBothWorkersEndWhenDisabled() throws Exception {
        // The delivery worker runs as PMIAGENT and the capture worker as PMIQRY, the same split
        // that the last check enforces.
        Path delivery = PMIAGENT.resolve("recovery-delivery"), deliveryOut = dir.resolve("delivery.out"), captureOut = dir.resolve("capture.out");
        Process deliveryWorker = Child.start(host.properties("PMIAGENT"), deliveryOut.toFile(), "com.renronor.collector.RecoveryRuntime", "delivery");
        Process captureWorker = null;
        try {
            // The delivery worker writes registration.json into the mailbox, the same fixed
            // directory RegistrationWriter.mailbox writes to, and the capture worker is started
            // only after that file exists.
            await("registration", () -> Files.exists(delivery.resolve("registration.json")));
            Map<String, Object> registration = Plan.obj(Json.parse(Files.readString(delivery.resolve("registration.json"))));
            captureWorker = Child.start(host.properties("PMIQRY"), captureOut.toFile(), "com.renronor.collector.RecoveryRuntime", "capture");
            await("outbox", () -> Files.readString(captureOut).contains("PMI_DAILY_RECOVERY:PENDING"));
            Map<String, Object> outbox = Plan.obj(Json.parse(Files.readString(delivery.resolve("outbox.json"))));
            // The outbox carries the registration's generation and starts at sequence 1.
            assertEquals(registration.get("generation"), outbox.get("generation"));
            assertEquals(1L, ((Number) outbox.get("sequence")).longValue());
            await("first ack", () -> Files.exists(delivery.resolve("ack.json")));
            // Deleting the first ack acts as a lost ack, so the capture is posted again. The
            // service log then shows two capture posts while accepted holds only one.
            Files.delete(delivery.resolve("ack.json"));
            await("delivery", () -> Files.readString(captureOut).contains("PMI_DAILY_RECOVERY:DELIVERED"));
            Path run = PMIAGENT.resolve("recovery/capture-" + outbox.get("captureId"));
            // A delivered capture records its digest in private-confirmed.
            assertEquals(outbox.get("digest"), Files.readString(run.resolve("private-confirmed")));
            try (var accepted = Files.list(dir.resolve("service/accepted"))) { assertEquals(1, accepted.count()); }
            assertEquals(2, Files.readAllLines(dir.resolve("service/received.jsonl")).stream().filter(l -> l.contains("pmi-recovery-capture-v1")).count());
            // disabled.json in the mailbox makes both workers exit with status 0 within 90
            // seconds.
            Files.writeString(delivery.resolve("disabled.json"), "{}");
            assertTrue(deliveryWorker.waitFor(90, java.util.concurrent.TimeUnit.SECONDS) && deliveryWorker.exitValue() == 0);
            assertTrue(captureWorker.waitFor(90, java.util.concurrent.TimeUnit.SECONDS) && captureWorker.exitValue() == 0);
        } catch (AssertionError e) {
            // On failure the message includes both workers' output files.
            throw new AssertionError(e.getMessage() + "\n" + Files.readString(deliveryOut) + "\n" + (Files.exists(captureOut) ? Files.readString(captureOut) : ""), e);
        } finally {
            // Both workers are killed in any case, so a failed assertion leaves no process
            // running.
            deliveryWorker.destroyForcibly();
            if (captureWorker != null) captureWorker.destroyForcibly();
        }
        // The capture worker started as PMIAGENT instead of PMIQRY stops with status 3.
        Child wrongUser = Child.run(host.properties("PMIAGENT"), "com.renronor.collector.RecoveryRuntime", "capture");
        assertEquals(3, wrongUser.status);
        assertTrue(wrongUser.out.startsWith("PMI_DAILY_RECOVERY_STOP:"), wrongUser.out);
    }
}
