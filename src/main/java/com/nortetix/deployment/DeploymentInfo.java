/*
 * Loads a properties stream into a public Properties object at construction; load leaves the
 * stream open for the caller to close.
 */
package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What an application's WEB-INF/classes/deployment.properties says.
 */
public class DeploymentInfo {
  public final Properties properties = new Properties();

  public DeploymentInfo(InputStream input) throws IOException {
    properties.load(input);
  }
}
