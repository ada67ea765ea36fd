/*
 * Drives DailyRecovery.tick with a clock, a gate flag, a capture function and an acknowledger that
 * the test fields control, then loads the saved checkpoint to check its phase, sequence and
 * capture id. Each test starts from the checkpoint that registered() saves with sequence 4. The
 * first capture of a day therefore moves it to 5, and the next day's capture moves it to 6. The
 * capture lambda records every id it is asked for and then throws the failure field when that
 * field is set. The acknowledger returns null until acknowledge is set.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which phase follows which, when a capture may start, and what an ack does. */
class DailyRecoveryTest {
    /**
     * A new directory for each test, so the checkpoint file saved by registered() never carries
     * over to another test.
     */
    @TempDir Path root;
    /**
     * The clock that tick reads; the first test moves it with plusDays to reach the next day's
     * capture.
     */
    LocalDateTime now = LocalDateTime.of(2026, 12, 17, 3, 0);
    boolean open = true;
    List<String> captured = new ArrayList<>();
    /**
     * When this is non-null, the capture lambda adds the id first and then throws, so a failed
     * capture still counts in captured.
     */
    Exception failure;
    boolean acknowledge;
    /**
     * Null makes the ack repeat the digest tick offered; any other value is sent back in its
     * place.
     */
    String ackDigest;

    @BeforeEach
    void registered() throws Exception {
        // The owner set here must match the owner passed to tick and load. Loading with another
        // owner fails with registration_changed_requires_review.
        DailyRecovery.State s = new DailyRecovery.State();
        s.owner = "owner";
        s.generation = "7f1c3a2e-9b4d-4c1e-8f00-123456789abc";
        s.sequence = 4;
        DailyRecovery.save(root.resolve("private-daily.bin"), s);
    }

    String tick() throws Exception {
        // An Ack(true, id, digest) is built only while acknowledge is true; before that the
        // acknowledger answers null.
        return DailyRecovery.tick(root, "owner", () -> now, () -> open,
                id -> { captured.add(id); if (failure != null) throw failure; return ("summary of " + id).getBytes(StandardCharsets.UTF_8); },
                (id, digest, bytes) -> acknowledge ? new DailyRecovery.Ack(true, id, ackDigest == null ? digest : ackDigest) : null);
    }

    DailyRecovery.State state() throws Exception { return DailyRecovery.load(root.resolve("private-daily.bin"), "owner"); }

    @Test
    void oneCaptureADayStartsWhenTheGateAllowsItAndEndsWithItsAck() throws Exception {
        // With the gate closed, tick reports WAITING_FOR_GATE and never calls the capture
        // function.
        open = false;
        assertEquals("WAITING_FOR_GATE", tick());
        assertEquals(0, captured.size());
        open = true;
        assertEquals("PENDING", tick());
        DailyRecovery.State pending = state();
        assertEquals(DailyRecovery.Phase.PENDING, pending.phase);
        // The saved sequence was 4, so opening the gate starts capture number 5 and stores its id.
        assertEquals(5, pending.sequence);
        assertEquals(captured.get(0), pending.id);
        acknowledge = true;
        assertEquals("DELIVERED", tick());
        // The delivering tick calls the capture function again with the pending id, so captured
        // holds that same id twice.
        assertEquals(List.of(pending.id, pending.id), captured);
        assertEquals(DailyRecovery.Phase.IDLE, state().phase);
        // Once the day's capture has been delivered, further ticks on the same day stay IDLE and
        // capture nothing.
        assertEquals("IDLE", tick());
        assertEquals(2, captured.size());
        // One day later a new capture starts and is delivered in a single tick, with sequence 6
        // and a different id.
        now = now.plusDays(1);
        assertEquals("DELIVERED", tick());
        assertEquals(6, state().sequence);
        assertNotEquals(pending.id, captured.get(2));
    }

    @Test
    void aDeferredCaptureResumesTheSameIdWhileAFailureOrAForeignAckNeedsReview() throws Exception {
        // A Deferred failure leaves the checkpoint in CAPTURING rather than sending it to review.
        failure = new DailyRecovery.Deferred();
        assertEquals("DEFERRED", tick());
        assertEquals(DailyRecovery.Phase.CAPTURING, state().phase);
        failure = null;
        acknowledge = true;
        // The ack now carries this fixed digest instead of echoing the one offered. Combined with
        // the resumed capture of the deferred id, this sends the phase to REVIEW_REQUIRED.
        ackDigest = "0".repeat(64);
        assertEquals("REVIEW_REQUIRED", tick());
        assertEquals(captured.get(0), captured.get(1));
        assertEquals(DailyRecovery.Phase.REVIEW_REQUIRED, state().phase);
        // REVIEW_REQUIRED holds on later ticks, and no further capture is attempted.
        assertEquals("REVIEW_REQUIRED", tick());
        assertEquals(2, captured.size());

        // Saving a new registered checkpoint over the reviewed one lets the next tick start a
        // capture again.
        registered();
        // A plain IOException, unlike Deferred, moves the checkpoint straight to REVIEW_REQUIRED.
        failure = new IOException("capture_not_complete");
        assertEquals("REVIEW_REQUIRED", tick());
        assertEquals(DailyRecovery.Phase.REVIEW_REQUIRED, state().phase);
    }

    @Test
    void theStateIsPrivateToItsOwnerAndRefusesDamage() throws Exception {
        Path file = root.resolve("private-daily.bin");
        // DailyRecovery.save leaves the checkpoint readable and writable by its owner only.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file));
        assertEquals("registration_changed_requires_review",
                assertThrows(IOException.class, () -> DailyRecovery.load(file, "another")).getMessage());
        byte[] bytes = Files.readAllBytes(file);
        // Flipping one bit in the middle of the file is enough for load to reject it as
        // invalid_checkpoint.
        bytes[bytes.length / 2] ^= 1;
        Files.write(file, bytes);
        assertEquals("invalid_checkpoint", assertThrows(IOException.class, () -> DailyRecovery.load(file, "owner")).getMessage());
    }
}
