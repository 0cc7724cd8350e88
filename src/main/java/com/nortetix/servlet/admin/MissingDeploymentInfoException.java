/*
 * Checked exception with no message and no cause.
 */
package com.nortetix.servlet.admin;

public class MissingDeploymentInfoException extends Exception {
}
