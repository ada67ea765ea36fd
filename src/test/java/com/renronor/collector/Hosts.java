/*
 * Builds one host per test in the directory given to the constructor, and publishes it as the
 * pmi.standin.home system property so that code in this process and in child processes reaches the
 * same host. sql, script, rows and one each open their own officer connection per call. connect
 * returns the JDBC connection that the code under test uses, so a test can change or read the host
 * in the middle of a step. user, installed and registered return this so setup calls can be
 * chained.
 */
package com.renronor.collector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import standin.Host;

/** A fresh stand-in host for one test, set up as an operator would, and read back. */
final class Hosts {
    /**
     * The install id written into the PMIMARK marker and the PMICLEANID data area.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";
    final Path home;

    /**
     * The property is global to the JVM, so the Hosts built most recently decides which home every
     * later call uses.
     */
    Hosts(Path home) { this.home = home; System.setProperty("pmi.standin.home", home.toString()); }

    List<String> properties(String user) {
        // Each child gets the same home, the given user profile and diagnostics turned on.
        return List.of("-Dpmi.standin.home=" + home, "-Dpmi.standin.user=" + user, "-Dpmi.diagnostics=true");
    }

    /**
     * Commands run as PMIAGENT unless the test starts a child itself with other properties.
     */
    Child run(String mainClass, String... args) throws Exception { return Child.run(properties("PMIAGENT"), mainClass, args); }

    void sql(String... statements) throws Exception {
        try (Connection c = Host.wrap(Host.officer()); Statement s = c.createStatement()) {
            // Statements run in order on one statement object; the first failure throws and skips
            // the rest.
            for (String statement : statements) s.execute(statement);
        }
    }

    void script(String resource) throws Exception {
        // The resource text is split into statements by Host.statements, then run through sql in
        // order.
        List<String> all = Host.statements(new String(Hosts.class.getResourceAsStream(resource).readAllBytes(), "UTF-8"));
        sql(all.toArray(new String[0]));
    }

    Hosts user(String profile, String authorities) throws Exception {
        // The profile and its special authorities go straight into the insert, so callers pass
        // plain literal values.
        sql("INSERT INTO STANDIN.USERS(AUTHORIZATION_NAME,SPECIAL_AUTHORITIES) VALUES('" + profile + "','" + authorities + "')");
        return this;
    }

    /** Library PMIAGENT with its marker, the agent's profile, and the project's own tables. */
    Hosts installed() throws Exception {
        // Here PMIAGENT gets *ALLOBJ as well as *JOBCTL.
        user("PMIAGENT", "*ALLOBJ *JOBCTL");
        sql("CREATE SCHEMA PMIAGENT",
            "INSERT INTO STANDIN.DATA_AREAS(LIBRARY,NAME,LENGTH,DATA_AREA_VALUE) VALUES('PMIAGENT','PMIMARK',128,'RenroNor:13.8:" + ID + ":PLATFORM:PROD')",
            "INSERT INTO STANDIN.DATA_AREAS(LIBRARY,NAME,LENGTH,DATA_AREA_VALUE) VALUES('PMIAGENT','PMICLEANID',32,'" + ID + "')");
        // The schema has to exist before the script creates the project's tables in it.
        script("/com/renronor/collector/pmiagent.sql");
        return this;
    }

    /** A registered, enabled 0.7.8 install (PMICFG, PMISCHEMA version 2). */
    Hosts registered() throws Exception {
        installed();
        // Registers LPAR0001 with RUN_ENABLED 'Y', and records schema version 2 for 0.7.8.
        sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,AGENT_VERSION,LPAR_ID,MACHINE_SECRET,RUN_ENABLED) VALUES(1,'0.7.8','LPAR0001','s3cret','Y')",
            "INSERT INTO PMIAGENT.PMISCHEMA VALUES(1,2,'0.7.8')");
        return this;
    }

    Connection connect() throws Exception {
        // Loads the driver class before DriverManager is asked for the local connection.
        Class.forName("com.ibm.db2.jdbc.app.DB2iSeriesDriver");
        return DriverManager.getConnection("jdbc:db2iSeries:*local");
    }

    List<String> rows(String query) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = Host.wrap(Host.officer()); Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
            while (r.next()) {
                StringBuilder b = new StringBuilder();
                // Joins the columns with |; a SQL null shows up as the text null.
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) b.append(i > 1 ? "|" : "").append(r.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    /** The installed runtime directory made anew, holding these files ("name/" for a directory). */
    static Path root(String... entries) throws Exception {
        Path root = OwnershipPolicy.ROOT;
        // Deletes the deepest paths first so that directories are empty before they are removed;
        // failed deletes are ignored.
        if (Files.exists(root)) try (Stream<Path> walk = Files.walk(root)) { walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        Files.createDirectories(root);
        for (String entry : entries)
            if (entry.endsWith("/")) Files.createDirectories(root.resolve(entry));
            else Files.writeString(Files.createDirectories(root.resolve(entry).getParent()).resolve(root.resolve(entry).getFileName()), "{}");
        return root;
    }

    /**
     * Returns the first row only; a query with no rows throws IndexOutOfBoundsException.
     */
    String one(String query) throws Exception { return rows(query).get(0); }
}
