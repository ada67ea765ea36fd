/*
 * Walks one IFS tree breadth-first, a directory at a time, and persists its progress so a walk can
 * stop and resume. query lists one directory into a Unit, and Model.apply appends that unit's
 * subdirectories to the queue, adds its counts and advances the cursor. writeUnit and readUnit
 * keep a unit on disk under the cursor of the directory it lists. checkpoint stores the whole
 * Model and deletes the unit file that apply has just consumed, and resume rebuilds the Model from
 * it. Every file goes through atomic.
 */
package com.renronor.collector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Resumable walk of one IFS scope, one directory a unit, for the ifsRoot and ifsOpenSys stages,
 * and the private file writer behind RecoveryCapture.atomic. Only aggregates leave the walk.
 */
final class RecoveryIfsDev {
  /** Other file systems under "/", and the stages that cover them, are not walked from "/". */
  static final List<String> EXCLUDED =
      Arrays.asList(
          "/QSYS.LIB", "/QOpenSys", "/QNTC", "/QFileSvr.400", "/QOPT", "/QDLS", "/QLANSrv",
          "/QNetWare", "/QSR");
  /**
   * Model.apply throws report_limit once the queue grows past this size, which also bounds the
   * checkpoint file.
   */
  static final int DIRECTORY_LIMIT = 1_000_000;

  private RecoveryIfsDev() {}

  /** Written beside the target, forced to disk, then renamed over it: always rw-------. */
  static void atomic(Path target, byte[] bytes) throws Exception {
    // Creating the temporary file in the target's own directory keeps the move a rename within one
    // file system, which ATOMIC_MOVE needs.
    Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), "private-", ".part");
    try {
      // Permissions are set before any bytes are written, so the content never sits in a file with
      // wider access.
      Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
      Files.write(temp, bytes);
      try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
        // Forcing content and metadata to disk before the rename keeps a crash from leaving the
        // target renamed but empty or incomplete.
        channel.force(true);
      }
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary file is gone, so this removes only a leftover from a
      // failed step.
      Files.deleteIfExists(temp);
    }
  }

  /** One listed directory: its subdirectories to walk next, and what it holds. */
  static final class Unit {
    /**
     * Full path names of subdirectories; files and bytes count *STMF objects, links counts *SYMLNK
     * objects, and other counts every remaining type.
     */
    final List<String> directories = new ArrayList<>();
    long files;
    long bytes;
    long links;
    long other;
  }

  /** The walk: every directory found so far in order, the cursor of the next one, and totals. */
  static final class Model {
    final String root;
    /**
     * Index of the next directory to list; every entry before it has already been applied.
     */
    int cursor;
    final List<String> directories = new ArrayList<>();
    long files;
    long bytes;
    long links;
    long other;
    /**
     * Number of subdirectories skipped because their path is in EXCLUDED.
     */
    long excluded;

    Model(String root) {
      this.root = root;
      // The root is always entry 0, and resume rejects a checkpoint whose first entry differs from
      // its root.
      directories.add(root);
    }

    boolean pending() {
      return cursor < directories.size();
    }

    String next() {
      return directories.get(cursor);
    }

    void apply(Unit unit) throws IOException {
      for (String directory : unit.directories) {
        // The match is on the exact full path, so "/QOpenSys" is skipped when it turns up while
        // listing "/", while a walk rooted at "/QOpenSys" still runs because the root never passes
        // through apply.
        if (EXCLUDED.contains(directory)) excluded++;
        else directories.add(directory);
      }
      // The check comes after the subdirectories are appended but before the totals or cursor
      // change.
      if (directories.size() > DIRECTORY_LIMIT) throw new IOException("report_limit");
      files += unit.files;
      bytes += unit.bytes;
      links += unit.links;
      other += unit.other;
      cursor++;
    }

    String summary(String reason) {
      // The summary reports directories as the cursor, the number already listed; for example,
      // five queued and three listed gives directories 3 and coverage PARTIAL.
      return "{\"root\":\"" + root.replace("\\", "\\\\").replace("\"", "\\\"")
          + "\",\"coverage\":\"" + (pending() ? "PARTIAL" : "WALKED")
          + "\",\"directories\":" + cursor + ",\"streamFiles\":" + files + ",\"dataBytes\":" + bytes
          + ",\"symbolicLinks\":" + links + ",\"otherObjects\":" + other
          + ",\"excludedFileSystems\":" + excluded
          + (reason.isEmpty() ? "" : ",\"reason\":\"" + reason + "\"") + "}";
    }
  }

  static void store(Path file, Properties p) throws Exception {
    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      p.store(bytes, null);
      atomic(file, bytes.toByteArray());
    }
  }

  static Properties load(Path file, long maximum) throws Exception {
    // A file is refused if it is a link, not a regular file, or larger than the caller's maximum:
    // 512 MiB for the state file and 64 MiB for a unit file.
    if (Files.isSymbolicLink(file)
        || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
        || Files.size(file) > maximum) {
      throw new IOException("invalid_checkpoint");
    }
    Properties p = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      p.load(in);
    }
    return p;
  }

  /** The checkpoint holds the whole model; the unit it already applied is no longer needed. */
  static void checkpoint(Path directory, Model m) throws Exception {
    Properties p = new Properties();
    p.setProperty("root", m.root);
    p.setProperty("cursor", Integer.toString(m.cursor));
    p.setProperty("directories", Integer.toString(m.directories.size()));
    for (int i = 0; i < m.directories.size(); i++) p.setProperty("directory." + i, m.directories.get(i));
    // The values are joined in a fixed order, files, bytes, links, other, excluded, and resume
    // reads them back by position.
    p.setProperty("totals", m.files + "," + m.bytes + "," + m.links + "," + m.other + "," + m.excluded);
    store(directory.resolve("private-state.properties"), p);
    // The unit at cursor-1 is the one apply has just consumed; if the process stops before this
    // delete, the stale file stays but the later cursor no longer points to it.
    if (m.cursor > 0) Files.deleteIfExists(file(directory, m.cursor - 1));
  }

  static Model resume(Path directory) throws Exception {
    try {
      Properties p = load(directory.resolve("private-state.properties"), 512L * 1024 * 1024);
      Model m = new Model(p.getProperty("root"));
      // The constructor has already added the root, so the list is cleared and rebuilt only from
      // the checkpoint's entries.
      m.directories.clear();
      int size = Integer.parseInt(p.getProperty("directories"));
      for (int i = 0; i < size; i++) {
        String value = p.getProperty("directory." + i);
        if (value == null) throw new IOException("invalid_checkpoint");
        m.directories.add(value);
      }
      m.cursor = Integer.parseInt(p.getProperty("cursor"));
      long[] totals = Arrays.stream(p.getProperty("totals").split(",")).mapToLong(Long::parseLong).toArray();
      m.files = totals[0];
      m.bytes = totals[1];
      m.links = totals[2];
      m.other = totals[3];
      m.excluded = totals[4];
      // A cursor equal to size marks a finished walk; a list with no entries or a first entry
      // other than the root is refused.
      if (m.root == null || m.cursor < 0 || m.cursor > size || size < 1 || !m.root.equals(m.directories.get(0))) {
        throw new IOException("invalid_checkpoint");
      }
      return m;
    } catch (RuntimeException damaged) {
      throw new IOException("invalid_checkpoint");
    }
  }

  static Path file(Path directory, int cursor) {
    // Each unit file is named by the queue index of the directory it lists.
    return directory.resolve("private-unit-" + cursor + ".properties");
  }

  static void writeUnit(Path directory, int cursor, Unit unit) throws Exception {
    Properties p = new Properties();
    p.setProperty("directories", Integer.toString(unit.directories.size()));
    for (int i = 0; i < unit.directories.size(); i++) p.setProperty("directory." + i, unit.directories.get(i));
    p.setProperty("counts", unit.files + "," + unit.bytes + "," + unit.links + "," + unit.other);
    store(file(directory, cursor), p);
  }

  static Unit readUnit(Path directory, int cursor) throws Exception {
    try {
      Properties p = load(file(directory, cursor), 64L * 1024 * 1024);
      Unit unit = new Unit();
      int size = Integer.parseInt(p.getProperty("directories"));
      for (int i = 0; i < size; i++) {
        String value = p.getProperty("directory." + i);
        if (value == null) throw new IOException("invalid_checkpoint");
        unit.directories.add(value);
      }
      // A unit holds four counts; the excluded count is worked out only in Model.apply.
      long[] counts = Arrays.stream(p.getProperty("counts").split(",")).mapToLong(Long::parseLong).toArray();
      unit.files = counts[0];
      unit.bytes = counts[1];
      unit.links = counts[2];
      unit.other = counts[3];
      return unit;
    } catch (RuntimeException damaged) {
      throw new IOException("invalid_checkpoint");
    }
  }

  /** Lists one directory, not its subtree; objects it may not read are passed over. */
  static Unit query(Connection connection, String path) throws Exception {
    Unit unit = new Unit();
    try (PreparedStatement statement =
        connection.prepareStatement(
            "SELECT PATH_NAME,OBJECT_TYPE,DATA_SIZE FROM TABLE(QSYS2.IFS_OBJECT_STATISTICS("
                + "START_PATH_NAME=>?,SUBTREE_DIRECTORIES=>'NO',IGNORE_ERRORS=>'YES')) X ORDER BY PATH_NAME")) {
      // A timeout of 0 means no JDBC time limit, so listing a very large directory is not cut
      // short.
      statement.setQueryTimeout(0);
      statement.setString(1, path);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          // The trim means a padded path name still matches the start path in the check below.
          String name = result.getString(1).trim();
          // The start directory itself is skipped, so it is never counted or queued a second time.
          if (name.equals(path)) continue;
          String type = result.getString(2).trim();
          if (type.equals("*DIR")) unit.directories.add(name);
          else if (type.equals("*STMF")) {
            unit.files++;
            // For a SQL NULL size, getLong returns 0, so that file adds no bytes.
            unit.bytes += result.getLong(3);
          } else if (type.equals("*SYMLNK")) unit.links++;
          else unit.other++;
        }
      }
    }
    return unit;
  }
}
