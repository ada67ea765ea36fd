/*
 * Runs the collector's command switches, the preflight identity check and the collector loop as
 * separate runs on a host that Hosts builds in a temporary directory, and checks exit status,
 * stdout tokens and table contents. A refusal exits with status 3 and puts a message= field on
 * stderr. Collection definitions are assembled as JSON text and written to files that the jobs
 * read. The bootstrap test depends on its order of runs: bootstrap, seed, collect, collect again,
 * then force after a new definition is placed in the inbox.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The collector's own jobs, each started as stubs/run starts it, on a stand-in host. */
class MainJobsTest {
    static final String MAIN = "com.renronor.collector.Main";
    @TempDir Path dir;

    /**
     * Builds one source object as JSON text, with every column required and fixed schema, interval
     * and timeout; for example "A:text" becomes {"name":"A","type":"text","required":true}. A
     * column name containing a colon would be cut at it.
     */
    static String source(String id, String kind, String view, int maxRows, String... columns) {
        StringBuilder c = new StringBuilder();
        for (String column : columns) {
            String[] p = column.split(":");
            // The comma goes in only once something has been appended, so the first column has no
            // leading separator.
            c.append(c.length() > 0 ? "," : "").append("{\"name\":\"").append(p[0]).append("\",\"type\":\"").append(p[1]).append("\",\"required\":true}");
        }
        return "{\"id\":\"" + id + "\",\"kind\":\"" + kind + "\",\"schema\":\"QSYS2\",\"view\":\"" + view + "\",\"required\":false,"
                + "\"intervalSeconds\":3600,\"maxRows\":" + maxRows + ",\"timeoutSeconds\":10,\"columns\":[" + c + "]}";
    }

    /**
     * Six sources, four of them with their own kinds rather than plain views; the collect
     * assertions expect sources=6, so adding or removing one here means changing them.
     */
    static String definition(int version) {
        return "{\"schemaVersion\":1,\"engineVersion\":\"1.2\",\"version\":" + version + ",\"sources\":["
                + String.join(",",
                source("ptf-groups", "view", "GROUP_PTF_INFO", 8, "PTF_GROUP_NAME:text", "PTF_GROUP_LEVEL:integer"),
                source("operations-status", "view", "SYSTEM_STATUS_INFO", 1, "TOTAL_JOBS_IN_SYSTEM:integer"),
                source("user-statistics", "user-statistics", "USER_INFO", 1, "TOTAL_PROFILES:integer", "ALLOBJ_EFFECTIVE:integer"),
                source("last-ipl", "last-ipl", "ACTIVE_JOB_INFO", 1, "LAST_IPL_LOCAL:text", "UPTIME_SECONDS:integer"),
                source("storage-summary", "storage-summary", "SYSPARTITIONSTAT", 1, "TOTAL_MEMBERS:integer", "TOTAL_ACTIVE_ROWS:integer",
                        "TOTAL_DELETED_ROWS:integer", "TOTAL_DATA_BYTES:integer", "VARIABLE_DATA_BYTES:integer",
                        "FIXED_ROW_ESTIMATED_BYTES:integer", "ESTIMATE_UNKNOWN_MEMBERS:integer"),
                source("storage-members", "storage-members", "SYSPARTITIONSTAT", 5, "SYSTEM_TABLE_SCHEMA:text", "SYSTEM_TABLE_NAME:text",
                        "SYSTEM_TABLE_MEMBER:text", "NUMBER_ROWS:integer", "NUMBER_DELETED_ROWS:integer", "DATA_SIZE:integer",
                        "FIXED_ROW_ESTIMATED_BYTES:integer")) + "]}";
    }

    Path definitionFile(int version) throws Exception { return Files.writeString(dir.resolve("definition-" + version + ".json"), definition(version)); }

    @Test
    void ownedProvesTheMarkerOfThisPlatformOnly() throws Exception {
        Hosts host = new Hosts(dir.resolve("host")).installed();
        Child ok = host.run(MAIN, "--owned", "PMIAGENT", "PLATFORM", "PROD");
        // Only the PLATFORM value the installed host was set up with proves the marker, and the
        // token carries Hosts.ID.
        assertEquals("PMI_INSTALL_MARKER_OK:" + Hosts.ID, ok.out.trim(), ok.err);
        Child other = host.run(MAIN, "--owned", "PMIAGENT", "OTHER", "PROD");
        assertEquals(3, other.status);
        assertTrue(other.err.contains("message=installation ownership unknown"), other.err);
    }

    @Test
    void probeAndBaselineNeedSchemaTwo() throws Exception {
        Hosts host = new Hosts(dir.resolve("host")).registered();
        Child baseline = host.run(MAIN, "--baseline", "PMIAGENT", "PLATFORM", "PROD");
        assertTrue(baseline.out.contains("PMI_UPGRADE_PREFLIGHT_OK:PMIAGENT:" + Hosts.ID + ":agent=0.7.8:schema=2"), baseline.err);
        assertTrue(baseline.out.contains("PMI_UPGRADE_BASELINE:0.7.8:2:0.7.8"), baseline.out);
        // Baseline passes at schema 2; lowering the stored version to 1 makes probe refuse and
        // report actual=1.
        host.sql("UPDATE PMIAGENT.PMISCHEMA SET SCHEMA_VERSION=1");
        Child probe = host.run(MAIN, "--probe", "PMIAGENT", "PLATFORM", "PROD");
        assertEquals(3, probe.status);
        assertTrue(probe.err.contains("message=schema_2_required:actual=1"), probe.err);
    }

    @Test
    void stoppedCountsTheJobsOfTheSubsystem() throws Exception {
        Hosts host = new Hosts(dir.resolve("host")).registered();
        // With no job row in subsystem PMIAGENT the command prints the stopped token; one inserted
        // job row makes it fail.
        assertEquals("PMI_JOBS_STOPPED", host.run(MAIN, "--stopped", "PMIAGENT").out.trim());
        host.sql("INSERT INTO STANDIN.JOBS(JOB_USER,JOB_NAME_SHORT,SUBSYSTEM,SUBSYSTEM_LIBRARY_NAME) VALUES('PMIQRY','PMIQRY','PMIAGENT','PMIAGENT')");
        Child running = host.run(MAIN, "--stopped", "PMIAGENT");
        assertEquals(3, running.status);
        assertTrue(running.err.contains("message=subsystem_not_stopped"), running.err);
    }

    @Test
    void bootstrapSeedAndCollect() throws Exception {
        Hosts host = new Hosts(dir.resolve("host")).registered();
        // A three-row table plus a member statistics row give the storage-members row asserted
        // after collecting, where 3 is the table's row count.
        host.sql("CREATE SCHEMA APPDATA", "CREATE TABLE APPDATA.ORDERS(ID INTEGER NOT NULL PRIMARY KEY)",
                "INSERT INTO APPDATA.ORDERS VALUES(1),(2),(3)", "INSERT INTO STANDIN.MEMBER_STATS VALUES('APPDATA','ORDERS',40,4096,512,96)");
        Path one = definitionFile(1);
        assertEquals(0, host.run(MAIN, "--bootstrap", "PMIAGENT", one.toString()).status);
        assertEquals(0, host.run(MAIN, "--seed", "PMIAGENT", one.toString()).status);
        // After bootstrap and seed the plan holds version 1 as BOOTSTRAPPED and the inbox envelope
        // is an empty object.
        assertEquals("1|BOOTSTRAPPED|{}", host.one("SELECT P.VERSION,P.LAST_STATUS,I.ENVELOPE FROM PMIAGENT.PMIPLAN P,PMIAGENT.PMIINBOX I"));
        // A second bootstrap finds its tables already in place and refuses rather than rebuilding
        // them.
        Child again = host.run(MAIN, "--bootstrap", "PMIAGENT", one.toString());
        assertTrue(again.status == 3 && again.err.contains("upgrade_table_already_exists_inspect_partial_upgrade"), again.err);

        Child collect = host.run(MAIN, "--collect", "PMIAGENT");
        assertTrue(collect.out.contains("PMI_COLLECTOR_OK:engine=1.2:schema=3:definition=1:sources=6:"), collect.out + collect.err);
        assertEquals("2", host.one("SELECT COUNT(*) FROM PMIAGENT.PMIREVS"));
        String payload = host.one("SELECT PAYLOAD FROM PMIAGENT.PMISECV1");
        assertTrue(payload.contains("\"rows\":[[\"APPDATA\",\"ORDERS\",\"ORDERS\",3,40,4096,3840]]"), payload);
        assertTrue(payload.contains("\"id\":\"last-ipl\"") && !payload.contains("no_rows"), payload);

        // An immediate second collect prints nothing and leaves the revision count at 2, unlike
        // the forced run below.
        Child skipped = host.run(MAIN, "--collect", "PMIAGENT");
        assertEquals("", skipped.out.trim());
        assertEquals("2", host.one("SELECT COUNT(*) FROM PMIAGENT.PMIREVS"));

        // Puts definition 2 in the inbox; force collects with it and leaves the plan at version 2
        // APPLIED with the envelope emptied.
        host.sql("UPDATE PMIAGENT.PMIINBOX SET ENVELOPE='{\"collectionDefinition\":" + definition(2) + "}'");
        Child forced = host.run(MAIN, "--force", "PMIAGENT");
        assertTrue(forced.out.contains("PMI_COLLECTOR_OK:engine=1.2:schema=3:definition=2:"), forced.out + forced.err);
        assertEquals("2|APPLIED|{}", host.one("SELECT P.VERSION,P.LAST_STATUS,I.ENVELOPE FROM PMIAGENT.PMIPLAN P,PMIAGENT.PMIINBOX I"));
    }

    @Test
    void identityCheckReadsSerialNameAndMarker() throws Exception {
        Hosts host = new Hosts(dir.resolve("host")).installed();
        Child marked = host.run("com.renronor.preflight.NativeIdentityCheck", "PMIAGENT", "PLATFORM", "PROD");
        assertEquals("PMI_IDENTITY:{\"serialNumber\":\"10STAND\",\"systemName\":\"STANDIN1\",\"markerState\":\"RENRONOR_MARKER\"}", marked.out.trim());
        // The same arguments with library OTHERLIB still give serial and name, but the marker
        // state becomes UNKNOWN.
        Child unmarked = host.run("com.renronor.preflight.NativeIdentityCheck", "OTHERLIB", "PLATFORM", "PROD");
        assertTrue(unmarked.out.contains("\"markerState\":\"UNKNOWN\""), unmarked.out);
    }

    @Test
    void collectorLoopRunsACycleAndEndsWhenDisabled() throws Exception {
        Hosts host = new Hosts(dir.resolve("host")).registered();
        Path one = definitionFile(1);
        host.run(MAIN, "--bootstrap", "PMIAGENT", one.toString());
        host.run(MAIN, "--seed", "PMIAGENT", one.toString());
        // The loop runs until RUN_ENABLED is N, so this thread turns it off after 15 seconds;
        // otherwise host.run below would not return.
        Thread disable = new Thread(() -> {
            try { Thread.sleep(15_000); host.sql("UPDATE PMIAGENT.PMICFG SET RUN_ENABLED='N'"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        disable.start();
        Child loop = host.run("com.renronor.collector.CollectorLoop", "--collect", "PMIAGENT");
        // Joined before asserting so a failure in the disabling thread is not lost.
        disable.join();
        assertEquals(0, loop.status, loop.err);
        // The ready token must come first, followed by at least one completed collection cycle.
        assertTrue(loop.out.startsWith("PMI_COLLECTOR_LOOP_READY:ENGINE_1_2:MINUTE_CHECKS:NATIVE_QUERY_JOB"), loop.out);
        assertTrue(loop.out.contains("PMI_COLLECTOR_OK:engine=1.2:schema=3:definition=1:sources=6:"), loop.out + loop.err);
    }
}
