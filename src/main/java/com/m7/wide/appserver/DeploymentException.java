/*
 * Checked exception for deployment failures that can carry a kind, one of the four constants,
 * which the is-methods test. Constructors without a kind parameter leave it UNKNOWN.
 */
package com.m7.wide.appserver;

public class DeploymentException extends java.lang.Exception {
    public static final int UNKNOWN = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;    
    public static final int INFO = 3;
    
    /**
     * Tested by equality only, so a kind outside 0 to 3 makes every is-method return false.
     */
    private int mKind = UNKNOWN;

    public DeploymentException() {
        super();    
    }
    
    public DeploymentException(String detailMessage) {
        super(detailMessage);
    }
    
    public DeploymentException(Throwable cause) {
        super(cause);
    }
    
    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public DeploymentException(Throwable cause, int kind) {
        super(cause);
        mKind = kind;
    }
    
    public DeploymentException(String message, int kind) {
        super(message);
        mKind = kind;
    }    
    
    public DeploymentException(String message, Throwable cause, int kind) {
        super(message,cause);
        mKind = kind;
    }
    
    public boolean isError(){
        return (mKind == ERROR);
    }    
    
    public boolean isWarning(){
        return (mKind == WARNING);    
    }
    
    public boolean isInfo(){
        return (mKind == INFO);  
    }    
    
    public boolean isUnknown(){
        return (mKind == UNKNOWN);        
    }
}
