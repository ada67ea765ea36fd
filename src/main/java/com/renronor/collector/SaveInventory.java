/*
 * Reads the listing of one save file in QTEMP through QSYS2.SAVE_FILE_OBJECTS and checks it
 * against an expected library, object type and object-name set. Rows are cleaned and capped at
 * 128; warnings from the result set and the statement are printed and any warning fails the check,
 * while an SQL error chain is printed and rethrown. For PMICODE, one QSYS *LIB row named by
 * libraryObject is set aside; every other row must have the expected library and type and a unique
 * name, and the names must equal the expected set. The separate prepare check only confirms that
 * the query can be prepared.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class SaveInventory {
    /**
     * One parameter, the save-file name cast to VARCHAR(10); the library is fixed to QTEMP and
     * IGNORE_ERRORS is 'NO'.
     */
    static final String SQL = "SELECT LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE "
            + "FROM TABLE(QSYS2.SAVE_FILE_OBJECTS(SAVE_FILE=>CAST(? AS VARCHAR(10)),"
            + "SAVE_FILE_LIBRARY=>'QTEMP',OBJECT_NAME_FILTER=>'*ALL',"
            + "OBJECT_TYPE_FILTER=>'*ALL',DETAILED_INFO=>'NONE',"
            + "IGNORE_ERRORS=>'NO')) AS S";

    static void require(boolean condition, String category) {
        if (!condition) {
            throw new IllegalStateException(category);
        }
    }

    /**
     * Null becomes "<NULL>"; each CR, LF or tab becomes one space, so length is kept, then the
     * text is cut to 500 characters and trimmed, e.g. "AB\n" gives "AB".
     */
    static String clean(String value) {
        return null == value ? "<NULL>" : value.replaceAll("[\\r\\n\\t]", " ")
                .substring(0, Math.min(value.length(), 500)).trim();
    }

    /**
     * Prints at most eight warnings and returns how many it printed, so a chain of twelve counts
     * eight, which is still non-zero.
     */
    static int warnings(SQLWarning first, String label) {
        int observed = 0;
        for (SQLWarning warning = first; null != warning && observed < 8;
                warning = warning.getNextWarning()) {
            observed++;
            System.err.println("PMI_SAVE_INVENTORY_WARNING:" + label
                    + ":sqlstate=" + clean(warning.getSQLState())
                    + ":code=" + warning.getErrorCode()
                    + ":message=" + clean(warning.getMessage()));
        }
        return observed;
    }

    static void failure(SQLException first) {
        int observed = 0;
        // The post-increment in the condition stops after eight printed errors.
        for (SQLException error = first; null != error && observed++ < 8;
                error = error.getNextException()) {
            System.err.println("PMI_SAVE_INVENTORY_SQL_ERROR:sqlstate="
                    + clean(error.getSQLState()) + ":code="
                    + error.getErrorCode() + ":message="
                    + clean(error.getMessage()));
        }
    }

    static void prepareCheck(Connection connection) throws SQLException {
        // Only checks that the inventory query can be prepared.
        try (PreparedStatement statement = connection.prepareStatement(SQL)) {
        }
    }

    static void verify(
            Connection connection, String saveFile, String expectedLibrary,
            String expectedType, Set<String> expectedObjects,
            String libraryObject) throws SQLException {
        // Only these three save-file names are accepted.
        require(Arrays.asList("PMIFIX", "PMICODE", "PMIPRF")
                .contains(saveFile), "inventory_save_scope");
        // The library must be 1 to 10 uppercase letters or digits, and the expected set must hold
        // 1 to 99 names.
        require(null != expectedLibrary
                && expectedLibrary.matches("[A-Z0-9]{1,10}")
                && null != expectedObjects && !expectedObjects.isEmpty()
                && expectedObjects.size() < 100, "inventory_expected_scope");
        List<String[]> rows = new ArrayList<String[]>();
        int warningCount = 0;
        System.out.println("PMI_SAVE_INVENTORY_BEGIN:" + saveFile
                + ":library=QTEMP:expectedLibrary=" + expectedLibrary
                + ":expectedType=" + expectedType
                + ":expectedObjects=" + new TreeSet<String>(expectedObjects));
        try (PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setQueryTimeout(15);
            statement.setString(1, saveFile);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // The check runs before the add, so the 129th row fails and at most 128 rows
                    // are kept.
                    require(rows.size() < 128, "save_inventory_row_limit_"
                            + saveFile);
                    rows.add(new String[] {
                        clean(result.getString(1)), clean(result.getString(2)),
                        clean(result.getString(3))
                    });
                }
                // Result-set warnings are read before the result set closes, statement warnings
                // just after.
                warningCount += warnings(result.getWarnings(),
                        saveFile + ":result");
            }
            warningCount += warnings(statement.getWarnings(),
                    saveFile + ":statement");
        } catch (SQLException error) {
            // The chain is printed first, then the original exception is rethrown unchanged.
            failure(error);
            throw error;
        }
        List<String> observed = new ArrayList<String>();
        for (String[] row : rows) {
            observed.add(Arrays.toString(row));
        }
        System.out.println("PMI_SAVE_INVENTORY_OBSERVED:" + saveFile
                + ":rows=" + rows.size()
                + ":objects=" + observed
                + ":warnings=" + warningCount);
        // Checked after the observed rows are printed, so the listing appears in the log even when
        // a warning fails the run.
        require(0 == warningCount, "save_inventory_warning_" + saveFile);
        Set<String> unique = new HashSet<String>();
        int libraryEntries = 0;
        int objectEntries = 0;
        for (String[] row : rows) {
            // Only for PMICODE; a second matching descriptor row fails with
            // duplicate_library_descriptor.
            if ("PMICODE".equals(saveFile) && "QSYS".equals(row[0])
                    && row[1].equals(libraryObject) && "*LIB".equals(row[2])) {
                require(0 == libraryEntries, "duplicate_library_descriptor");
                libraryEntries = 1;
                continue;
            }
            objectEntries++;
            require(expectedLibrary.equals(row[0])
                    && expectedType.equals(row[2]),
                    "save_inventory_scope_" + saveFile);
            // Since add returns false for a repeat, a name seen twice fails here before the set
            // comparison.
            require(unique.add(row[1]), "duplicate_saved_object");
        }
        // Example: expected {A,B} and rows A, B give 2 == 2 and pass; a single row A fails with
        // rows=1, expected=2 and actual=[A].
        require(unique.equals(expectedObjects)
                && objectEntries == expectedObjects.size(),
                "save_inventory_differs_" + saveFile
                + ":rows=" + objectEntries
                + ":expected=" + expectedObjects.size()
                + ":actual=" + new TreeSet<String>(unique));
        System.out.println("PMI_SAVE_INVENTORY_VERIFIED:" + saveFile
                + ":objects=" + objectEntries);
    }
}
