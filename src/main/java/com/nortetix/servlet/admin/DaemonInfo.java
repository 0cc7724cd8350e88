/*
 * Mutable data returned by RemoteDaemon.getInfo: directory, version, address and Tomcat port.
 */
package com.nortetix.servlet.admin;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;

public class DaemonInfo {
  public File dir360Works;
  public BigDecimal version;
  public InetAddress daemonAddress;
  public int tomcatPort;
}
