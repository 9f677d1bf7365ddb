package com.m7.wide.webapp;

/**
 * Keeps, for each web application being run, the files that are hot deployed directly to the
 * running servers (files outside the deployed folders that the server must pick up when they
 * change).
 */
public interface RunManager {
}
