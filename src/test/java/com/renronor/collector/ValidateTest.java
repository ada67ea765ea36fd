/*
 * Checks Main's --validate mode, run through Child. A good definition exits 0 and prints its
 * version and digest, and a bad one exits 3 with an ARGUMENTS failure on stderr. The two static
 * helpers also build the definitions RuntimeStoreTest seeds.
 */
package com.renronor.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidateTest {
    /**
     * One view source as a format string: the first %s is the source id and the second is the name
     * of its only column. The integer type and maxRows 1 are what RuntimeStoreTest's status cases
     * rely on.
     */
    static final String SOURCE = "{\"id\":\"%s\",\"kind\":\"view\",\"schema\":\"QSYS2\",\"view\":\"SYSTEM_STATUS_INFO\","
            + "\"required\":true,\"intervalSeconds\":3600,\"maxRows\":1,\"timeoutSeconds\":10,"
            + "\"columns\":[{\"name\":\"%s\",\"type\":\"integer\",\"required\":false}]}";

    /**
     * Wraps the given sources, joined with commas, in a definition with schemaVersion 1 and
     * version 1.
     */
    static String definition(String... sources) {
        return "{\"schemaVersion\":1,\"engineVersion\":\"1.2\",\"version\":1,\"sources\":["
                + String.join(",", sources) + "]}";
    }

    @Test
    void validatePrintsTheDigestOfAGoodDefinitionAndRefusesABadOne(@TempDir Path dir) throws Exception {
        Path good = Files.writeString(dir.resolve("good.json"),
                definition(String.format(SOURCE, "operations-status", "TOTAL_JOBS_IN_SYSTEM")));
        Child ok = Child.run("com.renronor.collector.Main", "--validate", good.toString());
        assertEquals(0, ok.status, ok.err);
        // The printed digest must equal RuntimeStore.digest over the parsed plan's json.
        assertEquals("PMI_DEFINITION_OK:1:" + RuntimeStore.digest(Plan.parse(Files.readString(good)).json),
                ok.out.trim());

        // Two sources sharing the id jobs, and one source whose column is USER_PROFILE_NAME: each
        // must be refused.
        Path duplicate = Files.writeString(dir.resolve("duplicate.json"), definition(
                String.format(SOURCE, "jobs", "TOTAL_JOBS_IN_SYSTEM"), String.format(SOURCE, "jobs", "ACTIVE_JOBS_IN_SYSTEM")));
        Path profile = Files.writeString(dir.resolve("profile.json"),
                definition(String.format(SOURCE, "jobs", "USER_PROFILE_NAME")));
        for (Path bad : new Path[]{duplicate, profile}) {
            Child refused = Child.run("com.renronor.collector.Main", "--validate", bad.toString());
            assertEquals(3, refused.status);
            assertTrue(refused.err.startsWith("PMI_COLLECTOR_FAIL:phase=ARGUMENTS:type=IllegalArgumentException"), refused.err);
        }
    }
}
