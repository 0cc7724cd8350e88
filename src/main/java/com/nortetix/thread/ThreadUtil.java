/*
 * Thin wrapper over Thread.sleep that Retry calls between attempts.
 */
package com.nortetix.thread;

public class ThreadUtil {
  public static void sleepProduction(long millis) throws InterruptedException {
    Thread.sleep(millis);
  }
}
