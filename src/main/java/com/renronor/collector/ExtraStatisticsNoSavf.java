/*
 * Builds the top-level JSON for a run that reads no save files. It lists current user libraries,
 * then gathers Option 21 phase markers and BRMS statistics, and reports the save-file,
 * elapsed-time and media-byte fields as not collected or null.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

final class ExtraStatisticsNoSavf {
  private ExtraStatisticsNoSavf() {}

  static ExtraStatistics.Result read(Connection c) throws Exception {
    ExtraStatistics.Result result = new ExtraStatistics.Result();
    LocalDateTime now = ExtraStatistics.now(c);
    boolean libraryLimit = false;
    try (PreparedStatement select = c.prepareStatement(
        "SELECT OBJNAME FROM TABLE(QSYS2.OBJECT_STATISTICS('*ALLUSR','*LIB')) O")) {
      select.setQueryTimeout(120);
      try (ResultSet r = select.executeQuery()) {
        while (r.next()) {
          String name = ExtraStatistics.str(r, 1);
          if (name.isEmpty() || name.length() > 10) throw new SQLException("scope", "75001");
          // Once MAX_LIBRARIES names are held, reading stops; the list is then cleared below, so
          // the status becomes SCOPE_NOT_QUALIFIED instead of reporting a truncated count.
          if (result.libraries.size() >= ExtraStatistics.MAX_LIBRARIES) {
            libraryLimit = true;
            break;
          }
          result.libraries.add(name);
        }
        // Unlike columns, a warning here is only logged to standard error and reading continues.
        if (SaveHistoryDev.warning(select, r)) System.err.println("PMI_R29_LIBRARY_SCOPE_JDBC_WARNING=OBSERVED_NONFATAL");
      }
    }
    String phases;
    // An SQLException from either sub-read becomes a JSON fragment via SaveHistoryDev.failed, so
    // one failure does not abort the whole result; other exceptions still propagate.
    try { phases = ExtraStatistics.phases(c); } catch (SQLException e) { phases = SaveHistoryDev.failed(e); }
    String brms;
    try { brms = ExtraStatistics.brms(c, now); } catch (SQLException e) { brms = SaveHistoryDev.failed(e); }
    if (libraryLimit) result.libraries.clear();
    String status = result.libraries.isEmpty() ? "SCOPE_NOT_QUALIFIED" : "SUPERVISED_READ";
    result.json = "{\"status\":\"" + status + "\",\"coherentPointInTimeSnapshot\":false"
        + ",\"currentUserLibraries\":" + result.libraries.size()
        + ",\"saveFiles\":{\"status\":\"NOT_COLLECTED\",\"savedContentCollection\":\"NOT_COLLECTED\","
        + "\"saveFileContentUnitsRead\":null,\"contentObjectRows\":null,\"representedObjectBytes\":null,"
        + "\"byteBasis\":\"SAVF_CONTENT_NOT_COLLECTED\"},\"option21PhaseMarkers\":"
        + phases + ",\"brms\":" + brms + ",\"dailySaveElapsedSeconds\":null"
        + ",\"actualDailyMediaBytes\":null}";
    return result;
  }
}
