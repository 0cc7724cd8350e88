/*
 * Mutable record of one application the daemon reports, with its URL, sessions, deployment
 * properties and running or stopped status.
 */
package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;

import java.net.URL;

public class AppInfo {
  public enum Status { running, stopped }

  public String name;
  public String applicationPath;
  public URL url;
  public int accessiblePort;
  public int sessionCount;
  public DeploymentInfo deploymentInfo;
  public Status status;
}
