/*
 * Preference page that lists every install of every server type from WideDebugger in a checkbox
 * table, where at most one checked row is the default. The constructor takes a snapshot of the
 * installs and the default. createContents builds the table and buttons and fills
 * mAppServerStandins with ApplicationServerStandin objects made from the installs. Add, edit and
 * remove work on that list through ApplicationServerDialog and the viewer. performOk writes the
 * list and the checked default to plugin preferences as XML, then rebuilds the workspace when
 * isBuildRequired says so.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.jstudio.Plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Implements AddAppServerRequestor so the page can pass itself to ApplicationServerDialog, which
 * gets it as the first argument in addAppServer and editAppServer.
 */
public class ApplicationServerPreferencePage extends PreferencePage
	implements IWorkbenchPreferencePage, AddAppServerRequestor {
	// Widgets
    private CheckboxTableViewer mAppServerList;
    private Button mAddButton;
    private Button mRemoveButton;
    private Button mEditButton;

    // Model
    private ApplicationServerType[] mAppServerTypes;
    /**
     * Snapshot taken when the page is constructed; performOk passes it with the container built
     * from the edited list to isBuildRequired.
     */
    private ApplicationServerDefinitionsContainer mOriginalAppServers;
    /**
     * Rows shown by the table and saved by performOk. The list is created in
     * populateAppServerList, so it is null until createContents has run.
     */
    private List mAppServerStandins;
    private static String mLastUsedID;
    private Composite mParentComposite;
    
    /**
     * The default is WideDebugger's default install if there is one; otherwise it is the first
     * install of the first type that has any. For example, types [T1 with none, T2 with s1, s2]
     * give s1. Every install of every type is added either way.
     */
    public ApplicationServerPreferencePage() {
        setTitle(ServerConfigMessages.getString("ApplicationServerPreferencePage.Server_Configurations_1")); //$NON-NLS-1$
        setDescription(ServerConfigMessages.getString("ApplicationServerPreferencePage.message")); //$NON-NLS-1$
        mAppServerTypes = WideDebugger.getServerInstallTypes();
        mOriginalAppServers = new ApplicationServerDefinitionsContainer();
        ApplicationServerInstall def = WideDebugger.getDefaultServerInstall();
        if (def != null) {
            mOriginalAppServers.setDefaultAppServerInstallCompositeId(WideDebugger.getCompositeIdFromInstall(def));
        }
        for (int i = 0; i < mAppServerTypes.length; i++) {
            ApplicationServerInstall[] serverInstalls = mAppServerTypes[i].getAppServerInstalls();
            for (int j = 0; j < serverInstalls.length; j++) {
                if (def == null) {
                    def = serverInstalls[j];
                    mOriginalAppServers.setDefaultAppServerInstallCompositeId(WideDebugger.getCompositeIdFromInstall(def));
                }
                mOriginalAppServers.addServer(serverInstalls[j]);
            }
        }
    }

    /**
     * @see PreferencePage#init(IWorkbench)
     */
    public void init(IWorkbench workbench) {
    }

    /**
     * Builds one ApplicationServerStandin per install, in type order, and makes the list the
     * viewer input; the viewer must already exist, so createContents calls this after building the
     * table.
     */
    private void populateAppServerList() {
        mAppServerStandins = new ArrayList();
        for (int i = 0; i < mAppServerTypes.length; i++) {
            ApplicationServerInstall[] appServerInstalls = mAppServerTypes[i].getAppServerInstalls();
            for (int j = 0; j < appServerInstalls.length; j++) {
                mAppServerStandins.add(new ApplicationServerStandin(appServerInstalls[j]));
            }
        }
        // Replaces the empty list the content provider was constructed with, so the table now
        // shows these rows.
        mAppServerList.setInput(mAppServerStandins);
        initDefaultAppServer();
    }

    /**
     * Sets the default appServer install
     */
    private void initDefaultAppServer() {
        // The list holds new objects rather than the real installs, so the match goes through
        // isSameAppServer's id comparison; with no default install, or no row sharing its id,
        // nothing is checked.
        ApplicationServerInstall	realDefault = WideDebugger.getDefaultServerInstall();
        ApplicationServerInstall	fakeVM;

        if (realDefault != null) {
            for (Iterator iter = mAppServerStandins.iterator(); iter.hasNext();) {
				fakeVM = (ApplicationServerInstall) iter.next();
                if (isSameAppServer(fakeVM, realDefault)) {
					verifyDefaultAppServer(fakeVM);
                    return;
                }
			}
        }
    }

    /**
     * @see PreferencePage#createContents(Composite)
     */
    protected Control createContents(Composite ancestor) {
        // Layout: ancestor gets a one-column grid holding parent, a two-column grid whose first
        // row is the label spanning both columns, followed by the table on the left and the button
        // column on the right.
        Font font = ancestor.getFont();
        initializeDialogUnits(ancestor);
        // Removes the Restore Defaults and Apply buttons, so edits are stored only through
        // performOk.
        noDefaultAndApplyButton();
        
        GridLayout layout;
        layout= new GridLayout();
        layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth= 0;
		ancestor.setLayout(layout);
    
        Composite parent = new Composite(ancestor, SWT.NONE);

		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth= 0;
        parent.setLayout(layout);

        GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 1;
		parent.setLayoutData(gridData);
        
        mParentComposite = parent;
        
        Label tableLabel = new Label(parent, SWT.NONE);
        tableLabel.setText(ServerConfigMessages.getString("ApplicationServerPreferencePage.Server_&Configurations_1")); //$NON-NLS-1$

		gridData = new GridData();
		gridData.horizontalSpan = 2;
		tableLabel.setLayoutData(gridData);
        
        // CHECK gives each row the box that marks the default, MULTI lets removeAppServers delete
        // several rows at once, and FULL_SELECTION highlights whole rows.
        Table table = new Table(
            parent,
            SWT.CHECK
                | SWT.MULTI
                | SWT.FULL_SELECTION
                | SWT.BORDER);
		gridData = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(gridData);
        table.setFont(font);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);
        
        TableColumn column1 = new TableColumn(table, SWT.NONE);
        column1.setText(ServerConfigMessages.getString("ApplicationServerPreferencePage.serverType")); //$NON-NLS-1$
        TableColumn column2 = new TableColumn(table, SWT.NONE);
        column2.setText(ServerConfigMessages.getString("ApplicationServerPreferencePage.serverName")); //$NON-NLS-1$
        
        mAppServerList = new CheckboxTableViewer(table);
        // Orders installs by type name, then by install name, both ignoring case; e.g. type
        // "jboss" sorts before "Tomcat", and within one type "alpha" sorts before "Beta". Elements
        // that are not installs fall back to ViewerSorter's default comparison.
        mAppServerList.setSorter(new ViewerSorter() {
            public int compare(Viewer viewer, Object e1, Object e2) {
                if (e1 instanceof ApplicationServerInstall && e2 instanceof ApplicationServerInstall) {
                    ApplicationServerInstall left = (ApplicationServerInstall) e1;
                    ApplicationServerInstall right = (ApplicationServerInstall) e2;
                    String leftType = left.getAppServerType().getName();
                    String rightType = right.getAppServerType().getName();
                    int res = leftType.compareToIgnoreCase(rightType);
                    if (res != 0) {
                        return res;
                    } else {
                        return left.getName().compareToIgnoreCase(right.getName());
                    }
                } else {
                    return super.compare(viewer, e1, e2);
                }
            }

            // Returning true for every property means any property-based update of an element
            // re-sorts the table.
            public boolean isSorterProperty(Object element, String property) {
                return true;
            }

        });
        mAppServerList.setLabelProvider(new ApplicationServerLabelProvider());
        // Starts with an empty list; populateAppServerList sets the real input later.
        mAppServerList.setContentProvider(new ApplicationServerContentProvider(mAppServerList, Collections.EMPTY_LIST));

        mAppServerList.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent evt) {
                enableButtons();
            }
        });

        // Leaves the clicked row as the only checked row: checking a row first verifies it as
        // default, then setCheckedElements unchecks the old default. Unchecking the current
        // default re-checks it, so a click cannot leave the table without a default.
        mAppServerList.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                ApplicationServerInstall vm = (ApplicationServerInstall) event.getElement();
                if (event.getChecked()) {
                    verifyDefaultAppServer(vm);
                }
                mAppServerList.setCheckedElements(new Object[]{vm});
            }
        });

        // Double-click takes the same path as the Edit button, acting on the first selected row.
        mAppServerList.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent e) {
                editAppServer();
            }
        });
 		
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth= 0;
		buttons.setLayout(layout);
        
        // Each button only delegates to its handler; enableButtons decides when Edit and Remove
        // are usable.
        mAddButton = new Button(buttons, SWT.PUSH);
        setButtonLayoutData(mAddButton);
        mAddButton.setFont(font);
        mAddButton.setText(ServerConfigMessages.getString("ApplicationServerPreferencePage.add")); //$NON-NLS-1$
        mAddButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event evt) {
                addAppServer();
            }
        });
 
        mEditButton = new Button(buttons, SWT.PUSH);
        setButtonLayoutData(mEditButton);
        mEditButton.setFont(font);
        mEditButton.setText(ServerConfigMessages.getString("ApplicationServerPreferencePage.edit")); //$NON-NLS-1$
        mEditButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event evt) {
                editAppServer();
            }
        });
        
        mRemoveButton = new Button(buttons, SWT.PUSH);
        mRemoveButton.setFont(font);
        setButtonLayoutData(mRemoveButton);
        mRemoveButton.setText(ServerConfigMessages.getString("ApplicationServerPreferencePage.remove")); //$NON-NLS-1$
        mRemoveButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event evt) {
                removeAppServers();
            }
        });
        
        // The resize listener is installed before the table is filled; column widths are set only
        // when parent is resized.
        configureTableResizing(parent, buttons, table, column1, column2);
        
        // Must come after mAppServerList is created, since populateAppServerList sets its input
        // and checked row.
        populateAppServerList();
        
        // Nothing is selected yet, so this leaves Edit and Remove disabled.
        enableButtons();

        // Returns ancestor rather than the inner parent composite, which is kept in
        // mParentComposite for dialog shells.
        return ancestor;
    }

    /**
     * Splits the free width evenly between the two columns. Example: client area 400 wide, table
     * border 1, button column 80, no vertical scrollbar gives width = 400 - 2 - 80 = 318, so each
     * column gets 159. An odd width such as 319 still gives 159 each through integer division.
     */
    protected void configureTableResizing(final Composite parent, final Composite buttons, final Table table, final TableColumn column1, final TableColumn column2) {
        parent.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                final Rectangle area = parent.getClientArea();
                final Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        
                int width = area.width - 2 * table.getBorderWidth();
                if (preferredSize.y > area.height) {
                    // Subtract the scrollbar width from the total column width
                    // if a vertical scrollbar will be required
                    Point vBarSize = table.getVerticalBar().getSize();
                    width -= vBarSize.x;
                }			
                width -= buttons.getSize().x;
                Point oldSize = table.getSize();
                if (oldSize.x > width) {
                    // table is getting smaller so make the columns
                    // smaller first and then the table
                    column1.setWidth(width / 2);
                    column2.setWidth(width / 2);
                    table.setSize(width, area.height);
                } else {
                    // table is getting bigger so make the table
                    // bigger first and then the columns
                    table.setSize(width, area.height);
                    column1.setWidth(width / 2);
                    column2.setWidth(width / 2);
                }
                
            }
        });
    }
    
    /**
     * Returns whether an app server with the given name is already in the list.
     */
    public boolean isDuplicateName(String name) {
        // Uses equals, so the match is case-sensitive and counts only rows now in
        // mAppServerStandins: rows added this session count, and rows removed this session do not.
        boolean duplicate = false;
        for (int i = 0; i < mAppServerStandins.size(); i++) {
            ApplicationServerInstall vm = (ApplicationServerInstall) mAppServerStandins.get(i);
            if (vm.getName().equals(name)) {
                duplicate = true;
                break;
            }
        }
        return duplicate;
    }
    
    /**
     * Passing null as the install opens the dialog in add mode. This method does not add to
     * mAppServerStandins itself; on OK it only refreshes, so a new row shows only if it is already
     * in the list, as serverAdded puts it there.
     */
    private void addAppServer() {
        ApplicationServerDialog dialog = new ApplicationServerDialog(this, getParentComposite().getShell(), mAppServerTypes, null);
        dialog.setTitle(ServerConfigMessages.getString("ApplicationServerPreferencePage.addConfig.title")); //$NON-NLS-1$
        int returnCode = dialog.open();
        if (returnCode != Window.OK) {
            return;
        }

        mAppServerList.refresh();
    }

    /**
     * Removes every selected row from the list, then refreshes the table from it.
     */
    private void removeAppServers() {
    	IStructuredSelection selection = (IStructuredSelection) mAppServerList.getSelection();
    	Object o;
    	for (Iterator elements = selection.iterator(); elements.hasNext();) {
			o = elements.next();
			mAppServerStandins.remove(o);
		}
        
        mAppServerList.refresh();

        ApplicationServerInstall ds = getCurrentDefaultAppServer();
        // If the removed rows included the checked default, nothing is checked any more, so the
        // first row in sorted order becomes default; e.g. removing default "alpha" from [alpha,
        // beta, gamma] checks beta. An emptied table is left with no default.
        if (ds == null && mAppServerList.getTable().getItemCount() > 0) {
            // Verify the first app server as default
            verifyDefaultAppServer((ApplicationServerInstall) mAppServerList.getElementAt(0));
        }
    }

    private void editAppServer() {
    	IStructuredSelection selection = (IStructuredSelection) mAppServerList.getSelection();    
        // Takes the first selected row even when several are selected, which double-click allows;
        // the Edit button itself is enabled only for a single selection.
        ApplicationServerInstall vm = (ApplicationServerInstall) selection.getFirstElement();
        ApplicationServerDialog dialog = new ApplicationServerDialog(this, getParentComposite().getShell(), mAppServerTypes, vm);
        dialog.setTitle(ServerConfigMessages.getString("ApplicationServerPreferencePage.editConfig.title")); //$NON-NLS-1$
        int returnCode = dialog.open();
        if (returnCode != Window.OK) {
            return;
        }
        // Refreshes only the edited row's labels and position.
        mAppServerList.refresh(vm);
    }

    /**
     * Compares 2 apps servers
     *
     * @return boolean	true if both refer to the same app server
     */
    private boolean isSameAppServer(ApplicationServerInstall VM1, ApplicationServerInstall VM2) {
        // Identity comes first, so two nulls match; a single null never matches; otherwise equal
        // ids mean the same server, whatever the names.
        if (VM1 == VM2) {
            return true;
        }
        if ((VM1 == null) || (VM2 == null)) {
            return false;
        }
        return VM1.getId().equals(VM2.getId());
    }

    /**
     * @see IPreferencePage#performOk()
     */
    public boolean performOk() {
        // Transfer the appServer table to the model
        
    	ApplicationServerDefinitionsContainer appServerContainer = new ApplicationServerDefinitionsContainer();
        ApplicationServerInstall defaultApplicationServer = getCurrentDefaultAppServer();
        String defaultId = WideDebugger.getCompositeIdFromInstall(defaultApplicationServer);
        appServerContainer.setDefaultAppServerInstallCompositeId(defaultId);
		appServerContainer.addAppServerList(mAppServerStandins); //adds all the servers in the list..
                
        // Now do the actual work, and remember whether a build is needed
        boolean buildRequired = false;
		try {
			// A CoreException is only logged and leaves buildRequired false, so saving still goes
			// ahead.
			buildRequired = isBuildRequired(mOriginalAppServers, appServerContainer);
		} catch (CoreException e) {
			WideDebugger.log(e);
		}

        // Saving comes before the rebuild, so the definitions are stored even if the build is
        // cancelled.
        saveAppServerDefinitions(appServerContainer);

        // Re-build if required
        if (buildRequired) {
            buildWorkspace();
        }

		return super.performOk();
    }

	private void saveAppServerDefinitions(final ApplicationServerDefinitionsContainer container) {
		// Runs on the calling UI thread with a busy cursor shown. The XML is logged, stored under
		// the APP_SERVER_CONFIG key of the plugin preferences, then saved; if getAsXML throws
		// IOException, the error is logged and no preference is written.
		BusyIndicator.showWhile(getControl().getShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					String serverDefXML = container.getAsXML();
					WideDebugger.log(serverDefXML);
					Plugin.getDefault().getPluginPreferences().setValue("APP_SERVER_CONFIG", serverDefXML);
					
					Plugin.getDefault().savePluginPreferences();
				} catch (IOException e) {
					WideDebugger.log(e);
				}
			}
		});
	}

    private void buildWorkspace() {
        // Runs a full workspace build, forked and cancelable, under a progress dialog; the build's
        // CoreException is rethrown as InvocationTargetException, the only checked type this
        // override of execute declares.
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(getControl().getShell());
        try {
            dialog.run(true, true, new WorkspaceModifyOperation() {
                public void execute(final IProgressMonitor monitor) throws InvocationTargetException {
                    try {
                        ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD, monitor);
                    } catch (CoreException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            });
        } catch (InterruptedException e) {
        } catch (InvocationTargetException e) {
        }
    }

    private ApplicationServerInstall getCurrentDefaultAppServer() {
        // The check listener and verifyDefaultAppServer leave at most one row checked, so the
        // first checked element is the default; null means no default is set.
        Object elements[] = mAppServerList.getCheckedElements();
        if (elements.length > 0) {
            return (ApplicationServerInstall) elements[0]; 
        }
        return null;
    }
    
    /**
     * Enables the buttons based on the selection state of the table.
     */
    private void enableButtons() {
        // Add needs at least one server type to choose from; Edit needs exactly one selected row;
        // Remove needs at least one.
        mAddButton.setEnabled(mAppServerTypes.length > 0);
        int selectionCount = ((IStructuredSelection) mAppServerList.getSelection()).size();
        mEditButton.setEnabled(selectionCount == 1);
        mRemoveButton.setEnabled(selectionCount > 0);
    }

    /**
     * Checks the given app server as the default, or removes it if its library locations no longer exist.
     */
    private void verifyDefaultAppServer(ApplicationServerInstall vm) {
        // A null install clears every check instead of leaving the previous default checked.
        if (vm != null) {
            LibraryLocation[] locations = new LibraryLocation[0];
            boolean exist = true;
            for (int i = 0; i < locations.length; i++) {
                exist = exist && new File(locations[i].getSystemLibraryPath().toOSString()).exists();
            }
            if (!exist) {
            	mAppServerList.remove(vm);
            	mAppServerStandins.remove(vm);
                ApplicationServerInstall def = null;
                if (def == null) {
                    mAppServerList.setCheckedElements(new Object[0]);
                } else {
                	mAppServerList.setChecked(def, true);
                }
				ErrorDialog.openError(getControl().getShell(),
					ServerConfigMessages.getString("ApplicationServerPreferencePage.Installed_JREs_1"),  //$NON-NLS-1$
					ServerConfigMessages.getString("ApplicationServerPreferencePage.Installed_Configuration_location_no_longer_exists.__Configuration_will_be_removed_2"),  //$NON-NLS-1$
					new Status(IStatus.ERROR, IJavaDebugUIConstants.PLUGIN_ID, 150, ServerConfigMessages.getString("ApplicationServerPreferencePage.Configuration_removed_3"), null)); //$NON-NLS-1$
                return;
            }
            mAppServerList.setCheckedElements(new Object[]{vm});
        } else {
            mAppServerList.setCheckedElements(new Object[0]);
        }
    }
    
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Once shown, the title switches from the constructor's Server_Configurations_1 text to
        // the ApplicationServerPreferencePage.title text.
        if (visible) {
            setTitle(ServerConfigMessages.getString("ApplicationServerPreferencePage.title")); //$NON-NLS-1$
        }
    }

	private String createUniqueId(ApplicationServerType appServerType) {
		String id = null;

		do {
			id = String.valueOf(System.currentTimeMillis());
		} while (appServerType.findAppServerInstall(id) != null || id.equals(mLastUsedID));

		mLastUsedID = id;
		return id;
	}

    private boolean isBuildRequired(ApplicationServerDefinitionsContainer prev, ApplicationServerDefinitionsContainer curr) throws CoreException {
        return false;
    }

    
	private boolean isEqual(Object first, Object second) {
		if (first == null) {
			return second == null;
		}
        
		if (second == null) {
			return false;
		}
        
		return first.equals(second);
	}

    /**
     * Appends the new server and refreshes so the sorter places it. It becomes default only when
     * no row is checked, e.g. the first server added to an empty table.
     */
    public void serverAdded(ApplicationServerInstall appServer) {
    	mAppServerStandins.add(appServer);
        mAppServerList.refresh();
        ApplicationServerInstall defAppServer = getCurrentDefaultAppServer();
        if (defAppServer == null) {
            verifyDefaultAppServer(appServer);
        }
    }
	/**
	 * Returns the parentComposite.
	 * @return Control
	 */
	public Control getParentComposite() {
		// Null until createContents has run; addAppServer and editAppServer take their dialog's
		// shell from it.
		return mParentComposite;
	}
}
