/*
 * Checks Retry with a task that throws a fixed exception for its first N calls, counting the calls
 * in an AtomicInteger.
 */
package com.nortetix.shared;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RetryTest {
  static CallableWithRetry<String> failing(AtomicInteger calls, int failures, Exception exception) {
    return new CallableWithRetry<>() {
      @Override
      public String call(int whichAttempt, int maxAttempts) throws Exception {
        // Calls numbered 1 to failures throw; later calls return done.
        if(calls.incrementAndGet() <= failures) {
          throw exception;
        }
        return "done";
      }
    };
  }

  @Test
  void retriesListedClassesUntilTheTaskReturns() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    // IOException matches the second listed class; two failures then a success give 3 calls within
    // 5 attempts.
    assertEquals("done", new Retry("test").doTask(
        5, 1, TimeoutException.class, IOException.class, failing(calls, 2, new IOException())));
    assertEquals(3, calls.get());
  }

  @Test
  void givesUpAfterMaxAttemptsDoublingTheWait() {
    AtomicInteger calls = new AtomicInteger();
    long start = System.nanoTime();
    assertThrows(IOException.class, () -> new Retry("test").doTask(
        4, 50, IOException.class, failing(calls, 9, new IOException())));
    // All 4 attempts fail, so the fourth failure is rethrown as IOException.
    assertEquals(4, calls.get());
    // No wait follows the last attempt, so this sum is the minimum.
    assertTrue(System.nanoTime() - start >= 350_000_000L, "waits 50 + 100 + 200 ms");
  }

  @Test
  void endsAtOnceOnAnExceptionNotListed() {
    AtomicInteger calls = new AtomicInteger();
    RuntimeException e = assertThrows(RuntimeException.class, () -> new Retry("test").doTask(
        5, 1, IOException.class, failing(calls, 9, new TimeoutException())));
    // TimeoutException is checked and not listed, so it comes wrapped in RuntimeException after
    // one call.
    assertInstanceOf(TimeoutException.class, e.getCause());
    assertEquals(1, calls.get());
  }
}
