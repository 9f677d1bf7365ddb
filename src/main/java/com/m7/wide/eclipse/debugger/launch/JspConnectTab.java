/*
 * Provides the launch-configuration tab that connects to a web application. The user picks a
 * workspace web project, an installed application server and an optional URL to open, and in debug
 * mode also a VM connector and its arguments. initializeFrom copies the configuration's attributes
 * into the widgets, isValid checks them, and performApply writes them back. The server combo lists
 * standins that wrap every install of every registered server type; a configured server that is
 * not installed is remembered so that applying does not overwrite it. When the project name
 * changes, performApply resets the classpath and re-initializes the other tabs, using a flag to
 * drop the nested applies this causes.
 */
package com.m7.wide.eclipse.debugger.launch;

import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.ui.preferences.AddAppServerRequestor;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerDialog;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerStandin;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;
import com.sun.jdi.connect.Connector;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Acts as the property-change listener for its own connector field editors, and implements
 * AddAppServerRequestor through isDuplicateName and serverAdded, passing itself to the add-server
 * dialog.
 */
public class JspConnectTab extends AbstractLaunchConfigurationTab implements
		IPropertyChangeListener, AddAppServerRequestor {

	/** Set by {@link #createControl(Composite)} depending on the mode.  If true,
	 * than the advanced attributes like the connector and connector parameters
	 * are display, otherwise they are not.
	 */
	private boolean mDebugMode;

	/** Flag that is set to true while the {@link #resetClassPath(ILaunchConfigurationWorkingCopy)}
	 * method is executing.  When true, nested calls to performApply are discarded.
	 */
	private boolean mIsResetting = false;

	/** The current launch configuration, set by {@link #initializeFrom(ILaunchConfiguration)}.
	 */
	private ILaunchConfiguration mLaunchConfiguration;

	// Composite presented to user to enter project name.
	protected Label mProjectLabel;
	/**
	 * performApply trims this text and compares it with the stored project name to decide whether
	 * the classpath must be reset; each edit also goes through handleModifyProjectText.
	 */
	protected Text mProjectText;
	protected Button mProjectButton;

	// Composite presented to user to choose which server to run with. 
	protected Label mServerLabel;
	/**
	 * Read-only; its items are the standin names sorted alphabetically, so an index here does not
	 * match the order of mServerStandins and lookups go by name through getServerStandin.
	 */
	protected Combo mServerCombo;
	protected Button mServerAddButton;

	/**
	 * Editable only while the open-URL check box is selected; when blank it is refilled with the
	 * server's default URL plus the project's root context.
	 */
	protected Text mDefaultUrlText;
	protected Button mOpenUrlButton;

	/** The name of the server configured in the launch configuration but not installed.
	 * The value is null if none has been configured.
	 */
	protected String mUnknownServerName;
	
	/** When true, a change of the server combo clears {@link #mUnknownServerName}.
	 */
	protected boolean mOkToClearUnknownServer = true;

	/** The registered server type implementations. */
	protected ApplicationServerType[] mServerTypes;
	
	/** The servers presented to the user.  Note that these are not real servers, but 
	 * {@link ApplicationServerStandin} instances. */
	protected List mServerStandins;
	
	// Enabled only when in debug mode
	protected Button mAllowTerminateButton;

	/** Map of connector arguments */
	protected Map mArgumentMap;

	/** Map of Field Editors for each argument */
	protected Map mFieldEditorMap = new HashMap();

	// Container for dynamically created controls
	protected Composite mArgumentComposite;

	// The current connector
	protected IVMConnector mConnector;

	// Connector presented to user
	protected Combo mConnectorCombo;

	// Available connectors
	protected IVMConnector[] mConnectors = WideDebugModel.getVmConnectors();

	/** String constant for empty strings. */
	protected static final String EMPTY_STRING = "";

	/** True if the code in initializeFrom(ILaunchConfiguration) is running. */
	protected boolean mInitialize = false;

	/** Help context id */
	private static final String runHelpId = "run_help_id";
	/**
	 * The help id is chosen by the tab's mode; ConnectHelpListener is built with that mode.
	 */
	private static final String debugHelpId = "debug_help_id";

	/**
	 * Captures the mode once when createControl builds it, so the help shown matches the set of
	 * widgets the tab was created with.
	 */
	private static class ConnectHelpListener implements HelpListener {

		private boolean mDebugMode;

		ConnectHelpListener(boolean debug) {
			mDebugMode = debug;
		}

		/**
		 * Maps the captured mode to one of the two help ids and asks WideEnv to show that help.
		 */
		public void helpRequested(HelpEvent e) {
			String helpId = null;
			if (mDebugMode) {
				helpId = debugHelpId;
			} else {
				helpId = runHelpId;
			}
			if (helpId != null) {
				WideEnv.getEnv().showHelp(helpId);
			}
		}
	}

	/**
	 * @see ILaunchConfigurationTab#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// The mode is read from the dialog before any widget is built, because the connector
		// widgets exist only in debug mode; later methods such as initializeFrom and performApply
		// branch on the same mDebugMode value.
		Font font = parent.getFont();
		mDebugMode = getLaunchConfigurationDialog().getMode().equals(
				ILaunchManager.DEBUG_MODE);
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		getControl().addHelpListener(new ConnectHelpListener(mDebugMode));

		GridLayout topLayout = new GridLayout();
		topLayout.marginHeight = 0;
		comp.setLayout(topLayout);

		createVerticalSpacer(comp, 1);

		// Project row: a label spanning both columns above a text that fills the width, followed
		// by the Browse button.
		Composite projComp = new Composite(comp, SWT.NONE);
		GridLayout projLayout = new GridLayout();
		projLayout.numColumns = 2;
		projLayout.marginHeight = 0;
		projLayout.marginWidth = 0;
		projComp.setLayout(projLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		projComp.setLayoutData(gd);
		projComp.setFont(font);

		mProjectLabel = new Label(projComp, SWT.NONE);
		mProjectLabel
				.setText(JspLaunchingMessages
						.getString("JspConnectTab.&Project__2")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 2;
		mProjectLabel.setLayoutData(gd);
		mProjectLabel.setFont(font);

		mProjectText = new Text(projComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mProjectText.setLayoutData(gd);
		mProjectText.setFont(font);
		mProjectText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				handleModifyProjectText();
			}
		});

		mProjectButton = createPushButton(projComp, JspLaunchingMessages
				.getString("JspConnectTab.&Browse_3"), null); //$NON-NLS-1$
		mProjectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleProjectButtonSelected();
			}
		});

		createVerticalSpacer(comp, 1);

		Composite serverComp = new Composite(comp, SWT.NONE);
		GridLayout serverLayout = new GridLayout();
		serverLayout.numColumns = 2;
		serverLayout.marginHeight = 0;
		serverLayout.marginWidth = 0;
		serverComp.setLayout(serverLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		serverComp.setLayoutData(gd);
		serverComp.setFont(font);

		mServerLabel = new Label(serverComp, SWT.NONE);
		mServerLabel.setText(JspLaunchingMessages
				.getString("JspConnectTab.Run_with_Server__1")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 2;
		mServerLabel.setLayoutData(gd);
		mServerLabel.setFont(font);

		mServerCombo = new Combo(serverComp, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mServerCombo.setLayoutData(gd);
		mServerCombo.setFont(font);

		// Filled before the modify listener is attached, so populating the combo here cannot reach
		// handleServerComboBoxModified.
		initializeServerComboBox();

		mServerCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				handleServerComboBoxModified();
			}
		});

		// Opens ApplicationServerDialog; a server added there comes back through serverAdded.
		mServerAddButton = createPushButton(serverComp, JspLaunchingMessages
				.getString("JspConnectTab.Add"), null);
		mServerAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleJREAddButtonSelected();
			}
		});

		createVerticalSpacer(comp, 1);

		Composite defaultUrlComp = new Composite(comp, SWT.NONE);
		GridLayout defaultUrlLayout = new GridLayout();
		defaultUrlLayout.numColumns = 1;
		defaultUrlLayout.marginHeight = 0;
		defaultUrlLayout.marginWidth = 0;
		defaultUrlComp.setLayout(defaultUrlLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		defaultUrlComp.setLayoutData(gd);
		defaultUrlComp.setFont(font);

		// Selecting or clearing this box toggles whether the URL text below can be edited.
		mOpenUrlButton = new Button(defaultUrlComp, SWT.CHECK);
		mOpenUrlButton.setText(JspLaunchingMessages
				.getString("JspConnectTab.Open_Url"));
		gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 2;
		mOpenUrlButton.setLayoutData(gd);
		mOpenUrlButton.setFont(font);
		mOpenUrlButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleOpenUrlButtonSelected();
			}
		});

		mDefaultUrlText = new Text(defaultUrlComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mDefaultUrlText.setLayoutData(gd);
		mDefaultUrlText.setFont(font);
		// Typing in the URL only refreshes the dialog; the value is read in isValid and
		// performApply.
		mDefaultUrlText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});

		// In run mode none of these widgets are created and their fields stay null;
		// mFieldEditorMap then stays empty, so the editor loop in isValid does nothing, and each
		// other use of these widgets is reached only when mDebugMode is true.
		if (mDebugMode) {
			createVerticalSpacer(comp, 1);
			Composite connectorComp = new Composite(comp, SWT.NONE);
			GridLayout connectorLayout = new GridLayout();
			connectorLayout.numColumns = 2;
			connectorLayout.marginHeight = 0;
			connectorLayout.marginWidth = 0;
			connectorComp.setLayout(connectorLayout);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			connectorComp.setLayoutData(gd);

			Label connectorLabel = new Label(connectorComp, SWT.NONE);
			connectorLabel
					.setText(JspLaunchingMessages
							.getString("JspConnectTab.Connect&ion_Type__7")); //$NON-NLS-1$
			gd = new GridData(GridData.BEGINNING);
			gd.horizontalSpan = 2;
			connectorLabel.setLayoutData(gd);
			connectorLabel.setFont(font);

			mConnectorCombo = new Combo(connectorComp, SWT.READ_ONLY);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			mConnectorCombo.setLayoutData(gd);
			mConnectorCombo.setFont(font);

			// Items are added in the order of mConnectors, so a combo selection index maps
			// directly to an array element in handleConnectorComboModified.
			String[] names = new String[mConnectors.length];
			for (int i = 0; i < mConnectors.length; i++) {
				names[i] = mConnectors[i].getName();
			}
			mConnectorCombo.setItems(names);

			// Only a selection event triggers a rebuild here, so updateConnectionFromConfig, which
			// sets the text in code, calls handleConnectorComboModified itself.
			mConnectorCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					handleConnectorComboModified();
				}
			});

			createVerticalSpacer(comp, 2);

			Group group = new Group(comp, SWT.NONE);
			group
					.setText(JspLaunchingMessages
							.getString("JspConnectTab.Connection_Properties_1")); //$NON-NLS-1$
			group.setLayout(new GridLayout());
			group.setFont(font);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			group.setLayoutData(gd);

			//create the spacing container around the Connection Properties Group
			Composite spacingComposite = new Composite(group, SWT.NONE);
			// The inner composite receives the generated field editors; its parent is the group
			// and its grandparent is the tab's top composite, and handleConnectorComboModified
			// relies on this nesting to hide the group and to lay it out again.
			connectorLayout = new GridLayout();
			spacingComposite.setLayout(connectorLayout);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			spacingComposite.setLayoutData(gd);
			mArgumentComposite = spacingComposite;

			createVerticalSpacer(comp, 2);

			// Shown or hidden together with the connection-properties group, depending on whether
			// the current connector has any editable arguments.
			mAllowTerminateButton = new Button(comp, SWT.CHECK);
			mAllowTerminateButton
					.setText(JspLaunchingMessages
							.getString("JspConnectTab.&Allow_termination_of_remote_VM_6")); //$NON-NLS-1$
			mAllowTerminateButton.setFont(font);
			mAllowTerminateButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					updateLaunchConfigurationDialog();
				}
			});
		}
	}

    /**
     * The URL is refilled only when blank, so a URL the user typed survives project edits;
     * replaceDefaultUrl takes the project from the launch configuration given to initializeFrom,
     * not from this text field.
     */
    private void handleModifyProjectText() {
        if (mDefaultUrlText.getText().trim().length() == 0) {
            replaceDefaultUrl();
        }
        updateLaunchConfigurationDialog();
    }
	
    /**
     * Clearing the box leaves the text visible but read-only; performApply then stores only the
     * flag and leaves the stored URL attribute as it was.
     */
    protected void handleOpenUrlButtonSelected() {
       mDefaultUrlText.setEditable(mOpenUrlButton.getSelection());
       updateLaunchConfigurationDialog();
    }
    

    /**
     * The bounds check skips the case where nothing is selected (index -1). Returning early when
     * the connector is unchanged keeps the values already entered in its editors;
     * updateConnectionFromConfig sets mConnector to null first to force a rebuild.
     */
    protected void handleConnectorComboModified() {
		int index = mConnectorCombo.getSelectionIndex();
		if (index >= 0 && index < mConnectors.length) {
			IVMConnector vm = mConnectors[index];
			if (vm.equals(mConnector)) {
				// connector has not changed
				return;
			}
			mConnector = vm;
			// (re) create controls
			try {
				// The connector's default arguments become mArgumentMap, which converAttributeMap,
				// isValid and updateConnectionFromConfig later use to find the type of each key.
				mArgumentMap = vm.getDefaultArguments();
			} catch (CoreException e) {
				Helper
						.errorDialog(
								"Error",
								JspLaunchingMessages
										.getString("JspConnectTab.Unable_to_display_connection_arguments._2"),
								e); //$NON-NLS-1$
				return;
			}
			// Old editors are disposed and mFieldEditorMap is cleared, so the map only ever holds
			// editors for the current connector.
			Control[] children = mArgumentComposite.getChildren();
			for (int i = 0; i < children.length; i++) {
				children[i].dispose();
			}
			mFieldEditorMap.clear();

			// create and initialize a field editor for each argument, based on
			// the type
			PreferenceStore store = new PreferenceStore();
			// One in-memory PreferenceStore backs every editor of this connector and holds its
			// defaults under the argument names. Editors follow getArgumentOrder, and an argument
			// of any type other than the four handled here gets no editor.
			Iterator keys = vm.getArgumentOrder().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Connector.Argument arg = (Connector.Argument) mArgumentMap
						.get(key);
				FieldEditor fieldEditor = null;
				if (arg instanceof Connector.IntegerArgument) {
					store.setDefault(arg.name(),
							((Connector.IntegerArgument) arg).intValue());
					fieldEditor = new IntegerFieldEditor(arg.name(),
							getLabel(arg.label()), mArgumentComposite);
				} else if (arg instanceof Connector.SelectedArgument) {
					// Each choice serves as both the shown label and the stored value; for
					// example, choices [a, b] give {{a, a}, {b, b}}.
					List choices = ((Connector.SelectedArgument) arg).choices();
					String[][] namesAndValues = new String[choices.size()][2];
					Iterator iter = choices.iterator();
					int count = 0;
					while (iter.hasNext()) {
						String choice = (String) iter.next();
						namesAndValues[count][0] = choice;
						namesAndValues[count][1] = choice;
						count++;
					}
					store.setDefault(arg.name(), arg.value());
					fieldEditor = new ComboFieldEditor(arg.name(),
							getLabel(arg.label()), namesAndValues,
							mArgumentComposite);
				} else if (arg instanceof Connector.StringArgument) {
					store.setDefault(arg.name(), arg.value());
					fieldEditor = new StringFieldEditor(arg.name(),
							getLabel(arg.label()), mArgumentComposite);
				} else if (arg instanceof Connector.BooleanArgument) {
					store.setDefault(arg.name(),
							((Connector.BooleanArgument) arg).booleanValue());
					fieldEditor = new BooleanFieldEditor(arg.name(),
							getLabel(arg.label()), mArgumentComposite);
				}
				// loadDefault shows the connector's default value, and registering this tab means
				// every edit reaches propertyChange and refreshes the dialog.
				if (fieldEditor != null) {
					fieldEditor.setPreferenceStore(store);
					fieldEditor.loadDefault();
					fieldEditor.setPropertyChangeListener(this);
					mFieldEditorMap.put(key, fieldEditor);
				}
			}
			// With no editors, the whole group and the allow-terminate box are hidden.
			if (mFieldEditorMap.size() == 0) {
				mArgumentComposite.getParent().setVisible(false);
				mAllowTerminateButton.setVisible(false);
			} else {
				mArgumentComposite.getParent().setVisible(true);
				mAllowTerminateButton.setVisible(true);
			}
			// Lays out the top composite first and then the argument composite, so that the newly
			// created editors get sizes and the group's changed visibility takes effect.
			mArgumentComposite.getParent().getParent().layout();
			mArgumentComposite.layout();
			updateLaunchConfigurationDialog();
		}
	}

    /**
     * Does nothing unless initializeFrom has set a configuration, a server is selected, and a
     * standin with that name exists; in that case the URL text is overwritten with getDefaultUrl's
     * result.
     */
    private void replaceDefaultUrl() {
        ILaunchConfiguration launchConfiguration = getLaunchConfiguration();
        if (launchConfiguration != null) {
            int selectedIndex = mServerCombo.getSelectionIndex();
            if (selectedIndex > -1) {
                String selectedServerName = mServerCombo.getItem(selectedIndex);
                ApplicationServerStandin serverInstall = getServerStandin(selectedServerName);
                if (serverInstall != null) {
                    String defaultUrl = getDefaultUrl(launchConfiguration, serverInstall);
                    mDefaultUrlText.setText(defaultUrl);
                }
            }
        }
    }

	/**
	 * Ensures the field label ends with a colon; for example, "Port" becomes "Port:" and "Host:"
	 * is unchanged.
	 */
	protected String getLabel(String label) {
		if (!label.endsWith(":")) {
			label = label + ":";
		}
		return label;
	}

	/**
	 * The URL is updated last, because updateOpenUrl may call replaceDefaultUrl, which needs the
	 * server selection made by updateServerFromConfig. While mInitialize is true,
	 * handleServerComboBoxModified does not replace the URL, so a stored URL is not overwritten as
	 * the combo is set.
	 */
	public void initializeFrom(ILaunchConfiguration config) {
		// NOTE: the config should not be updated in this method
		mInitialize = true;
		setLaunchConfiguration(config);

		updateProjectFromConfig(config);
		if (mDebugMode) {
			updateAllowTerminateFromConfig(config);
			updateConnectionFromConfig(config);
		}
		updateServerFromConfig(config);
        updateOpenUrl(config);

        mInitialize = false;
    }

    /**
     * Open-URL defaults to true when the attribute is absent. For example, with no stored URL and
     * no stored flag, the text is filled from the server's default URL, the box is checked and the
     * text is editable; when the flag is false, a blank URL stays blank.
     */
    private void updateOpenUrl(ILaunchConfiguration config) {
        String openUrl = EMPTY_STRING;
        try {
            openUrl = config.getAttribute("ATTR_URL", EMPTY_STRING);
        } catch (CoreException ce) {
            WideDebugger.log(ce);
        }
        mDefaultUrlText.setText(openUrl);
        boolean enableOpenUrl = true;
        try {
            enableOpenUrl = config.getAttribute("ATTR_OPEN_URL", true);
        } catch (CoreException ce) {
            WideDebugger.log(ce);
        }
        if (enableOpenUrl && mDefaultUrlText.getText().trim().length() == 0) {
            replaceDefaultUrl();            
        }
        mDefaultUrlText.setEditable(enableOpenUrl);
        mOpenUrlButton.setSelection(enableOpenUrl);
    }

    private void setLaunchConfiguration(ILaunchConfiguration config) {
		mLaunchConfiguration = config;
	}

	private ILaunchConfiguration getLaunchConfiguration() {
		return mLaunchConfiguration;
	}

	/**
	 * A failed read is logged and the field falls back to the empty string, which isValid then
	 * reports as no project selected.
	 */
	protected void updateProjectFromConfig(ILaunchConfiguration config) {
		String projectName = EMPTY_STRING;
		try {
			projectName = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					EMPTY_STRING);
		} catch (CoreException ce) {
			WideDebugger.log(ce);
		}
		mProjectText.setText(projectName);
	}

	/**
	 * Only reached in debug mode, where mAllowTerminateButton exists; a missing attribute means
	 * termination is not allowed.
	 */
	protected void updateAllowTerminateFromConfig(ILaunchConfiguration config) {
		boolean allowTerminate = false;
		try {
			allowTerminate = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,
					false);
		} catch (CoreException ce) {
			WideDebugger.log(ce);
		}
		mAllowTerminateButton.setSelection(allowTerminate);
	}

	/**
	 * Falls back to the default connector's id when none is stored. Clearing mConnector forces
	 * handleConnectorComboModified to rebuild the editors with connector defaults, and the stored
	 * string values then override those defaults; for example, "8000" for an integer argument is
	 * stored as 8000. Keys with no argument or no editor are skipped.
	 */
	protected void updateConnectionFromConfig(ILaunchConfiguration config) {
		String id = null;
		try {
			id = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
					WideDebugModel.getDefaultVmConnector().getIdentifier());
			mConnectorCombo.setText(WideDebugModel.getVmConnector(id).getName());
			mConnector = null;
			handleConnectorComboModified();
			Map attrMap = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
					(Map) null);
			if (attrMap == null) {
				return;
			}
			Iterator iter = attrMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				Connector.Argument arg = (Connector.Argument) mArgumentMap
						.get(key);
				FieldEditor editor = (FieldEditor) mFieldEditorMap.get(key);
				if (arg != null && editor != null) {
					String value = (String) entry.getValue();
					if (arg instanceof Connector.StringArgument
							|| arg instanceof Connector.SelectedArgument) {
						editor.getPreferenceStore().setValue(key, value);
					} else if (arg instanceof Connector.BooleanArgument) {
						boolean b = Boolean.valueOf(value).booleanValue();
						editor.getPreferenceStore().setValue(key, b);
					} else if (arg instanceof Connector.IntegerArgument) {
						int i = new Integer(value).intValue();
						editor.getPreferenceStore().setValue(key, i);
					}
					editor.load();
				}
			}
		} catch (CoreException ce) {
			WideDebugger.log(ce);
		}
	}

	/** Updates the server combo box from the launch configuration. */
	protected void updateServerFromConfig(ILaunchConfiguration config) {

		// The combo is refilled from mServerStandins first, so servers added since the widgets
		// were built are listed; a null or not-installed name is recorded by
		// selectServerComboBoxEntry as mUnknownServerName.
		String serverName = null;
		try {
			serverName = config.getAttribute(
					"ATTR_SERVER_CONFIGURATION_NAME", (String) null);
		} catch (CoreException ce) {
			WideDebugger.log(ce);
		}
		populateServerComboBox();
		selectServerComboBoxEntry(serverName);
	}

	public void dispose() {
		// Not currently used.
	}

	/**
	 * Each editor stores its value into the shared store, and the value is read back as a string;
	 * for example, a boolean true becomes "true". If any editor is invalid, the whole result is an
	 * empty map. With an empty editor map, as in run mode, the result is empty whatever
	 * argumentMap holds.
	 */
	private Map converAttributeMap(Map editorMap, Map argumentMap) {
		Map attrMap = new HashMap(editorMap.size());
		Iterator iter = editorMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			FieldEditor editor = (FieldEditor) entry.getValue();
			if (!editor.isValid()) {
				return new HashMap();
			}
			Connector.Argument arg = (Connector.Argument) argumentMap.get(key);
			editor.store();
			if (arg instanceof Connector.StringArgument
					|| arg instanceof Connector.SelectedArgument) {
				String value = editor.getPreferenceStore().getString(key);
				attrMap.put(key, value);
			} else if (arg instanceof Connector.BooleanArgument) {
				boolean value = editor.getPreferenceStore().getBoolean(key);
				attrMap.put(key, Boolean.valueOf(value).toString());
			} else if (arg instanceof Connector.IntegerArgument) {
				int value = editor.getPreferenceStore().getInt(key);
				attrMap.put(key, new Integer(value).toString());
			}
		}
		return attrMap;
	}

	/**
	 * The mIsResetting guard drops the applies triggered while resetClassPath re-initializes the
	 * other tabs. reset compares the trimmed text with the attribute before it is overwritten; for
	 * example, stored "webA" and typed "webB" give true. A failed read leaves reset false.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {

		if (mIsResetting) {
			return;
		}

		// TODO - will JspClasspathProvider work if this attribute is not set?
		// Or must this code set some attribute like
		// ATTR_DEFAULT_CLASSPATH to false if the project has changed?
		boolean reset = false;
		String projectName = mProjectText.getText().trim();
		try {
			String projectNameAttribute = config.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					EMPTY_STRING);
			reset = !projectName.equals(projectNameAttribute);
		} catch (CoreException e) { // don't reset
		}
		config.setAttribute(
				IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
				projectName);

		// Debug mode writes the widget values; run mode writes fixed ones: no termination, the
		// first connector, and the map converAttributeMap builds from an empty editor map.
		if (mDebugMode) {
			config
					.setAttribute(
							IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,
							mAllowTerminateButton.getSelection());
			// Returns mConnector, which handleConnectorComboModified sets; the identifier call
			// assumes a connector has been chosen by then.
			IVMConnector vmc = getSelectedConnector();
			config
					.setAttribute(
							IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
							vmc.getIdentifier());
			Map attrMap = converAttributeMap(mFieldEditorMap, mArgumentMap);
			config
					.setAttribute(
							IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
							attrMap);
		} else {
			config
					.setAttribute(
							IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,
							false);
			config.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
					mConnectors[0].getIdentifier());
			Map attrMap = null;
			try {
				attrMap = converAttributeMap(Collections.EMPTY_MAP, mConnectors[0]
						.getDefaultArguments());
			} catch (CoreException e) {
				attrMap = new HashMap();
				WideDebugger.log(e);
			}
			config
					.setAttribute(
							IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP,
							attrMap);
		}

		// While a configured server is not installed, its stored name is kept. It is replaced only
		// after the user changes the combo, since handleServerComboBoxModified then clears
		// mUnknownServerName.
		if (mUnknownServerName == null) {

			int selectedIndex = mServerCombo.getSelectionIndex();

			if (selectedIndex > -1) {
				String selectedServerName = mServerCombo.getItem(selectedIndex);
				ApplicationServerStandin serverStandin = getServerStandin(selectedServerName);
				String serverName = null;
				if (serverStandin != null) {
					serverName = serverStandin.getName();
				}
				config
						.setAttribute(
								"ATTR_SERVER_CONFIGURATION_NAME",
								serverName);
			}
		}
        
        // The URL is written only while the box is checked, so unchecking keeps the previously
        // stored URL.
        boolean openUrl = mOpenUrlButton.getSelection();
        config.setAttribute("ATTR_OPEN_URL", openUrl);        
        if (openUrl) {
            config.setAttribute("ATTR_URL", mDefaultUrlText.getText().trim());            
        }
        
        // Done last, so that the tabs re-initialized from this working copy see every attribute
        // this tab has written.
        if (reset) {
			resetClassPath(config);
		}
	}

	/** Restores the default classpath and reinitializes the other tabs. */
	private void resetClassPath(ILaunchConfigurationWorkingCopy config) {
		// The default-classpath flag is set on the working copy that performApply hands in (the
		// configuration given to initializeFrom may be the saved one, as after Revert), and the
		// other tabs are rebuilt from it.
		ILaunchConfigurationWorkingCopy copy = config;
		// Restoring the default classpath replaces any custom classpath, because the entries from
		// the previous project no longer apply.
		copy.setAttribute(
				IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, true);

		ILaunchConfigurationTab[] tabs = getLaunchConfigurationDialog()
				.getTabs();
		// The finally block clears the flag even if a tab throws, so later applies are never
		// blocked.
		mIsResetting = true;
		try {
			for (int i = 0; i < tabs.length; i++) {
				// This tab is skipped, so its own widgets, which already hold the new values, are
				// not reloaded.
				if (!this.equals(tabs[i])) {
					tabs[i].initializeFrom(config);
				}
			}
		} finally {
			mIsResetting = false;
		}
	}

	/**
	 * Linear search by exact name; it returns the first match, or null when no standin has that
	 * name.
	 */
	private ApplicationServerStandin getServerStandin(String serverName) {
		Iterator iterator = mServerStandins.iterator();

		while (iterator.hasNext()) {
			ApplicationServerStandin standin = (ApplicationServerStandin) iterator
					.next();
			if (standin.getName().equals(serverName)) {
				return standin;
			}
		}

		return null;

	}

	/**
	 * A cancelled dialog leaves the text unchanged; setting the text fires the modify listener,
	 * which may refill a blank URL.
	 */
	protected void handleProjectButtonSelected() {
		IJavaProject project = chooseWebProject();
		if (project == null) {
			return;
		}

		String projectName = project.getElementName();
		mProjectText.setText(projectName);
	}

	/**
	 * Realize a Java Project Selection Dialog and have it populated with all
	 * Java Projects which are "web modules."
	 */
	protected IJavaProject chooseWebProject() {
		// If the Java projects cannot be listed, the error is logged and the dialog opens with an
		// empty list. Only projects that Util.isWebProject accepts are offered, with the currently
		// named project selected first when there is one.
		IJavaProject[] projects;
		try {
			projects = JavaCore.create(getWorkspaceRoot()).getJavaProjects();
		} catch (JavaModelException e) {
			WideDebugger.log(e);
			projects = new IJavaProject[0];
		}
		ArrayList webProjects = new ArrayList(projects.length);
		int projectCount = projects.length;
		for (int i = 0; i < projectCount; i++) {
			if (Util.isWebProject(projects[i].getProject())) {
				webProjects.add(projects[i]);
			}
		}
		projects = (IJavaProject[]) webProjects
				.toArray(new IJavaProject[webProjects.size()]);

		ILabelProvider labelProvider = new JavaElementLabelProvider(
				JavaElementLabelProvider.SHOW_DEFAULT);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				getShell(), labelProvider);
		dialog.setTitle(JspLaunchingMessages
				.getString("JspConnectTab.Project_selection_10")); //$NON-NLS-1$
		dialog
				.setMessage(JspLaunchingMessages
						.getString("JspConnectTab.Choose_a_project_to_constrain_the_search_for_main_types_11")); //$NON-NLS-1$
		dialog.setElements(projects);

		IJavaProject javaProject = getJavaProject();
		if (javaProject != null) {
			dialog.setInitialSelections(new Object[] { javaProject });
		}
		if (dialog.open() == Window.OK) {
			return (IJavaProject) dialog.getFirstResult();
		}
		return null;
	}

	/**
	 * Return the IJavaProject corresponding to the project name in the project
	 * name text field, or null if the field is empty.
	 */
	protected IJavaProject getJavaProject() {
		// An empty field gives null; otherwise the Java model returns a handle for that name,
		// which may not refer to an existing project.
		String projectName = mProjectText.getText().trim();
		if (projectName.length() < 1) {
			return null;
		}
		return getJavaModel().getJavaProject(projectName);
	}

	private IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	private IJavaModel getJavaModel() {
		return JavaCore.create(getWorkspaceRoot());
	}

	/**
	 * The project must be set before the name is generated and before setDefaults derives the
	 * default URL from the stored project name.
	 */
	protected void initializeDefaults(IFile file,
			ILaunchConfigurationWorkingCopy config) {
        initializeWebProject(file, config);
        initializeName(file, config);
		initializeHardCodedDefaults(config);
	}
	
	/**
	 * With no file in the active editor, only the fixed defaults are set. When a default server
	 * install exists, its name, open-URL true and its default URL are stored; getDefaultUrl reads
	 * the project name that initializeWebProject has just written.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
        IFile file = getContext();
        if (file == null) {
            initializeHardCodedDefaults(config);
        } else {
            initializeDefaults(file, config);
        }
        ApplicationServerInstall defaultInstall = WideDebugger.getDefaultServerInstall();
        if (defaultInstall != null) {
            config.setAttribute("ATTR_SERVER_CONFIGURATION_NAME", defaultInstall.getName());
            config.setAttribute("ATTR_OPEN_URL", true);
            String defaultUrl = getDefaultUrl(config, defaultInstall);
            config.setAttribute("ATTR_URL", defaultUrl);
        }
	}
	
    /**
     * Starts from the server configuration's DEFAULT_URL property and, for an accessible workspace
     * project known to ProjectManager with a first web app, appends "/" and that app's root
     * context; for example, base B and root context shop give B/shop. In any other case, including
     * a CoreException, which is logged, the base is returned unchanged.
     */
    private String getDefaultUrl(ILaunchConfiguration config, ApplicationServerInstall defaultInstall) {
        String defaultUrl = 
            (String) defaultInstall.getServerConfiguration().getProperty("DEFAULT_URL");
        try {
            String projectName = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, EMPTY_STRING);
            if (projectName.length() > 0) {
                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                if (project != null && project.exists() && project.isAccessible()) {
                    File projectFolder = project.getLocation().toFile();
                    WebProject webProject = ProjectManager.getProjectManager().getProject(projectFolder);
                    if (webProject != null) {
                        WebApp webApp = webProject.getWebApp(0);
                        if (webApp != null) {
                            String rootContext = webApp.getProject()
                                    .getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl()));
                            defaultUrl = defaultUrl + "/" + rootContext; 
                        }       
                    }
                }
            }
        } catch (CoreException e) {
            WideDebugger.log(e);
        }
        return defaultUrl;
    }

    /**
     * Falls back to "New_configuration" when the file has no project; generateName then makes the
     * name unique among existing configurations.
     */
    protected void initializeName(IFile file, ILaunchConfigurationWorkingCopy config) {
        String name = "New_configuration";
        IProject project = file.getProject();
        if (project != null) {
            name = project.getName();
        }
        name = getLaunchConfigurationDialog().generateName(name);
        config.rename(name);
    }

	/**
	 * Termination off and the default connector; a stored connector id lets
	 * updateConnectionFromConfig select it later.
	 */
	protected void initializeHardCodedDefaults(
			ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(
				IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, false);
		config.setAttribute(
				IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
				WideDebugModel.getDefaultVmConnector().getIdentifier());
	}

	/**
	 * Checks run in order, and the first failure sets the error message and returns false: project
	 * given, existing and a web project; server chosen; URL parseable when open-URL is on; then
	 * each text-based connector argument.
	 */
	public boolean isValid(ILaunchConfiguration config) {

		setErrorMessage(null);
		setMessage(null);

        // Validate the project
		String name = mProjectText.getText().trim();
		if (name.length() == 0) {
			setErrorMessage(JspLaunchingMessages
					.getString("JspConnectTab.Select_a_valid_project"));
			return false;
		}
		if (name.length() > 0) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject project = workspace.getRoot().getProject(name);
			if (!project.exists()) {
				setErrorMessage(JspLaunchingMessages
						.getString("JspConnectTab.Project_does_not_exist_14")); //$NON-NLS-1$
				return false;
			}
			if (!Util.isWebProject(project)) {
				setErrorMessage(MessageFormat
						.format(
								JspLaunchingMessages
										.getString("JspConnectTab.{0}_not_a_Web_application_project"),
								new String[] { name })); //$NON-NLS-1$
				return false;
			}
		}

		// Validate the server configuration
		name = mServerCombo.getText().trim();
		// An unknown configured server still selects the first entry, so this fails only when no
		// servers are installed.
		if (name.length() == 0) {
			setErrorMessage(JspLaunchingMessages
					.getString("JspConnectTab.Select_a_valid_configuration"));
			return false;
		}
        
        // Validate the URL
        if (mOpenUrlButton.getSelection()) {
            // java.net.URL rejects text with no protocol or an unknown protocol, so a bare host
            // name fails here.
            name = mDefaultUrlText.getText().trim();
            try {
                new URL(name);    
            } catch (MalformedURLException e) {
                setErrorMessage(JspLaunchingMessages
                    .getString("JspConnectTab.Enter_a_valid_URL"));
                return false;                
            }
        }
        
	
		// Validate the connector parameters
		Iterator keys = mFieldEditorMap.keySet().iterator();
		// Only StringFieldEditor instances are checked, which in JFace includes
		// IntegerFieldEditor; boolean and combo arguments are not tested with arg.isValid.
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Connector.Argument arg = (Connector.Argument) mArgumentMap.get(key);
			FieldEditor editor = (FieldEditor) mFieldEditorMap.get(key);
			if (editor instanceof StringFieldEditor) {
				String value = ((StringFieldEditor) editor).getStringValue();
				if (!arg.isValid(value)) {
					setErrorMessage(arg.label()
							+ JspLaunchingMessages
									.getString("JspConnectTab._is_invalid._5"));
					return false;
				}
			}
		}
		return true;
	}

	public String getName() {
		return JspLaunchingMessages.getString("JspConnectTab.Conn&ect_20"); //$NON-NLS-1$
	}

	public Image getImage() {
		return DebugUITools.getImage("IMG_LCL_DISCONNECT");
	}

	/**
	 * Returns the connector last selected in the combo or loaded from the configuration.
	 */
	protected IVMConnector getSelectedConnector() {
		return mConnector;
	}

	// Listen to changes in the field editors
	public void propertyChange(PropertyChangeEvent event) {
		// Any field-editor change re-runs validation and marks the tab dirty through the dialog.
		updateLaunchConfigurationDialog();
	}

	/**
	 * Returns the file open in the active editor, adapted to IFile, or null when there is no
	 * window, page or editor, or when the input is not a file.
	 */
	protected IFile getContext() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				IEditorPart part = page.getActiveEditor();
				if (part != null) {
					IEditorInput input = part.getEditorInput();
					return (IFile) input.getAdapter(IFile.class);
				}
			}
		}
		return null;
	}

	/**
	 * A file outside a web project leaves the project name null, so isValid asks the user to
	 * select a project.
	 */
	protected void initializeWebProject(IFile file,
			ILaunchConfigurationWorkingCopy config) {
		IProject webProject = file.getProject();
		String name = null;
		if (webProject != null && webProject.exists()
				&& Util.isWebProject(webProject)) {
			name = webProject.getName();
		}
		config.setAttribute(
				IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, name);
	}

	/**
	 * The server types must be fetched before the standins, and the standins built before the
	 * combo, since populateServerComboBox reads mServerStandins.
	 */
	protected void initializeServerComboBox() {
		mServerTypes = WideDebugger.getServerInstallTypes();
		mServerStandins = createFakeServerInstalls(mServerTypes);
		populateServerComboBox();
	}
	
	/**
	 * Wraps every install of every type in a standin, in type order, so the tab works on copies
	 * rather than on the registered installs.
	 */
	private List createFakeServerInstalls (ApplicationServerType[] serverTypes) {
		ArrayList servers = new ArrayList();
		for (int i = 0; i < serverTypes.length; i++) {
			ApplicationServerInstall[] serverInstalls = serverTypes[i]
					.getAppServerInstalls();

			for (int j = 0; j < serverInstalls.length; j++) {
				servers.add(new ApplicationServerStandin(serverInstalls[j]));
			}
		}
		return servers;
	}

	protected void populateServerComboBox() {

		// Create a list of server names, sort them, and 
		// then send them through to the server ComboBox.

		int numServers = mServerStandins.size();
		// Collections.sort uses String's case-sensitive order, so for example "Zeta" sorts before
		// "alpha".
		List serverNames = new ArrayList(numServers);

		Iterator iterator = mServerStandins.iterator();
		while (iterator.hasNext()) {
			ApplicationServerStandin standin = (ApplicationServerStandin) iterator
					.next();
			String serverName = standin.getName();
			serverNames.add(serverName);
		}

		Collections.sort(serverNames);
		mServerCombo.setItems((String[]) serverNames
				.toArray(new String[serverNames.size()]));
	}

	/**
	 * The flag is false only while selectServerComboBoxEntry marks a server as unknown, so that
	 * selection does not erase the name it just recorded; during initializeFrom the URL is left
	 * alone.
	 */
	protected void handleServerComboBoxModified() {
		if (mOkToClearUnknownServer) {
			mUnknownServerName = null;
		}
        if (!mInitialize) {
            replaceDefaultUrl();            
        }
        updateLaunchConfigurationDialog();
    }

	/**
	 * The dialog receives this tab as its requestor; a successful add arrives through serverAdded,
	 * so the return code matters only for the early exit.
	 */
	protected void handleJREAddButtonSelected() {
		ApplicationServerDialog dialog = new ApplicationServerDialog(this,
				getShell(), mServerTypes, null);
		dialog.setTitle(JspLaunchingMessages
				.getString("JspConnectTab.AddServer.title"));
		int ret = dialog.open();
		if (ret != Window.OK) {
			return;
		}
	}

	/**
	 * Compares exact names against the standins, which are used here as ApplicationServerInstall
	 * instances.
	 */
	public boolean isDuplicateName(String name) {

		for (int i = 0; i < mServerStandins.size(); i++) {
			ApplicationServerInstall install = (ApplicationServerInstall) mServerStandins
					.get(i);

			if (install.getName().equals(name)) {
				return true;
			}
		}

		return false;
	}
	
	public void serverAdded(ApplicationServerInstall appServer) {
		
		((ApplicationServerStandin)appServer).convertToRealServer();

		// The argument is first converted from a standin into a real server. If no default install
		// exists, the real install is looked up by type id and name and becomes the default. The
		// configuration is saved, with failures logged, and the standin is then listed and
		// selected.
		ApplicationServerInstall defaultInstall = WideDebugger
				.getDefaultServerInstall();

		if (defaultInstall == null) {
			defaultInstall = WideDebugger.findServer(appServer
					.getAppServerType().getId(), appServer.getName());

			WideDebugger.setDefaultServerInstall(defaultInstall);
		}

		try {
			WideDebugger.saveServerConfiguration();

		} catch (CoreException e) {
			WideDebugger.log(e);
		}
		
		mServerStandins.add(appServer);		
		populateServerComboBox();

		selectServerComboBoxEntry(appServer.getName());
	}

	protected void selectServerComboBoxEntry(String serverName) {

		// An unknown or null name is recorded, and the first item is selected with clearing
		// suppressed; the flag is switched back on afterwards so that later user changes clear the
		// record. SWT ignores the select call when the combo is empty.
		String searchName = serverName;

		int index = getServerNameIndex(searchName);

		if (index == -1) {
			mUnknownServerName = serverName;
			mOkToClearUnknownServer = false;

			if (index == -1) {
				index = 0;
			}
		}

		mServerCombo.select(index);
		mOkToClearUnknownServer = true;
	}

	/**
	 * Returns the index of the given name among the server combo items, or -1
	 * if it is not present.
	 */

	protected int getServerNameIndex(String searchName) {

		// Exact, case-sensitive match against the current items; a null name matches nothing and
		// gives -1.
		String[] vmNames = mServerCombo.getItems();

		for (int i = 0; i < vmNames.length; i++) {
			if (vmNames[i].equals(searchName)) {
				return i;
			}
		}
		return -1;
	}
}
