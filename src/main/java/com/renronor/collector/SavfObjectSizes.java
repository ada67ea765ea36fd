/*
 * Inventories save files from one ordered catalog query, keeping each file's library, name, size,
 * change time and IASP number. read turns each row into a File and accumulates the total size, the
 * largest size and a count of unknown sizes; Inventory then holds an unmodifiable copy of the
 * list. localJson renders every file with escaped strings for local storage, while cloudJson emits
 * only counts and byte totals. Sizes are BigInteger, so sums cannot overflow, and they are written
 * as JSON strings.
 */
package com.renronor.collector;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects SAVF object sizes in the *ALLUSR scope of the current ASP group. */
final class SavfObjectSizes {
    /**
     * Up to exactly this many rows are accepted; a further row fails the whole read with SQLState
     * 75002 instead of returning a partial list.
     */
    static final int MAX_SAVFS = 100_000;

    static final int QUERY_TIMEOUT_SECONDS = 120;

    /**
     * ORDER BY keeps the file order, and so the local JSON, stable across runs of an unchanged
     * catalog.
     */
    static final String SQL = "SELECT OBJLIB, OBJNAME, OBJSIZE, CHANGE_TIMESTAMP, IASP_NUMBER"
        + " FROM TABLE(QSYS2.OBJECT_STATISTICS('*ALLUSR', '*FILE')) S"
        + " WHERE OBJATTRIBUTE='SAVF' ORDER BY OBJLIB, OBJNAME";

    private SavfObjectSizes() {}

    /**
     * bytes is null when the size is missing, fractional or negative. changed is
     * Timestamp.toString text or null. iasp is -1 when the catalog value is null.
     */
    static final class File {
        final String library;

        final String name;

        final String changed;

        final int iasp;

        final BigInteger bytes;

        File(final String library, final String name, final BigInteger bytes, final String changed, final int iasp) {
            this.library = library;
            this.name = name;
            this.bytes = bytes;
            this.changed = changed;
            this.iasp = iasp;
        }
    }

    static final class Inventory {
        final List<File> files;

        final BigInteger totalBytes;

        final BigInteger largestBytes;

        final int sizeUnknown;

        Inventory(
            final List<File> files,
            final BigInteger totalBytes,
            final BigInteger largestBytes,
            final int sizeUnknown
        ) {
            // The list is copied before being wrapped, so later changes to the caller's list do
            // not reach the inventory.
            this.files = Collections.unmodifiableList(new ArrayList<File>(files));
            this.totalBytes = totalBytes;
            this.largestBytes = largestBytes;
            this.sizeUnknown = sizeUnknown;
        }
    }

    /**
     * A null library or file name fails the whole read with SQLState 75001; otherwise padding is
     * trimmed.
     */
    static String name(final String value)
        throws SQLException {
        if (value == null) throw new SQLException("missing_catalog_identifier", "75001");
        return value.trim();
    }

    static Inventory read(final Connection connection)
        throws SQLException {
        List<File> files = new ArrayList<File>();
        BigInteger total = BigInteger.ZERO;
        BigInteger largest = BigInteger.ZERO;
        int unknown = 0;
        try(PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
            try(ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    if (files.size() == MAX_SAVFS) {
                        throw new SQLException("savf_scope_limit", "75002");
                    }
                    String library = name(result.getString(1));
                    String saveFile = name(result.getString(2));
                    BigDecimal decimal = result.getBigDecimal(3);
                    BigInteger bytes = null;
                    // Only non-negative whole sizes count. 4096 and 4096.0 give 4096, while 4096.5
                    // (toBigIntegerExact throws) or -1 leave bytes null and add one to unknown.
                    if (decimal != null) {
                        try {
                            BigInteger exact = decimal.toBigIntegerExact();
                            if (exact.signum() >= 0) bytes = exact;
                        } catch (ArithmeticException invalid) {
                            bytes = null;
                        }
                    }
                    if (bytes == null) unknown++;
                    else {
                        total = total.add(bytes);
                        // largest starts at zero, so an inventory with no known sizes reports 0
                        // for largestBytes.
                        if (bytes.compareTo(largest) > 0) largest = bytes;
                    }
                    Timestamp changedAt = result.getTimestamp(4);
                    // The wasNull call in the constructor arguments refers to this getInt(5), the
                    // last column read, so no other getter may be called between them.
                    int iasp = result.getInt(5);
                    files.add(new File(
                        library, saveFile, bytes,
                        changedAt == null ? null : changedAt.toString(),
                        result.wasNull() ? -1 : iasp
                    ));
                }
                // Catalog warnings are only reported on stderr and do not fail the inventory.
                if (result.getWarnings() != null) {
                    System.err.println("PMI_SAVF_CATALOG_RESULT_WARNING=OBSERVED_NONFATAL");
                }
            }
            if (statement.getWarnings() != null) {
                System.err.println("PMI_SAVF_CATALOG_STATEMENT_WARNING=OBSERVED_NONFATAL");
            }
        }
        return new Inventory(files, total, largest, unknown);
    }

    private static String jsonQuoted(final String value) {
        if (value == null) return "null";
        StringBuilder json = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            switch (current) {
                case '"':
                    json.append("\\\"");
                    break;
                case '\\':
                    json.append("\\\\");
                    break;
                case '\b':
                    json.append("\\b");
                    break;
                case '\f':
                    json.append("\\f");
                    break;
                case '\n':
                    json.append("\\n");
                    break;
                case '\r':
                    json.append("\\r");
                    break;
                case '\t':
                    json.append("\\t");
                    break;
                default:
                    if (current < ' ') {
                        String hex = Integer.toHexString(current);
                        json.append("\\u");
                        for (int pad = hex.length(); pad < 4; pad++) {
                            json.append('0');
                        }
                        json.append(hex);
                    } else {
                        json.append(current);
                    }
                    break;
            }
        }
        return json.append('"').toString();
    }

    static String localJson(final Inventory inventory) {
        StringBuilder json = new StringBuilder("{\"schemaVersion\":1,\"files\":[");
        for (File file : inventory.files) {
            // A comma is needed unless the builder still ends with the opening bracket, that is,
            // before every file except the first.
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"library\":").append(jsonQuoted(file.library))
                .append(",\"saveFile\":").append(jsonQuoted(file.name))
                .append(",\"sizeBytes\":");
            if (file.bytes == null) json.append("null");
            else json.append('"').append(file.bytes).append('"');
            json.append(",\"changed\":").append(jsonQuoted(file.changed))
                .append(",\"iasp\":").append(file.iasp).append('}');
        }
        return json.append("]}").toString();
    }

    /**
     * Unlike localJson, no library or file names are included, only the file count, the
     * unknown-size count and the two byte totals as quoted decimal strings.
     */
    static String cloudJson(final Inventory inventory) {
        return "{\"schemaVersion\":1,\"status\":\"OBSERVED_SCOPED\","
            + "\"scope\":\"ALLUSR_CURRENT_ASP_GROUP\","
            + "\"sizeBasis\":\"SAVF_OBJECT_OBJSIZE_BYTES\","
            + "\"authorityCoverage\":\"UNVERIFIED\",\"files\":"
            + inventory.files.size()
            + ",\"unknownSizes\":"
            + inventory.sizeUnknown
            + ",\"totalBytes\":\""
            + inventory.totalBytes + "\",\"largestBytes\":\""
            + inventory.largestBytes + "\"}";
    }
}
