/*
 * Issue offering a display message and choices; resolve takes a chosen index and may throw
 * DeploymentException.
 */
package com.m7.wide.appserver;

public interface DeploymentIssue {
    String getDisplayMessage();
    String[] getChoices();
    boolean resolve(int choice) throws DeploymentException;
}
