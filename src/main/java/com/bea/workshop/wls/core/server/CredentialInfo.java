/*
 * Holds a user name and password pair exactly as given, nulls included. It has no setters, so the
 * pair never changes after construction.
 */
package com.bea.workshop.wls.core.server;

/**
 * The administrator's user name and password of a WebLogic domain.
 */
public class CredentialInfo {
    private String mUsername;
    private String mPassword;

    /**
     * @param username the user name
     * @param password the password
     */
    public CredentialInfo(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    /**
     * @return the user name
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return mPassword;
    }
}
