package com.nortetix.tomcat;

/**
 * An application as Tomcat's manager lists it.
 */
public class AppInfo {
  public enum Status { running, stopped }

  public String path;
  public String name;
  public int sessionCount;
  public Status status;
}
