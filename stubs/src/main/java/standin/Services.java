/*
 * Stand-in host: the IBM i table functions and procedures that the collector calls (QSYS2 and
 * SYSTOOLS), each computed from the stand-in host's own tables in schema STANDIN.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
}
