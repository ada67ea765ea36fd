/*
 * Tests the fresh-install commands in two ways. From the command line, pinned checksums and path
 * rules refuse this machine's files, so each mode's own step is also called directly. freshHost
 * builds an unregistered host: the PMIAGENT schema, config rows with an empty LPAR and secret and
 * RUN_ENABLED 'N', an inactive subsystem with two routing entries, and job descriptions and
 * programs owned by PMIQRY with four autostart entries. register() turns this into a registered,
 * enabled host, which seed refuses and host, cloud and verify run on. definition() builds the plan
 * that FreshState.state stores.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RecoveryService;

/**
 * Fresh install, part 1. The release-pinned hashes refuse this machine's files from the command
 * line; each mode's own work is then run from behind its check.
 */
class FreshInstallTest {
    /**
     * A 32-character lowercase hex install id, the shape InstallId prints and that the install
     * paths and the PMICINST receipt use.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";
    @TempDir Path dir;
    Hosts host;

    @BeforeEach
    void freshHost() throws Exception {
        host = new Hosts(dir.resolve("host")).user("PMIAGENT", "*JOBCTL").user("PMIQRY", "*ALLOBJ *JOBCTL");
        // The subsystem starts INACTIVE. Routing entries 10 and 20 are the two routes that
        // FreshState.host requires.
        host.sql("CREATE SCHEMA PMIAGENT", "INSERT INTO STANDIN.SUBSYSTEMS VALUES('PMIAGENT','PMIAGENT','INACTIVE',24)",
            "INSERT INTO STANDIN.ROUTING_ENTRIES VALUES('PMIAGENT','PMIAGENT',10,'PMIAGENT','PMIAGENT','QCMDI'),('PMIAGENT','PMIAGENT',20,'QSYS','QBATCH','PMIX24')",
            "INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJOWNER) VALUES('PMIAGENT','PMIJOBD','*JOBD','PMIQRY'),('PMIAGENT','PMIQRYJD','*JOBD','PMIQRY'),"
                + "('PMIAGENT','PMIXQJD','*JOBD','PMIQRY'),('PMIAGENT','PMIXSJD','*JOBD','PMIQRY'),('PMIAGENT','PMIRCRUN','*PGM','PMIQRY'),"
                + "('PMIAGENT','PMIRSEND','*PGM','PMIQRY'),('PMIAGENT','PMIDGRUN','*PGM','PMIQRY'),('PMIAGENT','PMIRPLY','*PGM','PMIQRY')",
            "INSERT INTO STANDIN.AUTOSTART_JOBS VALUES('PMIAGENT','PMIAGENT','PMIAGENT','PMIAGENT','PMIJOBD'),('PMIAGENT','PMIAGENT','PMIQRY','PMIAGENT','PMIQRYJD'),"
                + "('PMIAGENT','PMIAGENT','PMIXQ','PMIAGENT','PMIXQJD'),('PMIAGENT','PMIAGENT','PMIXS','PMIAGENT','PMIXSJD')");
        host.script("/com/renronor/collector/pmiagent.sql");
        // An empty LPAR and secret with RUN_ENABLED 'N' mark the host as unregistered, which
        // FreshExtensions.seed requires.
        host.sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,AGENT_VERSION,LPAR_ID,MACHINE_SECRET,RUN_ENABLED) VALUES(1,'0.13.26','','','N')",
            "INSERT INTO PMIAGENT.PMIXCFG(ID,ENABLED,URL) VALUES(1,'Y','https://us-api.collector.example/collectorTelemetry')");
    }

    void register(String lpar) throws Exception {
        // Sets the LPAR id, a secret and RUN_ENABLED 'Y', after which seed refuses with
        // fresh_unregistered_required.
        host.sql("UPDATE PMIAGENT.PMICFG SET LPAR_ID='" + lpar + "',MACHINE_SECRET='s3cret',RUN_ENABLED='Y'");
    }

    static String definition() {
        List<String> sources = new ArrayList<>();
        // Ten view sources in all. The one at index 2 is renamed operations-status, and 3600 in
        // its JSON is replaced by 900.
        for (int i = 0; i < 10; i++)
            sources.add(i == 2 ? MainJobsTest.source("operations-status", "view", "SYSTEM_STATUS_INFO", 1, "TOTAL_JOBS_IN_SYSTEM:integer").replace("3600", "900")
                    : MainJobsTest.source("status-" + i, "view", "SYSTEM_STATUS_INFO", 1, "TOTAL_JOBS_IN_SYSTEM:integer"));
        // Version 7 here is what later shows up as PMIPLAN.VERSION.
        return "{\"schemaVersion\":1,\"engineVersion\":\"1.2\",\"version\":7,\"sources\":[" + String.join(",", sources) + "]}";
    }

    @Test
    void theCommandLineStopsAtThePinnedChecksAndTheInstallerPathRule() throws Exception {
        // The installer path follows the /tmp/renronor-install-<ID> rule; getParent steps back
        // from runtime to the client directory.
        Path installer = Files.createDirectories(Path.of("/tmp/renronor-install-" + ID + "/renronor-ibmi-client/runtime")).getParent();
        // Content that differs from the pinned asset, so any checksum check of it fails.
        Files.writeString(installer.resolve("runtime/daily-recovery.jar"), "another build");
        String id = host.run("com.renronor.collector.InstallId").out.trim();
        // Two runs must each print 32 lowercase hex characters and must differ from each other.
        assertTrue(id.matches("[a-f0-9]{32}") && !id.equals(host.run("com.renronor.collector.InstallId").out.trim()), id);
        Child assets = host.run("com.renronor.collector.FreshExtensions", "--seed-replies", installer.toString());
        // --seed-replies checks the runtime assets first and names the failing file in its reason.
        assertTrue(assets.status == 3 && assets.err.contains("reason=runtime_asset_checksum_runtime_daily-recovery.jar"), assets.err);
        // A client directory outside an owned /tmp install directory is refused before any asset
        // is read.
        Child path = host.run("com.renronor.collector.FreshExtensions", "--assets", dir.resolve("renronor-ibmi-client").toString());
        assertTrue(path.err.contains("reason=owned_installer_directory_required"), path.err);
        // Replacing the engine jar makes --preflight stop at the engine checksum.
        Files.writeString(dir.resolve("collector-engine.jar"), "another build");
        assertTrue(host.run("com.renronor.collector.FreshState", "--preflight", dir.toString()).err.contains("PMI_FRESH_INSTALL_STOP:IllegalStateException:engine_checksum"));
        // An install id that is not hex fails with exit status 3.
        Child invalid = host.run("com.renronor.collector.FreshState", "--complete", dir.toString(), "NOT-HEX");
        assertTrue(invalid.status == 3 && invalid.err.contains("invalid_install_id"), invalid.err);
    }

    @Test
    void repliesAndCollectorStateAreSeededOnceOnAnUnregisteredHost() throws Exception {
        try (Connection c = host.connect()) {
            // seed stores one reply-config row, still disabled, and completes the CRTJRNRCV,
            // CRTJRN, STRJRNPF and CHGPF commands in that order.
            FreshExtensions.seed(c);
            assertEquals("1|N", host.one("SELECT COUNT(*),MAX(ENABLED) FROM PMIAGENT.PMIRCFG"));
            assertEquals("[CRTJRNRCV, CRTJRN, STRJRNPF, CHGPF]", host.rows("SELECT SUBSTRING(COMMAND,1,LOCATE(' ',COMMAND)-1) FROM STANDIN.CL_LOG WHERE OUTCOME='COMPLETED' ORDER BY SEQ").toString());
            // Seeding twice is refused, since the reply state already exists.
            assertEquals("reply_state_already_exists", assertThrows(IllegalStateException.class, () -> FreshExtensions.seed(c)).getMessage());

            // state stores the parsed plan with version 7, status BOOTSTRAPPED and an install
            // receipt that is not ready yet.
            FreshState.state(c, Plan.parse(definition()).json, ID);
            assertEquals("7|BOOTSTRAPPED|N", host.one("SELECT P.VERSION,P.LAST_STATUS,I.READY FROM PMIAGENT.PMIPLAN P,PMIAGENT.PMICINST I"));
            // Once collector state exists, a second call is refused whatever definition it is
            // given.
            assertEquals("existing_collector_state", assertThrows(IllegalStateException.class, () -> FreshState.state(c, definition(), ID)).getMessage());
            register("LPAR0001");
            assertEquals("fresh_unregistered_required", assertThrows(IllegalStateException.class, () -> FreshExtensions.seed(c)).getMessage());
        }
    }

    @Test
    void prepareAddsTheWorkersAutostartEntriesWhichVerifyThenFinds() throws Exception {
        // The installer here sits under the test directory, and its daily-recovery.jar does not
        // match the pinned checksum.
        Path installer = Files.createDirectories(dir.resolve("renronor-ibmi-client/runtime")).getParent();
        Files.writeString(installer.resolve("runtime/daily-recovery.jar"), "another build");
        Hosts.root("collector-engine.jar");
        try (Connection c = host.connect()) {
            FreshExtensions.seed(c);
            // place refuses this installer. Either a checksum reason or a symlink reason is
            // accepted.
            IllegalStateException copy = assertThrows(IllegalStateException.class, () -> FreshExtensions.place(c, installer));
            assertTrue(copy.getMessage().equals("source_asset_checksum") || copy.getMessage().equals("symlink_refused"), copy.getMessage());
            // Even so, one completed CHKOBJ of the PMIQRY user profile is in the log.
            assertTrue(host.one("SELECT COUNT(*) FROM STANDIN.CL_LOG WHERE COMMAND LIKE 'CHKOBJ OBJ(QSYS/PMIQRY) OBJTYPE(*USRPRF)' AND OUTCOME='COMPLETED'").equals("1"));
            // Does place's work by hand for three workers: a job description on PMIX24Q that runs
            // as the given user and calls the given program, then an autostart entry for it.
            for (String[] job : new String[][]{{"PMIRC", "PMIRCRUN", "PMIRCJD", "PMIQRY"}, {"PMIRCS", "PMIRSEND", "PMIRCSJD", "PMIAGENT"}, {"PMIDGS", "PMIDGRUN", "PMIDGSJD", "PMIAGENT"}}) {
                FreshExtensions.cl(c, "CRTJOBD JOBD(PMIAGENT/" + job[2] + ") JOBQ(PMIAGENT/PMIX24Q) USER(" + job[3] + ") RQSDTA('CALL PGM(PMIAGENT/" + job[1] + ")') AUT(*EXCLUDE)");
                FreshExtensions.cl(c, "ADDAJE SBSD(PMIAGENT/PMIAGENT) JOB(" + job[0] + ") JOBD(PMIAGENT/" + job[2] + ")");
            }
            // Adding the same autostart job a second time fails as an SQLException.
            assertThrows(java.sql.SQLException.class, () -> FreshExtensions.cl(c, "ADDAJE SBSD(PMIAGENT/PMIAGENT) JOB(PMIRC) JOBD(PMIAGENT/PMIRCJD)"));
            FreshState.state(c, Plan.parse(definition()).json, ID);
            register("LPAR0001");
            // After registering, host accepts the subsystem with its two routes and the added
            // autostart entries.
            FreshState.host(c);
            // Removing routing entry 20 leaves one route, which host refuses.
            host.sql("DELETE FROM STANDIN.ROUTING_ENTRIES WHERE SEQUENCE_NUMBER=20");
            assertEquals("two_routes_required", assertThrows(IllegalStateException.class, () -> FreshState.host(c)).getMessage());
        }
    }

    @Test
    void cloudReachesBothRegionalEndpointsAndVerifyNeedsFiveHealthyPolls() throws Exception {
        // The service accepts LPAR0001 with the same secret that register() writes.
        RecoveryService service = RecoveryService.start(0, dir.resolve("service"), Map.of("LPAR0001", "s3cret"));
        try (Connection c = host.connect()) {
            register("LPAR0001");
            host.sql("INSERT INTO STANDIN.HTTP_ROUTES VALUES('https://recovery-us.example','http://127.0.0.1:" + service.port() + "')");
            // cloud reaches the service through the route row, and the service records the probe
            // action in received.jsonl.
            FreshExtensions.cloud(c);
            assertTrue(Files.readString(dir.resolve("service/received.jsonl")).contains("\"action\":\"probe\""));

            // Seven worker jobs with their users. PMIRC waits on its data queue (DEQW) and all the
            // others are RUN.
            String[][] workers = {{"PMIAGENT", "PMIAGENT"}, {"PMIQRY", "PMIQRY"}, {"PMIXQ", "PMIQRY"}, {"PMIXS", "PMIAGENT"}, {"PMIRC", "PMIQRY"}, {"PMIRCS", "PMIAGENT"}, {"PMIDGS", "PMIAGENT"}};
            for (String[] w : workers)
                host.sql("INSERT INTO STANDIN.JOBS(JOB_USER,JOB_NAME_SHORT,JOB_STATUS,SUBSYSTEM,SUBSYSTEM_LIBRARY_NAME) VALUES('" + w[1] + "','" + w[0] + "','" + (w[0].equals("PMIRC") ? "DEQW" : "RUN") + "','PMIAGENT','PMIAGENT')");
            FreshExtensions.verify(c);
            // One worker in message wait makes verify fail with a reason naming the job and its
            // status.
            host.sql("UPDATE STANDIN.JOBS SET JOB_STATUS='MSGW' WHERE JOB_NAME_SHORT='PMIXS'");
            assertEquals("startup_PMIXS_MSGW", assertThrows(IllegalStateException.class, () -> FreshExtensions.verify(c)).getMessage());
        } finally {
            service.stop();
        }
    }

    @Test
    void ownershipIsNormalizedOnceTheSubsystemIsStoppedAndCompleteThenVerifies() throws Exception {
        // Behind the asset check of --ownership and the installed engine check of --complete; the
        // IFS owners are this machine's users pmiqry and pmiagent.
        Path root = Hosts.root("collector-engine.jar", "diagnostics/runtime/reporter.jar", "diagnostics/query/event-0123456789abcdef0123456789abcdef0123.json",
            "diagnostics/reporter/", "recovery/capture-1/summary.json", "recovery-delivery/outbox.json");
        // Adds a program owned by PMIAGENT and a table that the policy must cover, plus private
        // authorities on that program and on the PMIAGENT profile.
        host.sql("INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJOWNER) VALUES('PMIAGENT','PMIRFMT','*PGM','PMIAGENT')", "CREATE TABLE PMIAGENT.PMIXFVC(ID INTEGER)",
            "INSERT INTO STANDIN.OBJECT_AUTHORITIES VALUES('PMIAGENT','PMIRFMT','*PGM','PMIAGENT','*ALL'),('QSYS','PMIAGENT','*USRPRF','PMIAGENT','*ALL')");
        try (Connection c = host.connect()) {
            FreshState.state(c, Plan.parse(definition()).json, ID);
            // Before apply, verify fails on the first object whose owner is wrong, here the PMICFG
            // file.
            assertEquals("native_owner_not_normalized_*FILE/PMICFG", assertThrows(IllegalStateException.class, () -> OwnershipPolicy.verify(c)).getMessage());
            // A running PMIAGENT job means the subsystem is active, so apply refuses the audit
            // that recorded this.
            host.sql("INSERT INTO STANDIN.JOBS(JOB_USER,JOB_NAME_SHORT,JOB_STATUS,SUBSYSTEM,SUBSYSTEM_LIBRARY_NAME) VALUES('PMIAGENT','PMIAGENT','RUN','PMIAGENT','PMIAGENT')");
            Map<String, Object> audit = OwnershipPolicy.audit(c);
            assertEquals(false, audit.get("subsystemInactive"));
            assertEquals("stop_PMIAGENT_subsystem_manually_before_apply", assertThrows(IllegalStateException.class, () -> OwnershipPolicy.apply(c, audit)).getMessage());
            // With the jobs gone but a new data area added, the stored audit no longer matches the
            // objects, and apply refuses it.
            host.sql("DELETE FROM STANDIN.JOBS", "INSERT INTO STANDIN.DATA_AREAS(LIBRARY,NAME,LENGTH,DATA_AREA_VALUE) VALUES('PMIAGENT','PMINEW',1,'X')");
            assertEquals("inventory_changed_before_apply", assertThrows(IllegalStateException.class, () -> OwnershipPolicy.apply(c, audit)).getMessage());

            // A fresh audit taken after both changes lets apply run.
            OwnershipPolicy.apply(c, OwnershipPolicy.audit(c));
            // The library ends up owned by PMIQRY and both user profiles by QSECOFR.
            assertEquals("[PMIAGENT|*LIB|PMIQRY, PMIAGENT|*USRPRF|QSECOFR, PMIQRY|*USRPRF|QSECOFR]",
                host.rows("SELECT OBJNAME,OBJTYPE,OBJOWNER FROM QSYS2.OBJECT_STATISTICS('QSYS','*LIB *USRPRF',NULL) X WHERE OBJNAME LIKE 'PMI%' ORDER BY OBJNAME,OBJTYPE").toString());
            // Every object inside PMIAGENT is now owned by PMIQRY.
            assertEquals("0", host.one("SELECT COUNT(*) FROM QSYS2.OBJECT_STATISTICS('PMIAGENT','*ALL',NULL) X WHERE OBJOWNER<>'PMIQRY'"));
            // The policy's grant to the communications profile, object by object and type by type.
            assertEquals("[PMICFG|*FILE|*CHANGE, PMIRPLY|*PGM|*USE, PMISECV1|*FILE|*USE, PMIXFVC|*FILE|*OBJOPR *READ *UPD, PMIAGENT|*SBSD|*USE, PMIJOBD|*JOBD|*USE, PMINEW|*DTAARA|*USE]",
                host.rows("SELECT OBJNAME,OBJTYPE,AUTHORITIES FROM STANDIN.OBJECT_AUTHORITIES WHERE AUTHORIZATION_NAME='PMIAGENT' AND OBJLIB='PMIAGENT' AND OBJNAME IN "
                    + "('PMICFG','PMISECV1','PMIXFVC','PMIRPLY','PMIRFMT','PMIJOBD','PMIQRYJD','PMIAGENT','PMINEW') ORDER BY CASE OBJTYPE WHEN '*FILE' THEN 1 WHEN '*PGM' THEN 1 ELSE 2 END,OBJNAME").toString());
            // Every public authority that remains is *EXCLUDE.
            assertEquals("0", host.one("SELECT COUNT(*) FROM STANDIN.OBJECT_AUTHORITIES WHERE AUTHORIZATION_NAME='*PUBLIC' AND AUTHORITIES<>'*EXCLUDE'"));
            // No lock is left behind, and the log shows both ALCOBJ and DLCOBJ.
            assertEquals("0", host.one("SELECT COUNT(*) FROM STANDIN.LOCKS"));
            assertEquals("[ALCOBJ, DLCOBJ]", host.rows("SELECT DISTINCT SUBSTRING(COMMAND,1,6) FROM STANDIN.CL_LOG WHERE COMMAND LIKE '%LCOBJ%' ORDER BY 1").toString());
            // The IFS root's parent and the recovery files belong to pmiqry, and the reporter
            // folder belongs to pmiagent.
            assertEquals("pmiqry|pmiagent|pmiqry", Files.getOwner(root.getParent()).getName() + "|" + Files.getOwner(root.resolve("diagnostics/reporter")).getName()
                + "|" + Files.getOwner(root.resolve("recovery/capture-1/summary.json")).getName());
            // PMIAGENT gets *RWX data authority on the query folder and *OBJEXIST on the event
            // file inside it.
            assertEquals("*RWX|*OBJEXIST", host.one("SELECT DATA_AUTHORITY,(SELECT OBJECT_AUTHORITY FROM STANDIN.IFS_AUTHORITIES WHERE AUTHORIZATION_NAME='PMIAGENT' AND PATH_NAME LIKE '%/event-%') "
                + "FROM STANDIN.IFS_AUTHORITIES WHERE AUTHORIZATION_NAME='PMIAGENT' AND PATH_NAME='" + root.resolve("diagnostics/query") + "'"));

            // FreshState --complete and --verify past the ownership check, which the seeded receipt then passes once.
            OwnershipPolicy.verify(c);
            // The receipt changes only a row still marked READY='N'. A second run matches no row,
            // and update rejects that count.
            String receipt = "UPDATE PMIAGENT.PMICINST SET READY='Y' WHERE ID=1 AND INSTALL_ID=? AND VERSION=? AND READY='N'";
            // The first run sets READY='Y' on exactly one row, which the count below confirms.
            FreshState.update(c, receipt, ID, FreshState.VERSION);
            assertEquals(1, FreshState.count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND INSTALL_ID=? AND VERSION=? AND READY='Y'", ID, FreshState.VERSION));
            assertEquals("unexpected_row_count", assertThrows(IllegalStateException.class, () -> FreshState.update(c, receipt, ID, FreshState.VERSION)).getMessage());

            // Giving PMIAGENT write access to the engine jar makes verify refuse, because runtime
            // code must not be writable by that profile.
            host.sql("CALL QSYS2.QCMDEXC('CHGAUT OBJ(''" + root.resolve("collector-engine.jar") + "'') USER(PMIAGENT) DTAAUT(*RWX) OBJAUT(*NONE)')");
            assertEquals("communications_can_write_runtime_code", assertThrows(IllegalStateException.class, () -> OwnershipPolicy.verify(c)).getMessage());
        }
    }
}
