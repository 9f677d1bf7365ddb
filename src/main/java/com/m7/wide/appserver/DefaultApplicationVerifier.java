/*
 * Verifier that reports nothing: verify returns the shared immutable empty list whatever the flag.
 */
package com.m7.wide.appserver;

import java.util.Collection;
import java.util.Collections;

public class DefaultApplicationVerifier implements ApplicationVerifier {

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.ApplicationVerifier#verify(boolean)
   */
  public Collection verify(boolean debug) {
    return Collections.EMPTY_LIST;
  }

}
