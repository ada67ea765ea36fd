package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;

/** Diagnostics of a development install step, kept beside its receipt. */
final class DailyInstall {
  private DailyInstall() {}

  /**
   * Best effort: the census of the agent's jobs goes to diagnostics.json in the rollback
   * directory. It never throws, so the step's own outcome stays the one reported.
   */
  static void diagnostics(Connection connection, Path rollback) {
    try {
      AgentJobCensus census = AgentJobCensus.collect(connection, true);
      RecoveryCapture.atomic(
          rollback.resolve("diagnostics.json"),
          Json.stringify(Collector.map("census", census.footprint, "jobs", census.jobs))
              .getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      System.out.println("PMI_INSTALL_DIAGNOSTICS:UNAVAILABLE");
    }
  }
}
