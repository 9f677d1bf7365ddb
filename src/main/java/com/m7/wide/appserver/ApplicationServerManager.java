/*
 * Keeps one shared registry of the supported application server handlers. It tracks which debug
 * configurations are running under each server configuration, and for each web app the files
 * chosen for direct hot deploy. activate and deactivate file a debug configuration under the
 * server configuration's CONFIG_NAME property and store it on that configuration as the current
 * one. Adding or removing a hot deploy file starts or stops change tracking for it and pushes the
 * list to every running configuration of the web app. A reported change makes each of those
 * configurations redeploy in a background job.
 */
package com.m7.wide.appserver;

import com.m7.util.UrlUtil;
import com.m7.wide.FileChangeNotifier;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.jboss.Jboss32ApplicationServer;
import com.m7.wide.appserver.jboss.Jboss40ApplicationServer;
import com.m7.wide.appserver.jetty.Jetty5ApplicationServer;
import com.m7.wide.appserver.jetty.Jetty6ApplicationServer;
import com.m7.wide.appserver.resin.Resin3ApplicationServer;
import com.m7.wide.appserver.tomcat.Tomcat40ApplicationServer;
import com.m7.wide.appserver.tomcat.Tomcat41ApplicationServer;
import com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer;
import com.m7.wide.appserver.weblogic.WebLogic7ApplicationServer;
import com.m7.wide.appserver.weblogic.WebLogic81ApplicationServer;
import com.m7.wide.appserver.weblogic.WebLogic9ApplicationServer;
import com.m7.wide.appserver.websphere.WebSphere5ApplicationServer;
import com.m7.wide.appserver.websphere.WebSphere6ApplicationServer;
import com.m7.wide.webapp.RunManager;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class ApplicationServerManager implements RunManager,
    FileChangeNotifier.ChangeListener {

  // general logger for the launch component
  private static Log mLog = LogMgr.getLog("debugger.core");
    
  // data structure for recording the hot deploy files, organized by
  // the WebApp (weakly referenced).
  // A HashSet is used for the selected set of files to hot deploy.
  private Map mHotDeployMap = new WeakHashMap();

  // the debug configuration associated with the server configuration.  Only
  // valid when the application server is active.
  private static final String CURRENT_DEBUG_CONFIG = "CURRENT_DEBUG_CONFIG";
        
  // List of the application servers.
  private List mApplicationServers = new ArrayList();

  // map of the 'active' debug configurations, keyed by unique ApplicationServer
  // configuration name(string), with a HashSet
  // of debug configuration for each value.
  private Map mActiveConfigurations = new HashMap();

  // the single mInstance of the debugger's application server manager class
  private static ApplicationServerManager mInstance = null;

  // Allocate the mInstance and build the list of application server classes'
  // mInstances.
  private ApplicationServerManager() {
    // add the application server database, for all the supported server types
    mApplicationServers.add(new Tomcat5ApplicationServer());
    mApplicationServers.add(new Tomcat41ApplicationServer());
    mApplicationServers.add(new Tomcat40ApplicationServer());
    mApplicationServers.add(new WebLogic81ApplicationServer());
    mApplicationServers.add(new WebLogic9ApplicationServer());
    mApplicationServers.add(new WebLogic7ApplicationServer());
    mApplicationServers.add(new WebSphere5ApplicationServer());
    mApplicationServers.add(new WebSphere6ApplicationServer());
    mApplicationServers.add(new Jboss32ApplicationServer());
    mApplicationServers.add(new Jboss40ApplicationServer());
    mApplicationServers.add(new Resin3ApplicationServer());
    mApplicationServers.add(new Jetty5ApplicationServer());
    mApplicationServers.add(new Jetty6ApplicationServer());
  }
    
  /**
   * Lazy singleton creation; the static lock keeps two first callers from building two managers
   * with separate state.
   */
  public synchronized static ApplicationServerManager getInstance() {
    if (mInstance == null) {
      mInstance = new ApplicationServerManager();
    }
    return mInstance;
  }

  // return the application server object matching the name, or null if not
  // found.
  public ApplicationServer getServerByName(String name) {
    // Linear scan in registration order, so if two handlers reported the same name the one added
    // first in the constructor would be returned.
    int cnt = mApplicationServers.size();
    ApplicationServer server;
    for (int i = 0;i < cnt;i++) {
      server = (ApplicationServer)mApplicationServers.get(i);
      if (server.getName().equals(name)) {
        return server;
      }
    }

    return null;
  }

  // Return the current collection of application server names.
  public Collection getServerNames() {
    // A fresh list is built on each call, in registration order, so callers may change it without
    // touching the registry.
    List names = new ArrayList();
    ApplicationServer server;
    int cnt = mApplicationServers.size();

    for (int i = 0;i < cnt;i++) {
      server = (ApplicationServer)mApplicationServers.get(i);
      names.add(server.getName());
    }

    return names;
  }

  /**
   * Requires the CONFIG_NAME property, because active sets are keyed by that string. Server
   * configuration objects sharing a name therefore share one set. Adding the same debug
   * configuration twice records it once.
   */
  public void activate(ServerConfiguration serverConfig,
      DebugConfiguration debugConfig) {
    synchronized (this) {
      String configName = (String)serverConfig.getProperty("CONFIG_NAME");

      if (configName != null) {
        Set active = (Set)mActiveConfigurations.get(configName);
        if (active == null) {
          active = new HashSet();
          mActiveConfigurations.put(configName, active);
        }
        active.add(debugConfig);
        // Only the latest debug configuration is remembered as current. For example, activate(S,
        // D1) then activate(S, D2) puts both in S's set, but a later deactivate(S) removes only
        // D2.
        serverConfig.setProperty(CURRENT_DEBUG_CONFIG, debugConfig);
      }
      else {
        // A missing CONFIG_NAME counts as a caller error; with assertions disabled the call simply
        // does nothing.
        assert false;
      }
    }
  }

  /**
   * Removes only the debug configuration stored as current on the server configuration, and clears
   * that property first so a repeated call finds nothing to remove.
   */
  public void deactivate(ServerConfiguration serverConfig) {
    synchronized (this) {
      String configName = (String)serverConfig.getProperty("CONFIG_NAME");

      if (configName != null) {
        Set active = (Set)mActiveConfigurations.get(configName);
        if (active != null) {
          DebugConfiguration currentDebugConfig = (DebugConfiguration)serverConfig
              .getProperty(CURRENT_DEBUG_CONFIG);
          if (currentDebugConfig != null) {
            serverConfig.setProperty(CURRENT_DEBUG_CONFIG, null);
            active.remove(currentDebugConfig);
            // Dropping the emptied set keeps the map from holding stale names, and it makes
            // isActivateType report false.
            if (active.size() == 0) {
              mActiveConfigurations.remove(configName);
            }
          }
        }
      }
      else {
        assert false;
      }
    }
  }

  /**
   * True only when the configuration's name has at least one active debug configuration; a missing
   * name or no entry gives false.
   */
  public boolean isActivateType(ServerConfiguration serverConfig) {
    synchronized (this) {
      String configName = (String)serverConfig.getProperty("CONFIG_NAME");

      if (configName != null) {
        Set active = (Set)mActiveConfigurations.get(configName);
        if (active != null)
          return active.size() > 0;
      }

      return false;

    }
  }

  // Generates a simple unique ID in String form.
  private static String uniqueId() {
    return Long.toString(System.currentTimeMillis());
  }

  // Add a file to the 'directly hot deploy' list for the WebApp.
  public void addToHotDeployList(WebApp webApp, URL fileUrl) {
    assert webApp != null;
    assert fileUrl != null;

    synchronized (this) {
      Set set = (Set)mHotDeployMap.get(webApp);

      if (set == null) {
        set = new HashSet();
        mHotDeployMap.put(webApp, set);
      }

      // Only the path parts of the two URLs are compared, so protocol and host play no part in the
      // key.
      String relativePath = com.m7.util.UrlUtil.getRelativePath(webApp.getRootUrl()
          .getPath(), fileUrl.getPath());

      // add the file, and update the console list.
      if (!set.contains(relativePath)) {
        set.add(relativePath);
        // Registers this manager as the listener, so later edits to the file come back through
        // fileChanged.
        FileChangeNotifier.track(fileUrl, this);
        // Runs while the lock is still held, so the deployment controllers are called under this
        // manager's monitor.
        updateHotDeploymentList(webApp);
      }
    }
  }

  // Remove a file from the 'directly hot deploy' list for the WebApp.
  public void removeFromHotDeployList(WebApp webApp, URL fileUrl) {

    // update internal state data
    assert webApp != null;
    assert fileUrl != null;

    synchronized (this) {
      Set set = (Set)mHotDeployMap.get(webApp);

      if (set != null) {
        String relativePath = com.m7.util.UrlUtil.getRelativePath(webApp
            .getRootUrl().getPath(), fileUrl.getPath());

        // remove the file, and update the console list.
        if (set.contains(relativePath)) {
          set.remove(com.m7.util.UrlUtil.getRelativePath(webApp.getRootUrl()
              .getPath(), fileUrl.getPath()));
          FileChangeNotifier.remove(fileUrl, this);

          updateHotDeploymentList(webApp);
        }
      }
    }
  }
  
  private void updateHotDeploymentList(WebApp webApp) {
    // The running configurations are collected under the lock into a separate list. Each one's own
    // server handler supplies the deployment controller that receives the update.
    ArrayList list = getRunningDebugConfigList(webApp);
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      DebugConfiguration debugConfig = (DebugConfiguration)iter.next();
      ServerConfiguration serverConfiguration = debugConfig
          .getServerConfiguration();
      ApplicationServer server = serverConfiguration.getServer();
      DeploymentController deploymentController = server
          .getDeploymentController();
      deploymentController.updateHotDeploymentList(serverConfiguration, debugConfig);
    }
  }

  // Get the hot deployment list for a WebApp.
  public List getHotDeployList(WebApp webApp) {
    // Returns a copy, or an empty list for an unknown web app rather than null, so callers never
    // see the internal set.
    ArrayList list = new ArrayList();

    synchronized (this) {
      Set set = (Set)mHotDeployMap.get(webApp);

      if (set != null) {
        list.addAll(set);
      }
    }
    
    return list;
  }
  
  /**
   * The change kind is not examined, so every reported kind of change to a tracked file triggers a
   * redeploy.
   */
  public void fileChanged(URL url, int changeKind) {
    WebApp webApp = findWebAppByURL(url);
    if (webApp != null) {
      redeployRunningApplications(webApp); 
    }
  }
  
  // Find the WebApp whose hot deploy list contains the given file
  private WebApp findWebAppByURL(URL fileUrl) {
    Iterator it = mHotDeployMap.keySet().iterator();
    while (it.hasNext()) { 
      WebApp webApp = (WebApp)it.next();
      String relativePath = UrlUtil.getRelativePath(webApp.getRootUrl().getPath(), fileUrl.getPath());
      Set s = (Set)mHotDeployMap.get(webApp);
      if (s.contains(relativePath)) {
        return webApp;
      }
    }
    return null;
  }
  
  /**
   * One Eclipse job is scheduled per running debug configuration, so fileChanged returns without
   * waiting for any redeploy.
   */
  private void redeployRunningApplications(WebApp webApp) {
    ArrayList list = getRunningDebugConfigList(webApp);
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      final DebugConfiguration debugConfig = (DebugConfiguration)iter.next();
      final ServerConfiguration serverConfiguration = debugConfig.getServerConfiguration();
      final ApplicationServer server = serverConfiguration.getServer();
      final DeploymentController deploymentController = server.getDeploymentController();
      // The captured locals are final so the anonymous job can use them. A failed redeploy is only
      // printed, and the job still reports an OK status.
      Job redeployJob = new Job("Redeploy application to " + server.getName()) {
        protected IStatus run(IProgressMonitor monitor) {
          try {
            deploymentController.redeploy(serverConfiguration, debugConfig);
          } catch (Exception e) {
            e.printStackTrace();
          }
          return Status.OK_STATUS;
        }
      };
      redeployJob.schedule();
    }
  }
  
  /**
   * Searches the active sets under every configuration name and matches web apps by identity, not
   * equals. The copy lets callers iterate without the lock.
   */
  private ArrayList getRunningDebugConfigList(WebApp webApp) {
    ArrayList list = new ArrayList();
    synchronized (this) {
      Iterator iter = mActiveConfigurations.entrySet().iterator();
      while (iter.hasNext()) {
        Collection active = (Collection)((Map.Entry)iter.next()).getValue();
        Iterator activeIter = active.iterator();
        while (activeIter.hasNext()) {
          DebugConfiguration debugConfig = (DebugConfiguration)activeIter.next();
          if (debugConfig.getWebApp() == webApp) {
            list.add(debugConfig);
          }
        }
      }
    }
    return list;
  }

  /**
   * Discards the web app's whole set; later change events for its files no longer find this web
   * app, so they cause no redeploy.
   */
  public void removeWebAppFromHotDeployList(WebApp webApp) {
    mHotDeployMap.remove(webApp);
  }
  
}
