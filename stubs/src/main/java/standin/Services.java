/*
 * Stand-in host: the IBM i table functions and procedures that the collector calls (QSYS2 and
 * SYSTOOLS), each computed from the stand-in host's own tables in schema STANDIN.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import org.h2.tools.SimpleResultSet;

public final class Services {
    private Services() { }

    /** QSYS2.ACTIVE_JOB_INFO: the host's jobs, by a list of subsystems and a (generic*) job name. */
    public static ResultSet activeJobInfo(Connection c, String subsystems, String jobName, String detailed) throws SQLException {
        PreparedStatement p = c.prepareStatement("SELECT JOB_NAME,JOB_NAME_SHORT,JOB_USER,JOB_NUMBER,JOB_TYPE,JOB_STATUS,"
                + "SUBSYSTEM,SUBSYSTEM_LIBRARY_NAME,FUNCTION_TYPE,FUNCTION,JOB_ENTERED_SYSTEM_TIME FROM STANDIN.JOBS "
                + "WHERE (CAST(? AS VARCHAR(300)) IS NULL OR POSITION(','||SUBSYSTEM||',' IN ','||REPLACE(CAST(? AS VARCHAR(300)),' ','')||',')>0) "
                + "AND (CAST(? AS VARCHAR(10)) IS NULL OR ? IN ('*ALL','*SBS') OR JOB_NAME_SHORT LIKE REPLACE(?,'*','%')) ORDER BY JOB_NAME");
        p.setString(1, subsystems); p.setString(2, subsystems);
        p.setString(3, jobName); p.setString(4, jobName); p.setString(5, jobName);
        return p.executeQuery();
    }

    /**
     * QSYS2.IFS_OBJECT_STATISTICS: the stand-in's IFS is this machine's file system at the same
     * paths. Lists the start path and, with SUBTREE_DIRECTORIES NO, what the directory holds.
     */
    public static ResultSet ifsObjectStatistics(Connection c, String start, String subtree, String types, String omit,
            String ignoreErrors) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        out.addColumn("PATH_NAME", Types.VARCHAR, 5000, 0);
        out.addColumn("OBJECT_TYPE", Types.VARCHAR, 10, 0);
        out.addColumn("DATA_SIZE", Types.BIGINT, 19, 0);
        out.addColumn("OBJECT_OWNER", Types.VARCHAR, 10, 0);
        out.addColumn("DATA_CHANGE_TIMESTAMP", Types.TIMESTAMP, 26, 6);
        if (start == null || c.getMetaData().getURL().startsWith("jdbc:columnlist:")) return out;
        Path root = Paths.get(start);
        List<Path> paths = new ArrayList<>();
        try {
            paths.add(root);
            if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> items = "NO".equalsIgnoreCase(subtree) ? Files.list(root) : Files.walk(root)) {
                    items.filter(p -> !p.equals(root)).sorted().forEach(paths::add);
                }
            }
        } catch (IOException e) {
            if (!"YES".equalsIgnoreCase(ignoreErrors)) throw new SQLException("CPFA0A9 Object not found. " + start, "42704", -204);
        }
        for (Path p : paths) {
            try {
                BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                String type = a.isSymbolicLink() ? "*SYMLNK" : a.isDirectory() ? "*DIR" : a.isRegularFile() ? "*STMF" : "*CHRSF";
                if (types != null && !types.trim().isEmpty() && !(" " + types.trim() + " ").contains(" " + type + " ")) continue;
                out.addRow(p.toString(), type, a.isRegularFile() ? a.size() : 0L,
                        Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).getName().toUpperCase(Locale.ROOT),
                        new Timestamp(a.lastModifiedTime().toMillis()));
            } catch (IOException e) {
                if (!"YES".equalsIgnoreCase(ignoreErrors)) throw new SQLException("CPFA09C Not authorized to object. " + p, "42501", -551);
            }
        }
        return out;
    }

    /**
     * QSYS2.IFS_OBJECT_PRIVILEGES: the owner, *PUBLIC and each user with a private authority on one
     * IFS object. What CHGAUT and CHGOWN set is kept by the host; otherwise the owner and *PUBLIC
     * follow the file's own owner and mode bits.
     */
    public static ResultSet ifsObjectPrivileges(Connection c, String path) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        for (String column : new String[]{"PATH_NAME", "AUTHORIZATION_NAME", "OWNER", "DATA_AUTHORITY", "OBJECT_OPERATIONAL",
                "OBJECT_MANAGEMENT", "OBJECT_EXISTENCE", "OBJECT_ALTER", "OBJECT_REFERENCE"})
            out.addColumn(column, Types.VARCHAR, 5000, 0);
        if (path == null || c.getMetaData().getURL().startsWith("jdbc:columnlist:")) return out;
        Path p = Paths.get(path);
        String owner;
        Set<PosixFilePermission> mode;
        try {
            owner = Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).getName().toUpperCase(Locale.ROOT);
            mode = Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) { throw new SQLException("CPFA0A9 Object not found. " + path, "42704", -204); }
        Map<String, String[]> users = new LinkedHashMap<>();
        try (PreparedStatement q = c.prepareStatement("SELECT OWNER FROM STANDIN.IFS_OWNERS WHERE PATH_NAME=?")) {
            q.setString(1, path);
            try (ResultSet r = q.executeQuery()) { if (r.next()) owner = r.getString(1); }
        }
        users.put(owner, new String[]{bits(mode, "OWNER"), "*ALL"});
        users.put("*PUBLIC", new String[]{bits(mode, "OTHERS"), "*NONE"});
        try (PreparedStatement q = c.prepareStatement("SELECT AUTHORIZATION_NAME,DATA_AUTHORITY,OBJECT_AUTHORITY FROM STANDIN.IFS_AUTHORITIES WHERE PATH_NAME=? ORDER BY AUTHORIZATION_NAME")) {
            q.setString(1, path);
            try (ResultSet r = q.executeQuery()) { while (r.next()) users.put(r.getString(1), new String[]{r.getString(2), r.getString(3)}); }
        }
        for (Map.Entry<String, String[]> e : users.entrySet()) {
            String objects = e.getValue()[1];
            out.addRow(path, e.getKey(), owner, e.getValue()[0], e.getValue()[0].equals("*EXCLUDE") ? "NO" : "YES",
                    has(objects, "*OBJMGT"), has(objects, "*OBJEXIST"), has(objects, "*OBJALTER"), has(objects, "*OBJREF"));
        }
        return out;
    }

    static String has(String objects, String authority) { return objects.equals("*ALL") || objects.contains(authority) ? "YES" : "NO"; }

    /** The POSIX bits of one class as an IFS data authority: *RWX, *RX, *R, ... or *EXCLUDE. */
    static String bits(Set<PosixFilePermission> mode, String who) {
        String value = (mode.contains(PosixFilePermission.valueOf(who + "_READ")) ? "R" : "")
                + (mode.contains(PosixFilePermission.valueOf(who + "_WRITE")) ? "W" : "")
                + (mode.contains(PosixFilePermission.valueOf(who + "_EXECUTE")) ? "X" : "");
        return value.isEmpty() ? "*EXCLUDE" : "*" + value;
    }
}
