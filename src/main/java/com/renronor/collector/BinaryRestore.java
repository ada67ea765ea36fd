/*
 * Checks and restores a packaged binary image of the product onto an IBM i system, then accepts it
 * and turns replies on. assets checks save files, the fixture receipt and the definition against
 * pinned sizes and hashes. code restores two user profiles, the 29-program library and two fixture
 * programs from save files copied into QTEMP, and checks what each save holds before restoring
 * from it. runtime restores the IFS tree and checks it against an allowlist and pinned hashes.
 * Each restore step refuses targets that already exist, and receipt records the current phase on
 * disk. acceptance runs after both restores: it checks profiles, reply state, service queries and
 * the fixture matrix, then enables replies.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class BinaryRestore {
    static final String VERSION = "13.31.113";
    static final String LIBRARY = "PMIB161E07";
    static final String SAVED_IFS = "/tmp/pmi-base-image-20261015T120929Z-2916/export/ifs";
    /**
     * Splitting on single spaces gives 29 names. code uses them both as the expected contents of
     * the PMICODE save file and as the exact set of restored programs, so a name added here must
     * be in both.
     */
    static final String[] PROGRAMS = ("PMIACT PMIAGENT PMICAPS PMICLAIM PMICOLL PMIDGRUN PMIHLTH "
            + "PMIIDENT PMIIDSET PMIPARSE PMIQRY PMIQRYRUN PMIRCRUN PMIRPLY PMIRSEND PMIRSP "
            + "PMIRUN PMIRUNV PMISREAD PMISTART PMISTOP PMITRANS PMIVERFY PMIXFMW PMIXQ "
            + "PMIXQRUN PMIXREAD PMIXS PMIXSRUN").split(" ");
    /**
     * Each row holds a save file name, its exact byte count as a decimal string, and the hash
     * string that assets compares with FreshExtensions.hash of image/<name>.savf.
     */
    static final String[][] SAVES = {
            {"PMICODE", "7983360",
                    "3f847aea5277f69d45842217a321651ca2ebdc78ae20246b13eee7de5ccf2814"},
            {"PMIIFS", "730752",
                    "526781c171909497817f42db69044b6915877ccf154ce7bdbd07711ddd6b89a0"},
            {"PMIPRF", "28178304",
                    "6eb4821f319f51f37cda50ce33c736c59478454f2889a58505af5d45cca3e4e3"}
    };
    /**
     * The keys are paths relative to the runtime root, and insertion order fixes the order in
     * which runtime checks the hashes. Together with definition-v7.json, the key set is the
     * complete allowlist of files. Two keys carry the same hash, so those two files must be
     * byte-identical.
     */
    static final Map<String, String> RUNTIME = new LinkedHashMap<>();
    static {
        RUNTIME.put("collector-engine.jar",
                "cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb");
        RUNTIME.put("daily-recovery.jar",
                "bb5875b0deafc84c0602d739b5c84d5914a894fbf03b10c21c4cfc893f754293");
        RUNTIME.put("diagnostics/runtime/reporter.jar",
                "a920ecf5dab3e3597dc6dfed15f72de2546310703b18a1465265e0f350cf707b");
        RUNTIME.put("diagnostics/runtime/diagnostic-runtime.jar",
                "b02d6f2e81bf6da45e16bbad1fea021457adbbd632399a7cc022c0e7431000f9");
        RUNTIME.put("diagnostics/runtime/diagnostic-engine.jar",
                "cac70c6404bc9d153a7f5c20a3ea79092efac1adb435590780ca9e63442909eb");
        RUNTIME.put("diagnostics/runtime/reporter.sh",
                "63b07b2a519c18618624473cc9e9d4c851161baa7a693f2a78b30f4ef4788d78");
    }

    static void require(boolean ok, String code) {
        FreshExtensions.require(ok, code);
    }

    static void cl(Connection c, String command) throws Exception {
        FreshExtensions.cl(c, command);
    }

    static int count(Connection c, String sql) throws Exception {
        return FreshExtensions.count(c, sql);
    }

    /**
     * The size test comes before the hash in each &&, so a file of the wrong length fails without
     * being hashed. For example, PMICODE.savf must be exactly 7983360 bytes. Once the three save
     * files pass, the fixture receipt is checked, then FreshExtensions.assets runs, and last the
     * top-level definition must hash the same as the copy under image.
     */
    static void assets(Path root) throws Exception {
        for (String[] s : SAVES) {
            Path p = root.resolve("image/" + s[0] + ".savf");
            require(Files.size(p) == Long.parseLong(s[1])
                    && FreshExtensions.hash(p).equals(s[2]), "save_file_checksum_" + s[0]);
        }
        fixtureManifest(root);
        FreshExtensions.assets(root);
        require(FreshExtensions.hash(root.resolve("definition-v7.json")).equals(
                FreshExtensions.hash(root.resolve("image/definition-v7.json"))),
                "definition_image_mismatch");
    }

    /**
     * Validates the fixture receipt and the fixture save file it describes, and returns the parsed
     * map so callers can read the fixture library name from it.
     */
    static Map<String, Object> fixtureManifest(Path root) throws Exception {
        Path manifest = root.resolve("image/fixture-receipt.json");
        FreshExtensions.safe(manifest);
        // Capping the receipt below 1 MiB bounds the readAllBytes that follows.
        require(Files.size(manifest) < 1048576L, "fixture_receipt_size");
        Map<String, Object> value = Plan.obj(Json.parse(new String(Files.readAllBytes(manifest),
                StandardCharsets.UTF_8)));
        // String.valueOf turns a missing library into "null", which fails the pattern. A library
        // name must be PMIT followed by six uppercase hex characters, for example PMIT0A1B2C.
        require("13.31.112".equals(value.get("version"))
                && "REPLY_FIXTURES_SAVED_RESTORED_AND_TESTED".equals(value.get("phase"))
                && "PASSED".equals(value.get("nativeRestoreAndReplyTests"))
                && "PMIQRY".equals(value.get("compileUser"))
                && String.valueOf(value.get("library")).matches("PMIT[A-F0-9]{6}"),
                "native_fixture_qualification_missing");
        Path savf = root.resolve("image/PMIFIX.savf");
        // A missing or non-numeric bytes value throws NumberFormatException here rather than
        // failing a require.
        long bytes = Long.parseLong(String.valueOf(value.get("bytes")));
        // The size must be positive, below 32 MiB and a multiple of 528. For example, 1056 passes
        // and 1000 fails. It must also equal the real file size, and the file hash must match the
        // receipt's sha256.
        require(bytes > 0 && bytes < 33_554_432L && bytes % 528L == 0
                && Files.size(savf) == bytes
                && FreshExtensions.hash(savf).equals(value.get("sha256")),
                "fixture_save_checksum");
        return value;
    }

    static void absent(Connection c, String name, String type) throws Exception {
        // Limiting the name to uppercase letters and digits, and the type to two fixed values,
        // keeps quotes out of the text spliced into the SQL below.
        require(name.matches("[A-Z0-9]+") && Arrays.asList("*LIB", "*USRPRF").contains(type),
                "absence_scope");
        require(count(c, "SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('QSYS','"
                + type + "','" + name + "')) X") == 0, "existing_object_refused_" + type
                + "_" + name);
    }

    /**
     * Only the four known image names are accepted. The save file is created in QTEMP, which is
     * scoped to the job, with public access excluded. The stream file is then copied into it byte
     * for byte, with no data conversion or line-end handling.
     */
    static void saveFile(Connection c, Path root, String name) throws Exception {
        require(Arrays.asList("PMIPRF", "PMICODE", "PMIIFS", "PMIFIX").contains(name),
                "savefile_name");
        cl(c, "CRTSAVF FILE(QTEMP/" + name + ") AUT(*EXCLUDE)");
        cl(c, "CPYFRMSTMF FROMSTMF('" + root.resolve("image/" + name + ".savf")
                + "') TOMBR('/QSYS.LIB/QTEMP.LIB/" + name + ".FILE') MBROPT(*REPLACE)"
                + " CVTDTA(*NONE) ENDLINFMT(*FIXED) TABEXPN(*NO)");
    }

    /**
     * Compares the objects listed in a QTEMP save file with an exact expected set, all of which
     * must lie in one library and have one object type.
     */
    static void inventory(Connection c, String savf, String library, String objectType,
            Set<String> names) throws Exception {
        Set<String> found = new HashSet<>();
        boolean descriptor = false;
        int normal = 0;
        try (PreparedStatement s = c.prepareStatement("SELECT LIBRARY_NAME,OBJECT_NAME,"
                + "OBJECT_TYPE FROM QSYS2.SAVE_FILE_OBJECTS WHERE SAVE_FILE_LIBRARY="
                + "'QTEMP' AND SAVE_FILE=?")) {
            s.setString(1, savf);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    String objectLibrary = r.getString(1).trim();
                    String object = r.getString(2).trim();
                    String type = r.getString(3).trim();
                    // The PMICODE save also lists its own library as a QSYS *LIB entry. That row
                    // is skipped, but it may appear only once.
                    if (savf.equals("PMICODE") && objectLibrary.equals("QSYS")
                            && object.equals("PMIB161E07") && type.equals("*LIB")) {
                        require(!descriptor, "duplicate_library_descriptor");
                        descriptor = true;
                        continue;
                    }
                    normal++;
                    // Any row outside the given library or type stops the check, and a repeated
                    // object name stops it too.
                    require(library.equals(objectLibrary) && objectType.equals(type),
                            "save_inventory_scope_" + savf);
                    require(found.add(object), "duplicate_saved_object");
                }
            }
        }
        // For PMIPRF, two rows, PMIAGENT and PMIQRY in QSYS as *USRPRF, pass. A missing name, or
        // an extra one, fails here.
        require(found.equals(names) && normal == names.size(),
                "save_inventory_differs_" + savf);
    }

    static void receipt(Path root, String phase) throws Exception {
        // Files.write truncates, so each phase replaces the previous receipt. code refuses to
        // start while this file exists, so a receipt left by an interrupted run blocks a blind
        // rerun.
        Files.write(root.resolve("binary-restore-receipt.json"), Json.stringify(
                Collector.map("version", VERSION, "phase", phase,
                        "imageRun", "pmi-base-image-20261015T120929Z-2916",
                        "nativeCompilersInvoked", false, "deletions", false,
                        "freshRestoreAcceptance", "PENDING",
                        "liveReplyAcceptance", "PENDING",
                        "publicDistribution", "HELD_PROFILE_METADATA_REVIEW_REQUIRED"))
                .getBytes(StandardCharsets.UTF_8));
        System.out.println("PMI_BINARY_RESTORE_PHASE:" + phase);
    }

    static void restoreCode(Connection c, Path root) throws Exception {
        assets(root);
        code(c, root);
    }

    /**
     * The part of restoreCode behind the asset check: the profiles, then the code library and the
     * fixtures.
     */
    static void code(Connection c, Path root) throws Exception {
        // Fails early if the save file catalog view is not available.
        try (Statement statement = c.createStatement()) {
            ResultSet ignored = statement.executeQuery("SELECT SAVE_FILE_LIBRARY,"
                    + "SAVE_FILE,LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE FROM "
                    + "QSYS2.SAVE_FILE_OBJECTS WHERE 1=0");
            if (ignored != null) ignored.close();
        }
        // Before anything is copied, none of the target library, either profile, the runtime root
        // or an earlier receipt may exist. The NOFOLLOW_LINKS test also counts a dangling link at
        // the root as existing.
        absent(c, "PMIAGENT", "*LIB");
        absent(c, "PMIAGENT", "*USRPRF");
        absent(c, "PMIQRY", "*USRPRF");
        FreshExtensions.safe(FreshExtensions.ROOT);
        require(!Files.exists(FreshExtensions.ROOT, LinkOption.NOFOLLOW_LINKS),
                "existing_runtime_refused");
        require(!Files.exists(root.resolve("binary-restore-receipt.json")),
                "partial_restore_requires_review_no_blind_retry");
        // All three save files are copied and their contents checked before the first restore, so
        // a wrong image stops with nothing restored.
        saveFile(c, root, "PMIPRF");
        saveFile(c, root, "PMICODE");
        saveFile(c, root, "PMIFIX");
        Map<String, Object> fixtureManifest = fixtureManifest(root);
        inventory(c, "PMIFIX", String.valueOf(fixtureManifest.get("library")), "*PGM",
                new HashSet<>(Arrays.asList("PMIBTRPL", "PMIBTSND")));
        inventory(c, "PMIPRF", "QSYS", "*USRPRF",
                new HashSet<>(Arrays.asList("PMIAGENT", "PMIQRY")));
        inventory(c, "PMICODE", LIBRARY, "*PGM", new HashSet<>(Arrays.asList(PROGRAMS)));
        // Profile absence is checked again just before the restore, after the inventory work.
        absent(c, "PMIAGENT", "*USRPRF");
        absent(c, "PMIQRY", "*USRPRF");
        // The receipt is written before RSTUSRPRF, so a failure during the restore leaves the
        // phase marker behind.
        receipt(root, "RESTORING_TWO_PRODUCT_PROFILES");
        cl(c, "RSTUSRPRF DEV(*SAVF) USRPRF(PMIAGENT PMIQRY) SAVF(QTEMP/PMIPRF)"
                + " SECDTA(*USRPRF) ALWOBJDIF(*NONE)");
        for (String user : new String[] {"PMIAGENT", "PMIQRY"}) {
            // Sets both profiles to no password, enabled, limited capabilities and no group
            // profiles. Only PMIQRY gets the five special authorities, and PMIAGENT gets *NONE,
            // which are exactly the sets verifyProfiles demands.
            cl(c, "CHGUSRPRF USRPRF(" + user + ") PASSWORD(*NONE)"
                    + " STATUS(*ENABLED) CCSID(37) USRCLS(*USER) GRPPRF(*NONE)"
                    + " SUPGRPPRF(*NONE) INLPGM(*NONE) INLMNU(*SIGNOFF)"
                    + " LMTCPB(*YES) CURLIB(*CRTDFT) JOBD(QGPL/QDFTJOBD)"
                    + " HOMEDIR('/') SPCAUT(" + (user.equals("PMIQRY")
                    ? "*ALLOBJ *SECADM *AUDIT *IOSYSCFG *JOBCTL" : "*NONE") + ")");
            // Each profile object is handed to QSECOFR, the previous owner's authority is revoked,
            // and public access is excluded.
            cl(c, "CHGOBJOWN OBJ(QSYS/" + user + ") OBJTYPE(*USRPRF)"
                    + " NEWOWN(QSECOFR) CUROWNAUT(*REVOKE)");
            cl(c, "GRTOBJAUT OBJ(QSYS/" + user + ") OBJTYPE(*USRPRF)"
                    + " USER(*PUBLIC) AUT(*EXCLUDE)");
        }
        verifyProfiles(c);
        absent(c, "PMIAGENT", "*LIB");
        receipt(root, "RESTORING_CODE_PRIVATE_AUTHORITIES");
        // The saved library is restored under the name PMIAGENT. OPTION(*NEW) restores only
        // objects not already on the system, and PVTAUT(*YES) brings the saved private authorities
        // along.
        cl(c, "RSTLIB SAVLIB(" + LIBRARY + ") DEV(*SAVF) SAVF(QTEMP/PMICODE)"
                + " RSTLIB(PMIAGENT) OPTION(*NEW) ALWOBJDIF(*COMPATIBLE)"
                + " PVTAUT(*YES)");
        Set<String> restored = new HashSet<>();
        try (Statement statement = c.createStatement();
                ResultSet rows = statement.executeQuery("SELECT PROGRAM_NAME,"
                        + "TARGET_RELEASE,EARLIEST_POSSIBLE_RELEASE,USER_PROFILE"
                        + " FROM QSYS2.PROGRAM_INFO WHERE PROGRAM_LIBRARY='PMIAGENT'")) {
            while (rows.next()) {
                // Each program may appear only once, must target V7R2M0 and must run under *USER.
                // The earliest-release test is a string comparison, for example V7R1M0 <= V7R2M0.
                require(restored.add(rows.getString(1).trim())
                        && "V7R2M0".equals(rows.getString(2).trim())
                        && rows.getString(3).trim().compareTo("V7R2M0") <= 0
                        && "*USER".equals(rows.getString(4).trim()),
                        "restored_program_target_or_mode");
            }
        }
        require(restored.equals(new HashSet<>(Arrays.asList(PROGRAMS))),
                "restored_program_inventory");
        // After the restore, the library may hold only programs owned and defined by PMIQRY. Any
        // other object type or provenance fails.
        require(count(c, "SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('"
                + "PMIAGENT','*ALL')) X WHERE OBJTYPE<>'*PGM' OR OBJOWNER<>'PMIQRY'"
                + " OR OBJDEFINER<>'PMIQRY'") == 0, "restored_code_provenance_or_scope");
        cl(c, "RSTOBJ OBJ(PMIBTRPL PMIBTSND) SAVLIB(" + fixtureManifest.get("library")
                + ") DEV(*SAVF) SAVF(QTEMP/PMIFIX) OBJTYPE(*PGM)"
                + " RSTLIB(PMIAGENT) OPTION(*NEW) ALWOBJDIF(*COMPATIBLE)"
                + " PVTAUT(*YES)");
        // Exactly two rows must match, one for each fixture program, both owned and defined by
        // PMIQRY.
        require(count(c, "SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('"
                + "PMIAGENT','*PGM')) X WHERE OBJNAME IN ('PMIBTRPL','PMIBTSND')"
                + " AND OBJOWNER='PMIQRY' AND OBJDEFINER='PMIQRY'") == 2,
                "restored_fixture_provenance");
        receipt(root, "PROFILES_THEN_29_PROGRAMS_AND_TWO_FIXTURES_RESTORED");
    }

    /**
     * Restores only the two fixture programs into an existing PMIAGENT library. It does not call
     * assets; fixtureManifest checks the fixture save file's size and hash on its own. It stops if
     * either fixture program is already present.
     */
    static void restoreFixtures(Connection c, Path root) throws Exception {
        FreshExtensions.unregistered(c);
        Map<String, Object> fixtureManifest = fixtureManifest(root);
        require(count(c, "SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('"
                + "PMIAGENT','*PGM')) X WHERE OBJNAME IN ('PMIBTRPL','PMIBTSND')")
                == 0, "fixture_programs_already_exist");
        saveFile(c, root, "PMIFIX");
        inventory(c, "PMIFIX", String.valueOf(fixtureManifest.get("library")),
                "*PGM", new HashSet<>(Arrays.asList("PMIBTRPL", "PMIBTSND")));
        cl(c, "RSTOBJ OBJ(PMIBTRPL PMIBTSND) SAVLIB(" + fixtureManifest.get("library")
                + ") DEV(*SAVF) SAVF(QTEMP/PMIFIX) OBJTYPE(*PGM)"
                + " RSTLIB(PMIAGENT) OPTION(*NEW) ALWOBJDIF(*COMPATIBLE)"
                + " PVTAUT(*YES)");
        require(count(c, "SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('"
                + "PMIAGENT','*PGM')) X WHERE OBJNAME IN ('PMIBTRPL','PMIBTSND')"
                + " AND OBJOWNER='PMIQRY' AND OBJDEFINER='PMIQRY'") == 2,
                "restored_fixture_provenance");
    }

    /**
     * The query must return exactly two rows, one for each product profile.
     */
    static void verifyProfiles(Connection c) throws Exception {
        int rows = 0;
        try (Statement s = c.createStatement();
                ResultSet r = s.executeQuery("SELECT AUTHORIZATION_NAME,"
                        + "SPECIAL_AUTHORITIES,GROUP_PROFILE_NAME,"
                        + "SUPPLEMENTAL_GROUP_LIST,NO_PASSWORD_INDICATOR"
                        + " FROM QSYS2.USER_INFO WHERE AUTHORIZATION_NAME"
                        + " IN ('PMIAGENT','PMIQRY')")) {
            while (r.next()) {
                rows++;
                String user = r.getString(1).trim();
                String special = r.getString(2);
                String supplemental = r.getString(4);
                Set<String> expected = new HashSet<>();
                Set<String> actual = new HashSet<>();
                // A null, blank or *NONE value counts as the empty set. Otherwise the value is
                // split on whitespace, so "*ALLOBJ *SECADM" becomes two entries.
                if (special != null && !special.trim().isEmpty()
                        && !special.trim().equals("*NONE")) {
                    actual.addAll(Arrays.asList(special.trim().split("\\s+")));
                }
                // PMIAGENT is expected to have no special authorities, and PMIQRY exactly these
                // five. Both must have no group profile, no supplemental groups and the
                // no-password indicator set to YES.
                if ("PMIQRY".equals(user)) expected.addAll(Arrays.asList(
                        "*ALLOBJ", "*SECADM", "*AUDIT", "*IOSYSCFG", "*JOBCTL"));
                require(actual.equals(expected) && "*NONE".equals(r.getString(3).trim())
                        && (supplemental == null || supplemental.trim().isEmpty()
                                || supplemental.trim().equals("*NONE"))
                        && "YES".equals(r.getString(5).trim()),
                        "restored_profile_security");
            }
        }
        require(rows == 2, "two_product_profiles_required");
    }

    /**
     * Runs the same asset checks as restoreCode and then restores the IFS runtime.
     */
    static void restoreRuntime(Connection c, Path root) throws Exception {
        assets(root);
        runtime(c, root);
    }

    /**
     * The part of restoreRuntime behind the asset check: the IFS tree, checked against the pinned
     * runtime hashes.
     */
    static void runtime(Connection c, Path root) throws Exception {
        // As in code, the runtime root must not exist even as a link, and the receipt is written
        // before RST runs.
        FreshExtensions.unregistered(c);
        Path runtime = FreshExtensions.ROOT;
        FreshExtensions.safe(runtime);
        require(!Files.exists(runtime, LinkOption.NOFOLLOW_LINKS),
                "runtime_restore_target_exists");
        saveFile(c, root, "PMIIFS");
        receipt(root, "RESTORING_RUNTIME_PRIVATE_AUTHORITIES");
        // The *INCLUDE entry restores the saved IFS path under the runtime root instead of its
        // original location, and OPTION(*NEW) restores only objects not already present.
        cl(c, "RST DEV('/QSYS.LIB/QTEMP.LIB/PMIIFS.FILE')"
                + " OBJ(('" + SAVED_IFS + "' *INCLUDE '" + runtime + "'))"
                + " SUBTREE(*ALL) OPTION(*NEW) PVTAUT(*YES)");
        // The allowlist is the six RUNTIME files plus definition-v7.json, seven files in all.
        Set<String> expected = new HashSet<>(RUNTIME.keySet());
        expected.add("definition-v7.json");
        Set<String> actual = new HashSet<>();
        // The walk includes the root itself. Every entry must pass FreshExtensions.safe and be
        // owned by PMIQRY. Regular files are recorded by their relative path, and anything that is
        // neither a regular file nor a directory stops the restore.
        try (Stream<Path> walk = Files.walk(runtime)) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext();) {
                Path p = it.next();
                FreshExtensions.safe(p);
                require(OwnershipPolicy.sameOwner("PMIQRY",
                        Files.getOwner(p).getName()), "restored_runtime_owner");
                if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
                    actual.add(runtime.relativize(p).toString());
                } else require(Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS),
                        "restored_runtime_type");
            }
        }
        require(actual.equals(expected), "restored_runtime_allowlist");
        for (Map.Entry<String, String> entry : RUNTIME.entrySet()) {
            require(FreshExtensions.hash(runtime.resolve(entry.getKey()))
                    .equals(entry.getValue()), "restored_runtime_checksum");
        }
        // The restored definition must match the local copy byte for byte by hash, not just by
        // name.
        require(FreshExtensions.hash(runtime.resolve("definition-v7.json")).equals(
                FreshExtensions.hash(root.resolve("definition-v7.json"))),
                "restored_definition_checksum");
        receipt(root, "CODE_AND_RUNTIME_CHECKED_BEFORE_REGISTRATION");
    }

    @SuppressWarnings("unchecked")
    static void requireFixtureAcceptance(Map<String, Object> result) throws Exception {
        // Set equality means the order of the reported checks, and any repeats, do not matter, but
        // all fourteen names must be present and no others.
        Set<String> expectedChecks = new HashSet<>(Arrays.asList(
                ("normal_no_command null_action missing_lease null_lease no_command_no_ledger_write"
                        + " no_command_no_sql0305 one_character numeric 132_bytes"
                        + " quotes_and_spaces duplicate_receipt identity_changed"
                        + " already_answered crash_no_retry").split(" ")));
        // The fixtures must have run against QTEMP queue and state libraries without invoking
        // compilers.
        require("PASSED".equals(result.get("status"))
                && "QTEMP".equals(result.get("queueLibrary"))
                && "QTEMP".equals(result.get("stateLibrary"))
                && Boolean.FALSE.equals(result.get("compilersInvoked")),
                "isolated_reply_acceptance_required");
        require(result.get("checks") instanceof List
                && new HashSet<>((List<String>) result.get("checks")).equals(expectedChecks),
                "complete_reply_test_matrix_required");
        Object rows = result.get("results");
        require(rows instanceof List && ((List<?>) rows).size() == 4,
                "confirmed_reply_results_required");
        // Unlike checks, results are compared by position: row i must be CONFIRMED with
        // actualReply exactly equal to expected[i]. The third entry is 132 X characters.
        String[] expected = {"H", "9999",
                String.join("", Collections.nCopies(132, "X")), " quotes \" and slash \\ "};
        for (int i = 0; i < 4; i++) {
            Map<String, Object> row = Plan.obj(((List<?>) rows).get(i));
            require("CONFIRMED".equals(row.get("status"))
                    && expected[i].equals(row.get("actualReply")),
                    "confirmed_reply_text_required");
        }
    }

    static void acceptance(Connection c, Path root) throws Exception {
        FreshExtensions.unregistered(c);
        verifyProfiles(c);
        // Acceptance expects a pristine state: config row 1 present and disabled, and an empty
        // ledger.
        require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIRCFG WHERE ID=1"
                + " AND ENABLED='N'") == 1
                && count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIRLEDG") == 0,
                "pristine_reply_state_required");
        Plan plan = Plan.parse(new String(Files.readAllBytes(
                root.resolve("definition-v7.json")), StandardCharsets.UTF_8));
        ExtendedDatabase database = new ExtendedDatabase(c);
        for (Plan.Source source : plan.sources) {
            // Only these three source kinds are collected. A storage source that returns sqlstate
            // PMI01 is still accepted when database.storage.files is above zero.
            if (Arrays.asList("last-ipl", "storage-summary", "storage-members")
                    .contains(source.kind)) {
                Map<String, Object> result = Packet.collect(
                        source, database, "2026-10-15-00.00.00.000000", 0);
                boolean emptyStorage = source.kind.startsWith("storage-")
                        && "PMI01".equals(result.get("sqlstate")) && database.storage.files > 0;
                require(RuntimeStore.successful(result, source) || emptyStorage,
                        "portable_service_check_" + source.id);
            }
        }
        BinaryReplyTest.models(c);
        Map<String, Object> result = BinaryReplyTest.acceptance(c, root, "PMIAGENT", "PMIAGENT");
        requireFixtureAcceptance(result);
        // The fixtures must leave the production ledger empty.
        require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIRLEDG") == 0,
                "fixture_touched_production_ledger");
        for (String queue : new String[] {"QSYSOPR", "QSYSMSG"}) {
            // The grant is issued only for the queues that exist in QSYS.
            if (count(c, "SELECT COUNT(*) FROM TABLE(QSYS2.OBJECT_STATISTICS('QSYS',"
                    + "'*MSGQ','" + queue + "')) X") == 1) {
                cl(c, BinaryReplyTest.queueGrantCommand(queue));
            }
        }
        // The ENABLED='N' condition makes the update affect exactly one row only once, so a second
        // run finds no row to update and stops here.
        try (PreparedStatement enable = c.prepareStatement("UPDATE PMIAGENT.PMIRCFG"
                + " SET ENABLED='Y' WHERE ID=1 AND ENABLED='N'")) {
            require(enable.executeUpdate() == 1, "reply_enable_row_count");
        }
        require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIRCFG WHERE ID=1"
                + " AND ENABLED='Y'") == 1, "reply_enable_verification");
        // The acceptance record is written only after replies are verified enabled, and it
        // includes the fixture check list as reported.
        Files.write(root.resolve("binary-acceptance.json"), Json.stringify(Collector.map(
                "status", "PASSED", "checks", Arrays.asList("restored_program_inventory",
                        "save_checksums", "runtime_allowlist", "profile_security",
                        "null_and_idle_reply_commands", "idle_no_ledger_write",
                        "bounded_service_queries", "restored_reply_fixture_matrix"),
                "nativeCompilerRequired", false, "replySendEnabled", true,
                "liveCloudBrowserAcceptance", "PENDING",
                "replyFixtureChecks", result.get("checks"))).getBytes(StandardCharsets.UTF_8));
        System.out.println("PMI_BINARY_REPLY_TESTS_PASSED:REPLIES_ENABLED"
                + ":LIVE_CLOUD_BROWSER_ACCEPTANCE_PENDING");
    }

    public static void main(String[] args) {
        try {
            // The only supported call is two arguments, --assets followed by the image directory.
            // A relative directory is resolved against the working directory. Any exception prints
            // its class and message and exits with status 3.
            require(args.length == 2 && args[0].equals("--assets"), "assets_usage");
            assets(Paths.get(args[1]).toAbsolutePath());
            System.out.println("PMI_BINARY_IMAGE_CHECKSUMS_VERIFIED:" + VERSION);
        } catch (Exception error) {
            System.err.println("PMI_BINARY_ASSETS_STOP:" + error.getClass().getSimpleName()
                    + ":" + error.getMessage());
            System.exit(3);
        }
    }
}
