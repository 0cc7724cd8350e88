package com.nortetix.io;

import com.nortetix.exception.UserCanceledException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ProcessUtils {
  /**
   * Runs the command and waits for it to end.
   *
   * @param workingDir the command's working directory; null for this process's
   * @param environment variables added to this process's environment; null for none
   * @return what the command wrote to its standard output
   * @throws ProcessExecutionException when the command can't be started or exits with a
   * non-zero code
   * @throws UserCanceledException when this thread is interrupted while waiting
   */
  public static byte[] doShellCommand(String[] command, File workingDir, Map<String, String> environment)
      throws ProcessExecutionException, UserCanceledException
  {
    ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir);
    if(environment != null) {
      builder.environment().putAll(environment);
    }
    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    try {
      Process process = builder.start();
      process.getOutputStream().close();
      Thread stderrReader = new Thread(() -> {
        try {
          process.getErrorStream().transferTo(stderr);
        }
        catch (IOException ignored) {
          // the process has gone; what it wrote so far is kept
        }
      });
      stderrReader.start();
      byte[] stdout = process.getInputStream().readAllBytes();
      int exitCode = process.waitFor();
      stderrReader.join();
      if(exitCode != 0) {
        throw new ProcessExecutionException(
            command,
            exitCode,
            new String(stdout, StandardCharsets.UTF_8) + stderr.toString(StandardCharsets.UTF_8),
            null
        );
      }
      return stdout;
    }
    catch (IOException e) {
      throw new ProcessExecutionException(command, -1, stderr.toString(StandardCharsets.UTF_8), e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new UserCanceledException(e);
    }
  }
}
