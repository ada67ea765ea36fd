package com.renronor.collector;

import java.sql.Connection;

/**
 * The registration a backup-evidence read acts for: the capture's registered id, or, in a
 * standalone development run, the development partition's.
 */
final class CustomerIdentity {
  static final String DEVELOPMENT = "bb9YDWnrg0i3HBFVD9gr";

  private CustomerIdentity() {}

  static String current() {
    return RecoveryCapture.registeredId.isEmpty() ? DEVELOPMENT : RecoveryCapture.registeredId;
  }

  /** The identity the host's PMICFG must hold; an unusable one stops the read with not_dev. */
  static String require(Connection connection) throws Exception {
    String id = current();
    if (!id.matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalStateException("not_dev");
    return id;
  }
}
