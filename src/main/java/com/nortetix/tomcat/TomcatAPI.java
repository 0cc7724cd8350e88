/*
 * Sends each command as a GET to a manager text URL resolved against the base URL, with a Basic
 * header built once from the credentials. A refused connection becomes TomcatStoppedException, and
 * an HTTP error or a reply not starting with OK becomes IOException. The list reply is parsed into
 * AppInfo objects keyed by context path.
 */
package com.nortetix.tomcat;

import com.nortetix.data.Credentials;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the text interface of Tomcat's manager web app, as a user with the manager-script role.
 */
public class TomcatAPI {
  private final URL tomcatBase;
  private final String authorization;

  public TomcatAPI(URL tomcatBase, Credentials credentials) {
    this.tomcatBase = tomcatBase;
    // Computed once so every request reuses the same header value.
    this.authorization = "Basic " + Base64.getEncoder().encodeToString(
        (credentials.username + ":" + credentials.password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return the applications Tomcat lists, by their context path
   */
  public Map<String, AppInfo> getApplications()
      throws IOException, TomcatStoppedException
  {
    Map<String, AppInfo> result = new HashMap<>();
    // The first line is the OK status line, so parsing starts at index 1; split drops trailing
    // empty lines.
    String[] lines = command("list").split("\r?\n");
    for(int i = 1; i < lines.length; i++) {
      // path:status:sessions:name
      String[] fields = lines[i].split(":", 4);
      AppInfo app = new AppInfo();
      app.path = fields[0];
      // valueOf throws IllegalArgumentException for any status other than running or stopped, and
      // parseInt throws on a non-number.
      app.status = AppInfo.Status.valueOf(fields[1]);
      app.sessionCount = Integer.parseInt(fields[2]);
      app.name = fields[3];
      result.put(app.path, app);
    }
    return result;
  }

  public void startApplication(String path) throws IOException, TomcatStoppedException {
    command("start?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
  }

  public void stopApplication(String path) throws IOException, TomcatStoppedException {
    command("stop?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
  }

  public void undeployApplication(String path) throws IOException, TomcatStoppedException {
    command("undeploy?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
  }

  /**
   * @return Tomcat's reply, which begins with OK
   * @throws IOException with Tomcat's message when the reply doesn't begin with OK, or for an
   * HTTP error status
   */
  private String command(String commandAndQuery) throws IOException, TomcatStoppedException {
    // A spec starting with / replaces any path in tomcatBase, keeping only its scheme, host and
    // port.
    URL url = new URL(tomcatBase, "/manager/text/" + commandAndQuery);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("Authorization", authorization);
    int status;
    try {
      // getResponseCode opens the connection, so a refused connection surfaces here.
      status = connection.getResponseCode();
    }
    catch (ConnectException e) {
      throw new TomcatStoppedException("Tomcat is not running at " + tomcatBase, e);
    }
    if(status >= 400) {
      // Checked before the body is read, so an error status is reported with its code only.
      throw new IOException("HTTP " + status + " from " + url);
    }
    String reply = IOUtils.urlConnectionAsString(connection);
    if(!reply.startsWith("OK")) {
      // A reply starting with FAIL under a non-error status ends up here as the message, as
      // LocalTomcatTest expects.
      throw new IOException(reply.trim());
    }
    return reply;
  }
}
