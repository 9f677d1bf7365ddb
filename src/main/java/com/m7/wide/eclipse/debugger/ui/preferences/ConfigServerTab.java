/*
 * Builds the dialog's configuration page, which has no widgets of its own: its whole control is
 * the stacked area of AbstractServerTypeTab, where the configuration sub-tab of the install's
 * server type is shown. createConfigTab maps a type to its sub-tab by name, as AppServerTab maps
 * properties tabs, and the inherited initializeFrom picks and fills the sub-tab, after which
 * setDefaults, performApply and validateStatus go to it.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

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

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Second tab of the server dialog: the configuration tab of the install's server type (generated
 * or existing configuration file, ...).
 */
public class ConfigServerTab extends AbstractServerTypeTab
{
    /**
     * Creates the tab of the dialog.
     *
     * @param dialog the dialog showing the tab
     */
    public ConfigServerTab(ApplicationServerDialog dialog)
    {
        // The dialog is stored before createControl so the sub-tabs created later in showTab are
        // given it.
        setConfigurationDialog(dialog);
    }

    /**
     * Returns the configuration tab of the server type.
     *
     * @param type the server type
     * @return a new tab for the type, or null for a type without one
     */
    static AbstractServerConfigurationTab createConfigTab(ApplicationServerType type)
    {
        // Names are compared top to bottom with each server class's name(); the first equal one
        // decides the tab.
        String name = type.getName();
        if (name.equals(Tomcat5ApplicationServer.name()))
            return new Tomcat5ConfigTab();
        // Two server names share one configuration tab class, each type still getting its own
        // instance through the type map.
        if (name.equals(Tomcat41ApplicationServer.name()) || name.equals(Tomcat40ApplicationServer.name()))
            return new TomcatConfigTab();
        if (name.equals(WebLogic81ApplicationServer.name()))
            return new WebLogic81ConfigTab();
        if (name.equals(WebLogic9ApplicationServer.name()))
            return new WebLogic9ConfigTab();
        if (name.equals(WebLogic7ApplicationServer.name()))
            return new WebLogic7ConfigTab();
        if (name.equals(WebSphere5ApplicationServer.name()))
            return new WebSphere5ConfigTab();
        if (name.equals(WebSphere6ApplicationServer.name()))
            return new WebSphere6ConfigTab();
        // Both names share one tab class, built here without the name, unlike the matching
        // properties tab.
        if (name.equals(Jboss32ApplicationServer.name()) || name.equals(Jboss40ApplicationServer.name()))
            return new JbossConfigTab();
        if (name.equals(Resin3ApplicationServer.name()))
            return new Resin3ConfigTab();
        if (name.equals(Jetty5ApplicationServer.name()) || name.equals(Jetty6ApplicationServer.name()))
            return new Jetty5ConfigTab();
        return null;
    }

    /**
     * The configuration tab of the type.
     */
    protected AbstractServerConfigurationTab createTypeTab(ApplicationServerType type)
    {
        return createConfigTab(type);
    }

    /**
     * The area of the configuration tabs.
     */
    public void createControl(Composite parent)
    {
        // The stacked area itself becomes the tab's control, since no top composite is created
        // here.
        Composite tabArea = createTabArea(parent);
        setControl(tabArea);
        // Fills the space the parent gives when the parent uses a GridLayout, as
        // createTopComposite does for the other tabs.
        tabArea.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    /**
     * The tab's title.
     */
    public String getName()
    {
        return ServerConfigMessages.getString("ConfigServerTab.Configuration"); //$NON-NLS-1$
    }
}
