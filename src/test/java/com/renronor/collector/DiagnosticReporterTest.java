/*
 * Checks DiagnosticReporter end to end. Event files under DiagnosticLog.ROOT/delivery are bundled,
 * uploaded to a RecoveryService listening on a local port, and deleted only after the service
 * acknowledges them. The host sends the recovery URL to that port through a row in
 * STANDIN.HTTP_ROUTES, so deleting the row makes delivery fail. ROOT is one fixed path for all
 * tests. It is therefore deleted and its three folders recreated before each test, and deleted
 * again after the service stops.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RecoveryService;

/** DiagnosticReporter with the diagnostics side of the stand-in service. */
class DiagnosticReporterTest {
    static final Path ROOT = DiagnosticLog.ROOT;
    @TempDir Path dir;
    Hosts host;
    RecoveryService service;

    @BeforeEach
    void registered() throws Exception {
        // Clears anything an earlier test or run left under ROOT, so event counts start at zero.
        PreviewJobsTest.delete(ROOT);
        for (String d : new String[]{"delivery", "query", "reporter"}) Files.createDirectories(ROOT.resolve(d));
        // Port 0 lets the service pick a free port. Its credential for LPAR0001 matches the
        // LPAR_ID and secret written to PMICFG below.
        service = RecoveryService.start(0, dir.resolve("service"), Map.of("LPAR0001", "s3cret"));
        host = new Hosts(dir.resolve("host")).installed().user("PMIQRY", "*JOBCTL");
        host.sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,AGENT_VERSION,LPAR_ID,MACHINE_SECRET,RUN_ENABLED) VALUES(1,'0.13.26','LPAR0001','s3cret','Y')",
            "INSERT INTO PMIAGENT.PMIXCFG(ID,ENABLED,URL) VALUES(1,'Y','https://us-api.collector.example/collectorTelemetry')",
            "INSERT INTO STANDIN.HTTP_ROUTES VALUES('https://recovery-us.example','http://127.0.0.1:" + service.port() + "')");
    }

    @AfterEach
    void stop() throws Exception { service.stop(); PreviewJobsTest.delete(ROOT); }

    static List<Path> events(String folder) throws Exception {
        // Only files whose names start with event- are counted; status, ack and bundle files in
        // the same folder are ignored.
        try (Stream<Path> files = Files.list(ROOT.resolve(folder))) { return files.filter(f -> f.getFileName().toString().startsWith("event-")).toList(); }
    }

    @Test
    void aCycleUploadsTheEventsOfAFailedRunAndDeletesThemOnceAcknowledged() throws Exception {
        // Each --prepare run fails with exit status 3 and leaves one event, so two runs leave two
        // events in delivery.
        for (int i = 0; i < 2; i++)
            assertEquals(3, host.run("com.renronor.collector.FreshExtensions", "--prepare",
                    "/tmp/renronor-install-0123456789abcdef0123456789abcdef/renronor-ibmi-client").status);
        assertEquals(2, events("delivery").size());
        // The reporter runs in the background as PMIAGENT, with its output sent to a file, while
        // the test polls for its results.
        Process reporter = Child.start(host.properties("PMIAGENT"), dir.resolve("reporter.out").toFile(), "com.renronor.collector.DiagnosticReporter");
        try {
            DailyRecoveryJobsTest.await("acknowledged upload", () -> Files.exists(ROOT.resolve("reporter/ack.json")));
            DailyRecoveryJobsTest.await("deleted events", () -> events("delivery").isEmpty());
            assertTrue(Files.readString(ROOT.resolve("reporter/status.json")).contains("\"stage\":\"ACKNOWLEDGED\""));
            try (Stream<Path> bundles = Files.list(dir.resolve("service/diagnostics"))) {
                String bundle = Files.readString(bundles.findFirst().orElseThrow());
                assertTrue(bundle.contains("\"reason\":\"AUTOMATIC_FAILURE\"") && bundle.contains("INSTALL_PREFLIGHT"), bundle);
            }
        } finally {
            // disabled.json is written and the process is then killed, so the reporter cannot
            // outlive the test even after a failed assertion.
            Files.writeString(ROOT.resolve("reporter/disabled.json"), "{}");
            reporter.destroyForcibly();
        }
        // Run as PMIQRY, the reporter stops at once and prints only its stopped marker.
        Child wrongUser = Child.run(host.properties("PMIQRY"), "com.renronor.collector.DiagnosticReporter");
        assertEquals("PMI_DIAGNOSTIC_REPORTER_STOPPED", wrongUser.out.trim());
    }

    @Test
    void eventsStayUntilTheServiceAcknowledgesTheirBundle() throws Exception {
        Path event = ROOT.resolve("delivery/event-" + java.util.UUID.randomUUID() + ".json");
        Files.writeString(event, "{}");
        try (Connection c = host.connect()) {
            RecoveryRuntime.Config config = RecoveryRuntime.config(c);
            // Queues a bundle that names the event by its path relative to ROOT. Delivery is what
            // removes that event.
            DiagnosticReporter.queue(DiagnosticReporter.bundle("AUTOMATIC_FAILURE", null, List.of(), c),
                    List.of("delivery/" + event.getFileName()), config);
            // With the route gone, deliver throws SQLException and leaves both the event and the
            // queued OUT file in place.
            host.sql("DELETE FROM STANDIN.HTTP_ROUTES");
            assertThrows(java.sql.SQLException.class, () -> DiagnosticReporter.deliver(c, config));
            assertTrue(Files.exists(event) && Files.exists(DiagnosticReporter.OUT));
            host.sql("INSERT INTO STANDIN.HTTP_ROUTES VALUES('https://recovery-us.example','http://127.0.0.1:" + service.port() + "')");
            // Once the route is restored, deliver returns true and removes the event together with
            // OUT.
            assertTrue(DiagnosticReporter.deliver(c, config));
            assertFalse(Files.exists(event) || Files.exists(DiagnosticReporter.OUT));
        }
    }

    @Test
    void theCensusReadsTheJobLogOfAJobInMessageWait() throws Exception {
        // PMIXS is left in message wait with an inquiry message in its job log; the PMIQRY job is
        // running normally.
        host.sql("INSERT INTO STANDIN.JOBS(JOB_USER,JOB_NAME_SHORT,JOB_STATUS,SUBSYSTEM,SUBSYSTEM_LIBRARY_NAME) VALUES('PMIAGENT','PMIXS','MSGW','PMIAGENT','PMIAGENT'),"
                + "('PMIQRY','PMIQRY','RUN','PMIAGENT','PMIAGENT')",
            "INSERT INTO STANDIN.JOB_LOG(JOB_NAME,MESSAGE_ID,MESSAGE_TYPE,SEVERITY) SELECT JOB_NAME,'CPF9898','INQUIRY',40 FROM STANDIN.JOBS WHERE JOB_NAME_SHORT='PMIXS'");
        try (Connection c = host.connect()) {
            // refreshCensus fills the static census read below and also writes one delivery event
            // tagged NATIVE_JOBLOG.
            DiagnosticReporter.refreshCensus(c);
        }
        String census = Json.stringify(DiagnosticReporter.census.jobs);
        assertTrue(census.contains("CPF9898"), census);
        assertEquals(1, events("delivery").size());
        assertTrue(Files.readString(events("delivery").get(0)).contains("\"NATIVE_JOBLOG\""));
    }
}
