/*
 * Runs Candidate --preview and PreviewStage --stage against a registered host, and also calls
 * PreviewStage.place directly. Definitions are built from MainJobsTest.source with engine 1.1 and
 * a chosen version and source count; preview accepts version 4 with seven sources and refuses
 * definitions that differ in either. PreviewStage.STAGE is a fixed path that lies outside the
 * temporary directory, so unstage deletes it after every test.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Candidate --preview and PreviewStage --stage on the stand-in host. */
class PreviewJobsTest {
    @TempDir Path dir;
    Hosts host;

    /**
     * Two fixed sources, then status-i view sources up to the count; for seven sources i runs from
     * 2 to 6. A count below 2 still yields the two fixed sources.
     */
    static String definition(int version, int sources) {
        List<String> all = new ArrayList<>();
        all.add(MainJobsTest.source("ptf-groups", "view", "GROUP_PTF_INFO", 8, "PTF_GROUP_NAME:text", "PTF_GROUP_LEVEL:integer"));
        all.add(MainJobsTest.source("user-statistics", "user-statistics", "USER_INFO", 1, "TOTAL_PROFILES:integer"));
        for (int i = all.size(); i < sources; i++)
            all.add(MainJobsTest.source("status-" + i, "view", "SYSTEM_STATUS_INFO", 1, "TOTAL_JOBS_IN_SYSTEM:integer"));
        return "{\"schemaVersion\":1,\"engineVersion\":\"1.1\",\"version\":" + version + ",\"sources\":[" + String.join(",", all) + "]}";
    }

    @BeforeEach
    void registered() throws Exception { host = new Hosts(dir.resolve("host")).registered(); }

    @AfterEach
    void unstage() throws Exception { delete(PreviewStage.STAGE); }

    static void delete(Path path) throws Exception {
        // A missing path is no error, so tests that never staged anything pass through.
        if (!Files.exists(path)) return;
        // Sorting in reverse puts children before their parents, since Files.delete fails on a
        // directory that is not empty.
        try (Stream<Path> walk = Files.walk(path)) { for (Path p : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) Files.delete(p); }
    }

    @Test
    void previewCollectsSevenSourcesIntoANewPacketOnly() throws Exception {
        Path definition = Files.writeString(dir.resolve("definition-v4.json"), definition(4, 7));
        Path out = dir.resolve("packet.json");
        Child preview = host.run("com.renronor.collector.Candidate", "--preview", definition.toString(), out.toString());
        assertEquals(0, preview.status, preview.err);
        // One PMI_PREVIEW_SOURCE line is printed per source, so seven are expected.
        assertEquals(7, preview.out.lines().filter(l -> l.startsWith("PMI_PREVIEW_SOURCE:")).count(), preview.out);
        assertTrue(preview.out.contains("PMI_PREVIEW_SOURCE:ptf-groups:COLLECTED:rows=3"), preview.out);
        assertTrue(preview.out.contains("PMI_PREVIEW_PACKET_WRITTEN:engine=1.1:schema=3:definition=4:"), preview.out);
        // The written packet records the definition version it was collected with.
        assertEquals(4, ((Number) Plan.obj(Json.parse(Files.readString(out))).get("definitionVersion")).intValue());

        Child again = host.run("com.renronor.collector.Candidate", "--preview", definition.toString(), out.toString());
        // A second preview to the same output path fails rather than overwriting the packet.
        assertTrue(again.status == 3 && again.err.contains("type=FileAlreadyExistsException"), again.err);
        // Version 3, or only six sources, breaks the candidate contract and is refused during
        // argument checks.
        for (String other : new String[]{definition(3, 7), definition(4, 6)}) {
            Path file = Files.writeString(dir.resolve("other.json"), other);
            // A fresh output path keeps the already-written packet from causing a different
            // failure.
            Child refused = host.run("com.renronor.collector.Candidate", "--preview", file.toString(), dir.resolve("x.json").toString());
            assertTrue(refused.status == 3 && refused.err.startsWith("PMI_PREVIEW_FAIL:phase=ARGUMENTS:") && refused.err.contains("candidate_definition_contract"), refused.err);
        }
    }

    @Test
    void stageRefusesAnotherInstalledEngineAndPlacesTheCandidateBehindTheCheck() throws Exception {
        Path pack = Files.createDirectories(dir.resolve("package"));
        Path engine = Files.writeString(pack.resolve("collector-engine.jar"), "candidate engine");
        Path definition = Files.writeString(pack.resolve("definition-v4.json"), definition(4, 7));
        String expected = PreviewStage.fileDigest(engine);
        Files.writeString(pack.resolve("engine.sha256"), expected);
        Files.createDirectories(PreviewStage.ROOT);
        // Created only when absent, so --stage finds an installed engine that does not match the
        // working baseline and refuses.
        if (!Files.exists(PreviewStage.ENGINE)) Files.writeString(PreviewStage.ENGINE, "an engine of another build");
        Child refused = host.run("com.renronor.collector.PreviewStage", "--stage", pack.toString());
        assertEquals(3, refused.status);
        assertTrue(refused.err.contains("message=installed_engine_differs_from_working_baseline"), refused.err);

        try (Connection c = host.connect()) {
            // Calling place directly skips the installed-engine check; the staged jar must then
            // carry the expected digest.
            PreviewStage.place(c, engine, definition, expected);
            assertEquals(expected, PreviewStage.fileDigest(PreviewStage.STAGE.resolve("collector-engine.jar")));
            // *PUBLIC is excluded and PMIQRY gets *RWX, neither with object management authority.
            assertEquals("[*PUBLIC|*EXCLUDE|NO, PMIQRY|*RWX|NO]", host.rows("SELECT AUTHORIZATION_NAME,DATA_AUTHORITY,OBJECT_MANAGEMENT FROM TABLE(QSYS2.IFS_OBJECT_PRIVILEGES('"
                    + PreviewStage.STAGE + "')) X WHERE AUTHORIZATION_NAME IN ('*PUBLIC','PMIQRY') ORDER BY 1").toString());
            // Six completed CHGAUT commands are logged by the first place.
            assertEquals("6", host.one("SELECT COUNT(*) FROM STANDIN.CL_LOG WHERE COMMAND LIKE 'CHGAUT %' AND OUTCOME='COMPLETED'"));
            // Placing the same candidate again succeeds.
            PreviewStage.place(c, engine, definition, expected);
            Files.writeString(engine, "another candidate");
            // A changed engine passed with its own fresh digest is still refused, because a
            // different candidate is already staged.
            IllegalStateException differs = assertThrows(IllegalStateException.class,
                    () -> PreviewStage.place(c, engine, definition, PreviewStage.fileDigest(engine)));
            assertEquals("staged_candidate_differs", differs.getMessage());
        }
    }
}
