/*
 * Stand-in host: the system APIs that the collector calls through the Toolbox's ProgramCall,
 * answered on-thread from the stand-in host's state (STANDIN.SYSTEM, STANDIN.DATA_AREAS) and this
 * JVM's own job. An unknown program or object answers with the API's error in the error code.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Programs {
    private Programs() { }

    static final Charset EBCDIC = Charset.forName("Cp037");
    private static String jobNumber;

    public static byte[][] call(String path, byte[][] in, int[] lengths) throws SQLException {
        byte[][] out = new byte[in.length][];
        for (int i = 0; i < in.length; i++)
            if (lengths[i] > 0) out[i] = in[i] == null ? new byte[lengths[i]] : Arrays.copyOf(in[i], lengths[i]);
        String program = path.replaceFirst("^/QSYS\\.LIB/(?:QSYS\\.LIB/)?", "").replaceFirst("\\.PGM$", "");
        int error = in.length - 1;
        switch (program) {
            case "QUSRJOBI": jobi0400(out[0]); break;
            // Only the first name in the list is read, and only QSRLNBR and SYSNAME are known,
            // under either program name, so one value comes back whatever count was asked for; the
            // real APIs return every value requested.
            case "QWCRSVAL": case "QWCRNETA": {
                String name = text(in[3], 0, 10);
                String value = system(name.equals("QSRLNBR") ? "SERIAL_NUMBER" : name.equals("SYSNAME") ? "SYSTEM_NAME" : null);
                if (value == null) { fail(out[error], "CPF1028"); break; }
                ByteBuffer b = ByteBuffer.wrap(out[0]);
                b.putInt(0, 1).putInt(4, 8);
                put(out[0], 8, name, 10); put(out[0], 18, "C", 1); put(out[0], 19, " ", 1);
                b.putInt(20, 8); put(out[0], 24, value, 8);
                break;
            }
            case "QMHRTVM": rtvm0300(out[0], text(in[3], 0, 7), text(in[4], 0, 10), text(in[4], 10, 10), out[9]); break;
            case "QWCRDTAA": dataArea(out[0], in[2], ByteBuffer.wrap(in[3]).getInt(), ByteBuffer.wrap(in[4]).getInt(), out[error]); break;
            default: fail(out[error], "CPF9811");
        }
        return out;
    }

    /** JOBI0400 for job *: this JVM's job, its user profile, status *ACTIVE and CCSID 37. */
    static void jobi0400(byte[] r) throws SQLException {
        // The job name argument is never read, and the name and user come from system properties,
        // while the real QUSRJOBI describes the job it is asked for.
        int length = Math.min(r.length, 400);
        ByteBuffer b = ByteBuffer.wrap(r);
        b.putInt(0, length).putInt(4, 400);
        put(r, 8, System.getProperty("pmi.standin.job", "QP0ZSPWP"), 10);
        put(r, 18, System.getProperty("pmi.standin.user", "PMIAGENT"), 10);
        put(r, 28, jobNumber(), 6);
        put(r, 50, "*ACTIVE", 10);
        b.putInt(300, 37);
        b.putInt(372, 37);
    }

    static synchronized String jobNumber() throws SQLException {
        if (jobNumber == null) try (Connection c = Host.officer(); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("VALUES NEXT VALUE FOR STANDIN.JOB_NUMBERS")) {
            r.next();
            jobNumber = String.format("%06d", r.getLong(1) % 1_000_000);
        }
        return jobNumber;
    }

    static String system(String column) throws SQLException {
        if (column == null) return null;
        try (Connection c = Host.officer(); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT " + column + " FROM STANDIN.SYSTEM")) {
            return r.next() ? r.getString(1) : null;
        }
    }

    /** QWCRDTAA: header (bytes available, bytes returned, type, library, length, decimals), then the value. */
    static void dataArea(byte[] r, byte[] qualified, int start, int length, byte[] error) throws SQLException {
        String name = text(qualified, 0, 10), library = text(qualified, 10, 10);
        try (Connection c = Host.officer(); PreparedStatement p = c.prepareStatement(
                "SELECT TYPE,LENGTH,DATA_AREA_VALUE FROM STANDIN.DATA_AREAS WHERE LIBRARY=? AND NAME=?")) {
            p.setString(1, library); p.setString(2, name);
            try (ResultSet rs = p.executeQuery()) {
                if (!rs.next()) { fail(error, "CPF1015"); return; }
                int size = rs.getInt(2);
                if (start < 1 || start > size) { fail(error, "CPF1088"); return; }
                String value = String.format("%-" + size + "s", rs.getString(3) == null ? "" : rs.getString(3));
                String part = value.substring(start - 1, Math.min(size, start - 1 + length));
                int total = 36 + part.length(), returned = Math.min(total, r.length);
                ByteBuffer.wrap(r).putInt(0, returned).putInt(4, total);
                put(r, 8, rs.getString(1), 10); put(r, 18, library, 10);
                // Decimal positions are always 0 and the value is written as EBCDIC text whatever
                // its type, where the real API returns a *DEC value packed.
                ByteBuffer.wrap(r).putInt(28, part.length()).putInt(32, 0);
                byte[] data = part.getBytes(EBCDIC);
                System.arraycopy(data, 0, r, 36, Math.min(data.length, r.length - 36));
            }
        }
    }

    /**
     * QMHRTVM format RTVM0300: the message description's substitution variable formats, as the
     * host's message file holds them (STANDIN.MESSAGE_FORMATS). Header: bytes returned, bytes
     * available, the number of formats at 36, then at 88 their offset, total length, length
     * available and the length of one entry; each entry is a length, decimal positions and a type.
     */
    static void rtvm0300(byte[] r, String id, String file, String library, byte[] error) throws SQLException {
        List<Object[]> fields = new ArrayList<>();
        try (Connection c = Host.officer(); PreparedStatement p = c.prepareStatement("SELECT FIELD_TYPE,LENGTH,DECIMAL_POSITIONS "
                + "FROM STANDIN.MESSAGE_FORMATS WHERE MESSAGE_ID=? AND MESSAGE_FILE=? AND MESSAGE_FILE_LIBRARY=? ORDER BY ORDINAL")) {
            p.setString(1, id); p.setString(2, file); p.setString(3, library);
            try (ResultSet rs = p.executeQuery()) { while (rs.next()) fields.add(new Object[]{rs.getString(1), rs.getInt(2), rs.getInt(3)}); }
        }
        if (fields.isEmpty()) { fail(error, "CPF2419"); return; }
        int entry = 20, total = 104 + fields.size() * entry;
        ByteBuffer b = ByteBuffer.wrap(r);
        b.putInt(0, total).putInt(4, total).putInt(36, fields.size());
        b.putInt(88, 104).putInt(92, fields.size() * entry).putInt(96, fields.size() * entry).putInt(100, entry);
        for (int i = 0; i < fields.size(); i++) {
            int at = 104 + i * entry;
            b.putInt(at, (Integer) fields.get(i)[1]).putInt(at + 4, (Integer) fields.get(i)[2]);
            put(r, at + 8, (String) fields.get(i)[0], 10);
        }
    }

    /** Writes an API error into an error code structure: bytes available and the message id. */
    static void fail(byte[] error, String messageId) {
        // Bytes provided at offset 0 is not read: the real APIs signal the exception when it is 0,
        // while here any structure of 8 bytes or more gets the message id.
        if (error == null || error.length < 8) throw new IllegalStateException("API error " + messageId);
        ByteBuffer.wrap(error).putInt(4, 16);
        if (error.length >= 15) put(error, 8, messageId, 7);
    }

    static void put(byte[] target, int offset, String value, int length) {
        byte[] data = String.format("%-" + length + "s", value).substring(0, length).getBytes(EBCDIC);
        System.arraycopy(data, 0, target, offset, length);
    }

    static String text(byte[] data, int offset, int length) { return new String(data, offset, length, EBCDIC).trim(); }
}
