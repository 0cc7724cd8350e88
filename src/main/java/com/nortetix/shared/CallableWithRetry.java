package com.nortetix.shared;

/**
 * A task for {@link Retry}, told which attempt this is.
 */
public abstract class CallableWithRetry<T> {
  public abstract T call(int whichAttempt, int maxAttempts) throws Exception;
}
