/*
 * Stand-in host: the IBM i table functions and procedures that the collector calls (QSYS2 and
 * SYSTOOLS), each computed from the stand-in host's own tables in schema STANDIN.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.h2.tools.SimpleResultSet;

public final class Services {
    private Services() { }

    /** QSYS2.ACTIVE_JOB_INFO: the host's jobs, by a list of subsystems and a (generic*) job name. */
    public static ResultSet activeJobInfo(Connection c, String subsystems, String jobName, String detailed) throws SQLException {
        // The detailed argument is never bound, so every call returns the same eleven columns
        // whatever detail level the real ACTIVE_JOB_INFO would be asked for. A job name of *ALL or
        // *SBS lets every job through.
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
        // Only five columns are built here, while the real IFS_OBJECT_STATISTICS returns many
        // more. The omit argument is never read, so paths that the real service would leave out
        // through its omit list are still listed.
        SimpleResultSet out = new SimpleResultSet();
        out.addColumn("PATH_NAME", Types.VARCHAR, 5000, 0);
        out.addColumn("OBJECT_TYPE", Types.VARCHAR, 10, 0);
        out.addColumn("DATA_SIZE", Types.BIGINT, 19, 0);
        out.addColumn("OBJECT_OWNER", Types.VARCHAR, 10, 0);
        out.addColumn("DATA_CHANGE_TIMESTAMP", Types.TIMESTAMP, 26, 6);
        // When the connection's URL starts with jdbc:columnlist:, the stub returns the column
        // layout with no rows and never touches the file system.
        if (start == null || c.getMetaData().getURL().startsWith("jdbc:columnlist:")) return out;
        String base = ifsRoot(c);
        Path root = Paths.get(base + (start.equals("/") && !base.isEmpty() ? "" : start));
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
                String name = p.toString().substring(base.length());
                out.addRow(name.isEmpty() ? "/" : name, type, a.isRegularFile() ? a.size() : 0L,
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

    static final String SYSTEM_SCHEMAS = "('INFORMATION_SCHEMA','STANDIN','PUBLIC','QSYS2','SYSIBM','SYSIBMADM','SYSTOOLS','QTEMP')";

    /**
     * QSYS2.OBJECT_STATISTICS: the host's objects. Libraries are the database's schemas (objects of
     * QSYS), files its tables, data areas and save files the host's own; STANDIN.OBJECTS holds
     * every other object, and what it says of an object (save history, sizes) wins.
     */
    public static ResultSet objectStatistics(Connection c, String library, String types, String name) throws SQLException {
        String all = "SELECT 'QSYS' AS OBJLIB,SCHEMA_NAME AS OBJNAME,'*LIB' AS OBJTYPE,'PROD' AS OBJATTRIBUTE,CAST(NULL AS TIMESTAMP) AS CREATED FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN " + SYSTEM_SCHEMAS
                + " UNION ALL SELECT TABLE_SCHEMA,TABLE_NAME,'*FILE',CASE WHEN TABLE_TYPE='VIEW' THEN 'LF' ELSE 'PF' END,CAST(NULL AS TIMESTAMP) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN " + SYSTEM_SCHEMAS
                + " UNION ALL SELECT LIBRARY,NAME,'*DTAARA','',CAST(NULL AS TIMESTAMP) FROM STANDIN.DATA_AREAS"
                + " UNION ALL SELECT SAVE_FILE_LIBRARY,SAVE_FILE,'*FILE','SAVF',CAST(NULL AS TIMESTAMP) FROM STANDIN.SAVE_FILES"
                + " UNION ALL SELECT 'QSYS',AUTHORIZATION_NAME,'*USRPRF','',CAST(NULL AS TIMESTAMP) FROM STANDIN.USERS"
                + " UNION ALL SELECT SUBSYSTEM_DESCRIPTION_LIBRARY,SUBSYSTEM_DESCRIPTION,'*SBSD','',CAST(NULL AS TIMESTAMP) FROM STANDIN.SUBSYSTEMS";
        PreparedStatement p = c.prepareStatement("WITH A AS (" + all + "), K AS (SELECT OBJLIB,OBJNAME,OBJTYPE FROM A UNION "
                + "SELECT OBJLIB,OBJNAME,OBJTYPE FROM STANDIN.OBJECTS) SELECT K.OBJNAME,K.OBJTYPE,COALESCE(O.OBJOWNER,'QSECOFR') AS OBJOWNER,"
                + "COALESCE(O.OBJDEFINER,'QSECOFR') AS OBJDEFINER,COALESCE(O.OBJATTRIBUTE,A.OBJATTRIBUTE) AS OBJATTRIBUTE,K.OBJLIB,"
                + "COALESCE(O.OBJSIZE,0) AS OBJSIZE,COALESCE(O.OBJCREATED,A.CREATED,(SELECT IPL_AT FROM STANDIN.SYSTEM)) AS OBJCREATED,"
                + "COALESCE(O.CHANGE_TIMESTAMP,O.OBJCREATED,A.CREATED,(SELECT IPL_AT FROM STANDIN.SYSTEM)) AS CHANGE_TIMESTAMP,"
                + "O.SAVE_TIMESTAMP,O.RESTORE_TIMESTAMP,O.SAVE_COMMAND,O.LAST_SAVE_SIZE,COALESCE(O.IASP_NUMBER,0) AS IASP_NUMBER,"
                + "COALESCE(O.OBJTEXT,'') AS OBJTEXT FROM K LEFT JOIN A ON A.OBJLIB=K.OBJLIB AND A.OBJNAME=K.OBJNAME AND A.OBJTYPE=K.OBJTYPE "
                + "LEFT JOIN STANDIN.OBJECTS O ON O.OBJLIB=K.OBJLIB AND O.OBJNAME=K.OBJNAME AND O.OBJTYPE=K.OBJTYPE "
                + "WHERE (CAST(? AS VARCHAR(10))='*ALL' OR K.OBJLIB=? OR ?='*ALLUSR' AND (K.OBJTYPE='*LIB' AND K.OBJLIB='QSYS' "
                + "AND (K.OBJNAME NOT LIKE 'Q%' OR K.OBJNAME IN ('QGPL','QUSRSYS')) OR K.OBJTYPE<>'*LIB' AND (K.OBJLIB NOT LIKE 'Q%' OR K.OBJLIB IN ('QGPL','QUSRSYS')))) "
                + "AND (CAST(? AS VARCHAR(200))='*ALL' OR POSITION(' '||K.OBJTYPE||' ' IN ' '||REPLACE(?,',',' ')||' ')>0) "
                + "AND (CAST(? AS VARCHAR(10)) IS NULL OR K.OBJNAME=?) ORDER BY K.OBJLIB,K.OBJNAME,K.OBJTYPE");
        p.setString(1, library); p.setString(2, library); p.setString(3, library);
        p.setString(4, types); p.setString(5, types); p.setString(6, name); p.setString(7, name);
        return p.executeQuery();
    }

    /** QSYS2.DATA_AREA_INFO: one data area of the host. */
    public static ResultSet dataAreaInfo(Connection c, String name, String library, String ignoreErrors) throws SQLException {
        // With a null library, this matches only rows stored under the literal library name
        // '*LIBL'; it does not search a library list as the real DATA_AREA_INFO does. The
        // ignoreErrors argument is never read.
        PreparedStatement p = c.prepareStatement("SELECT LIBRARY AS DATA_AREA_LIBRARY,NAME AS DATA_AREA_NAME,TYPE AS DATA_AREA_TYPE,"
                + "LENGTH,DATA_AREA_VALUE FROM STANDIN.DATA_AREAS WHERE NAME=? AND LIBRARY=COALESCE(?,'*LIBL')");
        p.setString(1, name); p.setString(2, library);
        return p.executeQuery();
    }

    /** QSYS2.HISTORY_LOG_INFO: the host's history log between two times. */
    public static ResultSet historyLogInfo(Connection c, Timestamp start, Timestamp end) throws SQLException {
        PreparedStatement p = c.prepareStatement("SELECT MESSAGE_ID,MESSAGE_TIMESTAMP,FROM_USER,FROM_JOB,MESSAGE_TYPE,SEVERITY,"
                + "MESSAGE_TEXT,MESSAGE_LIBRARY,MESSAGE_FILE,MESSAGE_TOKENS FROM STANDIN.HISTORY_LOG "
                + "WHERE MESSAGE_TIMESTAMP>=COALESCE(?,TIMESTAMP '0001-01-01 00:00:00') AND MESSAGE_TIMESTAMP<=COALESCE(?,LOCALTIMESTAMP) ORDER BY MESSAGE_TIMESTAMP,SEQ");
        p.setTimestamp(1, start); p.setTimestamp(2, end);
        return p.executeQuery();
    }

    /** QSYS2.SAVE_FILE_OBJECTS: what one save file of the host holds, as its save recorded it. */
    public static ResultSet saveFileObjects(Connection c, String file, String library, String nameFilter, String typeFilter,
            String detailed, String ignoreErrors) throws SQLException {
        // The ignoreErrors argument is never consulted, so a missing save file or one not recorded
        // as SAVED always raises an SQLException here.
        if (file != null && !c.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            try (PreparedStatement q = c.prepareStatement("SELECT CONTENTS FROM STANDIN.SAVE_FILES WHERE SAVE_FILE=? AND SAVE_FILE_LIBRARY=?")) {
                q.setString(1, file); q.setString(2, library);
                try (ResultSet r = q.executeQuery()) {
                    if (!r.next()) throw new SQLException("CPF9812 File " + file + " in library " + library + " not found.", "42704", -204);
                    if (!"SAVED".equals(r.getString(1)))
                        throw new SQLException("CPF3782 File " + file + " in " + library + " not a save file the stand-in can read: " + r.getString(1), "38501", -443);
                }
            }
        }
        PreparedStatement p = c.prepareStatement("SELECT O.LIBRARY_NAME,O.OBJECT_NAME,O.OBJECT_TYPE,O.OBJECT_ATTRIBUTE,O.MEMBER_NAME,"
                + "O.OBJECT_SIZE,O.DATA_SAVED,F.SAVE_TIMESTAMP,0 AS IASP_NUMBER FROM STANDIN.SAVE_FILE_OBJECTS O JOIN STANDIN.SAVE_FILES F "
                + "ON F.SAVE_FILE=O.SAVE_FILE AND F.SAVE_FILE_LIBRARY=O.SAVE_FILE_LIBRARY WHERE O.SAVE_FILE=? AND O.SAVE_FILE_LIBRARY=? "
                + "AND (COALESCE(?,'*ALL')='*ALL' OR O.OBJECT_NAME=?) AND (COALESCE(?,'*ALL')='*ALL' OR O.OBJECT_TYPE=?) "
                + "AND (O.MEMBER_NAME IS NULL OR COALESCE(?,'NONE')='FILE') ORDER BY O.LIBRARY_NAME,O.OBJECT_NAME,O.OBJECT_TYPE,O.MEMBER_NAME");
        p.setString(1, file); p.setString(2, library); p.setString(3, nameFilter); p.setString(4, nameFilter);
        p.setString(5, typeFilter); p.setString(6, typeFilter); p.setString(7, detailed);
        return p.executeQuery();
    }

    /** Where the stand-in's IFS walk starts: "" for this machine's own root, or a folder a try names (STANDIN.SYSTEM.IFS_ROOT). */
    static String ifsRoot(Connection c) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT IFS_ROOT FROM STANDIN.SYSTEM"); ResultSet r = p.executeQuery()) {
            String root = r.next() && r.getString(1) != null ? r.getString(1) : "/";
            return root.equals("/") ? "" : root.replaceAll("/+$", "");
        }
    }

    /**
     * SYSTOOLS.HTTPPOSTCLOB: posts the body for real, to the address that the host's route for the
     * URL's origin names (STANDIN.HTTP_ROUTES), never to the origin itself. A failure comes back as
     * the host reports it: SQLSTATE 38000, SQL4302, and the HTTP response code.
     */
    public static String httpPostClob(Connection c, String url, String headers, String body) throws SQLException {
        String origin = url.replaceFirst("^(https?://[^/]+).*$", "$1"), target;
        try (PreparedStatement p = c.prepareStatement("SELECT TARGET FROM STANDIN.HTTP_ROUTES WHERE ORIGIN=?")) {
            p.setString(1, origin);
            try (ResultSet r = p.executeQuery()) { target = r.next() ? r.getString(1) : null; }
        }
        if (target == null) throw transport("java.net.UnknownHostException: " + origin.replaceFirst("^https?://", "") + " (no route on the stand-in)");
        try {
            // The post goes to the routed target with the URL's path appended, never to the host
            // named in the URL. Connect and read timeouts of 10 and 60 seconds are set by the stub
            // itself.
            HttpURLConnection http = (HttpURLConnection) new URL(target + url.substring(origin.length())).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout(10_000);
            http.setReadTimeout(60_000);
            Matcher h = Pattern.compile("<header name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(headers == null ? "" : headers);
            while (h.find()) http.setRequestProperty(h.group(1), h.group(2));
            try (OutputStream out = http.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            int code = http.getResponseCode();
            if (code / 100 != 2) throw transport("java.io.IOException: Server returned HTTP response code: " + code + " for URL: " + url);
            try (InputStream in = http.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        } catch (IOException e) {
            throw transport(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    static SQLException transport(String cause) {
        return new SQLException("SQL4302 Java stored procedure or user-defined function HTTPPOSTCLOB aborted with an exception " + cause, "38000", -4302);
    }

    /** QSYS2.JOBLOG_INFO: the messages of one job's log (STANDIN.JOB_LOG); '*' is the calling job. */
    public static ResultSet joblogInfo(Connection c, String job) throws SQLException {
        PreparedStatement p = c.prepareStatement("SELECT ORDINAL_POSITION,MESSAGE_ID,MESSAGE_TYPE,SEVERITY,MESSAGE_TIMESTAMP,"
                + "MESSAGE_TEXT FROM STANDIN.JOB_LOG WHERE JOB_NAME=CASE WHEN ?='*' THEN @PMI_JOB ELSE ? END ORDER BY ORDINAL_POSITION");
        p.setString(1, job); p.setString(2, job);
        return p.executeQuery();
    }
}
