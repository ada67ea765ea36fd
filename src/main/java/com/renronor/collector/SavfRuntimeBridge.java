/*
 * Connects the save-file size inventory to a run directory. libraries checks the directory and the
 * time budget, refuses to continue if a private-state.properties file exists, writes the full
 * per-file inventory to a local file and returns only aggregate JSON. inventoryJson takes
 * ExtraStatistics' private legacy serializer output and rewrites it: content-derived counts become
 * null and the two basis labels are replaced. Any expected field or label that is missing throws
 * instead of passing unaltered output through.
 */
package com.renronor.collector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDateTime;

/** SAVF runtime integration for the DEV metadata-only mode. */
final class SavfRuntimeBridge {
    static final String STAGE_MODE = "DEV_SAVF_OBJECT_METADATA_ONLY";

    private SavfRuntimeBridge() {}

    /**
     * The checks run before any catalog query, so a stop or refusal leaves no new file in the
     * directory.
     */
    static String libraries(final Connection connection, final Path runDirectory, final RecoveryCapture.Budget budget)
        throws Exception {
        RecoveryCapture.directory(runDirectory);
        if (!budget.available()) throw new RecoveryCapture.Stop("WINDOW_FINISHED");
        // With NOFOLLOW_LINKS, a symbolic link of this name counts as present even if its target
        // does not exist.
        if (Files.exists(runDirectory.resolve("private-state.properties"), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("legacy_saved_contents_capture_requires_review");
        }
        SavfObjectSizes.Inventory inventory = SavfObjectSizes.read(connection);
        // Library and file names go only into this local file; the returned JSON carries the
        // aggregates from cloudJson.
        RecoveryCapture.atomic(runDirectory.resolve("private-savf-object-sizes.json"),
            SavfObjectSizes.localJson(inventory).getBytes(StandardCharsets.UTF_8));
        return "{\"schemaVersion\":2,\"mode\":\"" + STAGE_MODE + "\",\"coverage\":\"SCOPED_OBSERVATIONS_FINISHED\","
            + "\"authorityCoverage\":\"UNVERIFIED\",\"savedContentCollection\":\"NOT_COLLECTED\","
            + "\"objectMemberCorrelation\":\"NOT_COLLECTED\",\"savfSizes\":"
            + SavfObjectSizes.cloudJson(inventory) + "}";
    }

    static String inventoryJson(final ExtraStatistics.Inventory inventory, final LocalDateTime collectedAt) {
        String json;
        // Calls the private legacy serializer reflectively, then blanks the content-derived fields.
        try {
            Method upstream = ExtraStatistics.class.getDeclaredMethod("inventoryJsonLegacy",
                ExtraStatistics.Inventory.class, LocalDateTime.class);
            upstream.setAccessible(true);
            json = (String) upstream.invoke(null, inventory, collectedAt);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("SAVF_STATISTICS_LEGACY_SERIALIZER_MISSING", exception);
        }
        // Each field must appear with an unsigned integer value. For example,
        // "contentObjectRows":12 becomes "contentObjectRows":null. If nothing changes, because the
        // field is absent, already null or not plain digits, the output no longer matches the
        // expected shape and the call throws.
        for (String field : new String[] {"saveFileContentUnitsRead", "contentObjectRows", "representedObjectBytes",
            "contentRowsWithoutConfirmedData", "contentRowsWithUnknownBytes", "roundedLargeObjectSizes",
            "sizeUnitsUnsupported"}) {
            String clearedField = json.replaceAll("\"" + field + "\":\\d+", "\"" + field + "\":null");
            if (clearedField.equals(json)) {
                throw new IllegalStateException("SAVF_STATISTICS_CONTRACT_DRIFT_" + field);
            }
            json = clearedField;
        }
        // Matching is on the exact legacy text, so any change in spacing or wording there raises
        // the drift error rather than being left in place.
        String legacyByteBasis = "\"byteBasis\":\"SOURCE_OBJECT_SIZES_IN_CURRENT_SAVE_FILE_COPIES_NOT_MEDIA_BYTES\"";
        if (!json.contains(legacyByteBasis)) {
            throw new IllegalStateException("SAVF_STATISTICS_BYTE_BASIS_DRIFT");
        }
        json = json.replace(legacyByteBasis, "\"byteBasis\":\"SAVF_CONTENT_NOT_COLLECTED\"");
        String legacyHistoryCoverage =
            "\"historyCoverage\":\"CURRENT_CONTENTS_ONLY_OVERWRITTEN_OR_DELETED_COPIES_ABSENT\"";
        if (!json.contains(legacyHistoryCoverage)) {
            throw new IllegalStateException("SAVF_STATISTICS_HISTORY_DRIFT");
        }
        json = json.replace(legacyHistoryCoverage, "\"historyCoverage\":\"CURRENT_SAVF_METADATA_ONLY\"");
        // The new member is added just before the final brace, so the output must end with "}".
        if (!json.endsWith("}")) throw new IllegalStateException("SAVF_STATISTICS_INVALID_JSON");
        return json.substring(0, json.length() - 1) + ",\"contentCollection\":\"NOT_COLLECTED\"}";
    }
}
