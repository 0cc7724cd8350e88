/*
 * Runs real sh commands to check doShellCommand's output capture and its failure reporting.
 */
package com.nortetix.io;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProcessUtilsTest {
  @Test
  void returnsStandardOutputOfAChattyCommand() throws Exception {
    byte[] output = ProcessUtils.doShellCommand(
        new String[]{"sh", "-c", "head -c 1000000 /dev/zero >&2; echo out"}, null, null);
    assertEquals("out\n", new String(output, StandardCharsets.UTF_8));
  }

  @Test
  void failsOnNonZeroExitOrACommandThatCantStart() {
    ProcessExecutionException e = assertThrows(ProcessExecutionException.class,
        () -> ProcessUtils.doShellCommand(new String[]{"sh", "-c", "echo why; exit 3"}, null, null));
    assertEquals(3, e.exitCode);
    // The exception's output joins stdout and stderr; here the echo went to stdout.
    assertTrue(e.output.contains("why"));

    // A program that doesn't exist fails in start, which is reported with exit code -1.
    assertThrows(ProcessExecutionException.class,
        () -> ProcessUtils.doShellCommand(new String[]{"no-such-command-here"}, null, null));
  }
}
