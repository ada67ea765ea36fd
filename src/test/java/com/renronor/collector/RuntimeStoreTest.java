/*
 * Tests the collection cycle against a seeded host. Before each test the PMIAGENT schema is
 * bootstrapped and seeded from a definition with one source. Most tests then run whole cycles
 * through RuntimeStore and read the plan and revision tables back with SQL. A cycle uses two
 * connections, one for the store and one for the collected data. The last test calls
 * Collector.collect directly, first with a fake database whose answers are fixed, then against the
 * host.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules one collection cycle rests on: the lease, the revision fallback, slot eviction, source statuses. */
class RuntimeStoreTest {
    @TempDir Path dir;
    Hosts host;

    @BeforeEach
    void seeded() throws Exception {
        // Each test gets a new host under its own temporary folder, so no state carries from one
        // test to the next.
        host = new Hosts(dir.resolve("host")).registered();
        Path definition = Files.writeString(dir.resolve("definition.json"), ValidateTest.definition(
                String.format(ValidateTest.SOURCE, "operations-status", "TOTAL_JOBS_IN_SYSTEM")));
        try (Connection c = host.connect()) {
            Main.bootstrap(c, "PMIAGENT", definition.toString());
            Main.seed(c, "PMIAGENT", definition.toString());
        }
    }

    void cycle() throws Exception {
        try (Connection store = host.connect(); Connection data = host.connect()) {
            new RuntimeStore(store, "PMIAGENT").run(new Collector.Jdbc(data), true);
        }
    }

    @Test
    void aLiveForeignLeaseSkipsTheCycleAndAnExpiredOneIsTaken() throws Exception {
        // A lease held by another owner for five more minutes: the cycle must leave the revision
        // count at one and the owner as it was.
        host.sql("UPDATE PMIAGENT.PMIPLAN SET LEASE_OWNER='other',LEASE_UNTIL=CURRENT_TIMESTAMP+5 MINUTES");
        cycle();
        assertEquals("1|other", host.one("SELECT (SELECT COUNT(*) FROM PMIAGENT.PMIREVS),TRIM(LEASE_OWNER) FROM PMIAGENT.PMIPLAN"));
        // Once the lease lies in the past, the cycle takes it and adds a second revision, and
        // afterwards no owner is left, which the null column shows.
        host.sql("UPDATE PMIAGENT.PMIPLAN SET LEASE_UNTIL=CURRENT_TIMESTAMP-1 MINUTE");
        cycle();
        assertEquals("2|null", host.one("SELECT (SELECT COUNT(*) FROM PMIAGENT.PMIREVS),LEASE_OWNER FROM PMIAGENT.PMIPLAN"));
    }

    @Test
    void aBrokenActiveRevisionFallsBackToThePreviousOne() throws Exception {
        String first = host.one("SELECT ACTIVE_REVISION FROM PMIAGENT.PMIPLAN");
        cycle();
        // A digest of 64 zeros makes the active revision fail its checksum. The next cycle must
        // still run, and the previous-revision pointer ends on the seeded revision.
        host.sql("UPDATE PMIAGENT.PMIREVS SET DIGEST=REPEAT('0',64) WHERE REVISION_ID=(SELECT ACTIVE_REVISION FROM PMIAGENT.PMIPLAN)");
        cycle();
        assertEquals(first, host.one("SELECT PREVIOUS_REVISION FROM PMIAGENT.PMIPLAN"));
        // With every digest broken and no previous revision to fall back to, the cycle must fail
        // with an SQLException whose message is revision_checksum.
        host.sql("UPDATE PMIAGENT.PMIREVS SET DIGEST=REPEAT('0',64)", "UPDATE PMIAGENT.PMIPLAN SET PREVIOUS_REVISION=NULL");
        SQLException broken = assertThrows(SQLException.class, this::cycle);
        assertEquals("revision_checksum", broken.getMessage());
    }

    @Test
    void withAllSlotsTakenTheOldestUnusedRevisionIsEvicted() throws Exception {
        // The seeded pack is reused so that each filler row's digest matches, computed as
        // RuntimeStore.digest over the pack, a newline and the '{}' column.
        String pack = host.one("SELECT PACK FROM PMIAGENT.PMIREVS");
        List<String> rows = new ArrayList<>();
        // Thirty-one rows fill slots 2 to 32, each created 100 minus its slot minutes ago. That
        // makes old-2 the oldest at 98 minutes and old-3 the next at 97. Quotes in the pack are
        // doubled for the SQL literal.
        for (int slot = 2; slot <= 32; slot++)
            rows.add("INSERT INTO PMIAGENT.PMIREVS VALUES('old-" + slot + "'," + slot + ",1,'" + pack.replace("'", "''") + "','{}',"
                    + "CURRENT_TIMESTAMP-" + (100 - slot) + " MINUTES,'" + RuntimeStore.digest(pack + "\n{}") + "')");
        host.sql(rows.toArray(new String[0]));
        // old-2 becomes the previous revision, so although it is the oldest it must survive, and
        // old-3 is the row to evict.
        host.sql("UPDATE PMIAGENT.PMIPLAN SET PREVIOUS_REVISION='old-2'");
        cycle();
        // The count stays at 32, and the new active revision reuses slot 3, the slot old-3 held.
        assertEquals("32", host.one("SELECT COUNT(*) FROM PMIAGENT.PMIREVS"));
        assertEquals("3", host.one("SELECT REVISION_SLOT FROM PMIAGENT.PMIREVS WHERE REVISION_ID=(SELECT ACTIVE_REVISION FROM PMIAGENT.PMIPLAN)"));
        assertEquals("[old-2]", host.rows("SELECT TRIM(REVISION_ID) FROM PMIAGENT.PMIREVS WHERE TRIM(REVISION_ID) IN ('old-2','old-3')").toString());
    }

    /**
     * A database whose columns call throws the given failure before anything else, and whose rows
     * call ignores its arguments and returns the given list.
     */
    static Collector.Database fake(Set<String> columns, List<Map<String, String>> rows, SQLException failure) {
        return new Collector.Database() {
            public Set<String> columns(Plan.Source source) throws SQLException { if (failure != null) throw failure; return columns; }
            public List<Map<String, String>> rows(Plan.Source source, Set<String> existing) { return rows; }
        };
    }

    @Test
    void sourceStatusesFollowWhatTheHostAnswers() throws Exception {
        Plan.Source source = Plan.parse(ValidateTest.definition(
                String.format(ValidateTest.SOURCE, "operations-status", "TOTAL_JOBS_IN_SYSTEM"))).sources.get(0);
        Set<String> present = Set.of("TOTAL_JOBS_IN_SYSTEM");
        // The source has one integer column and maxRows 1. No column set gives UNSUPPORTED, no
        // rows give UNKNOWN, two rows give TRUNCATED and a non-numeric value gives PARTIAL.
        // SQLSTATE 42501 maps to PERMISSION_DENIED and 42703 to UNSUPPORTED.
        assertEquals("UNSUPPORTED", Collector.collect(source, fake(null, List.of(), null), "t", 0).get("status"));
        assertEquals("UNKNOWN", Collector.collect(source, fake(present, List.of(), null), "t", 0).get("status"));
        assertEquals("TRUNCATED", Collector.collect(source, fake(present, List.of(Map.of(), Map.of()), null), "t", 0).get("status"));
        assertEquals("PARTIAL", Collector.collect(source, fake(present, List.of(Map.of("TOTAL_JOBS_IN_SYSTEM", "many")), null), "t", 0).get("status"));
        assertEquals("PERMISSION_DENIED", Collector.collect(source, fake(null, null, new SQLException("x", "42501")), "t", 0).get("status"));
        assertEquals("UNSUPPORTED", Collector.collect(source, fake(null, null, new SQLException("x", "42703")), "t", 0).get("status"));

        // The same template pointed at SYSTOOLS.NO_SUCH_VIEW, read through real JDBC, where the
        // view does not exist.
        Plan.Source table = Plan.parse(ValidateTest.definition(String.format(ValidateTest.SOURCE, "dummy", "IBMREQD")
                .replace("\"QSYS2\",\"view\":\"SYSTEM_STATUS_INFO\"", "\"SYSTOOLS\",\"view\":\"NO_SUCH_VIEW\""))).sources.get(0);
        try (Connection c = host.connect()) {
            Map<String, Object> absent = Collector.collect(table, new Collector.Jdbc(c), "t", 0);
            assertEquals("UNSUPPORTED", absent.get("status"));
            // The seeded view answers, so the source is COLLECTED and the result holds no
            // sqlstate.
            Map<String, Object> collected = Collector.collect(source, new Collector.Jdbc(c), "t", 0);
            assertEquals("COLLECTED", collected.get("status"));
            assertNull(collected.get("sqlstate"));
        }
    }
}
