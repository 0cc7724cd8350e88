/*
 * Checked exception wrapping what cancelled the work, such as an InterruptedException.
 */
package com.nortetix.exception;

public class UserCanceledException extends Exception {
  public UserCanceledException(Throwable cause) {
    super(cause);
  }
}
