/*
 * Builds the dialog's first page: a read-only combo of the server types WideDebugger reports,
 * above a stacked area where AbstractServerTypeTab shows the properties sub-tab of the selected
 * type. Choosing a type in the combo does not switch the sub-tab itself; it hands the type to the
 * dialog with setServerType and asks for a status update, and the shown sub-tab changes only when
 * initializeFrom is called with an install of that type. createPropertiesTab is static and
 * package-visible, mapping a type to its sub-tab by comparing names.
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
import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * First tab of the server dialog: the server type, chosen in a combo, and below it the properties
 * tab of that type (install folders, JDK, ...). Choosing another type makes the dialog start a new
 * install of that type.
 */
public class AppServerTab extends AbstractServerTypeTab
{
    /** The server types, in the order of the combo. */
    private ApplicationServerType[] mTypes;

    /** The server type combo. */
    private Combo mTypeCombo;

    /**
     * Creates the tab of the dialog.
     *
     * @param dialog the dialog showing the tab
     */
    public AppServerTab(ApplicationServerDialog dialog)
    {
        setConfigurationDialog(dialog);
        // Read once, so the combo's indexes line up with this array for the life of the tab;
        // handleTypeSelected and initializeFrom both rely on that alignment.
        mTypes = WideDebugger.getServerInstallTypes();
    }

    /**
     * Returns the properties tab of the server type.
     *
     * @param type the server type
     * @return a new tab for the type, or null for a type without one
     */
    static AbstractServerConfigurationTab createPropertiesTab(ApplicationServerType type)
    {
        // The names are tried top to bottom against each server class's name() and the first equal
        // one wins; in the pairs below two server names share one tab class.
        String name = type.getName();
        if (name.equals(Tomcat5ApplicationServer.name()))
            return new Tomcat5PropertiesTab();
        if (name.equals(Tomcat41ApplicationServer.name()))
            return new Tomcat41PropertiesTab();
        if (name.equals(Tomcat40ApplicationServer.name()))
            return new Tomcat40PropertiesTab();
        if (name.equals(WebLogic81ApplicationServer.name()))
            return new WebLogic81PropertiesTab();
        if (name.equals(WebLogic9ApplicationServer.name()))
            return new WebLogic9PropertiesTab();
        if (name.equals(WebLogic7ApplicationServer.name()))
            return new WebLogic7PropertiesTab();
        if (name.equals(WebSphere5ApplicationServer.name()))
            return new WebSphere5PropertiesTab();
        if (name.equals(WebSphere6ApplicationServer.name()))
            return new WebSphere6PropertiesTab();
        // Both names map to one tab class, which receives the matched name, the only tab here
        // built with one.
        if (name.equals(Jboss32ApplicationServer.name()) || name.equals(Jboss40ApplicationServer.name()))
            return new Jboss32PropertiesTab(name);
        if (name.equals(Resin3ApplicationServer.name()))
            return new Resin3PropertiesTab();
        // Both names map to the same tab class built without arguments, so each of the two types
        // gets its own instance of the same page.
        if (name.equals(Jetty5ApplicationServer.name()) || name.equals(Jetty6ApplicationServer.name()))
            return new Jetty5PropertiesTab();
        return null;
    }

    /**
     * The properties tab of the type.
     */
    protected AbstractServerConfigurationTab createTypeTab(ApplicationServerType type)
    {
        return createPropertiesTab(type);
    }

    /**
     * The type combo over the area of the properties tabs.
     */
    public void createControl(Composite parent)
    {
        Font font = parent.getFont();

        // Two columns: label and combo on the first row, the tab area spanning both below.
        Composite comp = createTopComposite(parent, 2);

        Label typeLabel = new Label(comp, SWT.NONE);
        typeLabel.setText(ServerConfigMessages.getString("AppServerTab.Server_type")); //$NON-NLS-1$
        typeLabel.setFont(font);

        // READ_ONLY limits the text to the listed names, so any non-negative selection index
        // refers to an entry of mTypes.
        mTypeCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        mTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mTypeCombo.setFont(font);
        for (int i = 0; i < mTypes.length; i++)
        {
            mTypeCombo.add(mTypes[i].getName());
        }
        // Fires on user selection, not on select(i) from initializeFrom, so filling the tab does
        // not make the dialog switch type.
        mTypeCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleTypeSelected();
            }
        });

        // Created after the combo so it lands on the second row of the grid.
        Composite tabArea = createTabArea(comp);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        tabArea.setLayoutData(gd);
    }

    /**
     * A type other than the dialog's starts a new install of that type.
     */
    private void handleTypeSelected()
    {
        int index = mTypeCombo.getSelectionIndex();
        // Identity comparison: re-selecting the type the dialog already has, or an index of -1
        // when nothing is selected, changes nothing. Example: dialog on mTypes[0], user picks
        // index 2, so the dialog is given mTypes[2].
        if (index >= 0 && mTypes[index] != getConfigurationDialog().getServerType())
        {
            getConfigurationDialog().setServerType(mTypes[index]);
            // After the dialog switches type, the tabs are rechecked against the new state.
            updateServerConfigurationDialog();
        }
    }

    /**
     * Selects the install's type and fills its properties tab.
     */
    public void initializeFrom(ApplicationServerInstall serverInstall)
    {
        ApplicationServerType type = serverInstall.getAppServerType();
        // Matches type objects by identity; with no match the combo keeps its previous selection.
        for (int i = 0; i < mTypes.length; i++)
        {
            if (mTypes[i] == type)
            {
                mTypeCombo.select(i);
            }
        }
        // Runs after the combo is set, then shows and fills the properties tab of the install's
        // type.
        super.initializeFrom(serverInstall);
    }

    /**
     * The tab's title.
     */
    public String getName()
    {
        return ServerConfigMessages.getString("AppServerTab.Server"); //$NON-NLS-1$
    }
}
