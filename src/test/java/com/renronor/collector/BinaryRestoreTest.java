package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fresh install, part 2. The release's save-file images stay pinned, so each mode runs from behind
 * its asset check on images of this machine, which the stand-in keeps as foreign save files.
 */
class BinaryRestoreTest {
    @TempDir Path dir;

    /** An installer whose image holds foreign save files and a qualified fixture receipt. */
    Path installer() throws Exception {
        // The image directory is created first, and its parent becomes the installer root that
        // every mode receives.
        Path root = Files.createDirectories(dir.resolve("renronor-ibmi-client/image")).getParent();
        // The text in these three files cannot match the release checksums, so the asset check
        // stops at PMICODE, the first name in this list.
        for (String name : new String[]{"PMICODE", "PMIIFS", "PMIPRF"}) Files.writeString(root.resolve("image/" + name + ".savf"), "not the release's image");
        // PMIFIX is 528 zero bytes, and the receipt below records that size and the file's own
        // SHA-256, so the fixture receipt agrees with the file.
        Files.write(root.resolve("image/PMIFIX.savf"), new byte[528]);
        Files.writeString(root.resolve("image/fixture-receipt.json"), "{\"version\":\"13.31.112\",\"phase\":\"REPLY_FIXTURES_SAVED_RESTORED_AND_TESTED\","
            + "\"nativeRestoreAndReplyTests\":\"PASSED\",\"compileUser\":\"PMIQRY\",\"library\":\"PMIT0A1B2C\",\"bytes\":528,"
            + "\"sha256\":\"" + FreshExtensions.hash(root.resolve("image/PMIFIX.savf")) + "\"}");
        Files.writeString(root.resolve("definition-v7.json"), FreshInstallTest.definition());
        Files.createDirectories(root.resolve("native"));
        Files.writeString(root.resolve("native/PMIRPLY.SQLRPGLE"), "     D PMIRPLY         PI\n");
        Files.writeString(root.resolve("native/PMIRTST.RPGLE"), "     D PMIRTST         PI\n");
        return root;
    }

    /** Profiles as --restore-code leaves them, library PMIAGENT with the reply tables, unregistered. */
    Hosts restored() throws Exception {
        // PMIAGENT gets no special authorities and PMIQRY gets the listed ones.
        Hosts host = new Hosts(dir.resolve("host")).user("PMIAGENT", "").user("PMIQRY", "*ALLOBJ *SECADM *AUDIT *IOSYSCFG *JOBCTL");
        host.sql("UPDATE STANDIN.USERS SET NO_PASSWORD_INDICATOR='YES'", "CREATE SCHEMA PMIAGENT",
            "INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJATTRIBUTE,OBJOWNER) VALUES('PMIAGENT','PMIRPGSRC','*FILE','PF','PMIQRY')");
        host.script("/com/renronor/collector/pmiagent.sql");
        // The config row has no LPAR_ID, so the host stays unregistered.
        host.sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,AGENT_VERSION) VALUES(1,'0.13.26')");
        return host;
    }

    @Test
    void theImagesStayPinnedAndTheCodeRestoreStopsAtTheForeignSaveFiles() throws Exception {
        Path root = installer();
        // The asset check runs in a child JVM as PMIAGENT, exits 3 and writes its stop reason to
        // standard error.
        Child assets = Child.run(new Hosts(dir.resolve("host")).properties("PMIAGENT"), "com.renronor.collector.BinaryRestore", "--assets", root.toString());
        assertEquals(3, assets.status);
        assertTrue(assets.err.contains("PMI_BINARY_ASSETS_STOP:IllegalStateException:save_file_checksum_PMICODE"), assets.err);

        // The installer runs as the security officer, on a host with neither product profile.
        Hosts host = new Hosts(dir.resolve("host"));
        // OwnershipPolicy.ROOT is removed after Hosts.root(). The runtime test shows that while it
        // exists, the runtime mode refuses with runtime_restore_target_exists.
        Hosts.root();
        Files.delete(OwnershipPolicy.ROOT);
        System.setProperty("pmi.standin.user", "QSECOFR");
        try (Connection c = host.connect()) {
            // The stand-in lists nothing of a save file filled from a foreign image.
            assertEquals("save_inventory_differs_PMIFIX", assertThrows(IllegalStateException.class, () -> BinaryRestore.code(c, root)).getMessage());
            // The command name is the text before the first space. Three save files are created
            // and filled before the PMIFIX inventory check throws.
            assertEquals("[CRTSAVF, CPYFRMSTMF, CRTSAVF, CPYFRMSTMF, CRTSAVF, CPYFRMSTMF]",
                host.rows("SELECT SUBSTRING(COMMAND,1,LOCATE(' ',COMMAND)-1) FROM STANDIN.CL_LOG WHERE OUTCOME='COMPLETED' ORDER BY SEQ").toString());
            // The failed run wrote no receipt. A receipt placed by hand makes the next call refuse
            // as a partial restore instead of restoring again.
            assertTrue(Files.notExists(root.resolve("binary-restore-receipt.json")));
            Files.writeString(root.resolve("binary-restore-receipt.json"), "{}");
            assertEquals("partial_restore_requires_review_no_blind_retry", assertThrows(IllegalStateException.class, () -> BinaryRestore.code(c, root)).getMessage());
            // With the receipt still present, an existing PMIAGENT library is reported instead, so
            // the existing-object check runs before the receipt check.
            host.sql("CREATE SCHEMA PMIAGENT");
            assertEquals("existing_object_refused_*LIB_PMIAGENT", assertThrows(IllegalStateException.class, () -> BinaryRestore.code(c, root)).getMessage());
        } finally {
            System.clearProperty("pmi.standin.user");
        }
    }

    @Test
    void theRuntimeRestoreWritesItsReceiptBeforeTheRestore() throws Exception {
        Path root = installer();
        Hosts host = restored();
        Hosts.root();
        try (Connection c = host.connect()) {
            // OwnershipPolicy.ROOT still exists here, so runtime refuses before it restores
            // anything.
            assertEquals("runtime_restore_target_exists", assertThrows(IllegalStateException.class, () -> BinaryRestore.runtime(c, root)).getMessage());
            Files.delete(OwnershipPolicy.ROOT);
            // Once that file is gone the restore itself fails with CPF3782, but the receipt
            // already records the authority-restore phase, so it was written before the restore
            // command ran.
            SQLException restore = assertThrows(SQLException.class, () -> BinaryRestore.runtime(c, root));
            assertTrue(restore.getMessage().startsWith("CPF3782"), restore.getMessage());
            assertTrue(Files.readString(root.resolve("binary-restore-receipt.json")).contains("\"phase\":\"RESTORING_RUNTIME_PRIVATE_AUTHORITIES\""));
        }
    }

    @Test
    void theReplyAcceptanceRunsUpToTheFixtureProgramAndLeavesNothingBehind() throws Exception {
        Path root = installer();
        Hosts host = restored();
        try (Connection c = host.connect()) {
            FreshExtensions.seed(c);
            // Acceptance gets as far as calling the fixture program, and at that point QTEMP still
            // holds its two message queues.
            SQLException fixture = assertThrows(SQLException.class, () -> BinaryRestore.acceptance(c, root));
            assertTrue(fixture.getMessage().contains("PMIAGENT/PMIBTRPL") && fixture.getMessage().contains("was not run"), fixture.getMessage());
            assertEquals("[PMIRRPLY|*MSGQ, PMIRTEST|*MSGQ]", host.rows("SELECT OBJNAME,OBJTYPE FROM STANDIN.OBJECTS WHERE OBJLIB='QTEMP' ORDER BY OBJNAME").toString());

            // --reply-test compiles its own copies, and removes them and its queues, tables and procedures when the call stops.
            SQLException owned = assertThrows(SQLException.class, () -> FreshExtensions.replyTest(c, root));
            assertTrue(owned.getMessage().contains("was not run"), owned.getMessage());
            // replyTest logs two compiles and then removes two queues and two programs.
            assertEquals("[CRTSQLRPGI, CRTBNDRPG, DLTMSGQ, DLTMSGQ, DLTPGM, DLTPGM]", host.rows("SELECT SUBSTRING(COMMAND,1,LOCATE(' ',COMMAND)-1) FROM STANDIN.CL_LOG "
                + "WHERE OUTCOME='COMPLETED' AND (COMMAND LIKE 'CRT%RPG%' OR COMMAND LIKE 'DLT%') ORDER BY SEQ").toString());
            // No programs, queues or PMIC/PMIL tables are left in PMIAGENT, and PMIRCFG stays
            // disabled.
            assertEquals("0|0|N", host.one("SELECT (SELECT COUNT(*) FROM STANDIN.OBJECTS WHERE OBJLIB='PMIAGENT' AND OBJTYPE IN ('*PGM','*MSGQ')),"
                + "(SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PMIAGENT' AND (TABLE_NAME LIKE 'PMIC_____' OR TABLE_NAME LIKE 'PMIL_____')),"
                + "(SELECT ENABLED FROM PMIAGENT.PMIRCFG)"));
        }
        // Once the connection is closed, QTEMP holds nothing.
        assertEquals("0", host.one("SELECT COUNT(*) FROM STANDIN.OBJECTS WHERE OBJLIB='QTEMP'"));
    }
}
