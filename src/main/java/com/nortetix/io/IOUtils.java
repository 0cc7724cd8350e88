/*
 * Helpers for turning files, streams and URL connections into UTF-8 text, copying streams, picking
 * free file names and running chmod as a child process through ProcessUtils. None of them keeps
 * state, and each call stands alone.
 */
package com.nortetix.io;

import com.nortetix.exception.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtils {
  public static String fileAsString(File file) throws IOException {
    // Files.readString rejects malformed UTF-8 with an exception, while inputStreamAsString below
    // substitutes replacement characters instead.
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  public static String inputStreamAsString(InputStream input) throws IOException {
    return new String(input.readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * @return the response body, whatever the HTTP status: for an error status, the error stream
   */
  public static String urlConnectionAsString(URLConnection connection) throws IOException {
    // Only HTTP connections have a status; others, such as file URLs, go straight to the input
    // stream.
    if(connection instanceof HttpURLConnection
       && ((HttpURLConnection) connection).getResponseCode() >= 400) {
      InputStream errorStream = ((HttpURLConnection) connection).getErrorStream();
      if(errorStream == null) {
        // A failed response can have no body at all; that yields an empty string, not an
        // exception.
        return "";
      }
      try(errorStream) {
        return inputStreamAsString(errorStream);
      }
    }
    try(InputStream input = connection.getInputStream()) {
      return inputStreamAsString(input);
    }
  }

  public static void writeInputToOutput(InputStream input, OutputStream output, int bufferSize)
      throws IOException
  {
    byte[] buffer = new byte[bufferSize];
    // read returns -1 only at end of stream; neither stream is flushed or closed here.
    for(int count; (count = input.read(buffer)) >= 0; ) {
      output.write(buffer, 0, count);
    }
  }

  /**
   * @param create whether to create the file, so that no other caller takes the same name
   * @return a file beside the given one, whose name isn't taken yet
   */
  public static File ensureUniqueFilename(File file, boolean create) throws IOException {
    File candidate = file;
    // Example: if report.txt is taken, it tries report.txt.1, then report.txt.2. With create,
    // createNewFile both tests and claims the name atomically, so two callers can't get the same
    // one.
    for(int i = 1; create ? !candidate.createNewFile() : candidate.exists(); i++) {
      candidate = new File(file.getParentFile(), file.getName() + "." + i);
    }
    return candidate;
  }

  public static void chmod(File file, String mode, boolean recursive)
      throws ProcessExecutionException, IOException
  {
    String path = file.getAbsolutePath();
    try {
      ProcessUtils.doShellCommand(
          recursive ? new String[]{"chmod", "-R", mode, path} : new String[]{"chmod", mode, path},
          null,
          null
      );
    }
    catch (UserCanceledException e) {
      // ProcessUtils has already restored the interrupt flag; this maps the cancel onto an
      // IOException subtype.
      throw new InterruptedIOException("Interrupted while changing the mode of " + path);
    }
  }
}
