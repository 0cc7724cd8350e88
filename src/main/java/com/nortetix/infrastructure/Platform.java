/*
 * Detects the OS once from os.name; any name not starting Windows or Mac counts as linux.
 */
package com.nortetix.infrastructure;

public enum Platform {
  windows, mac, linux;

  public static final Platform current =
      System.getProperty("os.name").startsWith("Windows") ? windows
      : System.getProperty("os.name").startsWith("Mac") ? mac
      : linux;
}
