/*
 * Builds a launch-configuration tab where the user picks a server, sees the web projects it
 * deploys, and chooses one project to launch or debug. In debug mode, when the server supports it,
 * the user also picks a JDI connector and edits its arguments. The dialog drives the tab:
 * createControl builds the widgets once, initializeFrom loads a configuration and lets the chosen
 * server write its launch settings into the working copy, and performApply copies the current
 * choices back out. Shared fields hold the chosen server, the filtered server list whose order
 * matches the server combo, the working copy, and the connector's argument map with one field
 * editor per supported argument. Choosing a server clears the old Java settings, lets the new
 * server set up the working copy, and makes every other tab reload from it.
 */
package com.bea.wstudio.debugger;

import com.bea.workshop.common.ui.systemresources.ColorKey;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.launch.JspLaunchingMessages;
import com.sun.jdi.connect.Connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jem.util.emf.workbench.ProjectUtilities;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerDelegate;
import org.eclipse.wst.server.ui.internal.ImageResource;
import org.eclipse.wst.server.ui.internal.Messages;
import org.eclipse.wst.server.ui.internal.actions.NewServerWizardAction;
import org.eclipse.wst.server.ui.internal.view.servers.ModuleSloshAction;

/**
 * Implements IPropertyChangeListener so each connector argument editor can report edits through
 * propertyChange, which refreshes the dialog.
 */
public class WebAppServerLaunchConfigurationTab extends AbstractLaunchConfigurationTab implements IPropertyChangeListener
{
    
    /**
     * This sentence is shown first in the help row; the "Servers View" hyperlink created after it
     * completes the sentence.
     */
    private static String serverLaunchDescription2 = "To access further options for configuring the server, open the server's editor from ";

    /**
     * Set once in createControl from the dialog's mode. It decides whether the connector section
     * is created at all, and supportRemoteDebug returns false whenever it is false.
     */
    boolean mDebugMode = false;
    /**
     * Type id patterns checked by isSupportedServer; "*" matches any id, and a null array accepts
     * every server.
     */
    private String[] serverTypeIds;
    private Composite tabComposite;
    private Combo serverCombo;
    private Combo projectCombo;
    private Table projTable;
    private Hyperlink serverViewLink;

    /**
     * Set by initializeFrom, and null when the configuration passed in is not a working copy.
     * Every method that writes attributes through it checks for null first and then skips the
     * write.
     */
    private ILaunchConfigurationWorkingCopy wc;
    /**
     * Server currently chosen. It stays null until a supported server exists or a stored id
     * resolves.
     */
    private IServer server;
    /**
     * Supported servers, in the same order as the server combo's items, so a combo index maps
     * directly to an entry. setServerCombo rebuilds both together.
     */
    private List servers;

    // JSP debug support
    // connection type
    private Composite connectorComp;
    private Combo mConnectorCombo;
    /**
     * Read once, when the tab is constructed. The order of this array is the order of
     * mConnectorCombo's items, so a combo index selects the connector.
     */
    protected IVMConnector[] mConnectors = WideDebugModel.getVmConnectors();
    protected Label mConnectionTypeLabel;

    protected Group mConnectionPropertyGroup;
    /**
     * Default arguments of the connector last chosen, keyed by argument name; replaced on each
     * connector change.
     */
    protected Map mArgumentMap;
    /**
     * One field editor per argument key of the current connector. Only keys whose argument kind
     * has an editor are present, and this map decides which values are shown and saved.
     */
    protected Map mFieldEditorMap = new HashMap();
    protected Composite mArgumentComposite;
    /**
     * Connector last picked in the combo; getSelectedConnector falls back to the first connector
     * when none has been picked.
     */
    protected IVMConnector mConnector;
    protected Button mAllowTerminateButton;

    /**
     * Name of a boolean configuration attribute; when it is true, initializeFrom disables the
     * server combo.
     */
    private static final String READ_ONLY = "read-only";

    /**
     * Accepts servers of any type, because matches treats "*" as matching every id.
     */
    public WebAppServerLaunchConfigurationTab()
    {
        this(new String[]{"*"});
    }

    public WebAppServerLaunchConfigurationTab(String[] serverTypeIds)
    {
        this.serverTypeIds = serverTypeIds;
    }

    /**
     * The empty label spans colSpan columns, so in a GridLayout it takes up one row of blank space
     * at the parent's font height.
     */
    protected void createVerticalSpacer(Composite comp, int colSpan)
    {
        Label label = new Label(comp, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = colSpan;
        label.setLayoutData(gd);
        label.setFont(comp.getFont());
    }

    /**
     * Constructs a message describing a launch configuration to be created.
     * Allows subclasses to extend/override.
     *
     * @return a message describing what will be launched
     */
    public String getMessage()
    {
        // Casts to the dialog class to read the launch mode, such as "run" or "debug", which is
        // put into the message.
        LaunchConfigurationsDialog dlg = (LaunchConfigurationsDialog)getLaunchConfigurationDialog();
        return "Create a configuration to launch a J2EE Server in " + dlg.getMode() + " mode.";
    }

    /**
     * @see ILaunchConfigurationTab#createControl(Composite)
     */
    public void createControl(Composite parent)
    {
        // The mode is read once here. The project label in createProjectComposite asks the dialog
        // again, but every other mode check goes through this field.
        mDebugMode = getLaunchConfigurationDialog().getMode().equals(ILaunchManager.DEBUG_MODE);
        tabComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        layout.numColumns = 2;
        tabComposite.setLayout(layout);
        // Creation order sets the row order in the two-column grid. It also matters because
        // createServerCombo picks the initial server before createProjectComposite fills the
        // project lists for it.
        createHelpText(tabComposite);
        createServerCombo(tabComposite);
        createProjectComposite(tabComposite);
        createConnectionTypeComposite(tabComposite);
        // Runs after all children exist, so every label, combo and button gets the dialog font.
        Dialog.applyDialogFont(tabComposite);
        setControl(tabComposite);
    }

    private void createHelpText(Composite composite)
    {
        Label label = null;
        
         Composite helpTextArea = new Composite( composite, SWT.NONE );
        // The horizontal RowLayout puts the hyperlink right after the description label on the
        // same row when both fit.
        helpTextArea.setLayout(new RowLayout(SWT.HORIZONTAL));
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = false;
        data.widthHint = 300;
        helpTextArea.setLayoutData(data);
        label = new Label(helpTextArea, SWT.NONE);
        label.setText( serverLaunchDescription2);
        label.setLayoutData(new RowData());

        serverViewLink = new Hyperlink(helpTextArea, SWT.NONE);
        serverViewLink.setText("Servers View");
        // A blue foreground plus underlining makes the hyperlink look like a web link.
        serverViewLink.setForeground( new ColorKey( 0, 0, 255 ).getColor() );
        this.serverViewLink.setUnderlined( true );
        serverViewLink.addHyperlinkListener(new IHyperlinkListener()
        {
            public void linkActivated(HyperlinkEvent e) 
            {
                // Opening the view is posted with asyncExec, so it runs on the UI thread after
                // this handler returns. By then the launch dialog has been closed by the lines
                // below.
                Helper.getDisplay().asyncExec(new Runnable() 
                {

                    public void run() 
                    {
                        try {
                            IWorkbenchPage page = PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow().getActivePage();
                            String id = "org.eclipse.wst.server.ui.ServersView";
                            page.showView(id);
                        } catch (PartInitException e) {
                            // If the view fails to open, the error is only printed; the dialog has
                            // still been closed.
                            e.printStackTrace();
                        }
                    }
                });
                LaunchConfigurationsDialog dlg = (LaunchConfigurationsDialog)
                        getLaunchConfigurationDialog();
                dlg.close();
            }
            public void linkEntered(HyperlinkEvent e) {}
            public void linkExited(HyperlinkEvent e) {}
        });
    }

    /**
     * Builds a label spanning both columns, the read-only server combo and a "New..." button. It
     * then fills the combo and sets server to the first supported entry without selecting a combo
     * item.
     */
    private void createServerCombo(Composite composite)
    {
        Font font = composite.getFont();
        Composite serverComp = new Composite(composite, SWT.NONE);
        GridLayout serverLayout = new GridLayout();
        serverLayout.numColumns = 2;
        serverLayout.marginHeight = 0;
        serverLayout.marginWidth = 0;
        serverComp.setLayout(serverLayout);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        serverComp.setLayoutData(gd);
        serverComp.setFont(font);

        Label label = new Label(serverComp, SWT.NONE);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        gd.grabExcessHorizontalSpace = false;
        gd.widthHint = 300;
        label.setLayoutData(gd);
        label.setText(Messages.serverLaunchServer);

        serverCombo = new Combo(serverComp, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
        serverCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        serverCombo.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            // The order matters here. handleServerSelection sets server and refills the projects,
            // resetJavaArguments clears the previous server's Java settings, and
            // updateWithNewServer lets the new server fill the working copy and reloads the other
            // tabs.
            public void widgetSelected(SelectionEvent e)
            {
                handleServerSelection();
                resetJavaArguments();
                updateWithNewServer();
            }
        });
        PlatformUI.getWorkbench().getHelpSystem().setHelp(serverCombo, "org.eclipse.wst.server.ui.swsl0000");

        Button serverButton = new Button(serverComp, SWT.PUSH);
        serverButton.setText(" New... ");
        serverButton.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                handleNewServerSelection();
            }

            // Detects a newly created server by comparing the server count before and after the
            // wizard runs. If the count is unchanged, for example when the wizard is cancelled,
            // nothing is refreshed.
            private void handleNewServerSelection()
            {
                IServer[] servers1 = ServerCore.getServers();
                NewServerWizardAction action = new NewServerWizardAction();
                action.run();
                IServer[] servers2 = ServerCore.getServers();
                if (servers2.length == servers1.length) return;

                // The combo is refilled first so that setText in selectNewServer finds the new
                // server's name among the items.
                setServerCombo();
                selectNewServer(servers1, servers2);
                setProjectCombo();
                updateLaunchConfigurationDialog();
            }

        });
        setServerCombo();

        // Without this, the project lists would stay empty until a server is chosen, because
        // setProjectCombo returns early while server is null.
        if (servers != null && servers.size() > 0)
            server = (IServer)servers.get(0);
    }
   

    /**
     * Creates the connector combo, a group that holds the argument editors, and the
     * allow-terminate check box, but only in debug mode. In run mode it returns at once and
     * connectorComp stays null, which showConnectionTypeComposite allows for.
     */
    private void createConnectionTypeComposite(Composite comp)
    {
        // attach debug support
        if (!mDebugMode)
            return;

        Font font = comp.getFont();
        connectorComp = new Composite(comp, SWT.NONE);
        GridLayout connectorLayout = new GridLayout();
        connectorLayout.numColumns = 2;
        connectorLayout.marginHeight = 0;
        connectorLayout.marginWidth = 0;
        connectorComp.setLayout(connectorLayout);

        GridData gd = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        connectorComp.setLayoutData(gd);

        // set up the connection/transport label and combo
        mConnectionTypeLabel = new Label(connectorComp, SWT.NONE);
        mConnectionTypeLabel.setText(JspLaunchingMessages.getString("JspConnectTab.Connect&ion_Type__7"));
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        mConnectionTypeLabel.setLayoutData(gd);
        mConnectionTypeLabel.setFont(font);

        // init combo with connectors
        mConnectorCombo = new Combo(connectorComp, SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        mConnectorCombo.setLayoutData(gd);
        mConnectorCombo.setFont(font);
        String[] names = new String[mConnectors.length];
        for (int i = 0; i < mConnectors.length; i++)
            names[i] = mConnectors[i].getName();
        mConnectorCombo.setItems(names);
        // Preselects the first connector, which is the same fallback getSelectedConnector uses. No
        // argument editors exist until handleConnectorComboModified runs.
        mConnectorCombo.select(0);

        mConnectorCombo.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                handleConnectorComboModified();
            }
        });

        // init property group
        mConnectionPropertyGroup = new Group(connectorComp, SWT.NONE);
        mConnectionPropertyGroup.setText(JspLaunchingMessages.getString("JspConnectTab.Connection_Properties_1"));
        mConnectionPropertyGroup.setLayout(new GridLayout());
        mConnectionPropertyGroup.setFont(font);
        gd = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        // A fixed minimum and hint of 100 pixels keep room for the argument editors, which are
        // added and removed later.
        gd.minimumHeight = 100;
        gd.heightHint = 100;
        gd.grabExcessHorizontalSpace = true;
        mConnectionPropertyGroup.setLayoutData(gd);

        //Composite spacing composite
        Composite spacingComposite = new Composite(mConnectionPropertyGroup, SWT.NONE);
        GridLayout spacingLayout = new GridLayout();
        spacingComposite.setLayout(spacingLayout);
        gd = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL);
        gd.minimumHeight = 50;
        gd.heightHint = 50;
        gd.grabExcessHorizontalSpace = true;
        spacingComposite.setLayoutData(gd);
        // Editors are created inside this inner composite so that a connector change can dispose
        // all of its children without removing the group around them.
        mArgumentComposite = spacingComposite;

        //Composite termination button
        mAllowTerminateButton = new Button(connectorComp, SWT.CHECK);
        mAllowTerminateButton.setText(JspLaunchingMessages.getString("JspConnectTab.&Allow_termination_of_remote_VM_6"));
        mAllowTerminateButton.setFont(font);
        gd = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        mAllowTerminateButton.setLayoutData(gd);
        mAllowTerminateButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent evt)
            {
                updateLaunchConfigurationDialog();
            }
        });

        // Hides the whole section right away when the initially chosen server does not support
        // remote debugging.
        setConnectionTypeCompositeState();
    }

    /**
     * Listen to combo modification
     */
    protected void handleConnectorComboModified()
    {
        // Rebuilds the argument editors for the connector at the combo index. It reads that
        // connector's default arguments, disposes the old editors, then creates one editor per
        // argument in the connector's declared order. A selection index of -1 or one beyond the
        // array changes nothing.
        int index = mConnectorCombo.getSelectionIndex();
        if (index < 0 || index >= mConnectors.length)
            return;

        IVMConnector vm = mConnectors[index];

        // temp connector to use before OK or Apply is pressed
        mConnector = vm;
        try
        {
            // If reading the defaults fails, the method returns before anything is disposed. The
            // previous editors and argument map remain, while mConnector already points at the new
            // connector.
            mArgumentMap = vm.getDefaultArguments();
        }
        catch (CoreException e)
        {
            Helper.errorDialog("Error", JspLaunchingMessages
                    .getString("JspConnectTab.Unable_to_display_connection_arguments._2"), e);
            return;
        }

        Control[] children = mArgumentComposite.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            children[i].dispose();
        }
        mFieldEditorMap.clear();

        // add new controls based on connector args
        PreferenceStore store = new PreferenceStore();
        Iterator keys = vm.getArgumentOrder().iterator();
        while (keys.hasNext())
        {
            String key = (String)keys.next();
            Connector.Argument arg = (Connector.Argument)mArgumentMap.get(key);
            Object o = null;
            // An argument of any kind other than these four gets no editor. It is then missing
            // from mFieldEditorMap, so it is neither shown nor saved.
            if (arg instanceof Connector.IntegerArgument)
            {
                store.setDefault(arg.name(), ((Connector.IntegerArgument)arg).intValue());
                o = new IntegerFieldEditor(arg.name(), getLabel(arg.label()), mArgumentComposite);
            } else if (arg instanceof Connector.SelectedArgument)
            {
                List choices = ((Connector.SelectedArgument)arg).choices();
                // Each choice serves as both the display label and the stored value, so the combo
                // editor saves the choice string itself.
                String[][] namesAndValues = new String[choices.size()][2];
                Iterator iter = choices.iterator();
                int count = 0;
                while (iter.hasNext())
                {
                    String choice = (String)iter.next();
                    namesAndValues[count][0] = choice;
                    namesAndValues[count][1] = choice;
                    count++;
                }
                store.setDefault(arg.name(), arg.value());
                o = new ComboFieldEditor(arg.name(), getLabel(arg.label()), namesAndValues, mArgumentComposite);
            } else if (arg instanceof Connector.StringArgument)
            {
                store.setDefault(arg.name(), arg.value());
                o = new StringFieldEditor(arg.name(), getLabel(arg.label()), mArgumentComposite);
            } else if (arg instanceof Connector.BooleanArgument)
            {
                store.setDefault(arg.name(), ((Connector.BooleanArgument)arg).booleanValue());
                o = new BooleanFieldEditor(arg.name(), getLabel(arg.label()), mArgumentComposite);
            }

            // Every editor shares the one store, shows its default, and reports edits to
            // propertyChange, which asks the dialog to refresh.
            if (o != null)
            {
                ((FieldEditor)o).setPreferenceStore(store);
                ((FieldEditor)o).loadDefault();
                ((FieldEditor)o).setPropertyChangeListener(this);
                mFieldEditorMap.put(key, o);
            }
        }

        // With no editors, both the group (the parent of mArgumentComposite) and the terminate
        // check box are hidden. For example, a connector whose arguments are all of unsupported
        // kinds shows only the combo.
        if (mFieldEditorMap.size() == 0)
        {
            mArgumentComposite.getParent().setVisible(false);
            mAllowTerminateButton.setVisible(false);
        } else
        {
            mArgumentComposite.getParent().setVisible(true);
            mAllowTerminateButton.setVisible(true);
        }
        // Layout has to run again because controls were replaced after the first layout; the tab
        // and the argument area are laid out separately.
        tabComposite.layout();
        mArgumentComposite.layout();
        updateLaunchConfigurationDialog();
    }

    /**
     * Any argument editor change only asks the dialog to refresh its buttons and messages from the
     * tabs' current state.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        updateLaunchConfigurationDialog();
    }

    /**
     * Appends a colon unless the label already ends with one; for example, "Port" becomes "Port:"
     * and "Host:" is left unchanged.
     */
    protected String getLabel(String label)
    {
        if (!label.endsWith(":"))
        {
            label += ":";
        }
        return label;
    }

    /**
     * Each server in the new array with no identical reference in the old one becomes the current
     * server, and each one triggers resetJavaArguments and updateWithNewServer. The loop does not
     * stop at the first hit, so when several servers were added, the last one stays selected.
     */
    private void selectNewServer(IServer[] servers1, IServer[] servers2)
    {
        for (int i = 0; i < servers2.length; i++)
        {
            IServer s2 = servers2[i];
            boolean found = false;
            for (int j = 0; j < servers1.length; j++)
            {
                IServer s1 = servers1[j];
                if (s1 == s2)
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                server = s2;
                serverCombo.setText(s2.getName());
                resetJavaArguments();
                updateWithNewServer();
            }
        }
    }

    /**
     * Refills the combo and the servers list in one pass so their indexes stay aligned. A server
     * is kept only when it has a type whose id passes isSupportedServer, so a server with no type
     * is left out.
     */
    private void setServerCombo()
    {
        serverCombo.removeAll();

        IServer[] servers2 = ServerCore.getServers();
        servers = new ArrayList();
        if (servers2 != null)
        {
            int size = servers2.length;
            for (int i = 0; i < size; i++)
            {
                IServer server2 = servers2[i];
                if (server2.getServerType() != null && isSupportedServer(server2.getServerType().getId()))
                {
                    serverCombo.add(server2.getName());
                    servers.add(server2);
                }

            }
        }
    }

    /**
     * Builds a table of the web projects the chosen server deploys, with name and context-root
     * columns. It also adds a "..." button that runs ModuleSloshAction for the server and a
     * read-only combo of the same projects for picking what to launch; setProjectCombo fills both
     * lists.
     */
    private void createProjectComposite(Composite composite)
    {
        Composite projComp = new Composite(composite, SWT.NONE);
        GridLayout projLayout = new GridLayout();
        projLayout.numColumns = 2;
        projLayout.marginHeight = 0;
        projLayout.marginWidth = 0;
        projComp.setLayout(projLayout);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        gd.minimumHeight = 180;
        gd.heightHint = 180;
        gd.grabExcessVerticalSpace = true;
        projComp.setLayoutData(gd);
        projComp.setFont(composite.getFont());
      
        Label label = new Label( projComp, SWT.WRAP );
        label.setText("Deployed Web Projects:");
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = false;
        label.setLayoutData(data);
        
        
        projTable = new Table( projComp, SWT.BORDER);
        
        projTable.setHeaderVisible(true);
        projTable.setLinesVisible(true);
        
        TableColumn projName = new TableColumn(projTable, SWT.NONE);
        projName.setText("Name");
        projName.setWidth( 250 );
        // Only the name column is locked to its 250-pixel width; the context-root column can still
        // be resized.
        projName.setResizable(false);
        
        TableColumn contextRoot = new TableColumn(projTable, SWT.NONE);
        contextRoot.setText("Context Root");
        contextRoot.setWidth( 250 );
       
        
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.minimumHeight = 100;
        gd.heightHint = 100;
        gd.grabExcessVerticalSpace = true;
        projTable.setLayoutData(gd);
        
        Button projAddButton = new Button(projComp, SWT.PUSH);
        projAddButton.setText("...");
        projAddButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        projAddButton.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                handleProjAddSelection();
            }

            private void handleProjAddSelection()
            {
                // With no chosen server the action has nothing to act on, so the button does
                // nothing.
                if (server == null) return;
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                // The action takes its server from this provider. getSelection returns the current
                // server, and the listener and setSelection calls are ignored.
                ISelectionProvider provider = new ISelectionProvider()
                {
                    public void addSelectionChangedListener(ISelectionChangedListener listener)
                    {
                    }
                    public void removeSelectionChangedListener(ISelectionChangedListener listener)
                    {
                    }
                    public void setSelection(ISelection selection)
                    {
                    }
                    public ISelection getSelection()
                    {
                        // Built on every call, so the selection always holds the server chosen at
                        // that moment.
                        Object[] servers = new Object[]{ server };
                        StructuredSelection selection = new StructuredSelection(servers);
                        return selection;
                    }
                };
                ModuleSloshAction action = new ModuleSloshAction(shell, provider, "modules");
                action.run();
                // Once the action finishes, the table and combo are refilled so they show the
                // server's changed module list.
                setProjectCombo();
                updateLaunchConfigurationDialog();
            }

        });

        
        Label dbgProject = new Label(projComp, SWT.WRAP );
        LaunchConfigurationsDialog dlg = (LaunchConfigurationsDialog)getLaunchConfigurationDialog();
        // The label follows the dialog's mode: "debug" gets the debug wording and any other mode
        // gets the launch wording.
        if(!dlg.getMode().equals("debug")){
            dbgProject.setText("Select Project To Launch:");
        }else{
            dbgProject.setText("Select Project To Debug:");
        }
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        dbgProject.setLayoutData(data);
        
        projectCombo = new Combo(projComp, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        projectCombo.setLayoutData(data);
        
        
        projectCombo.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                handleProjectSelection();
            }

            private void handleProjectSelection()
            {
                updateLaunchConfigurationDialog();
            }
        });

        // Fills the lists for the server that createServerCombo chose earlier in createControl.
        setProjectCombo();
    }

    /**
     * Returns whether the given server type id is valid for this tab.
     *
     * @param serverTypeId java.lang.String
     * @return boolean
     */
    private boolean isSupportedServer(String serverTypeId)
    {
        // A null pattern array means every server type is accepted.
        if (serverTypeIds == null) return true;

        // With an empty array no pattern can match, so every server is rejected.
        int size = serverTypeIds.length;
        for (int i = 0; i < size; i++)
        {
            if (matches(serverTypeId, serverTypeIds[i]))
                return true;
        }
        return false;
    }

    /**
     * Two ids match when either one is null or "*", or when either is a prefix of the other. For
     * example, the pattern "a.b" matches the id "a.b.c", and the pattern "a.b.c" matches the id
     * "a.b" as well.
     */
    private static boolean matches(String first, String second)
    {
        if (first == null || second == null || "*".equals(first) || "*".equals(second) || first.startsWith(second)
                || second.startsWith(first))
        {
            return true;
        }
        return false;
    }


    /**
     * Maps the combo index to the servers list, then sets the tab's error message. Here any state
     * other than stopped is reported as already running, and refilling the project list and
     * refreshing the dialog always follow.
     */
    protected void handleServerSelection()
    {
        if (servers.isEmpty())
            server = null;
        else
            server = (IServer)servers.get(serverCombo.getSelectionIndex());
        if (server == null)
            setErrorMessage(Messages.errorNoServerSelected);
        else if (server.getServerState() != IServer.STATE_STOPPED)
            setErrorMessage(Messages.errorServerAlreadyRunning);
        else
            setErrorMessage(null);

        setProjectCombo();
        updateLaunchConfigurationDialog();
    }



    /**
     * Writes no attributes. initializeFrom picks the first supported server later when the
     * configuration has no stored server id.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
        setErrorMessage(null);
    }

    

    /**
     * Rebuilds the project table and combo from the web projects ServerLaunchUtils finds for the
     * server. It does nothing before the combo exists or while no server is chosen, and null
     * entries in the result are skipped.
     */
    private void setProjectCombo()
    {
        if (projectCombo == null || server == null) return;

        projectCombo.removeAll();
        projTable.removeAll();
        List modules = ServerLaunchUtils.findAllWebProject(server);
        if (modules != null && modules.size() > 0)
        {
            for (int i = 0; i < modules.size(); i++)
            {
                IProject project = (IProject)modules.get(i);
                if(project != null) {
                    // Only projects whose J2EE type is "jst.web" get a context-root cell; any
                    // other project shows just its name.
                    String type = J2EEProjectUtilities.getJ2EEProjectType(project);
                    TableItem item = new TableItem(projTable, SWT.NONE);
                    item.setText( 0,project.getName());
                    if ("jst.web".equals(type)) {
                        String contextRoot = J2EEProjectUtilities.getServerContextRoot(project);
                        if ( contextRoot != null)
                            item.setText( 1, contextRoot);
                    }
                    projectCombo.add(project.getName());
                }
            }
            // The first project is the default; a project name stored in the working copy replaces
            // it below.
            projectCombo.select(0);

            // If something is already stored, set that value...
            try
            {
                if (wc != null) {
                    String projectName = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
                    if (projectName.length() > 0) {
                        // On a read-only combo, setText only selects an item with exactly that
                        // text. A stored name that is no longer listed leaves the first project
                        // selected.
                        projectCombo.setText(projectName);
                    }
                }
            } catch (CoreException e) {
                e.printStackTrace();
            }
            
        } else
        {
            // When the server deploys no web projects, the stored project name is removed from the
            // working copy.
            if (wc != null)
                wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
        }
    }


    /**
     * With no stored server id, this picks the first supported server and, if there is a working
     * copy, stores its id. With a stored id, it looks the server up; an id that no longer resolves
     * shows an error, disables the combo and stops here. The server then sets up the working copy,
     * the read-only flag is applied, and the connector fields are shown and restored when remote
     * debugging is supported.
     */
    public void initializeFrom(ILaunchConfiguration configuration)
    {
        // The configuration is kept as the working copy that resetJavaArguments, updateWithNewServer
        // and setupLaunchConfiguration write into; the saved configuration (as after Revert) is none.
        wc = configuration instanceof ILaunchConfigurationWorkingCopy ? (ILaunchConfigurationWorkingCopy)configuration : null;
        setServerCombo();
        serverCombo.setEnabled(true);
        setErrorMessage(null);
        try
        {
            // "server-id" is the same attribute that performApply writes and isValid reads.
            String serverId = configuration.getAttribute("server-id", "");
            if (serverId == null || serverId.equals(""))
            {
                if (serverCombo.getItemCount() > 0)
                {
                    serverCombo.select(0);

                    server = (IServer)servers.get(0);

                    setProjectCombo();
                    // For a configuration with no server yet, these are the same steps a user
                    // selection triggers: refill the projects, clear the Java settings, let the
                    // server fill the working copy and reload the other tabs.
                    resetJavaArguments();
                    updateWithNewServer();
                    if (wc != null)
                        wc.setAttribute("server-id", server.getId());
                }
            } else
            {
                server = ServerCore.findServer(serverId);
                if (server == null)
                {
                    setErrorMessage(Messages.errorInvalidServer);
                    serverCombo.setEnabled(false);
                    return;
                } else
                {
                    serverCombo.setText(server.getName());

                    // In this check both stopped and unknown states are accepted. Any other state
                    // shows the running error, but the tab stays editable.
                    if (server.getServerState() != IServer.STATE_STOPPED && server.getServerState() != IServer.STATE_UNKNOWN)
                        setErrorMessage(Messages.errorServerAlreadyRunning);
                    setProjectCombo();

                    String projName = configuration.getAttribute(
                        IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
                    // The stored project is applied after setProjectCombo has refilled the items,
                    // because a read-only combo only takes names it already lists.
                    if (projName != null)
                        projectCombo.setText(projName);

                }
            }

            // Server setup runs on every load with a working copy, so server-derived attributes
            // are rewritten even when the user changed nothing.
            if (server != null && wc != null)
                setupLaunchConfiguration();

            if (configuration.getAttribute(READ_ONLY, false))
                serverCombo.setEnabled(false);

            // attach debug support
            if (!supportRemoteDebug())
            {
                // Also covers run mode, where supportRemoteDebug is always false and no connector
                // section exists.
                showConnectionTypeComposite(false);
            } else
            {
                showConnectionTypeComposite(true);
                // Then the terminate flag and the connector are restored.
                // updateConnectionFromConfig rebuilds the editors before it loads the stored
                // values into them.
                mConnectorCombo.setVisible(true);

                //	restore whether termination of remote VMs is allowed
                updateAllowTerminateFromConfig(configuration);

                //	restore other connection fields
                updateConnectionFromConfig(configuration);
            }
        } catch (CoreException e)
        {
        }
    }

    /**
     * True only in debug mode with a chosen server whose runtime type id starts with one of the
     * two prefixes below. It is also true when the server's ServerDelegate adapter is a
     * GenericServer whose "runFromWorkspace" instance property equals "true". A server with no
     * runtime is logged and treated as unsupported.
     */
    private boolean supportRemoteDebug()
    {
        if (server != null && mDebugMode)
        {
            IRuntime runtime = server.getRuntime();
            if (runtime == null)
            {
                String message = "Server is invalid. Server is not associated with a Runtime.";
                CorePlugin.getLevelLog().logInfo(message);
                return false;
            }

            String runtimeId = server.getRuntime().getRuntimeType().getId();

            //	Show connection type for Tomcat and WebLogic servers.
            if (runtimeId.startsWith("org.eclipse.jst.server.tomcat.runtime")
                || runtimeId.startsWith("com.bea.weblogic"))
            {
                // Shows the connector section as a side effect, but only on this branch. The
                // generic-server branch returns true without showing it, so
                // setConnectionTypeCompositeState shows it afterwards.
                showConnectionTypeComposite(true);
                return true;
            }

            Object adapter = server.loadAdapter(ServerDelegate.class, null);
            GenericServer gs = adapter instanceof GenericServer ? (GenericServer)adapter : null;
            if (gs != null)
            {
                String runFromWorkspace = (String)gs.getServerInstanceProperties().get("runFromWorkspace");
                //	Generic deploy if set to run from workspace
                if (runFromWorkspace != null && runFromWorkspace.equals("true"))
                    return true;
            }

            //	This server is not supported
            return false;
        } else
            return false;
    }

    /**
     * Makes the connector section's visibility match supportRemoteDebug for the current server. It
     * runs when the section is created and again on each server change made through
     * updateWithNewServer.
     */
    private void setConnectionTypeCompositeState()
    {
        if (supportRemoteDebug())
            showConnectionTypeComposite(true);
        else
            showConnectionTypeComposite(false);
    }

    /**
     * Does nothing in run mode, because connectorComp is never created there.
     */
    private void showConnectionTypeComposite(boolean visible)
    {
        // attach debug support
        if (connectorComp != null)
        {
            connectorComp.setVisible(visible);
        }
    }

    /**
     * Sets the check box from the stored flag; the flag reads as false when it is absent or cannot
     * be read. supportRemoteDebug implies debug mode, so the button exists whenever this gets past
     * the check.
     */
    protected void updateAllowTerminateFromConfig(ILaunchConfiguration config)
    {
        if (!supportRemoteDebug())
            return;

        boolean allowTerminate = false;
        try
        {
            allowTerminate = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, false);
        } catch (CoreException ce)
        {
            WideDebugger.log(ce);
        }
        mAllowTerminateButton.setSelection(allowTerminate);
    }

    /**
     * Selects the stored connector, or the model's default connector when none is stored, and
     * rebuilds its editors with their defaults. It then overwrites each editor's store value from
     * the stored connect map and reloads the editor. Map entries with no matching argument or
     * editor are skipped.
     */
    protected void updateConnectionFromConfig(ILaunchConfiguration config)
    {
        if (!supportRemoteDebug())
            return;

        String id = null;
        try
        {
            id = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                    WideDebugModel.getDefaultVmConnector().getIdentifier());
            // Setting the combo text programmatically fires no selection event, so the editors are
            // rebuilt by the explicit call below.
            mConnectorCombo.setText(WideDebugModel.getVmConnector(id).getName());
            handleConnectorComboModified();

            // When no map is stored, the rebuilt editors keep the connector's default values.
            Map attrMap = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);
            if (attrMap == null)
                return;

            Iterator iter = attrMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String)entry.getKey();

                Connector.Argument arg = (Connector.Argument)mArgumentMap.get(key);
                FieldEditor editor = (FieldEditor)mFieldEditorMap.get(key);

                if (arg == null || editor == null)
                    continue;

                // Values are stored as strings, the form converAttributeMap writes, and are
                // converted back here by argument kind. For example, "8000" stored for an integer
                // argument becomes the int 8000.
                String value = (String)entry.getValue();

                if (arg instanceof Connector.StringArgument || arg instanceof Connector.SelectedArgument)
                {
                    editor.getPreferenceStore().setValue(key, value);

                } else if (arg instanceof Connector.BooleanArgument)
                {
                    boolean b = Boolean.valueOf(value).booleanValue();
                    editor.getPreferenceStore().setValue(key, b);

                } else if (arg instanceof Connector.IntegerArgument)
                {
                    int i = new Integer(value).intValue();
                    editor.getPreferenceStore().setValue(key, i);
                }

                // load copies the store value into the widget; without it the editor would keep
                // showing the default.
                editor.load();
            }

        } catch (CoreException ce)
        {
            WideDebugger.log(ce);
        }
    }


    /**
     * Clears the program arguments, VM arguments and working directory, and turns off the default
     * classpath. It then sets the classpath to just the JRE entry computed for the working copy,
     * or to an empty list if computing it throws; when no JRE entry is returned, the classpath
     * attribute is left as it was. It runs before a new server sets up the working copy, so the
     * previous server's settings are not carried over.
     */
    public void resetJavaArguments()
    {
        if (wc == null)
            return;

        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, (String)null);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, (String)null);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, (String)null);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);

        List cp = new ArrayList();
        try
        {
            IRuntimeClasspathEntry jreEntry = JavaRuntime.computeJREEntry(wc);

            if (jreEntry != null)
            {
                cp.add(jreEntry.getMemento());
                wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, cp);
            }
        } catch (CoreException e)
        {
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, Collections.EMPTY_LIST);
        }
    }

    /**
     * Lets the server write its launch settings into the working copy, then calls initializeFrom
     * on every other tab with that copy so they show the new values. This tab is skipped so its
     * own initializeFrom does not run again.
     */
    public void updateWithNewServer()
    {
        if (server != null && wc != null)
        {
            // Connector visibility is updated first, because whether remote debugging is supported
            // depends on the newly chosen server.
            setConnectionTypeCompositeState();
            ((Server)server).setupLaunchConfiguration(wc, null);
            ILaunchConfigurationTab[] tabs = getLaunchConfigurationDialog().getTabs();
            for (int i = 0; i < tabs.length; i++)
            {
                if (tabs[i] != this)
                    tabs[i].initializeFrom(wc);
            }
        }
    }

    /**
     * Same server setup as updateWithNewServer, but without refreshing the other tabs. It needs a
     * non-null server, which its caller in initializeFrom checks together with wc.
     */
    public void setupLaunchConfiguration()
    {
        ((Server)server).setupLaunchConfiguration(wc, null);
    }

    /**
     * Nothing is reloaded when the tab becomes active, so it keeps showing what it showed before
     * the user switched away.
     */
    public void activated(ILaunchConfigurationWorkingCopy workingCopy)
    {
        // do nothing
    }

    /**
     * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        // Without a server, only the server id is removed, and every other attribute stays as it
        // was.
        if (server != null)
        {
            configuration.setAttribute("server-id", server.getId());
            String projectName = projectCombo.getText();
            // An empty project selection leaves the stored project name unchanged. A selected
            // project is stored only if it has the Java nature; otherwise the name is cleared.
            if (projectName.length() > 0)
            {
                IProject project = ProjectUtilities.getProject(projectCombo.getText());
                if (JavaProject.hasJavaNature(project))
                    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, projectCombo.getText());
                else
                    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
            }

            // connection tab support
            if (mDebugMode && supportRemoteDebug())
            {
                //save config for whether remote termination is allowed
                configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,
                        mAllowTerminateButton.getSelection());
                // mDebugMode is already implied by supportRemoteDebug; the connector comes from
                // the last combo choice, or the first connector if none was made.
                IVMConnector vmc = getSelectedConnector();
                String connectorId = vmc.getIdentifier();
                // "attachDebug" is true only for the connector with exactly this id. Every other
                // connector, and every launch outside this branch, stores false.
                if (connectorId.equals("wideSocketAttachConnector"))
                    configuration.setAttribute("attachDebug", true);
                else
                    configuration.setAttribute("attachDebug", false);
                configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, connectorId);
                // If any editor holds an invalid value the returned map is empty, so invalid input
                // saves no connection arguments at all.
                Map attrMap = converAttributeMap(mFieldEditorMap, mArgumentMap);
                configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, attrMap);
            } else
            {
                configuration.setAttribute("attachDebug", false);
            }
        } else
            configuration.setAttribute("server-id", (String)null);
    }

    /**
     * Pushes each editor's value into its store, then reads it back as a string by argument kind:
     * booleans as "true" or "false" and integers in decimal. The first invalid editor turns the
     * whole result into an empty map, discarding values already gathered. Keys whose argument kind
     * matches none of these get no entry.
     */
    private Map converAttributeMap(Map editorMap, Map argumentMap)
    {
        Map attrMap = new HashMap(editorMap.size());
        Iterator iter = editorMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            FieldEditor editor = (FieldEditor)entry.getValue();
            if (!editor.isValid())
                return new HashMap();

            Connector.Argument arg = (Connector.Argument)argumentMap.get(key);

            // store must run before the read below, or the store would still hold the default
            // instead of the user's edit.
            editor.store();
            if ((arg instanceof Connector.StringArgument) || (arg instanceof Connector.SelectedArgument))
            {
                String value = editor.getPreferenceStore().getString(key);
                attrMap.put(key, value);

            } else if (arg instanceof Connector.BooleanArgument)
            {
                boolean value = editor.getPreferenceStore().getBoolean(key);
                attrMap.put(key, Boolean.valueOf(value).toString());

            } else if (arg instanceof Connector.IntegerArgument)
            {
                int value = editor.getPreferenceStore().getInt(key);
                attrMap.put(key, new Integer(value).toString());
            }
        }
        return attrMap;
    }

    /**
     * Falls back to the first connector and remembers it, which matches the combo's initial
     * selection.
     */
    protected IVMConnector getSelectedConnector()
    {
        if (mConnector == null)
        {
            mConnector = mConnectors[0];
        }
        return mConnector;
    }

    /**
     * @see ILaunchConfigurationTab#isValid(ILaunchConfiguration)
     */
    public boolean isValid(ILaunchConfiguration launchConfig)
    {
        // Checks the saved configuration, not the widgets. The result is valid only when the
        // stored server id resolves to a server in the stopped or unknown state, and a read
        // failure counts as invalid.
        try
        {
            String id = launchConfig.getAttribute("server-id", "");
            if (id == null || id.equals(""))
                return false;
            IServer server2 = ServerCore.findServer(id);
            if (server2 == null)
                return false;
            if (server2.getServerState() != IServer.STATE_STOPPED && server2.getServerState() != IServer.STATE_UNKNOWN)
                return false;

        } catch (CoreException e)
        {
            return false;
        }
        return true;
    }

    /**
     * @see ILaunchConfigurationTab#getImage()
     */
    public Image getImage()
    {
        return ImageResource.getImage("server");
    }

    /**
     * @see ILaunchConfigurationTab#getName()
     */
    public String getName()
    {
        return Messages.serverLaunchConfigurationTab;
    }
}
