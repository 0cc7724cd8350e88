package com.nortetix.tomcat;

/**
 * Tomcat doesn't take connections: it isn't running.
 */
public class TomcatStoppedException extends Exception {
  public TomcatStoppedException(String message, Throwable cause) {
    super(message, cause);
  }
}
