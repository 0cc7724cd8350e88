/*
 * Operations on a Tomcat instance and its applications: querying, installing, starting, stopping
 * and undeploying applications, and stopping, starting or shutting down Tomcat itself. Every
 * method declares RemoteException, and most of those acting on applications also declare
 * TomcatStoppedException.
 */
package com.nortetix.servlet.admin;

import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;

public interface RemoteDaemon {
  void setDir360Works(File dir360Works) throws RemoteException;

  DaemonInfo getInfo() throws RemoteException;

  /**
   * With testRunning, LocalTomcatTest expects an app that Tomcat runs but whose root answers 404
   * to be reported stopped.
   */
  Map<String, AppInfo> getApplications(boolean testRunning)
      throws RemoteException, ApplicationException, TomcatStoppedException;

  AppInfo installWar(String applicationName,
                     URL warFileLocation,
                     int byteLength,
                     Map<String, String> redirects)
      throws RemoteException, ApplicationException, TomcatStoppedException;

  AppInfo startApplication(String name)
      throws RemoteException, ApplicationException, TomcatStoppedException;

  AppInfo stopApplication(String name)
      throws RemoteException, ApplicationException;

  boolean undeployApplication(String name,
                              boolean restartWebServer,
                              Map<String, String> redirects)
      throws RemoteException, TomcatStoppedException;

  void stopTomcat() throws RemoteException;

  void startTomcat() throws RemoteException, ApplicationException;

  void shutdown() throws RemoteException;
}
