/*
 * ValidInfo carrying a state code and an optional message, both set only in the constructors; the
 * one-argument form leaves the message null.
 */
package com.m7.wide.appserver;

public class DefaultValidInfo implements ValidInfo {
  
  private int mState;
  private String mMessage;
  
  public DefaultValidInfo(int state) {
    this(state, null);
  }
  
  public DefaultValidInfo(int state, String message) {
    mState = state;
    mMessage = message;
  }

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.ValidInfo#getMessage()
   */
  public String getMessage() {
    return mMessage;
  }

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.ValidInfo#getState()
   */
  public int getState() {
    return mState;
  }

}
