/*
 * Runs a persistent collection loop for the PMIAGENT query job. It opens one auto-commit
 * connection without transaction isolation and shares it between the run-flag check, the runtime
 * store and the extended database. While the RUN_ENABLED flag in config row 1 reads 'Y', each
 * cycle runs the store and then sleeps a minute. A failed cycle is logged and retried unless the
 * connection has closed.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** One persistent native OS/400 collection process; runs while RUN_ENABLED is set. */
public final class CollectorLoop {
    static boolean enabled(Connection connection) throws SQLException {
        try (PreparedStatement ps=connection.prepareStatement(
                "SELECT RUN_ENABLED FROM PMIAGENT.PMICFG WHERE CFG_ID=1")) {
            ps.setQueryTimeout(10);
            try (ResultSet rs=ps.executeQuery()) {
                // A missing config row or any trimmed value other than "Y" stops the loop.
                return rs.next() && "Y".equals(rs.getString(1).trim());
            }
        }
    }
    public static void main(String[] args) {
        try {
            if (args.length != 2 || !"--collect".equals(args[0]) || !"PMIAGENT".equals(args[1]))
                throw new IllegalArgumentException("canonical_query_job_required");
            try (Connection connection=Main.local()) {
                connection.setAutoCommit(true);
                connection.setTransactionIsolation(Connection.TRANSACTION_NONE);
                RuntimeStore store=new RuntimeStore(connection,"PMIAGENT");
                ExtendedDatabase data=new ExtendedDatabase(connection);
                System.out.println("PMI_COLLECTOR_LOOP_READY:ENGINE_1_2:MINUTE_CHECKS:NATIVE_QUERY_JOB");
                while (enabled(connection)) {
                    try {
                        store.run(data,false);
                    } catch (Exception cycle) {
                        System.err.println("PMI_COLLECTOR_LOOP_RETRY:"+Main.diagnostic(cycle,true));
                        // A closed connection cannot recover, so the error is rethrown and ends
                        // the process with code 3.
                        if (connection.isClosed()) throw cycle;
                    }
                    // The flag is rechecked only after the sleep, so clearing it takes effect
                    // within about a minute plus the length of a cycle.
                    Thread.sleep(60_000L);
                }
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets an interrupted loop end without exit code 3.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            System.err.println("PMI_COLLECTOR_LOOP_STOP:"+Main.diagnostic(e,true));
            System.exit(3);
        }
    }
}
