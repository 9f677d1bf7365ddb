/*
 * A preferences tab that lets the user either auto-generate the server configuration file or pick
 * an existing XML file, kept in the server configuration's CONFIG and AUTO_CONFIG properties.
 * initializeFrom copies those properties into the radio buttons and path field, and performApply
 * writes them back. validateStatus checks the path only when the existing-file option is selected.
 * Radio selections and text edits call updateServerConfigurationDialog so the surrounding dialog
 * can refresh. createControl must run before the other methods, since they use the widget fields
 * it assigns.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class WebLogic81ConfigTab extends AbstractServerConfigurationTab
{

    /**
     * One value serves both as the help context set on the tab's composite and as the result of
     * getHelpId.
     */
    private static final String HELP_ID = "weblogic81_properties_help_id";

	public void createControl(Composite parent) {
		Font font = parent.getFont();
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);

		GridData gd = new GridData(GridData.FILL_BOTH);
		comp.setLayoutData(gd);
		comp.setFont(font);

		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);
		SwtUtil.setHelp(comp, HELP_ID);

		Group group = new Group(comp, SWT.NONE);
		group.setText(ServerConfigMessages.getString("WebLogic81ConfigTab.Configuration_file"));
		group.setLayout(new GridLayout());
		group.setFont(font);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		group.setLayoutData(gd);

		Composite groupComp = new Composite(group, SWT.NONE);
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;
		groupLayout.marginHeight = 0;
		groupLayout.marginWidth = 0;
		groupComp.setLayout(groupLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);

		groupComp.setLayoutData(gd);
		groupComp.setFont(font);

		createVerticalSpacer(groupComp, 1);

		// Both radio buttons share the parent groupComp, so SWT keeps them mutually exclusive, and
		// selecting one deselects the other.
		mAutoGenerateButton = new Button(groupComp, SWT.RADIO);
		mAutoGenerateButton.setText(ServerConfigMessages.getString("WebLogic81ConfigTab.&Auto_generate"));
		mAutoGenerateButton.setFont(font);
		gd = new GridData();
		gd.horizontalSpan = 2;
		mAutoGenerateButton.setLayoutData(gd);
		mAutoGenerateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// The field is made read-only rather than cleared, so the previous path stays
				// visible and is still saved by performApply.
				mConfigText.setEditable(false);
				mConfigBrowseButton.setEnabled(false);
				updateServerConfigurationDialog();
			}
		});

		createVerticalSpacer(groupComp, 1);

		mConfigButton = new Button(groupComp, SWT.RADIO);
		mConfigButton.setText(ServerConfigMessages.getString("WebLogic81ConfigTab.&Existing_file"));
		mConfigButton.setFont(font);
		gd = new GridData();
		gd.horizontalSpan = 2;
		mConfigButton.setLayoutData(gd);
		mConfigButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				mConfigText.setEditable(true);
				mConfigBrowseButton.setEnabled(true);
				updateServerConfigurationDialog();
			}
		});

		// Nested two-column composite that puts the path field and its browse button on one row.
		Composite configComp = new Composite(groupComp, SWT.NONE);
		GridLayout configLayout = new GridLayout();
		configLayout.numColumns = 2;
		configLayout.marginHeight = 0;
		configLayout.marginWidth = 0;
		configComp.setLayout(configLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);

		configComp.setLayoutData(gd);
		configComp.setFont(font);

		mConfigText = new Text(configComp, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mConfigText.setLayoutData(gd);
		mConfigText.setFont(font);
		// SWT fires this listener for programmatic setText calls too, so initializeFrom and a
		// browse selection also trigger a dialog refresh.
		mConfigText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
				
		mConfigBrowseButton = createPushButton(configComp, ServerConfigMessages.getString("WebLogic81ConfigTab.ConfigFileSelect"), null); //$NON-NLS-1$
		mConfigBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleConfigBrowseButtonSelected();
			}
		});
		
		SwtUtil.createMultiLineLabel(ServerConfigMessages.getString("WebLogic81ConfigTab.Configuration_help"), font, groupComp, configComp, configLayout);

		createVerticalSpacer(configComp, 2);
		
		createVerticalSpacer(configComp, 2);
	}
	
	/**
	 * A null result means the selection dialog was cancelled, and the field keeps its current
	 * text.
	 */
	protected void handleConfigBrowseButtonSelected() {
		String selectedFile = chooseConfigFile();
		if(selectedFile != null) {
		    mConfigText.setText(selectedFile);
		}
	}
	
	public void setDefaults(ApplicationServerInstall serverInstall)
    {
	}

    /**
     * Returns a path next to the configured file that does not exist yet,
     * numbering the file name until a free one is found.
     */
    private String generateConfigFileName(ServerConfiguration serverConfig) {
        // A missing CONFIG property yields an empty string. A CONFIG path that is not an existing
        // file is returned unchanged.
        String configText = (String) serverConfig.getProperty("CONFIG");
        if (configText != null) {
            File config = new File(configText);
            if (config.isFile()) {
                int number = 1;
                File path = config.getParentFile();
                assert(path != null);
                String name = config.getName();
                // Only the last ".xml" and everything after it are cut, so "a.xml.bak" becomes
                // "a".
                int extensionIndex = name.lastIndexOf(".xml");
                if (extensionIndex != -1) {
                    name = name.substring(0, extensionIndex);
                }
                
                // Numbering starts at 1 and goes up until no file exists. If "/d/config.xml" and
                // "/d/config1.xml" exist, the result is "/d/config2.xml".
                config = new File(path, name + number + ".xml");
                while (config.isFile()) {
                    number++;
                    config = new File(path, name + number + ".xml");
                }
            }
            return config.getPath();
        }
        return "";
    }
	
	/**
	 * The path is filled in before the radio state, so the editable flag set afterwards applies to
	 * the loaded text.
	 */
	public void initializeFrom(ApplicationServerInstall serverInstall) {
		ServerConfiguration config = serverInstall.getServerConfiguration();
		updateWeblogicConfig(config);
		updateAutoGenerateConfig(config);
	}

	protected void updateWeblogicConfig(ServerConfiguration config) {
	    String installText = (String) config.getProperty("CONFIG");
	    if(installText == null) {
	        installText = "";
	    }
		mConfigText.setText(installText);
	}

	protected void updateAutoGenerateConfig(ServerConfiguration config) {
	    // When AUTO_CONFIG is absent the tab defaults to auto-generation. A stored value must be a
	    // Boolean, or the cast fails.
	    boolean useDefaults = ((Boolean) config.getProperty("AUTO_CONFIG", Boolean.TRUE)).booleanValue();
	    mAutoGenerateButton.setSelection(useDefaults);
	    mConfigButton.setSelection(!useDefaults);
	    // Repeats the state that the radio listeners set, because setSelection does not fire their
	    // selection events.
	    mConfigText.setEditable(!useDefaults);
	    mConfigBrowseButton.setEnabled(!useDefaults);
	}

	public void performApply(ApplicationServerInstall serverInstall) {		
		ServerConfiguration config = serverInstall.getServerConfiguration();		
		// The path is stored even when auto-generation is selected, so switching back to an
		// existing file restores it.
		config.setProperty("CONFIG", mConfigText.getText());
		config.setProperty("AUTO_CONFIG", mAutoGenerateButton.getSelection());
	}

	public String getName() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Validates the configuration file path unless it is auto-generated.
	 */
    @Override
    public IStatus validateStatus(ApplicationServerInstall serverInstall)
    {
        StatusInfo status = new StatusInfo();
        // With auto-generation selected, the fresh StatusInfo is returned without any check of the
        // path.
        if(!mAutoGenerateButton.getSelection()) {
	        ServerConfiguration config = serverInstall.getServerConfiguration();
	        Validator validator = config.getValidator();
	        // The path is trimmed only for validation, and performApply stores the untrimmed text.
	        String name = mConfigText.getText().trim();
	        status.setValid(validator.isValidDetails("CONFIG", name));
        }
        return status;
    }
    
    protected String chooseConfigFile()
    {
        // Starts empty so the dialog still opens, showing an empty list, when DOMAIN_DIRECTORY is
        // unset or is not a directory.
        String[] files = new String[0];
        ServerConfiguration config = getConfigurationDialog().getSelectedServerInstall().getServerConfiguration();
        String domain = (String)config.getProperty("DOMAIN_DIRECTORY");
        if(domain != null) {
            File domainDir = new File(domain);
            if(domainDir.isDirectory()) {
		        files = domainDir.list(new FilenameFilter() {
		            public boolean accept(File dir, String name) {
		                return name.endsWith(".xml");
		            }
		        });
                // File.list returns null on an I/O error, and that case is turned back into an
                // empty list.
                if(files == null) {
                    files = new String[0];
                }
            }
        }
	    ILabelProvider labelProvider = new LabelProvider();
	    ElementListSelectionDialog dialog = new ElementListSelectionDialog(
	            getShell(), labelProvider);
	    dialog.setTitle(ServerConfigMessages.getString("WebLogic81ConfigTab.Config_selection"));
        dialog.setMessage(ServerConfigMessages.getString("WebLogic81ConfigTab.Choose_a_config_file"));
	    dialog.setElements(files);
        // Entries are bare file names from the domain directory, so "config.xml" is preselected
        // only if that name is among them.
        String defaultConfig = "config.xml";
        dialog.setInitialSelections(new Object[] { defaultConfig });
	    if (dialog.open() == Window.OK) {
	        // The result is a file name relative to the domain directory, not a full path, and it
	        // is placed in the field as is.
	        return (String)dialog.getFirstResult();
	    }
	    return null;
    }
    
    /**
     * These widgets are created in createControl, and the listeners, initializers and performApply
     * all depend on them being set.
     */
    private Button mAutoGenerateButton;
	private Button mConfigButton;
    private Text mConfigText;
	private Button mConfigBrowseButton;

	
    public String getHelpId()
    {
        return HELP_ID;
    }
}
