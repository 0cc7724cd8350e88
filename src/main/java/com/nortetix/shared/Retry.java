/*
 * Each attempt gets its number and maxAttempts. A failure is either logged and slept off through
 * ThreadUtil, or rethrown once its class isn't listed or attempts run out. The single-class doTask
 * passes the same class twice to the two-class loop, and the description labels log lines and
 * wrapped exceptions.
 */
package com.nortetix.shared;

import com.nortetix.thread.ThreadUtil;

import java.util.logging.Logger;

/**
 * Calls a task until it returns, retrying on the exception classes given. The wait before
 * each retry doubles, starting at delayMillis.
 */
public class Retry {
  private final static Logger log = Logger.getLogger(Retry.class.getName());

  private final String description;

  public Retry(String description) {
    this.description = description;
  }

  public <T, E extends Exception> T doTask(int maxAttempts,
                                           long delayMillis,
                                           Class<E> retryOn,
                                           CallableWithRetry<T> task)
      throws E
  {
    return doTask(maxAttempts, delayMillis, retryOn, retryOn, task);
  }

  public <T, E1 extends Exception, E2 extends Exception> T doTask(int maxAttempts,
                                                                  long delayMillis,
                                                                  Class<E1> retryOn1,
                                                                  Class<E2> retryOn2,
                                                                  CallableWithRetry<T> task)
      throws E1, E2
  {
    for(int attempt = 1; ; attempt++) {
      try {
        return task.call(attempt, maxAttempts);
      }
      catch (Exception e) {
        boolean retryable = retryOn1.isInstance(e) || retryOn2.isInstance(e);
        // A listed failure on the last attempt falls through to the rethrow branches below, so
        // with maxAttempts 1 the first failure is thrown at once.
        if(retryable && attempt < maxAttempts) {
          //noinspection StringConcatenationArgumentToLogCall
          log.info(description + ": attempt " + attempt + " of " + maxAttempts + " failed (" + e +
                   "); retrying in " + delayMillis + " ms");
        }
        else if(retryOn1.isInstance(e)) {
          // cast keeps the static type E1 so the method can declare it; when both classes match,
          // E1 wins.
          throw retryOn1.cast(e);
        }
        else if(retryOn2.isInstance(e)) {
          throw retryOn2.cast(e);
        }
        else if(e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        else {
          // A checked exception outside both lists can't be thrown as itself, so it leaves wrapped
          // with the original as cause.
          throw new RuntimeException(description + " failed", e);
        }
      }

      try {
        ThreadUtil.sleepProduction(delayMillis);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(description + " was interrupted", e);
      }
      // Example: delayMillis 50 gives waits of 50, 100 and 200 ms before attempts 2, 3 and 4.
      delayMillis *= 2;
    }
  }
}
