/*
 * Stand-in host: where the stand-in IBM i keeps its state. One H2 file database (MODE=DB2, served
 * to every JVM by HostServer) under pmi.standin.home holds the host's own tables
 * (schema STANDIN), its catalog and service views, and every library the program creates. A job
 * connects as the user profile that pmi.standin.user names; the profile must exist on the host.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Host {
    private Host() { }

    public static Path home() {
        return Paths.get(System.getProperty("pmi.standin.home", "target/standin")).toAbsolutePath().normalize();
    }

    /** The security officer's own connection to the stand-in's database, with no rewriting. */
    public static Connection officer() throws SQLException {
        try { Class.forName("org.h2.Driver"); } catch (ClassNotFoundException e) { throw new SQLException(e); }
        Connection c = open("QSECOFR");
        try { initialize(c); } catch (SQLException | RuntimeException e) { c.close(); throw e; }
        return c;
    }

    /** A job's connection as the user profile USER, speaking Db2 for i SQL. */
    public static Connection connect(String user) throws SQLException {
        try (Connection c = officer()) {
            try (PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM STANDIN.USERS WHERE AUTHORIZATION_NAME=?")) {
                p.setString(1, user);
                try (ResultSet r = p.executeQuery()) {
                    r.next();
                    if (r.getInt(1) != 1) throw new SQLException("User profile " + user + " not found.", "08004", -30082);
                }
            }
            try (Statement s = c.createStatement()) {
                s.execute("CREATE USER IF NOT EXISTS \"" + user.replace("\"", "") + "\" PASSWORD '' ADMIN");
            }
        }
        Connection job = open(user);
        try (PreparedStatement p = job.prepareStatement("SET @PMI_JOB=?")) {
            p.setString(1, Programs.jobNumber() + "/" + user + "/" + System.getProperty("pmi.standin.job", "QP0ZSPWP"));
            p.execute();
        }
        return (Connection) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{Connection.class}, handler(job, null, true));
    }

    /**
     * Opens the host as USER through its server (HostServer), starting one when none answers; waits
     * for it for up to thirty seconds, then gives up with the first error.
     */
    static Connection open(String user) throws SQLException {
        long end = System.nanoTime() + 30_000_000_000L, nextStart = 0;
        SQLException first = null;
        while (true) {
            try {
                String port = Files.readString(home().resolve("server.port")).trim();
                return DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/" + home().resolve("host") + ";MODE=DB2;FILE_LOCK=FILE;LOCK_TIMEOUT=10000", user, "");
            } catch (IOException noPort) {
                // no server has published its port yet
            } catch (SQLException e) {
                if (e.getErrorCode() != 90067) throw e; // 90067: no server answers at that port any longer
                if (first == null) first = e;
            }
            if (first == null) first = new SQLException("stand-in host server not started under " + home() + " (see server.log)", "08001");
            if (System.nanoTime() > end) throw first;
            if (System.nanoTime() > nextStart) {
                nextStart = System.nanoTime() + 3_000_000_000L;
                // A JVM that says it is OS/400 (stubs/run) cannot start processes: the JDK loads its
                // process support once, so it loads it here as the Linux the stand-in runs on.
                String os = System.getProperty("os.name");
                synchronized (Host.class) {
                    try {
                        if (os.equals("OS/400")) System.setProperty("os.name", "Linux");
                        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dpmi.standin.home=" + home(),
                                "-cp", System.getProperty("java.class.path"), HostServer.class.getName())
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.appendTo(Files.createDirectories(home()).resolve("server.log").toFile())).start();
                    } catch (IOException e) { throw new SQLException("cannot start the stand-in host server", "08001", e); }
                    finally { System.setProperty("os.name", os); }
                }
            }
            try { Thread.sleep(100); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw first; }
        }
    }

    /** The first connection to a new host creates it from standin/host.sql; a later one waits until it is ready. */
    static void initialize(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            try (ResultSet r = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='STANDIN' AND TABLE_NAME='READY'")) {
                r.next();
                if (r.getInt(1) == 1) return;
            }
            try { s.execute("CREATE SCHEMA STANDIN"); }
            catch (SQLException other) {
                for (int i = 0; i < 300; i++) {
                    try (ResultSet r = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='STANDIN' AND TABLE_NAME='READY'")) {
                        r.next();
                        if (r.getInt(1) == 1) return;
                    }
                    try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
                throw new SQLException("stand-in host not ready", "57017");
            }
            for (String statement : statements(resource("standin/host.sql"))) s.execute(statement);
        }
    }

    static String resource(String name) throws SQLException {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new SQLException("missing resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new SQLException(e); }
    }

    /** Splits a script at semicolons that end a line, outside string literals; lines starting -- are comments. */
    public static List<String> statements(String script) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (String line : script.split("\n", -1)) {
            if (!quoted && line.trim().startsWith("--")) continue;
            for (char ch : line.toCharArray()) if (ch == '\'') quoted = !quoted;
            current.append(line).append('\n');
            if (!quoted && line.trim().endsWith(";")) {
                String text = current.toString().trim();
                out.add(text.substring(0, text.length() - 1));
                current.setLength(0);
            }
        }
        if (!current.toString().isBlank()) out.add(current.toString().trim());
        return out;
    }

    /** H2's SQLSTATEs and codes as the host reports them, where the code branches on them. */
    static final Map<String, Object[]> STATES = Map.ofEntries(
            Map.entry("42S02", new Object[]{"42704", -204}), Map.entry("42102", new Object[]{"42704", -204}),
            Map.entry("90079", new Object[]{"42704", -204}), Map.entry("42S22", new Object[]{"42703", -206}),
            Map.entry("42122", new Object[]{"42703", -206}), Map.entry("90022", new Object[]{"42884", -440}),
            Map.entry("90087", new Object[]{"42884", -440}), Map.entry("42000", new Object[]{"42601", -104}),
            Map.entry("42001", new Object[]{"42601", -104}), Map.entry("42S01", new Object[]{"42710", -601}),
            Map.entry("42101", new Object[]{"42710", -601}), Map.entry("90001", new Object[]{"42616", -7032}),
            Map.entry("23505", new Object[]{"23505", -803}), Map.entry("23502", new Object[]{"23502", -407}),
            Map.entry("23513", new Object[]{"23513", -545}), Map.entry("22001", new Object[]{"22001", -302}),
            Map.entry("HYT00", new Object[]{"57033", -913}), Map.entry("22018", new Object[]{"22018", -420}));

    static SQLException host(SQLException e) {
        // A stand-in service that fails raises its own host error; H2 wraps it.
        for (Throwable t = e.getCause(); t != null; t = t.getCause())
            if (t instanceof SQLException && t.getMessage() != null && ((SQLException) t).getErrorCode() < 0) return (SQLException) t;
        Object[] mapped = STATES.get(e.getSQLState());
        if (mapped == null) return e;
        // The host's error carries no H2 cause, so a program that walks the chain sees the host's state.
        SQLException out = new SQLException(e.getMessage(), (String) mapped[0], (Integer) mapped[1]);
        out.setStackTrace(e.getStackTrace());
        return out;
    }

    static final Pattern CREATE_EXTERNAL = Pattern.compile(
            "(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?PROCEDURE\\s+(\\w+)\\.(\\w+)\\b.*\\bEXTERNAL\\s+NAME\\s+'([^']+)'.*");
    static final Pattern DROP = Pattern.compile("(?is)\\s*DROP\\s+PROCEDURE\\s+(\\w+)\\.(\\w+)\\s*");
    static final Pattern CALL = Pattern.compile("(?is)\\s*CALL\\s+(\\w+)\\.(\\w+)\\s*\\(.*");

    /**
     * An SQL procedure over an external program (CREATE PROCEDURE ... EXTERNAL NAME 'LIB/PGM') is
     * kept in STANDIN.EXTERNAL_PROCEDURES; calling one stops with a clear error, because the
     * stand-in runs no RPG or CL program.
     */
    static String external(Connection c, String sql) throws SQLException {
        Matcher m = CREATE_EXTERNAL.matcher(sql);
        if (m.matches())
            return "INSERT INTO STANDIN.EXTERNAL_PROCEDURES VALUES('" + m.group(1).toUpperCase() + "','" + m.group(2).toUpperCase()
                    + "','" + m.group(3).toUpperCase().replace("'", "") + "')";
        m = DROP.matcher(sql);
        if (m.matches()) {
            if (program(c, m.group(1), m.group(2)) == null)
                throw new SQLException("PROCEDURE " + m.group(2) + " in " + m.group(1) + " not found.", "42704", -204);
            return "DELETE FROM STANDIN.EXTERNAL_PROCEDURES WHERE ROUTINE_SCHEMA='" + m.group(1).toUpperCase()
                    + "' AND ROUTINE_NAME='" + m.group(2).toUpperCase() + "'";
        }
        m = CALL.matcher(sql);
        if (m.matches()) {
            String program = program(c, m.group(1), m.group(2));
            if (program != null)
                throw new SQLException("External program " + program + " of procedure " + m.group(1).toUpperCase() + "."
                        + m.group(2).toUpperCase() + " was not run: the stand-in runs no RPG or CL program.", "38501", -443);
        }
        return sql;
    }

    static String program(Connection c, String schema, String routine) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT PROGRAM FROM STANDIN.EXTERNAL_PROCEDURES WHERE ROUTINE_SCHEMA=? AND ROUTINE_NAME=?")) {
            p.setString(1, schema.toUpperCase()); p.setString(2, routine.toUpperCase());
            try (ResultSet r = p.executeQuery()) { return r.next() ? r.getString(1) : null; }
        }
    }

    public static Connection wrap(Connection c) {
        return (Connection) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{Connection.class}, handler(c, null, false));
    }

    /**
     * When a job ends (its connection closes), what it kept in QTEMP goes. The schema is dropped
     * only when it holds tables: H2 fails when jobs ending at once all drop it.
     */
    static void endJob() throws SQLException {
        try (Connection c = officer(); Statement s = c.createStatement()) {
            boolean used;
            try (ResultSet r = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='QTEMP'")) {
                r.next();
                used = r.getInt(1) > 0;
            }
            if (used) {
                s.execute("DROP SCHEMA IF EXISTS QTEMP CASCADE");
                s.execute("CREATE SCHEMA IF NOT EXISTS QTEMP");
            }
            for (String table : new String[]{"SAVE_FILE_OBJECTS", "SAVE_FILES"}) s.execute("DELETE FROM STANDIN." + table + " WHERE SAVE_FILE_LIBRARY='QTEMP'");
            s.execute("DELETE FROM STANDIN.OBJECTS WHERE OBJLIB='QTEMP'");
            s.execute("DELETE FROM STANDIN.EXTERNAL_PROCEDURES WHERE ROUTINE_SCHEMA='QTEMP'");
        }
    }

    private static InvocationHandler handler(Object target, Connection self, boolean job) {
        return (proxy, method, args) -> {
            String name = method.getName();
            if (job && name.equals("close") && !((Connection) target).isClosed()) endJob();
            if (target instanceof Connection) {
                if (name.equals("setTransactionIsolation") && (Integer) args[0] == Connection.TRANSACTION_NONE) return null;
                if (name.equals("getTransactionIsolation") ) return Connection.TRANSACTION_NONE;
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL")))
                args[0] = Dialect.rewrite(external(target instanceof Connection ? (Connection) target : ((Statement) target).getConnection(), (String) args[0]));
            Object result;
            try { result = method.invoke(target, args); }
            catch (InvocationTargetException e) {
                throw e.getCause() instanceof SQLException ? host((SQLException) e.getCause()) : e.getCause();
            }
            Connection owner = self == null && target instanceof Connection ? (Connection) proxy : self;
            if (result instanceof CallableStatement)
                return Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{CallableStatement.class}, handler(result, owner, false));
            if (result instanceof PreparedStatement)
                return Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{PreparedStatement.class}, handler(result, owner, false));
            if (result instanceof Statement)
                return Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{Statement.class}, handler(result, owner, false));
            if (name.equals("getConnection") && self != null) return self;
            return result;
        };
    }
}
