/*
 * Gets the message format for an ID by calling a CL program, registered as an SQL procedure, that
 * passes the ID to the QMHRTVM API with format RTVM0300 against QSYS/QCPFMSG. get checks the ID,
 * sends a 32-byte API error structure, and parses the fixed 16,384-byte receiver with
 * BackupHistory.formats. ddl and cl build the procedure definition and the CL source, whose
 * parameter sizes match CAPACITY and the 32-byte error field.
 */
package com.renronor.collector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.List;

// Reads message formats through an installed PMIAGENT CL routine.
final class LocalMessageFormats implements BackupHistory.Provider {
  /**
   * Receiver size in bytes, shared by the CL buffer, the &SIZE passed to the API, the RECEIVER
   * parameter in the DDL and the length check in get.
   */
  static final int CAPACITY = 16_384;
  final Connection connection;
  final String routine;

  LocalMessageFormats(Connection connection, String routine) {
    // Allows only PMIAGENT.PMIRFMT, or PMIAGENT.PMIF followed by five uppercase hex digits,
    // because the name is concatenated into the CALL text.
    if (!routine.matches("PMIAGENT\\.(?:PMIF[A-F0-9]{5}|PMIRFMT)")) {
      throw new IllegalArgumentException("routine");
    }
    this.connection = connection;
    this.routine = routine;
  }

  @Override
  public List<BackupHistory.Format> get(String id) throws Exception {
    if (!BackupHistory.FORMAT_IDS.contains(id)) {
      throw new IllegalArgumentException("id");
    }
    try (CallableStatement call = connection.prepareCall("CALL " + routine + "(?,?,?)")) {
      call.setString(1, id);
      call.registerOutParameter(2, Types.BINARY);
      byte[] error = new byte[32];
      // Only the first four bytes, the bytes-provided field of the API error structure, are set
      // from BackupHistory.bin(32); the rest stay zero.
      System.arraycopy(BackupHistory.bin(32), 0, error, 0, 4);
      call.setBytes(3, error);
      call.registerOutParameter(3, Types.BINARY);
      call.execute();
      byte[] out = call.getBytes(3);
      byte[] bytes = call.getBytes(2);
      // Offset 4 holds bytes available, which is non-zero when the API reported an error; this
      // check runs before the receiver checks.
      if (out == null || out.length != 32 || BackupHistory.integer(out, 4) != 0) {
        throw new IllegalStateException("format_api_error");
      }
      if (bytes == null || bytes.length != CAPACITY) {
        throw new IllegalArgumentException("format_shape");
      }
      return BackupHistory.formats(bytes);
    }
  }

  static String ddl(String routineName) {
    // Same name rule as the constructor, without the schema prefix, because the name is placed
    // into the DDL text.
    if (!routineName.matches("(?:PMIF[A-F0-9]{5}|PMIRFMT)")) {
      throw new IllegalArgumentException("routine");
    }
    return "CREATE PROCEDURE PMIAGENT."
        + routineName
        + " (IN ID CHAR(7) CCSID 37, OUT RECEIVER CHAR(16384) FOR BIT DATA, INOUT ERROR_CODE CHAR(32) FOR BIT DATA)"
        + " LANGUAGE CL PARAMETER STYLE GENERAL PROGRAM TYPE MAIN NO SQL"
        + " EXTERNAL NAME 'PMIAGENT/" + routineName + "'";
  }

  /**
   * The CL sends escape message CPF9898 for any ID outside its fixed list, before it calls
   * QMHRTVM.
   */
  static String cl() {
    return "             PGM PARM(&ID &RECEIVER &ERROR)\n"
        + "             DCL VAR(&ID) TYPE(*CHAR) LEN(7)\n"
        + "             DCL VAR(&RECEIVER) TYPE(*CHAR) LEN(" + CAPACITY + ")\n"
        + "             DCL VAR(&ERROR) TYPE(*CHAR) LEN(32)\n"
        + "             DCL VAR(&SIZE) TYPE(*INT) VALUE(" + CAPACITY + ")\n"
        + "             DCL VAR(&ZERO) TYPE(*INT) VALUE(0)\n"
        + "             DCL VAR(&CCSID) TYPE(*INT) VALUE(37)\n"
        + "             DCL VAR(&DATAID) TYPE(*INT) VALUE(65535)\n"
        + "             DCL VAR(&FMT) TYPE(*CHAR) LEN(8) VALUE('RTVM0300')\n"
        + "             DCL VAR(&FILE) TYPE(*CHAR) LEN(20) +\n"
        + "               VALUE('QCPFMSG   QSYS      ')\n"
        + "             DCL VAR(&DATA) TYPE(*CHAR) LEN(1) VALUE(' ')\n"
        + "             DCL VAR(&NO) TYPE(*CHAR) LEN(10) VALUE('*NO')\n"
        + "             DCL VAR(&OPTION) TYPE(*CHAR) LEN(10) VALUE('*MSGID')\n"
        + "             IF COND((&ID *NE 'CPC3701') *AND +\n"
        + "               (&ID *NE 'CPC3722') *AND (&ID *NE 'CPC3704') +\n"
        + "               *AND (&ID *NE 'CPF3771') *AND +\n"
        + "               (&ID *NE 'CPC3707') *AND (&ID *NE 'CPF3777')) +\n"
        + "               THEN(SNDPGMMSG MSGID(CPF9898) MSGF(QCPFMSG) +\n"
        + "               MSGDTA('PMI fixed format ID required') MSGTYPE(*ESCAPE))\n"
        + "             CALL PGM(QSYS/QMHRTVM) PARM(&RECEIVER &SIZE +\n"
        + "               &FMT &ID &FILE &DATA &ZERO &NO &NO &ERROR +\n"
        + "               &OPTION &CCSID &DATAID)\n"
        + "             ENDPGM\n";
  }
}
