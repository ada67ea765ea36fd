/*
 * Stand-in host: prints the rows of one query on the stand-in host, run as its security officer
 * (stubs/run --query SQL), so that a try can read back what a job wrote.
 */
package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public final class Query {
    public static void main(String[] args) throws Exception {
        try (Connection c = Host.wrap(Host.officer()); Statement s = c.createStatement(); ResultSet r = s.executeQuery(args[0])) {
            ResultSetMetaData m = r.getMetaData();
            while (r.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= m.getColumnCount(); i++) line.append(i > 1 ? " | " : "").append(m.getColumnLabel(i)).append('=').append(r.getString(i));
                System.out.println(line);
            }
        }
    }
}
