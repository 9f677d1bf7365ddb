package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.websphere.WebSphere6ApplicationServer;

/**
 * A properties tab for a WebSphere 6 server.
 */
public class WebSphere6PropertiesTab extends WebSphere5PropertiesTab {
  /**
   * Get the name for this tab.
   * 
   * @return a string
   */
  @Override
  public String getName() {
    return WebSphere6ApplicationServer.name();
  }

  /**
   * Set default properties.
   * 
   * @param serverInstall
   *        server install
   */
  @Override
  public void setDefaults(ApplicationServerInstall serverInstall) {
    // This follows the same steps as the WebSphere 5 version but looks up the WebSphere 6 server.
    // The install therefore gets that server's defaults, with CONFIG derived from its default
    // CONFIG_ROOT.
    String serverName = WebSphere6ApplicationServer.name();
    WebSphere6ApplicationServer server = (WebSphere6ApplicationServer) ApplicationServerManager.getInstance().getServerByName(
        serverName);
    assert (server != null);

    ServerConfiguration serverConfig = server.createServerConfiguration();
    serverConfig.loadDefaults();

    String configFile = generateConfigFileName(serverConfig);
    serverConfig.setProperty("CONFIG", configFile); //$NON-NLS-1$

    serverInstall.setServerConfiguration(serverConfig);
  }
}
