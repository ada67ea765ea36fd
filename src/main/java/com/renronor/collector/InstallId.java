package com.renronor.collector;

import java.util.UUID;

/** Generates a lower-case hexadecimal installation identity. */
public final class InstallId {
  public static void main(String[] arguments) {
    // Removing the dashes leaves 32 lowercase hex characters.
    System.out.println(UUID.randomUUID().toString().replace("-", ""));
  }
}
