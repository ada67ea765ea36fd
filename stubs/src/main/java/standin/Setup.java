/*
 * Stand-in host: runs SQL scripts on the stand-in host as its security officer (stubs/run --sql
 * FILE...), the way an operator or the native installer sets up a real host: libraries, the
 * project's tables, registrations, data areas and jobs. The scripts speak Db2 for i SQL.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

public final class Setup {
    public static void main(String[] args) throws Exception {
        try (Connection c = Host.wrap(Host.officer()); Statement s = c.createStatement()) {
            for (String file : args)
                for (String sql : Host.statements(Files.readString(Paths.get(file), StandardCharsets.UTF_8))) {
                    try { s.execute(sql); }
                    catch (Exception e) { System.err.println("STANDIN_SQL_FAIL:" + file + ":" + e.getMessage()); System.exit(3); }
                }
            System.out.println("STANDIN_SQL_OK:" + String.join(",", args) + ":home=" + Host.home());
        }
    }
}
