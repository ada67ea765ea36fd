/*
 * Checks RecoveryCapture.ifs, which walks a directory tree in units, keeps a checkpoint in a state
 * directory and returns a JSON summary, and RecoveryIfsDev.Model, which folds units of directories
 * into totals. The static RecoveryCapture.backupGate is called before each unit, and a false
 * answer ends the walk with a Stop exception. gate() restores the gate and clears the
 * pmi.standin.user property after each test so neither carries into the next.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IFS walk: checkpointed and resumed, it ends where an uninterrupted walk ends. */
class RecoveryIfsDevTest {
    @TempDir Path dir;

    @AfterEach
    void gate() { RecoveryCapture.backupGate = () -> true; System.clearProperty("pmi.standin.user"); }

    /**
     * Eight directories counting the tree root, three files of 5, 3 and 1 bytes (9 in all) and one
     * link from e to a; the 8 in the expected summary shows the link is counted, not followed.
     */
    Path tree() throws Exception {
        Path tree = dir.resolve("tree");
        for (String d : new String[]{"a/b/c", "a/d", "e", "QOpenSys/x"}) Files.createDirectories(tree.resolve(d));
        Files.writeString(tree.resolve("a/one.txt"), "12345");
        Files.writeString(tree.resolve("a/b/c/two.txt"), "123");
        Files.writeString(tree.resolve("e/three.txt"), "1");
        Files.createSymbolicLink(tree.resolve("e/link"), tree.resolve("a"));
        return tree;
    }

    @Test
    void aResumedWalkGivesTheSameUnitsAsAnUninterruptedOne() throws Exception {
        Path tree = tree();
        Hosts host = new Hosts(dir.resolve("host")).user("PMIQRY", "");
        // The walk reads this property as the user it runs for, matching the profile created on
        // the host.
        System.setProperty("pmi.standin.user", "PMIQRY");
        try (Connection c = host.connect()) {
            String whole = RecoveryCapture.ifs(c, dir.resolve("whole"), tree.toString(), new RecoveryCapture.Budget(System::nanoTime, 0));
            AtomicInteger units = new AtomicInteger();
            // The gate allows three units and then refuses, cutting the walk short.
            RecoveryCapture.backupGate = () -> units.incrementAndGet() <= 3;
            RecoveryCapture.Stop stop = assertThrows(RecoveryCapture.Stop.class,
                    () -> RecoveryCapture.ifs(c, dir.resolve("cut"), tree.toString(), new RecoveryCapture.Budget(System::nanoTime, 0)));
            assertEquals("WINDOW_FINISHED", stop.getMessage());
            // The checkpoint left in cut records three finished units.
            assertEquals(3, RecoveryIfsDev.resume(dir.resolve("cut")).cursor);
            RecoveryCapture.backupGate = () -> true;
            // Resuming from the checkpoint must give the same summary text and directory list as
            // the uninterrupted walk.
            String resumed = RecoveryCapture.ifs(c, dir.resolve("cut"), tree.toString(), new RecoveryCapture.Budget(System::nanoTime, 0));
            assertEquals(whole, resumed);
            assertEquals(RecoveryIfsDev.resume(dir.resolve("whole")).directories, RecoveryIfsDev.resume(dir.resolve("cut")).directories);
            assertTrue(whole.contains("\"directories\":8,\"streamFiles\":3,\"dataBytes\":9,\"symbolicLinks\":1"), whole);
            // A checkpoint directory belongs to one scope; reusing cut for /QOpenSys is refused.
            assertEquals("scope_mismatch", assertThrows(Exception.class,
                    () -> RecoveryCapture.ifs(c, dir.resolve("cut"), "/QOpenSys", new RecoveryCapture.Budget(System::nanoTime, 0))).getMessage());
        }
    }

    @Test
    void theRootWalkLeavesOutTheOtherFileSystems() throws Exception {
        RecoveryIfsDev.Model model = new RecoveryIfsDev.Model("/");
        RecoveryIfsDev.Unit unit = new RecoveryIfsDev.Unit();
        unit.directories.add("/QOpenSys");
        unit.directories.add("/QSYS.LIB");
        unit.directories.add("/home");
        // With the model rooted at /, /QOpenSys and /QSYS.LIB are dropped and counted as excluded
        // file systems, while /home is kept after the root.
        model.apply(unit);
        assertEquals(java.util.List.of("/", "/home"), model.directories);
        assertTrue(model.summary("").contains("\"excludedFileSystems\":2"));
    }
}
