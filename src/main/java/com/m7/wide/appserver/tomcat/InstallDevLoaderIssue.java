/*
 * Offers to install a development loader under the server/classes directory of the given Tomcat
 * home, which the display message shows with spaced-out separators. Choice 0 installs it via
 * TomcatConfigUtil and returns true. Choice 1 skips the install but still returns true, and choice
 * 2 returns false.
 */
package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;

import java.io.File;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;

/**
 * Install the development loader into $CATALINA_HOME/server/classes
 */
public class InstallDevLoaderIssue implements DeploymentIssue{

  /** Output the log trace */
  private static Log mLog = LogMgr.getLog("debugger.core");
  String catalinaHome = "";
  
  public InstallDevLoaderIssue(String catalinaHome){
    this.catalinaHome = catalinaHome;
  }

  /**
   * Display message for installing the development loader
   * @see com.m7.wide.appserver.DeploymentIssue#getDisplayMessage()
   */
  public String getDisplayMessage() {
    // For example, "/opt/tc" becomes "/opt/tc/server/classes", which is then shown as " /opt /tc
    // /server /classes".
    String filePath = formatPathMessage((new File(new File(catalinaHome, "server"), "classes")).getPath());
    return MessageFormat
          .format(DebuggerResourceUtil.getInstance()
                  .getMessage(ResourceKeys.baseName(), "installDevLoader"),
                  new String[] {filePath});
  }

  /**
   * Format display message for catalina_home
   * @param path
   * @return formatted path message
   */
  private String formatPathMessage(String path) {
    // Each pattern is a regex, and each replacement string treats a backslash as an escape, so
    // both mean one literal backslash; for example, "C:\tc\server" becomes "C: \tc \server".
    path = path.replaceAll("\\\\", " \\\\");
    path = path.replaceAll("/", " /");
    return path;
  }

  /**
   * @see DeploymentIssue#getChoices()
   */
  public String[] getChoices() {
    return new String[] {
        DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "yes"),
        DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "no"),
        DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cancel")
    };
  }

  /**
   * @see DeploymentIssue#resolve(int)
   */
  public boolean resolve(int choice) throws DeploymentException {
    // Asserts run only when enabled; without them, any value other than 1 or 2 falls through and
    // performs the install.
    assert (choice==0 || choice ==1 || choice ==2 );
    if (choice == 2) {
      // CANCEL
      return false;
    }
    if (choice == 1) {
      // NO
      return true;
    }

    File catalinaHomeDir = new File(catalinaHome);
    TomcatConfigUtil.installDevLoader(catalinaHomeDir);
    return true;
  }
  
}
