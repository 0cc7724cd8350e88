/*
 * Integration tests that share one LocalTomcat across eleven ordered steps against the install
 * under CATALINA_HOME. The steps open it, read its info, start Tomcat, and re-add a removed
 * manager user with a restart. They then write the dir360Works setting, install, list, stop, start
 * and undeploy a small generated WAR, and finally stop Tomcat. Each step relies on the state the
 * earlier ones leave. Restarts are detected by comparing Tomcat's pid file before and after.
 */
package com.nortetix.servlet.admin;

import com.nortetix.data.Credentials;
import com.nortetix.tomcat.TomcatAPI;
import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs, in order, against the Tomcat 9 that the build unpacks, driven through stubs/service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalTomcatTest {
  /**
   * new File throws NullPointerException when CATALINA_HOME is unset, failing class setup.
   */
  static final File tomcatHome = new File(System.getenv("CATALINA_HOME"));
  /**
   * Shared by all steps; step 4 replaces it with a freshly opened instance.
   */
  static LocalTomcat tomcat;
  @TempDir
  static Path tempDir;

  @BeforeAll
  static void open() {
    tomcat = LocalTomcat.fromTomcatConfigDir(tomcatHome, "localhost");
  }

  @AfterAll
  static void stop() throws Exception {
    // Stops Tomcat only if a step left it running, so a failure midway leaves no server behind.
    if(tomcat.isTomcatRunning()) {
      tomcat.stopTomcat();
    }
  }

  static String read(String relativePath) throws IOException {
    return Files.readString(tomcatHome.toPath().resolve(relativePath));
  }

  @Test
  @Order(1)
  void opensTomcatAndAddsItsManagerUserOnce() throws Exception {
    String users = read("conf/tomcat-users.xml");
    // Splitting on the attribute and subtracting one counts its occurrences: exactly one manager
    // user.
    assertEquals(1, users.split("username=\"mirrorsync\"").length - 1);
    assertTrue(users.contains("rolename=\"manager-script\""));

    LocalTomcat.fromTomcatConfigDir(tomcatHome, "localhost");
    // Opening a second time must leave tomcat-users.xml unchanged.
    assertEquals(users, read("conf/tomcat-users.xml"));
    assertEquals(8080, tomcat.getTomcatPort());

    // A directory that doesn't exist is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> LocalTomcat.fromTomcatConfigDir(new File(tempDir.toFile(), "none"), "localhost"));
  }

  /**
   * Writes a WAR with deployment.properties version 1.2; without index.html the app has no root
   * page.
   */
  static File war(String name, boolean withIndex) throws IOException {
    File war = new File(tempDir.toFile(), name + ".war");
    try(JarOutputStream jar = new JarOutputStream(Files.newOutputStream(war.toPath()))) {
      if(withIndex) {
        jar.putNextEntry(new ZipEntry("index.html"));
        jar.write("<p>hello</p>".getBytes(StandardCharsets.UTF_8));
      }
      jar.putNextEntry(new ZipEntry("WEB-INF/classes/deployment.properties"));
      jar.write("version=1.2\n".getBytes(StandardCharsets.UTF_8));
    }
    return war;
  }

  @Test
  @Order(2)
  void getInfo() throws Exception {
    DaemonInfo info = tomcat.getInfo();
    assertEquals(8080, info.tomcatPort);
    assertEquals(InetAddress.getLoopbackAddress(), info.daemonAddress);
    // intValue drops the fraction, so any version from 1 up to just below 2 passes.
    assertEquals(1, info.version.intValue());
    assertNull(info.dir360Works);
  }

  @Test
  @Order(3)
  void startTomcat() throws Exception {
    // Before startTomcat, Tomcat is down, so listing must fail with TomcatStoppedException.
    assertThrows(TomcatStoppedException.class, () -> tomcat.getApplications(false));
    tomcat.startTomcat();
    assertTrue(tomcat.isTomcatRunning());
  }

  @Test
  @Order(4)
  void opensRunningTomcatAndRestartsItToLoadItsNewUser() throws Exception {
    String pid = read("temp/tomcat9.pid");
    // Removes the manager user element so that reopening has to add it again and restart Tomcat to
    // load it, which the changed pid proves.
    Files.writeString(tomcatHome.toPath().resolve("conf/tomcat-users.xml"),
        read("conf/tomcat-users.xml").replaceAll("<user [^>]*username=\"mirrorsync\"[^>]*>", ""));
    tomcat = LocalTomcat.fromTomcatConfigDir(tomcatHome, "localhost");
    assertNotEquals(pid, read("temp/tomcat9.pid"));
    assertTrue(tomcat.isTomcatRunning());
  }

  @Test
  @Order(5)
  void setDir360WorksWritesOneSectionAndRestartsTomcat() throws Exception {
    String pid = read("temp/tomcat9.pid");
    tomcat.setDir360Works(new File("/srv/first"));
    // Two calls must leave a single section holding the second value, read back through a fresh
    // instance.
    tomcat.setDir360Works(new File("/srv/second"));

    String properties = read("conf/catalina.properties");
    assertEquals(1, properties.split("360directory=").length - 1);
    assertEquals(new File("/srv/second"),
        LocalTomcat.fromTomcatConfigDir(tomcatHome, "localhost").getInfo().dir360Works);
    assertNotEquals(pid, read("temp/tomcat9.pid"));
    assertTrue(tomcat.isTomcatRunning());
  }

  @Test
  @Order(6)
  void installWar() throws Exception {
    File war = war("hello", true);
    AppInfo app = tomcat.installWar("hello", war.toURI().toURL(), (int) war.length(), Map.of());
    assertEquals(AppInfo.Status.running, app.status);
    // The expected URL combines localhost, port 8080 and the application name.
    assertEquals(new URL("http://localhost:8080/hello/"), app.url);
    assertEquals("1.2", app.deploymentInfo.properties.getProperty("version"));

    // A name containing .. is refused with ApplicationException.
    assertThrows(ApplicationException.class,
        () -> tomcat.installWar("../x", war.toURI().toURL(), (int) war.length(), Map.of()));
  }

  @Test
  @Order(7)
  void getApplicationsListsOnlyDeployedApps() throws Exception {
    // Both listing modes must show hello, keyed by name, with path /hello.
    for(boolean testRunning : new boolean[]{false, true}) {
      Map<String, AppInfo> apps = tomcat.getApplications(testRunning);
      assertEquals(Set.of("hello"), apps.keySet());
      assertEquals("/hello", apps.get("hello").applicationPath);
      assertEquals(AppInfo.Status.running, apps.get("hello").status);
    }

    // Tomcat runs this one, but its root answers 404
    Files.copy(war("quiet", false).toPath(), tomcatHome.toPath().resolve("webapps/quiet.war"),
        StandardCopyOption.REPLACE_EXISTING);
    // Polls once a second for up to 30 seconds until Tomcat picks up the copied WAR on its own.
    for(int i = 0; i < 30 && !tomcat.getApplications(false).containsKey("quiet"); i++) {
      Thread.sleep(1000);
    }
    // Only the testRunning check reports quiet stopped; it is then undeployed so later steps see
    // only hello.
    assertEquals(AppInfo.Status.stopped, tomcat.getApplications(true).get("quiet").status);
    tomcat.undeployApplication("quiet", false, Map.of());
  }

  @Test
  @Order(8)
  void stopAndStartApplication() throws Exception {
    assertEquals(AppInfo.Status.stopped, tomcat.stopApplication("hello").status);
    assertEquals(AppInfo.Status.stopped, tomcat.getApplications(true).get("hello").status);

    assertEquals(AppInfo.Status.running, tomcat.startApplication("hello").status);
    assertEquals(AppInfo.Status.running, tomcat.getApplications(true).get("hello").status);
  }

  @Test
  @Order(9)
  void managerErrorsAreReported() throws Exception {
    ApplicationException e =
        assertThrows(ApplicationException.class, () -> tomcat.startApplication("nothing"));
    // The cause carries Tomcat's FAIL reply, which is also the assertion message on failure.
    assertTrue(e.getCause().getMessage().startsWith("FAIL"), e.getCause().getMessage());

    TomcatAPI wrongPassword =
        new TomcatAPI(new URL("http://localhost:8080"), new Credentials("mirrorsync", "wrong"));
    // Wrong credentials must end in an IOException from TomcatAPI.
    assertThrows(IOException.class, wrongPassword::getApplications);
  }

  @Test
  @Order(10)
  void undeployApplication() throws Exception {
    assertTrue(tomcat.undeployApplication("hello", false, Map.of()));
    assertFalse(tomcat.getApplications(false).containsKey("hello"));
    // Undeploy must remove both the WAR and its unpacked directory from webapps.
    assertFalse(new File(tomcatHome, "webapps/hello.war").exists());
    assertFalse(new File(tomcatHome, "webapps/hello").exists());
  }

  @Test
  @Order(11)
  void stopTomcat() throws Exception {
    tomcat.stopTomcat();
    // After stopping, listing fails the same way as before startTomcat in step 3.
    assertThrows(TomcatStoppedException.class, () -> tomcat.getApplications(false));
  }
}
