/*
 * Stand-in host: the CL commands the collector runs through QSYS2.QCMDEXC. Each command is kept in
 * the host's command log (STANDIN.CL_LOG) and applied to the host's tables, so that a later read of
 * the host sees it; a command the stand-in does not apply fails as the host would, with a CPF
 * message id in the SQL error. No RPG or CL program runs here.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Cl {
    private Cl() { }

    /** A parsed command: its name and its keyword parameters, values as written. */
    static final class Command {
        final String name; final Map<String, String> parameters = new LinkedHashMap<>();
        Command(String name) { this.name = name; }
        String get(String keyword) { return parameters.get(keyword); }
        String required(String keyword) throws SQLException {
            String value = parameters.get(keyword);
            if (value == null) throw fail("CPD0071", "Parameter " + keyword + " required for " + name + ".");
            return value;
        }
    }

    public static void qcmdexc(Connection c, String text) throws SQLException {
        String outcome = "COMPLETED";
        try {
            Command command = parse(text);
            switch (command.name) {
                // CHGJOB is accepted and changes nothing here, unlike IBM i, where it changes the
                // running job's attributes.
                case "CHGJOB": break;
                case "CHGAUT": chgaut(c, command); break;
                case "CHGOWN": chgown(c, command); break;
                case "CHKOBJ": exists(c, command.required("OBJ"), command.required("OBJTYPE")); break;
                case "CRTJRNRCV": create(c, command.required("JRNRCV"), "*JRNRCV", ""); break;
                case "CRTJRN":
                    exists(c, command.required("JRNRCV"), "*JRNRCV");
                    create(c, command.required("JRN"), "*JRN", "");
                    break;
                // Only checks that the file and journal exist and starts no journaling, unlike IBM
                // i, where STRJRNPF begins journaling the file.
                case "STRJRNPF":
                    exists(c, command.required("FILE"), "*FILE");
                    exists(c, command.required("JRN"), "*JRN");
                    break;
                // Only checks that the file exists and changes no attribute, unlike IBM i, where
                // CHGPF alters the physical file.
                case "CHGPF": exists(c, command.required("FILE"), "*FILE"); break;
                case "GRTOBJAUT": grtobjaut(c, command); break;
                case "RVKOBJAUT": rvkobjaut(c, command); break;
                case "CHGOBJOWN": chgobjown(c, command); break;
                case "ALCOBJ": case "DLCOBJ": lock(c, command); break;
                case "CRTJOBD": crtjobd(c, command); break;
                case "ADDAJE": addaje(c, command); break;
                // Only checks that the path (and its subtree) exists and sets no attribute, unlike
                // IBM i, where CHGATR changes the IFS object's attribute.
                case "CHGATR": paths(command); break;
                case "CHGSBSD": change(c, "UPDATE STANDIN.SUBSYSTEMS SET MAXIMUM_ACTIVE_JOBS=? WHERE SUBSYSTEM_DESCRIPTION_LIBRARY=? AND SUBSYSTEM_DESCRIPTION=?",
                        command.required("MAXJOBS"), qualified(command.required("SBSD"), "*SBSD")); break;
                case "CHGJOBQE": change(c, "UPDATE STANDIN.JOB_QUEUES SET MAXIMUM_ACTIVE_JOBS=? WHERE JOB_QUEUE_LIBRARY=? AND JOB_QUEUE_NAME=? "
                        + "AND SUBSYSTEM_LIBRARY_NAME='" + qualified(command.required("SBSD"), "*SBSD")[0] + "' AND SUBSYSTEM_NAME='"
                        + qualified(command.required("SBSD"), "*SBSD")[1] + "'", command.required("MAXACT"), qualified(command.required("JOBQ"), "*JOBQ")); break;
                case "CRTSAVF": crtsavf(c, command); break;
                case "SAVOBJ": savobj(c, command); break;
                case "RSTOBJ": rstobj(c, command); break;
                case "CRTDUPOBJ": crtdupobj(c, command); break;
                case "DLTPGM": delete(c, command.required("PGM"), "*PGM", "CPF2105"); break;
                case "CRTMSGQ": create(c, command.required("MSGQ"), "*MSGQ", ""); break;
                case "DLTMSGQ":
                    delete(c, command.required("MSGQ"), "*MSGQ", "CPF2105");
                    exec(c, "DELETE FROM STANDIN.MESSAGES WHERE MESSAGE_QUEUE_LIBRARY=? AND MESSAGE_QUEUE_NAME=?", qualified(command.required("MSGQ"), "*MSGQ"));
                    break;
                case "CRTMSGF": create(c, command.required("MSGF"), "*MSGF", ""); break;
                case "DLTMSGF":
                    delete(c, command.required("MSGF"), "*MSGF", "CPF2105");
                    for (String table : new String[]{"MESSAGE_DESCRIPTIONS", "MESSAGE_FORMATS"})
                        exec(c, "DELETE FROM STANDIN." + table + " WHERE MESSAGE_FILE_LIBRARY=? AND MESSAGE_FILE=?", qualified(command.required("MSGF"), "*MSGF"));
                    break;
                case "ADDMSGD": addmsgd(c, command); break;
                case "SNDMSG": case "SNDPGMMSG": send(c, command); break;
                case "RST": rst(c, command); break;
                case "CRTBNDCL": case "CRTBNDRPG": compile(c, command, command.required("PGM")); break;
                case "CRTSQLRPGI": compile(c, command, command.required("OBJ")); break;
                case "ENDJOB": endjob(c, command); break;
                case "CPYTOSTMF": cpytostmf(c, command); break;
                case "CPYFRMSTMF": cpyfrmstmf(c, command); break;
                // These always fail here with CPF9898, whereas on IBM i SBMJOB submits a batch job
                // and CALL runs the program.
                case "SBMJOB": case "CALL": throw fail("CPF9898", "The stand-in runs no RPG or CL program: " + text.trim() + " was not run.");
                default: throw fail("CPD0030", "Command " + command.name + " in library *LIBL not found.");
            }
        } catch (SQLException e) {
            outcome = e.getMessage();
            throw e;
        } finally {
            log(c, text, outcome);
        }
    }

    /** Kept through the officer's own connection, so that a failed command stays in the log too. */
    static void log(Connection c, String text, String outcome) throws SQLException {
        String user;
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("VALUES CURRENT_USER")) {
            r.next();
            user = r.getString(1);
        }
        try (Connection officer = Host.officer(); PreparedStatement p = officer.prepareStatement(
                "INSERT INTO STANDIN.CL_LOG(JOB_USER,COMMAND,OUTCOME) VALUES(?,?,?)")) {
            p.setString(1, user);
            p.setString(2, text);
            p.setString(3, outcome.length() > 500 ? outcome.substring(0, 500) : outcome);
            p.executeUpdate();
        }
    }

    static SQLException fail(String messageId, String text) {
        return new SQLException(messageId + " " + text, "38501", -443);
    }

    /** NAME KEY(value) KEY(value) ...: values keep their quotes and nested parentheses. */
    static Command parse(String text) throws SQLException {
        String s = text.trim();
        int i = 0;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
        Command command = new Command(s.substring(0, i).toUpperCase(Locale.ROOT));
        while (i < s.length()) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) break;
            // Every parameter must be written as KEYWORD(value). Text with no parenthesis fails
            // with CPD0012, and a positional value before a keyword is joined into that keyword's
            // name. IBM i CL accepts positional parameters.
            int open = s.indexOf('(', i);
            if (open < 0) throw fail("CPD0012", "Parameter value not valid in " + command.name + ".");
            String keyword = s.substring(i, open).trim().toUpperCase(Locale.ROOT);
            int depth = 0, j = open;
            boolean quoted = false;
            for (; j < s.length(); j++) {
                char ch = s.charAt(j);
                if (ch == '\'') quoted = !quoted;
                else if (!quoted && ch == '(') depth++;
                else if (!quoted && ch == ')' && --depth == 0) break;
            }
            if (j >= s.length()) throw fail("CPD0013", "Closing parenthesis missing in " + command.name + ".");
            command.parameters.put(keyword, s.substring(open + 1, j).trim());
            i = j + 1;
        }
        return command;
    }

    static String unquote(String value) {
        return value.startsWith("'") && value.endsWith("'") && value.length() >= 2
                ? value.substring(1, value.length() - 1).replace("''", "'") : value;
    }

    /** The path an IFS command names, which must exist, with its subtree when SUBTREE(*ALL). */
    static List<String> paths(Command command) throws SQLException {
        Path path = Paths.get(unquote(command.required("OBJ")));
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
            throw fail("CPFA0A9", "Object not found.  Object is " + path + ".");
        List<String> out = new ArrayList<>();
        if ("*ALL".equalsIgnoreCase(command.get("SUBTREE")) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> walk = Files.walk(path)) { walk.forEach(p -> out.add(p.toString())); }
            catch (IOException e) { throw fail("CPFA09C", "Not authorized to object. Object is " + path + "."); }
        } else out.add(path.toString());
        return out;
    }

    /** CHGAUT: the users' data and object authorities on the IFS object (QSYS2.IFS_OBJECT_PRIVILEGES). */
    static void chgaut(Connection c, Command command) throws SQLException {
        String data = command.get("DTAAUT") == null ? "*SAME" : command.get("DTAAUT").toUpperCase(Locale.ROOT);
        String object = command.get("OBJAUT") == null ? "*SAME" : command.get("OBJAUT").toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<String> users = new ArrayList<>();
        for (String user : command.required("USER").split("\\s+")) users.add(user.toUpperCase(Locale.ROOT));
        for (String path : paths(command))
            for (String user : users) {
                try (PreparedStatement p = c.prepareStatement("MERGE INTO STANDIN.IFS_AUTHORITIES T USING (VALUES(?,?,?,?)) "
                        + "S(PATH_NAME,AUTHORIZATION_NAME,DATA_AUTHORITY,OBJECT_AUTHORITY) ON T.PATH_NAME=S.PATH_NAME AND T.AUTHORIZATION_NAME=S.AUTHORIZATION_NAME "
                        + "WHEN MATCHED THEN UPDATE SET DATA_AUTHORITY=CASE WHEN S.DATA_AUTHORITY='*SAME' THEN T.DATA_AUTHORITY ELSE S.DATA_AUTHORITY END,"
                        + "OBJECT_AUTHORITY=CASE WHEN S.OBJECT_AUTHORITY='*SAME' THEN T.OBJECT_AUTHORITY ELSE S.OBJECT_AUTHORITY END "
                        + "WHEN NOT MATCHED THEN INSERT VALUES(S.PATH_NAME,S.AUTHORIZATION_NAME,"
                        + "CASE WHEN S.DATA_AUTHORITY='*SAME' THEN '*EXCLUDE' ELSE S.DATA_AUTHORITY END,"
                        + "CASE WHEN S.OBJECT_AUTHORITY='*SAME' THEN '*NONE' ELSE S.OBJECT_AUTHORITY END)")) {
                    p.setString(1, path); p.setString(2, user); p.setString(3, data); p.setString(4, object);
                    p.executeUpdate();
                }
            }
    }

    /**
     * CHGOWN: the IFS object's owner, as QSYS2.IFS_OBJECT_PRIVILEGES shows it. Where this machine
     * has a user of the profile's name (in lower case), the file's own owner changes too, so that
     * a program that reads the owner from the file system sees the profile.
     */
    static void chgown(Connection c, Command command) throws SQLException {
        String owner = command.required("NEWOWN").toUpperCase(Locale.ROOT);
        for (String path : paths(command)) {
            try {
                Path file = Paths.get(path);
                Files.setOwner(file, file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner.toLowerCase(Locale.ROOT)));
            } catch (IOException noSuchUser) {
                // The profile has no machine user: the host's table alone records the owner.
            }
            try (PreparedStatement p = c.prepareStatement("MERGE INTO STANDIN.IFS_OWNERS KEY(PATH_NAME) VALUES(?,?)")) {
                p.setString(1, path); p.setString(2, owner);
                p.executeUpdate();
            }
        }
    }

    /** LIB/NAME, or NAME alone in *LIBL, which the stand-in reads as QSYS for profiles and PMIAGENT otherwise. */
    static String[] qualified(String value, String type) {
        String v = value.trim().toUpperCase(Locale.ROOT);
        int slash = v.indexOf('/');
        // An unqualified name gets a fixed library here: QSYS for *USRPRF, PMIAGENT otherwise. IBM
        // i instead searches the job's library list.
        return slash < 0 ? new String[]{type.equals("*USRPRF") ? "QSYS" : "PMIAGENT", v} : new String[]{v.substring(0, slash), v.substring(slash + 1)};
    }

    /** The object must exist on the host (QSYS2.OBJECT_STATISTICS), or CPF9801. */
    static void exists(Connection c, String object, String type) throws SQLException {
        String[] name = qualified(object, type);
        try (PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM QSYS2.OBJECT_STATISTICS(?,?,?) X")) {
            p.setString(1, name[0]); p.setString(2, type.toUpperCase(Locale.ROOT)); p.setString(3, name[1]);
            try (ResultSet r = p.executeQuery()) {
                r.next();
                if (r.getInt(1) == 0) throw fail("CPF9801", "Object " + name[1] + " in library " + name[0] + " not found.");
            }
        }
    }

    /** Adds an object to the host, owned by the job's user; its library must exist, and it must not. */
    static void create(Connection c, String object, String type, String attribute) throws SQLException {
        String[] name = qualified(object, type);
        exists(c, "QSYS/" + name[0], "*LIB");
        try (PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM QSYS2.OBJECT_STATISTICS(?,?,?) X")) {
            p.setString(1, name[0]); p.setString(2, type); p.setString(3, name[1]);
            try (ResultSet r = p.executeQuery()) {
                r.next();
                if (r.getInt(1) > 0) throw fail("CPF2112", "Object " + name[1] + " in " + name[0] + " type " + type + " already exists.");
            }
        }
        try (PreparedStatement p = c.prepareStatement("INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJATTRIBUTE,OBJOWNER,OBJDEFINER,OBJCREATED) "
                + "VALUES(?,?,?,?,CURRENT_USER,CURRENT_USER,LOCALTIMESTAMP)")) {
            p.setString(1, name[0]); p.setString(2, name[1]); p.setString(3, type); p.setString(4, attribute);
            p.executeUpdate();
        }
    }

    /** GRTOBJAUT: a user's authorities on a native object (QSYS2.OBJECT_PRIVILEGES). */
    static void grtobjaut(Connection c, Command command) throws SQLException {
        String type = command.required("OBJTYPE").toUpperCase(Locale.ROOT);
        String[] name = qualified(command.required("OBJ"), type);
        exists(c, name[0] + "/" + name[1], type);
        String authorities = command.required("AUT").toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        for (String user : command.required("USER").toUpperCase(Locale.ROOT).split("\\s+"))
            try (PreparedStatement p = c.prepareStatement("MERGE INTO STANDIN.OBJECT_AUTHORITIES KEY(OBJLIB,OBJNAME,OBJTYPE,AUTHORIZATION_NAME) VALUES(?,?,?,?,?)")) {
                p.setString(1, name[0]); p.setString(2, name[1]); p.setString(3, type); p.setString(4, user); p.setString(5, authorities);
                p.executeUpdate();
            }
    }

    /** RVKOBJAUT AUT(*ALL): the users keep no private authority on the native object. */
    static void rvkobjaut(Connection c, Command command) throws SQLException {
        String type = command.required("OBJTYPE").toUpperCase(Locale.ROOT);
        String[] name = qualified(command.required("OBJ"), type);
        exists(c, name[0] + "/" + name[1], type);
        // Only AUT(*ALL) is accepted here, whereas IBM i RVKOBJAUT also revokes single authorities
        // such as *USE.
        if (!"*ALL".equalsIgnoreCase(command.required("AUT"))) throw fail("CPD0084", "The stand-in revokes AUT(*ALL) only.");
        for (String user : command.required("USER").toUpperCase(Locale.ROOT).split("\\s+"))
            exec(c, "DELETE FROM STANDIN.OBJECT_AUTHORITIES WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE=? AND AUTHORIZATION_NAME=?", name[0], name[1], type, user);
    }

    /** CHGOBJOWN: the native object's owner (QSYS2.OBJECT_STATISTICS); the new owner must be a profile. */
    static void chgobjown(Connection c, Command command) throws SQLException {
        String type = command.required("OBJTYPE").toUpperCase(Locale.ROOT), owner = command.required("NEWOWN").toUpperCase(Locale.ROOT);
        String[] name = qualified(command.required("OBJ"), type);
        exists(c, name[0] + "/" + name[1], type);
        exists(c, "QSYS/" + owner, "*USRPRF");
        if ("*REVOKE".equalsIgnoreCase(command.get("CUROWNAUT")))
            exec(c, "DELETE FROM STANDIN.OBJECT_AUTHORITIES WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE=? AND AUTHORIZATION_NAME=(SELECT OBJOWNER FROM "
                    + "QSYS2.OBJECT_STATISTICS(?,?,?) X)", name[0], name[1], type, name[0], type, name[1]);
        if (exec(c, "UPDATE STANDIN.OBJECTS SET OBJOWNER=? WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE=?", owner, name[0], name[1], type) == 0)
            exec(c, "INSERT INTO STANDIN.OBJECTS(OBJOWNER,OBJLIB,OBJNAME,OBJTYPE) VALUES(?,?,?,?)", owner, name[0], name[1], type);
    }

    /** ALCOBJ and DLCOBJ OBJ((LIB/NAME TYPE STATE)): a lock the host keeps (STANDIN.LOCKS); one already held fails ALCOBJ. */
    static void lock(Connection c, Command command) throws SQLException {
        String[] entry = command.required("OBJ").replaceAll("^\\(|\\)$", "").trim().toUpperCase(Locale.ROOT).split("\\s+");
        if (entry.length < 2) throw fail("CPD0012", "Parameter value not valid in " + command.name + ".");
        String[] name = qualified(entry[0], entry[1]);
        exists(c, name[0] + "/" + name[1], entry[1]);
        if (command.name.equals("DLCOBJ")) {
            exec(c, "DELETE FROM STANDIN.LOCKS WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE=?", name[0], name[1], entry[1]);
            return;
        }
        // A conflicting lock fails at once here with CPF1002, whereas IBM i ALCOBJ waits up to its
        // WAIT time before failing.
        try {
            exec(c, "INSERT INTO STANDIN.LOCKS(OBJLIB,OBJNAME,OBJTYPE,LOCK_STATE,JOB_USER) VALUES(?,?,?,?,CURRENT_USER)", name[0], name[1], entry[1], entry.length > 2 ? entry[2] : "*SHRRD");
        } catch (SQLException held) {
            throw fail("CPF1002", "Cannot allocate object " + name[1] + ".");
        }
    }

    /** CRTJOBD: the job description object and what it says (QSYS2.JOB_DESCRIPTION_INFO). */
    static void crtjobd(Connection c, Command command) throws SQLException {
        String[] name = qualified(command.required("JOBD"), "*JOBD");
        String user = command.required("USER").toUpperCase(Locale.ROOT);
        exists(c, "QSYS/" + user, "*USRPRF");
        create(c, command.required("JOBD"), "*JOBD", "");
        try (PreparedStatement p = c.prepareStatement("INSERT INTO STANDIN.JOB_DESCRIPTIONS VALUES(?,?,?,?,?,?,?)")) {
            p.setString(1, name[0]); p.setString(2, name[1]); p.setString(3, command.get("JOBQ")); p.setString(4, user);
            p.setString(5, unquote(String.valueOf(command.get("RTGDTA")))); p.setString(6, unquote(String.valueOf(command.get("RQSDTA"))));
            p.setString(7, command.get("OUTQ"));
            p.executeUpdate();
        }
        if (command.get("AUT") != null)
            try (PreparedStatement p = c.prepareStatement("INSERT INTO STANDIN.OBJECT_AUTHORITIES VALUES(?,?,'*JOBD','*PUBLIC',?)")) {
                p.setString(1, name[0]); p.setString(2, name[1]); p.setString(3, command.get("AUT").toUpperCase(Locale.ROOT));
                p.executeUpdate();
            }
    }

    /** ADDAJE: an autostart job entry of a subsystem description (QSYS2.AUTOSTART_JOB_INFO). */
    static void addaje(Connection c, Command command) throws SQLException {
        String[] subsystem = qualified(command.required("SBSD"), "*SBSD"), jobd = qualified(command.required("JOBD"), "*JOBD");
        exists(c, subsystem[0] + "/" + subsystem[1], "*SBSD");
        exists(c, jobd[0] + "/" + jobd[1], "*JOBD");
        String job = command.required("JOB").toUpperCase(Locale.ROOT);
        try (PreparedStatement p = c.prepareStatement("INSERT INTO STANDIN.AUTOSTART_JOBS VALUES(?,?,?,?,?)")) {
            p.setString(1, subsystem[0]); p.setString(2, subsystem[1]); p.setString(3, job); p.setString(4, jobd[0]); p.setString(5, jobd[1]);
            p.executeUpdate();
        } catch (SQLException duplicate) {
            throw fail("CPF1697", "Autostart job entry " + job + " already exists in " + subsystem[1] + ".");
        }
    }

    /** An update of one host object's attribute, by a numeric value and a LIB/NAME; the object must exist. */
    static void change(Connection c, String sql, String value, String[] name) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(sql)) {
            p.setInt(1, Integer.parseInt(value.trim())); p.setString(2, name[0]); p.setString(3, name[1]);
            if (p.executeUpdate() != 1) throw fail("CPF9801", "Object " + name[1] + " in library " + name[0] + " not found.");
        } catch (NumberFormatException e) { throw fail("CPD0078", "Value " + value + " not valid."); }
    }

    static void delete(Connection c, String object, String type, String missing) throws SQLException {
        String[] name = qualified(object, type);
        try (PreparedStatement p = c.prepareStatement("DELETE FROM STANDIN.OBJECTS WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE=?")) {
            p.setString(1, name[0]); p.setString(2, name[1]); p.setString(3, type);
            if (p.executeUpdate() != 1) throw fail(missing, "Object " + name[1] + " in library " + name[0] + " not found.");
        }
    }

    /** A compile creates the program object from its source, which must exist; nothing is compiled or run. */
    static void compile(Connection c, Command command, String program) throws SQLException {
        // No source is compiled here. Only a SRCSTMF path is checked for existence, so errors in
        // the source never fail the command, unlike IBM i.
        if (command.get("SRCSTMF") != null) {
            Command source = new Command("SRC");
            source.parameters.put("OBJ", command.get("SRCSTMF"));
            paths(source);
        }
        String[] name = qualified(program, "*PGM");
        String attribute = command.name.equals("CRTBNDCL") ? "CLLE" : command.name.equals("CRTSQLRPGI") ? "SQLRPGLE" : "RPGLE";
        if ("*YES".equalsIgnoreCase(command.get("REPLACE")) || !command.parameters.containsKey("REPLACE") && !command.name.equals("CRTBNDCL"))
            try (PreparedStatement p = c.prepareStatement("DELETE FROM STANDIN.OBJECTS WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE='*PGM'")) {
                p.setString(1, name[0]); p.setString(2, name[1]); p.executeUpdate();
            }
        create(c, program, "*PGM", attribute);
        try (PreparedStatement p = c.prepareStatement("UPDATE STANDIN.OBJECTS SET USER_PROFILE=? WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE='*PGM'")) {
            p.setString(1, command.get("USRPRF") == null ? "*USER" : command.get("USRPRF").toUpperCase(Locale.ROOT));
            p.setString(2, name[0]); p.setString(3, name[1]); p.executeUpdate();
        }
    }

    static void crtsavf(Connection c, Command command) throws SQLException {
        String[] name = qualified(command.required("FILE"), "*FILE");
        exists(c, "QSYS/" + name[0], "*LIB");
        try (PreparedStatement p = c.prepareStatement("INSERT INTO STANDIN.SAVE_FILES(SAVE_FILE_LIBRARY,SAVE_FILE) VALUES(?,?)")) {
            p.setString(1, name[0]); p.setString(2, name[1]); p.executeUpdate();
        } catch (SQLException e) { throw fail("CPF5813", "File " + name[1] + " in library " + name[0] + " already exists."); }
    }

    /** SAVOBJ to a save file: what the save file holds afterwards is the named objects as they are now. */
    static void savobj(Connection c, Command command) throws SQLException {
        String library = command.required("LIB").toUpperCase(Locale.ROOT), type = command.get("OBJTYPE") == null ? "*ALL" : command.get("OBJTYPE").toUpperCase(Locale.ROOT);
        String[] file = qualified(command.required("SAVF"), "*FILE");
        exec(c, "DELETE FROM STANDIN.SAVE_FILE_OBJECTS WHERE SAVE_FILE_LIBRARY=? AND SAVE_FILE=?", file[0], file[1]);
        int saved = 0;
        for (String object : command.required("OBJ").toUpperCase(Locale.ROOT).split("\\s+"))
            saved += exec(c, "INSERT INTO STANDIN.SAVE_FILE_OBJECTS(SAVE_FILE_LIBRARY,SAVE_FILE,LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,OBJECT_ATTRIBUTE,OBJECT_SIZE) "
                    + "SELECT ?,?,OBJLIB,OBJNAME,OBJTYPE,OBJATTRIBUTE,COALESCE(OBJSIZE,0) FROM STANDIN.OBJECTS WHERE OBJLIB=? AND OBJNAME=? AND (?='*ALL' OR OBJTYPE=?)",
                    file[0], file[1], library, object, type, type);
        if (saved == 0) throw fail("CPF3770", "No objects saved or restored for library " + library + ".");
        if (exec(c, "UPDATE STANDIN.SAVE_FILES SET LIBRARY_NAME=?,SAVE_TIMESTAMP=LOCALTIMESTAMP,SAVE_COMMAND='SAVOBJ',CONTENTS='SAVED' WHERE SAVE_FILE_LIBRARY=? AND SAVE_FILE=?",
                library, file[0], file[1]) != 1) throw fail("CPF9812", "File " + file[1] + " in library " + file[0] + " not found.");
        exec(c, "UPDATE STANDIN.OBJECTS O SET SAVE_TIMESTAMP=LOCALTIMESTAMP,SAVE_COMMAND='SAVOBJ' WHERE EXISTS(SELECT 1 FROM STANDIN.SAVE_FILE_OBJECTS S "
                + "WHERE S.SAVE_FILE_LIBRARY=? AND S.SAVE_FILE=? AND S.LIBRARY_NAME=O.OBJLIB AND S.OBJECT_NAME=O.OBJNAME AND S.OBJECT_TYPE=O.OBJTYPE)", file[0], file[1]);
    }

    /** RSTOBJ from a save file the stand-in wrote: the saved objects come back; a foreign save file stops with CPF3782. */
    static void rstobj(Connection c, Command command) throws SQLException {
        String library = command.required("SAVLIB").toUpperCase(Locale.ROOT), target = command.get("RSTLIB") == null ? library : command.get("RSTLIB").toUpperCase(Locale.ROOT);
        String type = command.get("OBJTYPE") == null ? "*ALL" : command.get("OBJTYPE").toUpperCase(Locale.ROOT);
        String[] file = qualified(command.required("SAVF"), "*FILE");
        try (PreparedStatement p = c.prepareStatement("SELECT CONTENTS FROM STANDIN.SAVE_FILES WHERE SAVE_FILE_LIBRARY=? AND SAVE_FILE=?")) {
            p.setString(1, file[0]); p.setString(2, file[1]);
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) throw fail("CPF9812", "File " + file[1] + " in library " + file[0] + " not found.");
                if (!"SAVED".equals(r.getString(1))) throw fail("CPF3782", "File " + file[1] + " in " + file[0] + " not a save file the stand-in can read (" + r.getString(1) + ").");
            }
        }
        int restored = 0;
        for (String object : command.required("OBJ").toUpperCase(Locale.ROOT).split("\\s+")) {
            exec(c, "DELETE FROM STANDIN.OBJECTS WHERE OBJLIB=? AND OBJNAME=? AND (?='*ALL' OR OBJTYPE=?) AND EXISTS(SELECT 1 FROM STANDIN.SAVE_FILE_OBJECTS S "
                    + "WHERE S.SAVE_FILE_LIBRARY=? AND S.SAVE_FILE=? AND S.OBJECT_NAME=? AND S.LIBRARY_NAME=?)", target, object, type, type, file[0], file[1], object, library);
            restored += exec(c, "INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJATTRIBUTE,OBJOWNER,OBJSIZE,OBJCREATED,RESTORE_TIMESTAMP) SELECT ?,OBJECT_NAME,OBJECT_TYPE,"
                    + "OBJECT_ATTRIBUTE,CURRENT_USER,OBJECT_SIZE,LOCALTIMESTAMP,LOCALTIMESTAMP FROM STANDIN.SAVE_FILE_OBJECTS WHERE SAVE_FILE_LIBRARY=? AND SAVE_FILE=? "
                    + "AND LIBRARY_NAME=? AND OBJECT_NAME=? AND (?='*ALL' OR OBJECT_TYPE=?) AND MEMBER_NAME IS NULL", target, file[0], file[1], library, object, type, type);
        }
        if (restored == 0) throw fail("CPF3770", "No objects saved or restored for library " + library + ".");
    }

    /** RST from a save file: the stand-in's own saves hold no IFS objects, and a foreign save file stops with CPF3782. */
    static void rst(Connection c, Command command) throws SQLException {
        Matcher m = MEMBER.matcher(unquote(command.required("DEV")));
        if (!m.matches() || m.group(3) != null) throw fail("CPFA0A1", "Device path not valid.");
        try (PreparedStatement p = c.prepareStatement("SELECT CONTENTS FROM STANDIN.SAVE_FILES WHERE SAVE_FILE_LIBRARY=? AND SAVE_FILE=?")) {
            p.setString(1, m.group(1).toUpperCase(Locale.ROOT)); p.setString(2, m.group(2).toUpperCase(Locale.ROOT));
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) throw fail("CPF9812", "File " + m.group(2) + " in library " + m.group(1) + " not found.");
                if (!"SAVED".equals(r.getString(1))) throw fail("CPF3782", "File " + m.group(2) + " in " + m.group(1) + " not a save file the stand-in can read (" + r.getString(1) + ").");
            }
        }
        // Once the save file checks pass, RST always ends here with CPF3770, whereas IBM i
        // restores the IFS objects the save file holds.
        throw fail("CPF3770", "No objects saved or restored.");
    }

    /** ADDMSGD: a message description, its text and severity, and the formats of its data fields (FMT). */
    static void addmsgd(Connection c, Command command) throws SQLException {
        String[] file = qualified(command.required("MSGF"), "*MSGF");
        String id = command.required("MSGID").toUpperCase(Locale.ROOT);
        exists(c, file[0] + "/" + file[1], "*MSGF");
        try {
            exec(c, "INSERT INTO STANDIN.MESSAGE_DESCRIPTIONS VALUES(?,?,?,?,?)", file[0], file[1], id, unquote(command.required("MSG")),
                    command.get("SEV") == null ? "0" : command.get("SEV"));
        } catch (SQLException duplicate) { throw fail("CPF2412", "Message identifier " + id + " already exists in message file " + file[1] + "."); }
        Matcher field = Pattern.compile("\\(\\s*(\\*\\w+)\\s+(\\d+)\\s*(\\d*)\\s*\\)").matcher(command.get("FMT") == null ? "" : command.get("FMT"));
        for (int ordinal = 1; field.find(); ordinal++)
            exec(c, "INSERT INTO STANDIN.MESSAGE_FORMATS VALUES(?,?,?,?,?,?,?)", file[0], file[1], id, String.valueOf(ordinal),
                    field.group(1).toUpperCase(Locale.ROOT), field.group(2), field.group(3).isEmpty() ? "0" : field.group(3));
    }

    /**
     * SNDMSG (impromptu text) and SNDPGMMSG (a message description, its &n filled from MSGDTA by
     * the formats of its fields) to a message queue (STANDIN.MESSAGES).
     */
    static void send(Connection c, Command command) throws SQLException {
        String[] queue = qualified(command.required("TOMSGQ"), "*MSGQ");
        exists(c, queue[0] + "/" + queue[1], "*MSGQ");
        String id = null, text, severity = "0", type = "INFORMATIONAL";
        String[] file = {null, null};
        if (command.name.equals("SNDMSG")) text = unquote(command.required("MSG"));
        else {
            id = command.required("MSGID").toUpperCase(Locale.ROOT);
            file = qualified(command.required("MSGF"), "*MSGF");
            byte[] data = (command.get("MSGDTA") == null ? "" : unquote(command.get("MSGDTA"))).getBytes(StandardCharsets.ISO_8859_1);
            try (PreparedStatement p = c.prepareStatement("SELECT MESSAGE_TEXT,SEVERITY FROM STANDIN.MESSAGE_DESCRIPTIONS WHERE MESSAGE_FILE_LIBRARY=? AND MESSAGE_FILE=? AND MESSAGE_ID=?")) {
                p.setString(1, file[0]); p.setString(2, file[1]); p.setString(3, id);
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next()) throw fail("CPF2419", "Message identifier " + id + " not found in message file " + file[1] + ".");
                    text = r.getString(1); severity = r.getString(2);
                }
            }
            try (PreparedStatement p = c.prepareStatement("SELECT FIELD_TYPE,LENGTH FROM STANDIN.MESSAGE_FORMATS WHERE MESSAGE_FILE_LIBRARY=? AND MESSAGE_FILE=? AND MESSAGE_ID=? ORDER BY ORDINAL")) {
                p.setString(1, file[0]); p.setString(2, file[1]); p.setString(3, id);
                try (ResultSet r = p.executeQuery()) {
                    for (int n = 1, at = 0; r.next(); n++) {
                        int length = Math.max(0, Math.min(r.getInt(2), data.length - at));
                        byte[] field = java.util.Arrays.copyOfRange(data, at, at + length);
                        String value = !r.getString(1).equals("*BIN") ? new String(field, StandardCharsets.ISO_8859_1)
                                : length == 0 ? "0" : new java.math.BigInteger(field).toString();
                        text = text.replace("&" + n, value);
                        at += length;
                    }
                }
            }
            if ("*INQ".equalsIgnoreCase(command.get("MSGTYPE"))) type = "INQUIRY";
        }
        exec(c, "INSERT INTO STANDIN.MESSAGES(MESSAGE_QUEUE_LIBRARY,MESSAGE_QUEUE_NAME,MESSAGE_ID,MESSAGE_TYPE,MESSAGE_TEXT,SEVERITY,MESSAGE_FILE_LIBRARY,MESSAGE_FILE_NAME,FROM_USER) "
                + "VALUES(?,?,?,?,?,?,?,?,CURRENT_USER)", queue[0], queue[1], id, type, text, severity, file[0], file[1]);
    }

    static void crtdupobj(Connection c, Command command) throws SQLException {
        String type = command.required("OBJTYPE").toUpperCase(Locale.ROOT), from = command.required("FROMLIB").toUpperCase(Locale.ROOT);
        String object = command.required("OBJ").toUpperCase(Locale.ROOT), to = command.get("TOLIB") == null ? from : command.get("TOLIB").toUpperCase(Locale.ROOT);
        String copy = command.get("NEWOBJ") == null ? object : command.get("NEWOBJ").toUpperCase(Locale.ROOT);
        exists(c, from + "/" + object, type);
        try {
            if (exec(c, "INSERT INTO STANDIN.OBJECTS(OBJLIB,OBJNAME,OBJTYPE,OBJATTRIBUTE,OBJOWNER,OBJDEFINER,OBJSIZE,OBJCREATED,USER_PROFILE,OBJTEXT) SELECT ?,?,OBJTYPE,OBJATTRIBUTE,"
                    + "CURRENT_USER,OBJDEFINER,OBJSIZE,LOCALTIMESTAMP,USER_PROFILE,OBJTEXT FROM STANDIN.OBJECTS WHERE OBJLIB=? AND OBJNAME=? AND OBJTYPE=?", to, copy, from, object, type) != 1)
                throw fail("CPF2105", "Object " + object + " in " + from + " type " + type + " not found.");
        } catch (SQLException e) {
            if (e.getMessage().startsWith("CPF")) throw e;
            throw fail("CPF2130", "Object " + copy + " in " + to + " type " + type + " already exists.");
        }
    }

    /** ENDJOB: the job leaves the host's active jobs. */
    static void endjob(Connection c, Command command) throws SQLException {
        String job = command.required("JOB").toUpperCase(Locale.ROOT);
        // The job's row is removed at once, and OPTION and DELAY are ignored here. IBM i ENDJOB by
        // default ends the job in a controlled way after a delay.
        if (exec(c, "DELETE FROM STANDIN.JOBS WHERE JOB_NAME=? OR ? NOT LIKE '%/%' AND JOB_NAME_SHORT=?", job, job, job) == 0)
            throw fail("CPF1321", "Job " + job + " not found.");
    }

    static int exec(Connection c, String sql, String... values) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) p.setString(i + 1, values[i]);
            return p.executeUpdate();
        }
    }

    static final Pattern MEMBER = Pattern.compile("(?i)/QSYS\\.LIB/(\\w+)\\.LIB/(\\w+)\\.FILE(?:/(\\w+)\\.MBR)?");

    /** CPYTOSTMF: a source member's text into a stream file (STANDIN.SOURCE_MEMBERS). */
    static void cpytostmf(Connection c, Command command) throws SQLException {
        Matcher m = MEMBER.matcher(unquote(command.required("FROMMBR")));
        if (!m.matches() || m.group(3) == null) throw fail("CPFA0A1", "Member path not valid.");
        Path target = Paths.get(unquote(command.required("TOSTMF")));
        String text = null;
        try (PreparedStatement p = c.prepareStatement("SELECT SOURCE_TEXT FROM STANDIN.SOURCE_MEMBERS WHERE LIBRARY=? AND FILE=? AND MEMBER=?")) {
            p.setString(1, m.group(1).toUpperCase(Locale.ROOT)); p.setString(2, m.group(2).toUpperCase(Locale.ROOT)); p.setString(3, m.group(3).toUpperCase(Locale.ROOT));
            try (ResultSet r = p.executeQuery()) { if (r.next()) text = r.getString(1); }
        }
        if (text == null) throw fail("CPFA0A9", "Object not found.  Object is " + m.group() + ".");
        if (Files.exists(target) && !"*REPLACE".equalsIgnoreCase(command.get("STMFOPT")))
            throw fail("CPFA0A0", "Object already exists.  Object is " + target + ".");
        try { Files.writeString(target, text, StandardCharsets.UTF_8); }
        catch (IOException e) { throw fail("CPFA09C", "Not authorized to object. Object is " + target + "."); }
    }

    /**
     * CPYFRMSTMF: a stream file into a source member, whose file must exist; or, with CVTDTA(*NONE)
     * into a save file, bytes the stand-in keeps as a foreign image it cannot read.
     */
    static void cpyfrmstmf(Connection c, Command command) throws SQLException {
        Path source = Paths.get(unquote(command.required("FROMSTMF")));
        Matcher m = MEMBER.matcher(unquote(command.required("TOMBR")));
        if (!m.matches()) throw fail("CPFA0A1", "Member path not valid.");
        String library = m.group(1).toUpperCase(Locale.ROOT), file = m.group(2).toUpperCase(Locale.ROOT);
        String text;
        try { text = Files.readString(source, StandardCharsets.ISO_8859_1); }
        catch (IOException e) { throw fail("CPFA0A9", "Object not found.  Object is " + source + "."); }
        if (m.group(3) == null) {
            if (exec(c, "UPDATE STANDIN.SAVE_FILES SET CONTENTS='IMAGE',SAVE_TIMESTAMP=NULL WHERE SAVE_FILE_LIBRARY=? AND SAVE_FILE=?", library, file) != 1)
                throw fail("CPF9812", "File " + file + " in library " + library + " not found.");
            exec(c, "DELETE FROM STANDIN.SAVE_FILE_OBJECTS WHERE SAVE_FILE_LIBRARY=? AND SAVE_FILE=?", library, file);
            return;
        }
        exists(c, library + "/" + file, "*FILE");
        try { text = Files.readString(source, StandardCharsets.UTF_8); } catch (IOException e) { throw fail("CPFA0A9", "Object not found."); }
        try (PreparedStatement p = c.prepareStatement("MERGE INTO STANDIN.SOURCE_MEMBERS KEY(LIBRARY,FILE,MEMBER) VALUES(?,?,?,?)")) {
            p.setString(1, library); p.setString(2, file); p.setString(3, m.group(3).toUpperCase(Locale.ROOT)); p.setString(4, text);
            p.executeUpdate();
        }
    }
}
