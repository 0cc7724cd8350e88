/*
 * Manages a Tomcat server running on the same machine by combining an HTTP manager client
 * (tomcatAPI) with platform shell commands, and serves the RemoteDaemon operations from them.
 * fromTomcatConfigDir reads Tomcat's XML config to find the port, host and appBase. It also makes
 * sure tomcat-users.xml grants a mirrorsync user the manager-script role and relaxes the systemd
 * unit's sandbox, restarting Tomcat when either file changed. Application calls map a name to the
 * context path "/"+name and read deployment.properties from the exploded webapp folder. They probe
 * URLs over HTTP to confirm an app answers and to choose the URL reported to callers. Edits to
 * catalina.properties, the unit file or the web server's proxy config are followed by a stop and
 * start so they take effect.
 */
package com.nortetix.servlet.admin;

import com.nortetix.data.Credentials;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.shared.CallableWithRetry;
import com.nortetix.shared.Retry;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.ThreadUtil;
import com.nortetix.tomcat.TomcatAPI;
import com.nortetix.tomcat.TomcatStoppedException;
import com.nortetix.xml.DomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * Every field is fixed at construction; the only state changed afterwards lives in files on disk
 * and in the running Tomcat.
 */
public class LocalTomcat implements RemoteDaemon {
  private final static Logger log = Logger.getLogger(LocalTomcat.class.getName());

  /**
   * Null when catalina.properties has no 360directory line, since the factory passes
   * readDir360Works(...).orElse(null).
   */
  private final File dir360Works;
  private final int tomcatPort;
  private final File tomcatHomeDir;
  private final File tomcatConfigDir;
  private final File webappsDir;
  private final String hostname;
  /**
   * Only the Windows and Mac start/stop commands use this; Linux goes through the tomcat9 service
   * instead.
   */
  private final File tomcatBinDir;
  /**
   * Null when the file is absent, in which case addWebServerProxy makes no change and returns
   * false.
   */
  private final File nginxConfigFile;
  private final TomcatAPI tomcatAPI;



  public LocalTomcat(File dir360Works,
                     String hostname,
                     int tomcatPort,
                     File tomcatHomeDir,
                     File tomcatConfigDir,
                     File webappsDir,
                     Credentials tomcatAdmin) {
    this.dir360Works = dir360Works;
    this.tomcatPort = tomcatPort;
    this.tomcatHomeDir = tomcatHomeDir;
    this.tomcatConfigDir = tomcatConfigDir;
    this.webappsDir = webappsDir;
    this.hostname = hostname;
    // A home directory with no bin folder falls back to the fixed tomcat9 scripts path.
    File maybeBinDir = new File(tomcatHomeDir, "bin");
    if(maybeBinDir.exists()) {
      this.tomcatBinDir = maybeBinDir;
    }
    else {
      this.tomcatBinDir = new File("/usr/share/tomcat9/bin");
    }
    this.nginxConfigFile =
        Optional.of(new File("/opt/FileMaker/FileMaker Server/NginxServer/conf/fms_nginx.conf"))
        .filter(File::exists)
        .orElse(null);

    // The URL is built from an int port, so the checked exception is rethrown unchecked rather
    // than declared on the constructor.
    try {
      this.tomcatAPI =
          new TomcatAPI(new URL("http://localhost:"+this.tomcatPort), tomcatAdmin);
    }
    catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a LocalTomcat from an install directory and brings its config into the shape this class
   * needs, returning an instance whose credentials match tomcat-users.xml as written. Missing
   * directories raise IllegalArgumentException, and parse, XPath or write failures are rethrown as
   * RuntimeException.
   */
  @NotNull
  public static LocalTomcat fromTomcatConfigDir(File tomcatHomeDir, String hostname) {
    if(!tomcatHomeDir.exists()) {
      throw new IllegalArgumentException(
          "There is no directory at " + tomcatHomeDir.getAbsolutePath()
      );
    }

    // Prefers home/conf and falls back to the tomcat9 package's config directory; if neither
    // exists the factory fails before reading any file.
    File tomcatConfigDir =
        Optional.of(new File(tomcatHomeDir, "conf"))
        .filter(File::exists)
        .orElseGet(() ->
            Optional.of(new File("/var/lib/tomcat9/conf"))
            .filter(File::exists)
            .orElseThrow(() -> new IllegalArgumentException(
                "Couldn't find config directory inside tomcat directory at "
                + tomcatHomeDir.getAbsolutePath()
            ))
        );

    LocalTomcat result;
    try {
      XPath xpath = XPathFactory.newInstance().newXPath();
      File tomcatUsersFile = new File(tomcatConfigDir, "tomcat-users.xml");
      Document tomcatUsers =
          DomUtils.parse(tomcatUsersFile, StandardCharsets.UTF_8);
      // Set whenever tomcat-users.xml or the unit file is changed; it decides both the rewrite of
      // tomcat-users.xml and the Tomcat restart below.
      boolean didModify = false;

      Element usersElement = tomcatUsers.getDocumentElement();
      // The XPath is relative to the root element, so only role elements that are direct children
      // of the root count.
      Element role =
          (Element) xpath
          .compile("role[@rolename='manager-script']")
          .evaluate(usersElement, XPathConstants.NODE);
      if(role == null) {
        role = tomcatUsers.createElement("role");
        role.setAttribute("rolename", "manager-script");
        usersElement.appendChild(role);
        didModify = true;
      }

      Element user =
          (Element) xpath
          .compile("user[@username='mirrorsync']")
          .evaluate(usersElement, XPathConstants.NODE);
      // A new user gets a random UUID password. The file is written only at the end, so a running
      // Tomcat still holds the old user list until the restart below.
      if(user == null) {
        user = tomcatUsers.createElement("user");
        user.setAttribute("username", "mirrorsync");
        user.setAttribute("password", UUID.randomUUID().toString());
        user.setAttribute("roles", "manager-script");
        usersElement.appendChild(user);
        didModify = true;
      }
      else if(! user.getAttribute("roles").contains("manager-script") ) {
        user.setAttribute(
            "roles", "manager-script" +
                     (user.getAttribute("roles").isEmpty() ? "" : ","+user.getAttribute("roles")));
        didModify = true;
      }
      Credentials tomcatAdmin =
          new Credentials("mirrorsync", user.getAttribute("password"));

      boolean needsSysCtlReload = false;
      // A changed unit file counts as a modification, and it also requires a systemd daemon-reload
      // before Tomcat is started again.
      if(disableFuckingGoddamnUbuntuSandboxYouBastards()) {
        didModify = true;
        needsSysCtlReload = true;
      }

      Optional<File> dir360Works = readDir360Works(tomcatConfigDir);

      File serverConfigFile = new File(tomcatConfigDir, "server.xml");
      Document serverConfig = DomUtils.parse(serverConfigFile, StandardCharsets.UTF_8);
      Object service = xpath
          .compile("/Server/Service[@name='Catalina']")
          .evaluate(serverConfig, XPathConstants.NODE);
      // evaluate returns the port attribute as text. If there is no HTTP/1.1 connector the text is
      // empty and parseInt throws NumberFormatException, which the catch below does not handle.
      int tomcatPort = Integer.parseInt(xpath
          .compile("Connector[@protocol='HTTP/1.1']/@port")
          .evaluate(service));

      // Picks the Engine that contains a Host named after hostname, falling back to the first
      // Engine in the Catalina service.
      Object engine =
          Optional
          .ofNullable(
              xpath
              .compile("Engine[descendant::Host[@name='" + hostname + "']]")
              .evaluate(service, XPathConstants.NODE)
          )
          .orElse(
              xpath
              .compile("Engine")
              .evaluate(service, XPathConstants.NODE)
          );
      // The same choice one level down: the matching Host, or else the first Host in that engine.
      Object host =
          Optional
          .ofNullable(xpath
              .compile("Host[@name='" + hostname + "']")
              .evaluate(engine, XPathConstants.NODE)
          )
          .orElse(
              xpath
              .compile("Host")
              .evaluate(engine, XPathConstants.NODE)
          );
      String appBase = xpath.compile("@appBase").evaluate(host);
      // A relative appBase such as "webapps" resolves under the home directory when that folder
      // exists, and otherwise under the tomcat9 package's data directory.
      File webappsDir =
          Optional
          .of(new File(tomcatHomeDir, appBase))
          .filter(File::exists)
          .orElse(new File("/var/lib/tomcat9", appBase));

      // The instance is built before the files are written so that its isTomcatRunning, stopTomcat
      // and startTomcat can drive the restart below.
      result = new LocalTomcat(
          dir360Works.orElse(null),
          hostname,
          tomcatPort,
          tomcatHomeDir,
          tomcatConfigDir,
          webappsDir,
          tomcatAdmin
      );

      // Catalina/localhost is the per-host context directory; failing to make it group-writable is
      // logged and does not stop setup.
      File contextsDir = new File(tomcatConfigDir, "Catalina/localhost");
      try {
        IOUtils.chmod(contextsDir, "g+w", false);
      }
      catch (ProcessExecutionException e) {
        //noinspection StringConcatenationArgumentToLogCall
        log.log(
            Level.WARNING,
            "Could not set group write permissions on "+
                contextsDir.getAbsolutePath()+
                ". " +
            "This is non-fatal error, but may result in context.xml files not " +
            "being copied into the Tomcat conf directory.",
            e
        );
      }

      if(didModify) {
        try(
            OutputStream output = Files.newOutputStream(tomcatUsersFile.toPath());
            Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)
        ) {
          writer.write(DomUtils.dumpXml(tomcatUsers.getDocumentElement()));
        }

        // A stopped Tomcat is left alone, because it will read the new files whenever it is next
        // started.
        if(result.isTomcatRunning()) {
          result.stopTomcat();

          // The reload runs between stop and start so systemd picks up the edited unit before the
          // service starts again; the 3 second pause comes after it.
          if(needsSysCtlReload) {
            String[] cmds = new String[]{"systemctl", "daemon-reload"};
            try {
              byte[] bytes = ProcessUtils.doShellCommand(cmds, null, null);
              //noinspection StringConcatenationArgumentToLogCall
              log.info("systemctl daemon-reload successful: "+new String(bytes, StandardCharsets.UTF_8));
              ThreadUtil.sleepProduction(3 * 1000);
            }
            catch (ProcessExecutionException | UserCanceledException | InterruptedException e) {
              throw new IOException("could not call systemctl daemon-reload; permissions are broken.", e);
            }
          }

          // A failed start is only logged here, so the factory still returns an instance.
          try {
            result.startTomcat();
          }
          catch (ApplicationException e) {
            //noinspection StringConcatenationArgumentToLogCall
            log.log(
                Level.WARNING,
                "Stopped Tomcat successfully, but couldn't start it back up. "+
                "This will be reported to the upper layer when startTomcat() is called.",
                e
            );
          }
        }
      }
    }
    catch (SAXParseException | XPathExpressionException | IOException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Writes the directory as a 360directory property in catalina.properties and restarts a running
   * Tomcat so the property is reloaded. Nothing happens when the properties file is absent, and
   * I/O failures surface as RemoteException.
   */
  @Override
  public void setDir360Works(File dir360Works)
      throws RemoteException
  {
    File propertiesFile = new File(tomcatConfigDir, "catalina.properties");
    if(propertiesFile.exists()) {
      try {
        String originalProperties =
            IOUtils.fileAsString(propertiesFile);

        // The new line is placed inside a section bounded by the two marker lines. Comparing the
        // result with the original means an unchanged value causes no write and no restart.
        String modifiedProperties =
            StringUtils.insertSection(
                originalProperties,
                "\n# Start 360Works modifications\n",
                "\n# End 360Works modifications\n",
                "360directory=" + dir360Works.getAbsolutePath()
            );

        if(! modifiedProperties.equals(originalProperties) ) {
          try(Writer writer = new FileWriter(propertiesFile)) {
            writer.write(modifiedProperties);
          }
          if(isTomcatRunning()) {
            stopTomcat();
            try {
              startTomcat();
            }
            catch (ApplicationException e) {
              //noinspection StringConcatenationArgumentToLogCall
              log.log(
                  Level.WARNING,
                  "Stopped Tomcat successfully, but couldn't start it back up. "+
                  "This will be reported to the upper layer when startTomcat() is called.",
                  e
              );
            }
          }
        }
      }
      catch (IOException e) {
        throw new RemoteException(
            "Could not set Acmesoft directory to " + dir360Works.getAbsolutePath(),
            e
        );
      }
    }
  }

  /**
   * Reads back the value setDir360Works writes. The pattern begins with a newline, matching the
   * line that follows the start marker, and runs up to the next newline; the text found becomes a
   * File.
   */
  static Optional<File> readDir360Works(File tomcatConfigDir) throws IOException {
    File propertiesFile = new File(tomcatConfigDir, "catalina.properties");
    if(propertiesFile.exists()) {
      String originalProperties =
          IOUtils.fileAsString(propertiesFile);

      return StringUtils.textBetween(originalProperties, "\n360directory=", "\n")
             .map(File::new);
    }

    return Optional.empty();
  }

  /**
   * Edits the tomcat9 systemd unit: ProtectSystem=strict and PrivateTmp=yes become false, and
   * every ReadWritePaths line is removed. It returns true only when the text actually changed, so
   * a second run on an already edited file returns false and triggers no reload.
   */
  private static boolean disableFuckingGoddamnUbuntuSandboxYouBastards()
      throws IOException
  {
    File sandboxConfigFile =
        new File("/etc/systemd/system/multi-user.target.wants/tomcat9.service");

    if(sandboxConfigFile.exists()) {
      String originalSandboxConfig =
          IOUtils.fileAsString(sandboxConfigFile);

      String modifiedConfig =
          originalSandboxConfig;

      modifiedConfig =
          modifiedConfig
          .replace("ProtectSystem=strict", "ProtectSystem=false");
      modifiedConfig =
          modifiedConfig
          .replace("PrivateTmp=yes", "PrivateTmp=false");
      // The regex removes each whole ReadWritePaths line including its newline; a last line with
      // no trailing newline does not match and stays.
      modifiedConfig =
          modifiedConfig
          .replaceAll("ReadWritePaths=.*\\n", "");

      if(! originalSandboxConfig.equals(modifiedConfig) ) {
        try(Writer writer = new FileWriter(sandboxConfigFile)) {
          writer.write(modifiedConfig);
        }
        return true;
      }
    }

    return false;
  }

  /**
   * The reported version is fixed at 1 and the address is always loopback, since the daemon and
   * Tomcat share this machine.
   */
  @Override
  @NotNull
  public DaemonInfo getInfo() throws RemoteException {
    DaemonInfo result = new DaemonInfo();

    result.dir360Works = this.dir360Works;
    result.version = BigDecimal.valueOf(1);
    result.daemonAddress = InetAddress.getLoopbackAddress();
    result.tomcatPort = tomcatPort;

    return result;
  }

  /**
   * Lists the apps the Tomcat manager reports and enriches each one with deployment.properties, a
   * chosen public URL and a status. Apps without deployment.properties are left out of the map
   * entirely. With testRunning, an app Tomcat calls running is probed over HTTP and marked stopped
   * if the probe fails. Any other IOException, including one from URL selection, becomes
   * ApplicationException.
   */
  @Override
  @NotNull
  public Map<String, AppInfo> getApplications(boolean testRunning)
      throws RemoteException, ApplicationException, TomcatStoppedException
  {
    Map<String, AppInfo> result;
    try {
      result = new HashMap<>();
      // Fully qualified because the manager client's AppInfo differs from the AppInfo type
      // returned here.
      for(com.nortetix.tomcat.AppInfo application : tomcatAPI.getApplications().values()) {
        AppInfo eachApp = new AppInfo();
        eachApp.accessiblePort = tomcatPort;
        eachApp.applicationPath = application.path;
        eachApp.name = application.name;

        try {
          eachApp.deploymentInfo = this.readDeploymentInfoFromExplodedDir(eachApp.name);
        }
        catch (MissingDeploymentInfoException e) {
          log.log(
              Level.INFO,
              "Application "+eachApp.name+" does not have a deployment.properties file; skipping"
          );
          continue;
        }

        // getTomcatUrl makes several HTTP requests per app, so listing many apps costs several
        // round trips each.
        eachApp.url = getTomcatUrl(eachApp.applicationPath);
        eachApp.sessionCount = application.sessionCount;
        // Maps the enums by constant name; a manager status whose name has no match here makes
        // valueOf throw IllegalArgumentException.
        eachApp.status = AppInfo.Status.valueOf(application.status.name());

        if(testRunning && eachApp.status == AppInfo.Status.running) {
          try {
            testRunning(eachApp.name, new URL("http://127.0.0.1:" + tomcatPort + eachApp.applicationPath));
          }
          catch(IOException e) {
            log.log(
                Level.WARNING,
                "Tomcat reports app '"+eachApp.name +
                " is running; but testing the URL at "+eachApp.url+" is throwing an error",
                e
            );
            eachApp.status = AppInfo.Status.stopped;
          }
        }

        result.put(eachApp.name, eachApp);
      }
    }
    catch (IOException e) {
      throw new ApplicationException("Failed to get a list of applications: "+e, e);
    }

    return result;
  }

  /**
   * Deploys by copying the WAR into the appBase directory, waiting until the app answers, adding a
   * web server proxy block and restarting that server if the block was new, and finally reading
   * the app back from getApplications. Copy, probe and proxy failures all arrive as
   * ApplicationException.
   */
  @Override
  @NotNull
  public AppInfo installWar(String applicationName,
                            URL warFileLocation,
                            int byteLength,
                            Map<String, String> redirects)
      throws RemoteException, ApplicationException, TomcatStoppedException
  {
    try {
      // On a first install stopApplication fails, because there is no app or deployment.properties
      // yet and it turns every such case into ApplicationException. That failure is logged and the
      // install goes on.
      this.stopApplication(applicationName);
    }
    catch (RemoteException | ApplicationException e) {
      //noinspection StringConcatenationArgumentToLogCall
      log.log(
          Level.WARNING,
          "While installing "+applicationName+", got an error trying to stop previous version. "+
          "Will ingore and continue.",
          e
      );
    }

    String applicationPath = "/" + applicationName;
    File destWarFile = new File(webappsDir, applicationName + ".war");
    try {
      // Canonical resolution rejects names that escape the directory. For example "../ROOT"
      // resolves to a ROOT.war in the parent of webappsDir and is refused.
      if(! isInsideDir(webappsDir, destWarFile) ) {
        throw new ApplicationException("Application name '" + applicationName +
            "' does not resolve to a file inside " + webappsDir.getAbsolutePath());
      }
    }
    catch (IOException e) {
      throw new ApplicationException("Could not resolve destination for application '" +
          applicationName + "'", e);
    }

    AppInfo info;
    try(
        InputStream input = warFileLocation.openStream();
        OutputStream output = Files.newOutputStream(destWarFile.toPath())
    ) {
      // Streams the WAR in 64 KiB chunks, overwriting any earlier file of the same name.
      IOUtils.writeInputToOutput(input, output, 64 * 1024);

      // If the app never answers within the retries, the IOException lands in the catch at the end
      // and is reported as a copy failure.
      testRunning(applicationName, new URL("http://localhost:" + tomcatPort + applicationPath));

      if(this.addWebServerProxy(
          applicationPath+"/",
          "http://127.0.0.1:" + tomcatPort)
      ) {
        // RemoteException is an IOException, so the failure thrown when the server stays down
        // reaches the catch at the end and is rewrapped as ApplicationException. A failed stop is
        // only logged.
        try {
          String[] cmds = new String[]{"fmsadmin", "stop", "httpserver", "--yes"};
          ProcessUtils.doShellCommand(cmds, null, null);
          try {
            cmds = new String[]{"fmsadmin", "start", "httpserver"};
            ProcessUtils.doShellCommand(cmds, null, null);
          }
          catch (ProcessExecutionException | UserCanceledException e) {
            throw new RemoteException("Web server was stopped but cannot be started; " +
                "this will need to be done manually", e);
          }
        }
        catch (ProcessExecutionException | UserCanceledException e) {
          log.log(Level.WARNING, "Cannot stop web server; changes to proxy settings will not take effect", e);
        }
      }

      // The app must also have deployment.properties in its exploded folder; otherwise
      // getApplications skips it and this lookup throws.
      info = Optional.ofNullable(getApplications(false).get(applicationName))
          .orElseThrow(() -> new ApplicationException("Install was succcessful, " +
              "but Tomcat does not show application '" + applicationName + "' in list of applications"));
    }
    catch (IOException e) {
      throw new ApplicationException("Failed to copy application '"+
          applicationName+" from "+warFileLocation+" to "+destWarFile, e);
    }

    return info;
  }

  /**
   * @return true if nginx config was updated; false otherwise
   */
  boolean addWebServerProxy(String applicationPath, String proxyUrl)
    throws IOException
  {
    // Returns true only when the config file was rewritten, which tells installWar to restart the
    // web server.
    if(nginxConfigFile != null) {
      // The duplicate check is an exact text match against this block. Re-adding the same path and
      // URL is therefore a no-op, but a block that differs in any whitespace would be added again.
      String proxyPass = "\n\n    location " + applicationPath + " {\n" +
          "      proxy_pass " + proxyUrl + ";\n" +
          "      proxy_set_header Host $host;\n" +
          "      proxy_set_header X-Real-IP $remote_addr;\n" +
          "      proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
          "      proxy_set_header X-Forwarded-Proto $scheme;\n" +
          "    }";
      String config = IOUtils.fileAsString(nginxConfigFile);
      if(config.contains(proxyPass)) {
        return false;
      }
      else {
        // insert the block before the line holding the second-to-last closing brace
        int mark1 = config.lastIndexOf('}');
        // For text ending in "  }\n}\n", the first search finds the outer closing brace, the
        // second finds the inner "  }", and the newline before it marks where the block is spliced
        // in, inside that inner block. With fewer than two closing braces the index becomes -1 and
        // substring throws.
        mark1 = config.lastIndexOf('}', mark1-1);
        mark1 = config.lastIndexOf('\n', mark1-1);
        String pre = config.substring(0, mark1);
        String post = config.substring(mark1);
        String newConfig = pre + proxyPass + post;

        // A failed backup is only logged; the config is still overwritten.
        File backupFile = IOUtils.ensureUniqueFilename(nginxConfigFile, false);
        try {
          Files.copy(nginxConfigFile.toPath(), backupFile.toPath());
        }
        catch(IOException e) {
          //noinspection StringConcatenationArgumentToLogCall
          log.log(
              Level.WARNING,
              "Cannot backup nginx config file at " + nginxConfigFile.getAbsolutePath() +
              "; will overwrite without backing up",
              e
          );
        }

        try (Writer writer = new FileWriter(nginxConfigFile)) {
          writer.write(newConfig);
        }

        return true;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name elements,
   * so a sibling folder such as "webapps2" is not treated as inside "webapps".
   */
  private static boolean isInsideDir(File dir, File file)
      throws IOException
  {
    return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
  }

  /**
   * Completes once one request to the URL succeeds. Retry is given 7 and 1000 along with
   * IOException as the exception type to retry on, and the last failure propagates as IOException.
   */
  private static void testRunning(String applicationName, URL url)
    throws IOException
  {
    new Retry("Wait for tomcat application " + applicationName)
    .doTask(
        7,
        1000,
        IOException.class,
        new CallableWithRetry<Void>() {
          @Override
          public Void call(int whichAttempt, int maxAttempts)
              throws Exception
          {
            URLConnection connection = url.openConnection();
            HttpClientUtils.trustInvalidCertificates(connection, true, true);
            // Only the status matters. HttpURLConnection throws IOException from getInputStream on
            // an error status, so a 404 or 500 counts as not running, and certificate checks are
            // relaxed for https.
            connection.getInputStream().close();
            return null;
          }
        }
    );
  }

  /**
   * Starts the context through the manager and builds the result locally rather than re-listing
   * apps, so sessionCount is left unset and the status is assumed running. A missing
   * deployment.properties fails the call even after the app has started.
   */
  @Override
  @NotNull
  public AppInfo startApplication(String name)
      throws RemoteException, ApplicationException, TomcatStoppedException
  {
    AppInfo result;

    String applicationPath = "/" + name;

    try {
      tomcatAPI.startApplication(applicationPath);

      result = new AppInfo();
      result.accessiblePort = tomcatPort;
      result.applicationPath = applicationPath;
      result.deploymentInfo = this.readDeploymentInfoFromExplodedDir(name);
      result.name = name;
      result.url = this.getTomcatUrl(applicationPath);
      result.status = AppInfo.Status.running;
    }
    catch (IOException | MissingDeploymentInfoException e) {
      throw new ApplicationException("Failed to start application '"+
          name+"'", e);
    }

    return result;
  }

  /**
   * A stopped Tomcat and a missing deployment.properties are both turned into ApplicationException
   * here, which is what lets installWar treat any stop failure as ignorable.
   */
  @Override
  @NotNull
  public AppInfo stopApplication(String name)
      throws RemoteException, ApplicationException
  {
    AppInfo result;

    String applicationPath = "/" + name;

    try {
      tomcatAPI.stopApplication(applicationPath);

      result = new AppInfo();
      result.accessiblePort = tomcatPort;
      result.applicationPath = applicationPath;
      result.deploymentInfo = this.readDeploymentInfoFromExplodedDir(name);
      result.name = name;
      result.url = new URL("http://localhost:" + tomcatPort + applicationPath);
      result.status = AppInfo.Status.stopped;
    }
    catch (IOException | TomcatStoppedException | MissingDeploymentInfoException e) {
      throw new ApplicationException("Failed to stop application '"+
          name+"'", e);
    }

    return result;
  }

  /**
   * Returns true on success; there is no false path, because any I/O failure from the manager
   * becomes RemoteException.
   */
  @Override
  public boolean undeployApplication(String name,
                                     boolean restartWebServer,
                                     Map<String, String> redirects)
      throws RemoteException, TomcatStoppedException
  {
    try {
      String applicationPath = "/" + name;
      tomcatAPI.undeployApplication(applicationPath);
      return true;
    }
    catch (IOException e) {
      throw new RemoteException("Failed to stop application '"+
          name+"'", e);
    }
  }

  /**
   * Linux uses the tomcat9 service, while Windows and Mac run the catalina script from
   * tomcatBinDir.
   */
  @Override
  public void stopTomcat()
      throws RemoteException
  {
    String[] cmds;
    switch (Platform.current) {
      case windows:
        cmds = new String[]{new File(tomcatBinDir, "catalina.bat").getAbsolutePath(), "stop"};
        break;
      case linux:
        cmds = new String[]{"service", "tomcat9","stop"};
        break;
      case mac:
        cmds = new String[]{new File(tomcatBinDir, "catalina.sh").getAbsolutePath(), "stop"};
        break;
      default:
        throw new IllegalStateException("Unsupported platform: " + Platform.current);
    }

    try {
      ProcessUtils.doShellCommand(cmds, null, null);
    }
    catch (ProcessExecutionException | UserCanceledException e) {
      throw new RemoteException("Could not start local tomcat process", e);
    }
  }

  /**
   * Runs the platform start command and then waits for the manager to answer by polling
   * getApplications through Retry. A command failure or a TomcatStoppedException that escapes the
   * wait becomes ApplicationException.
   */
  @Override
  public void startTomcat()
      throws RemoteException, ApplicationException
  {
    String[] cmds;
    switch (Platform.current) {
      case mac:
        cmds = new String[]{new File(tomcatBinDir, "catalina.sh").getAbsolutePath(), "start"};
        break;
      case windows:
        cmds = new String[]{new File(tomcatBinDir, "catalina.bat").getAbsolutePath(), "start"};
        break;
      case linux:
        cmds = new String[]{"service", "tomcat9", "start"};
        break;
      default:
        throw new IllegalStateException("Unsupported platform: " + Platform.current);
    }

    try {
      ProcessUtils.doShellCommand(cmds, null, null);

      Retry startWaiter = new Retry("Wait for Tomcat to start");
      startWaiter.doTask(
          5,
          1000,
          TomcatStoppedException.class,
          ApplicationException.class,
          new CallableWithRetry<Void>() {
            @Override
            public Void call(int whichAttempt, int maxAttempts) throws Exception {
              getApplications(false);
              return null;
            }
          }
      );
    }
    catch (ProcessExecutionException | TomcatStoppedException | UserCanceledException e) {
      throw new ApplicationException("Could not start local tomcat process", e);
    }
  }

  @Override
  public void shutdown() throws RemoteException {
  }

  /**
   * Treats any answer from the manager as running; only RemoteException or TomcatStoppedException
   * from getApplications mean stopped. The factory and setDir360Works use this to decide whether a
   * restart is needed.
   */
  boolean isTomcatRunning() {
    try {
      getApplications(false);

      return true;
    }
    catch (ApplicationException e) {
      // Tomcat answered, if only to refuse credentials that it has yet to load
      return true;
    }
    catch (RemoteException | TomcatStoppedException e) {
      return false;
    }
  }

  /**
   * Reads deployment.properties from the exploded app folder under webappsDir, so an app that is
   * not yet unpacked counts as missing. Only FileNotFoundException becomes
   * MissingDeploymentInfoException; other read errors propagate as IOException.
   */
  @NotNull
  private DeploymentInfo readDeploymentInfoFromExplodedDir(String appName)
      throws IOException, MissingDeploymentInfoException
  {
    DeploymentInfo info;
    try(FileInputStream inputStream = new FileInputStream(
        new File(webappsDir, appName +"/WEB-INF/classes/deployment.properties"))
    ) {
      info = new DeploymentInfo(inputStream);
    }
    catch (FileNotFoundException e) {
      throw new MissingDeploymentInfoException();
    }

    return info;
  }

  public int getTomcatPort(){
      return this.tomcatPort;
  }

  @NotNull
  private URL getTomcatUrl(String applicationPath)
      throws IOException
  {
    //noinspection StringConcatenationArgumentToLogCall
    log.info("Getting tomcat URL for application path "+applicationPath);
    if(! applicationPath.startsWith("/")) {
      throw new IllegalArgumentException(
          "applicationPath '"+applicationPath+"' should start with a /"
      );
    }

    URL directLocalhostTomcatUrl = new URL(
        "http://localhost:" + tomcatPort + applicationPath
    );
    HttpURLConnection directLocalhostTomcatConnection =
        (HttpURLConnection) directLocalhostTomcatUrl.openConnection();
    // The reference fetch follows redirects automatically, while compareURLContents follows them
    // by hand so it can count them.
    directLocalhostTomcatConnection.setInstanceFollowRedirects(true);

    String directLocalhostTomcatContents =
        IOUtils.urlConnectionAsString(directLocalhostTomcatConnection);

    URL forwardedTomcatUrl = new URL(
        "http://" + hostname + applicationPath
    );
    URL result;
    try {
      URL whichUrl =
          compareURLContents(
              directLocalhostTomcatUrl,
              directLocalhostTomcatContents,
              forwardedTomcatUrl,
              0
          );
      // compareURLContents returns the very referenceUrl object on a mismatch, so identity
      // comparison detects it. On a match the result may be the final redirect target rather than
      // the URL first tried.
      if (whichUrl == directLocalhostTomcatUrl) {
        throw new IOException(
            "Contents of "+forwardedTomcatUrl+" do not match contents of "+
                directLocalhostTomcatUrl
        );
      }
      else {
        result = whichUrl;
      }
    }
    catch (IOException e) {
      log.warning(e.toString());

      URL directHostnameTomcatUrl = new URL(
          "http://" + hostname + ":" + tomcatPort + applicationPath
      );
      try {
        URL whichUrl =
            compareURLContents(
                directLocalhostTomcatUrl,
                directLocalhostTomcatContents,
                directHostnameTomcatUrl,
                0
            );
        if (whichUrl == directLocalhostTomcatUrl) {
          throw new IOException(
              "Contents of "+directHostnameTomcatUrl+" do not match contents of "+
                  directLocalhostTomcatUrl
          );
        }
        else {
          result = whichUrl;
        }
      }
      catch(IOException ex) {
        log.warning(ex.toString());

        // Reached only when both alternatives failed or differed, so the method never throws for a
        // bad hostname and falls back to localhost.
        result = directLocalhostTomcatUrl;
        //noinspection StringConcatenationArgumentToLogCall
        log.config(
            "Using direct localhost Tomcat URL "+directLocalhostTomcatUrl+" " +
                "because other options returned an error or non-matching content"
        );
      }
    }

    return result;
  }

  /**
   * Fetches checkThis without automatic redirects, recursing on any Location header resolved
   * against the current URL. It returns the final URL when its body equals expectedContent, and
   * returns referenceUrl when it does not.
   */
  @NotNull
  private URL compareURLContents(
      @NotNull URL referenceUrl,
      @NotNull String expectedContent,
      URL checkThis,
      int redirectCount
  )
      throws IOException
  {
    // Counting starts at 0 and the call at count 10 throws before connecting, so at most nine
    // redirects are followed.
    if(redirectCount == 10) {
      throw new IOException(
          "Too many redirects ("+redirectCount+") for URL "+checkThis
      );
    }

    HttpURLConnection urlConnection =
        (HttpURLConnection) checkThis.openConnection();
    urlConnection.setInstanceFollowRedirects(false);
    HttpClientUtils.trustInvalidCertificates(urlConnection, true, true);
    try (InputStream inputStream = urlConnection.getInputStream()) {
      Optional<String> location =
          Optional.ofNullable(urlConnection.getHeaderField("location"));
      // Any response carrying a Location header is treated as a redirect, whatever its status
      // code.
      if (location.isPresent()) {
        return compareURLContents(
            referenceUrl,
            expectedContent,
            new URL(checkThis, location.get()),
            redirectCount+1
        );
      }
      else {
        String checkThisContent =
            IOUtils.inputStreamAsString(inputStream);
        if (!expectedContent.equals(checkThisContent)) {
          //noinspection StringConcatenationArgumentToLogCall
          log.info(
              "URL content mismatch. " +
                  "expected content for " + referenceUrl + ":\n"+ expectedContent +
                  "\n\n\n===== Actual content for " + checkThis + " =====\n" +
                  "\n\n" + checkThisContent
          );

          // Returning the reference object signals a mismatch to getTomcatUrl, which compares the
          // result by identity.
          return referenceUrl;
        }
        else {
          return checkThis;
        }
      }
    }
  }

}
