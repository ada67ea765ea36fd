package com.renronor.collector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.UUID;

/**
 * The daily recovery state machine of the capture worker: one capture a day, captured, queued in
 * the delivery mailbox and confirmed, with its state in private-daily.bin under the recovery root.
 */
final class DailyRecovery {
  static final String MAGIC = "PMI_DAILY_RECOVERY_1";
  static final String STATE = "private-daily.bin";

  /** IDLE waits for the next day's capture; a capture runs, is delivered, and returns to IDLE. */
  enum Phase { IDLE, CAPTURING, PENDING, REVIEW_REQUIRED }

  /**
   * owner is the registration identity the state belongs to; generation and sequence number the
   * captures for the recovery service; id is the current capture; day is the local date the last
   * capture started.
   */
  static final class State {
    String owner = "";
    String generation = "";
    long sequence;
    Phase phase = Phase.IDLE;
    String id = "";
    String day = "";
  }

  /** A capture that checkpointed part of its work and resumes at the next tick. */
  static final class Deferred extends Exception {
    Deferred() {
      super("deferred");
    }
  }

  /** The recovery service's confirmation of one capture. */
  static final class Ack {
    final boolean accepted;
    final String captureId;
    final String digest;

    Ack(boolean accepted, String captureId, String digest) {
      this.accepted = accepted;
      this.captureId = captureId;
      this.digest = digest;
    }
  }

  interface Gate {
    boolean mayStart() throws Exception;
  }

  interface Clock {
    LocalDateTime now() throws Exception;
  }

  interface Capture {
    byte[] capture(String captureId) throws Exception;
  }

  interface Sender {
    Ack send(String captureId, String digest, byte[] bytes) throws Exception;
  }

  static String digest(byte[] bytes) throws Exception {
    return RecoveryCapture.digest(bytes);
  }

  /** Layout: magic, owner, generation, sequence, phase, id, day, then the digest of all before it. */
  static void save(Path file, State s) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(body)) {
      out.writeUTF(MAGIC);
      out.writeUTF(s.owner);
      out.writeUTF(s.generation);
      out.writeLong(s.sequence);
      out.writeUTF(s.phase.name());
      out.writeUTF(s.id == null ? "" : s.id);
      out.writeUTF(s.day == null ? "" : s.day);
    }
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(all)) {
      out.write(body.toByteArray());
      out.writeUTF(digest(body.toByteArray()));
    }
    RecoveryCapture.atomic(file, all.toByteArray());
  }

  /** A damaged file is invalid_checkpoint; a state of another registration needs review. */
  static State load(Path file, String owner) throws Exception {
    if (Files.isSymbolicLink(file)
        || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
        || Files.size(file) > 4096) {
      throw new IOException("invalid_checkpoint");
    }
    byte[] bytes = Files.readAllBytes(file);
    State s = new State();
    int length;
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (!MAGIC.equals(in.readUTF())) throw new IOException("invalid_checkpoint");
      s.owner = in.readUTF();
      s.generation = in.readUTF();
      s.sequence = in.readLong();
      s.phase = Phase.valueOf(in.readUTF());
      s.id = in.readUTF();
      s.day = in.readUTF();
      length = bytes.length - in.available();
      if (!digest(Arrays.copyOf(bytes, length)).equals(in.readUTF()) || in.read() != -1) {
        throw new IOException("invalid_checkpoint");
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new IOException("invalid_checkpoint");
    }
    if (!s.owner.equals(owner)) throw new IOException("registration_changed_requires_review");
    return s;
  }

  /**
   * One step, run once a minute: a capture that a review stopped may resume through the known
   * warning patch; an idle state starts the day's capture once the gate allows it; a capture runs
   * until it completes; a completed capture is sent until the service confirms it.
   */
  static String tick(
      Path root, String owner, Clock clock, Gate gate, Capture capture, Sender sender)
      throws Exception {
    Path file = root.resolve(STATE);
    State s = load(file, owner);
    if (s.phase == Phase.REVIEW_REQUIRED) {
      RecoveryWarningPatch.resumeIfMatching(root, s);
      if (s.phase == Phase.REVIEW_REQUIRED) return "REVIEW_REQUIRED";
    }
    if (s.phase == Phase.IDLE) {
      String today = clock.now().toLocalDate().toString();
      if (today.equals(s.day)) return "IDLE";
      if (!gate.mayStart()) return "WAITING_FOR_GATE";
      s.id = UUID.randomUUID().toString();
      s.sequence++;
      s.day = today;
      s.phase = Phase.CAPTURING;
      save(file, s);
    }
    byte[] bytes;
    try {
      bytes = capture.capture(s.id);
    } catch (Deferred partial) {
      return "DEFERRED";
    } catch (Exception stopped) {
      s.phase = Phase.REVIEW_REQUIRED;
      save(file, s);
      return "REVIEW_REQUIRED";
    }
    if (s.phase == Phase.CAPTURING) {
      s.phase = Phase.PENDING;
      save(file, s);
    }
    String value = digest(bytes);
    Ack ack = sender.send(s.id, value, bytes);
    if (ack == null) return "PENDING";
    if (!ack.accepted || !s.id.equals(ack.captureId) || !value.equals(ack.digest)) {
      s.phase = Phase.REVIEW_REQUIRED;
      save(file, s);
      return "REVIEW_REQUIRED";
    }
    s.phase = Phase.IDLE;
    save(file, s);
    return "DELIVERED";
  }
}
