/*
 * Posts a JSON body over HTTP by running SYSTOOLS.HTTPPOSTCLOB through the given connection, and
 * returns the response text.
 */
package com.renronor.collector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class LocalRecoveryTransport {
  /**
   * SYSDUMMY1 has one row, so the query returns one response value; the casts set the limits that
   * post checks.
   */
  static final String SQL =
      "SELECT CAST(SYSTOOLS.HTTPPOSTCLOB(CAST(? AS VARCHAR(2048)), CAST(? AS CLOB(10000)), CAST(? AS CLOB(32739))) AS VARCHAR(32739)) FROM SYSIBM.SYSDUMMY1";
  // Request headers for the JSON post.
  static final String HEADERS =
      "<httpHeader><header name=\"Content-Type\" value=\"application/json\"/></httpHeader>";
  /**
   * Never closed here; each call to post closes only its own statement and result set.
   */
  final Connection connection;

  LocalRecoveryTransport(Connection connection) {
    this.connection = connection;
  }

  String post(String url, String body) throws Exception {
    // Lengths are counted in UTF-8 bytes, as the database counts the cast sizes in the SQL.
    if (url == null || body == null || url.getBytes(StandardCharsets.UTF_8).length > 2048
        || body.getBytes(StandardCharsets.UTF_8).length > 32739) {
      throw new IOException("transport_encoding_or_size");
    }
    try (PreparedStatement statement = connection.prepareStatement(SQL)) {
      statement.setString(1, url);
      statement.setString(2, HEADERS);
      statement.setString(3, body);
      try (ResultSet result = statement.executeQuery()) {
        if (!result.next()) throw new IOException("transport_response_invalid");
        String response = result.getString(1);
        // The response limit is counted in characters, unlike the byte counts checked on the
        // inputs.
        if (response == null || response.length() > 32739) throw new IOException("transport_response_invalid");
        return response;
      }
    }
  }
}
