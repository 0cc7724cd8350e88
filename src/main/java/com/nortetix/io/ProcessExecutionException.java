package com.nortetix.io;

import java.util.Arrays;

/**
 * A command that could not be run or that exited with a non-zero code.
 */
public class ProcessExecutionException extends Exception {
  public final int exitCode;
  public final String output;

  public ProcessExecutionException(String[] command, int exitCode, String output, Throwable cause) {
    super("Command " + Arrays.toString(command) + " failed with exit code " + exitCode + ": " + output,
          cause);
    this.exitCode = exitCode;
    this.output = output;
  }
}
