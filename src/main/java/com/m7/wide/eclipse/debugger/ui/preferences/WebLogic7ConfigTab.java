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

/**
 * Server configuration tab for the WEBLOGIC7 server.
 * 
 * Allows the user to either auto generate the configuration file
 * or select an existing one from the domain directory.
 * 
 */
public class WebLogic7ConfigTab extends AbstractServerConfigurationTab
{
		/**
		 * Context-help id attached to the tab's top composite and also returned by getHelpId.
		 */
		private static final String HELP_ID = "weblogic7_properties_help_id";
		
		/**
		 * Null until createControl runs; every other method assumes these fields are set.
		 */
		private Button	mAutoGenerateButton;
	  private Button  mConfigButton;
	  private Text    mConfigText;
	  private Button  mConfigBrowseButton;
	        		
		@Override
		public void createControl(Composite parent)
		{
	    Font font = parent.getFont();
	    Composite comp = new Composite(parent, SWT.NONE);
			setControl(comp);

			GridData gd = new GridData(GridData.FILL_BOTH);
			comp.setLayoutData(gd);
	    comp.setFont(font);

	    GridLayout topLayout = new GridLayout();
	    comp.setLayout(topLayout);
	    
			// context-sensitive help for this tab item
			SwtUtil.setHelp(comp, HELP_ID);

			Group group = new Group(comp, SWT.NONE);
			group.setText(ServerConfigMessages.getString("WebLogic7ConfigTab.Configuration_file")); //$NON-NLS-1$ 
			group.setLayout(new GridLayout());
	    group.setFont(font);
			gd = new GridData(GridData.FILL_HORIZONTAL);
	    gd.horizontalSpan = 2;
			group.setLayoutData(gd);

			Composite groupComp = new Composite(group, SWT.NONE);
	    GridLayout grouplLayout = new GridLayout();
	    grouplLayout.numColumns = 2;
	    grouplLayout.marginHeight = 0;
	    grouplLayout.marginWidth = 0;
	    groupComp.setLayout(grouplLayout);
	    gd = new GridData(GridData.FILL_HORIZONTAL);
	    groupComp.setLayoutData(gd);
	    groupComp.setFont(font);
	    
	    createVerticalSpacer(groupComp, 1); // Spacer

	    mAutoGenerateButton = new Button(groupComp, SWT.RADIO);
	    mAutoGenerateButton.setText(ServerConfigMessages.getString("WebLogic7ConfigTab.&Auto_generate")); //$NON-NLS-1$
	    mAutoGenerateButton.setFont(font);
	    gd = new GridData();
	    gd.horizontalSpan = 2;
	    mAutoGenerateButton.setLayoutData(gd);
	    // Auto-generate locks the path field and select button but keeps their text, and asks the
	    // dialog to re-validate.
	    mAutoGenerateButton.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent evt) {         
	            mConfigText.setEditable(false);
	            mConfigBrowseButton.setEnabled(false);
	            updateServerConfigurationDialog();
	        }
	    });
        
	    createVerticalSpacer(groupComp, 1); // Spacer
	    
	    mConfigButton = new Button(groupComp, SWT.RADIO);
	    mConfigButton.setText(ServerConfigMessages.getString("WebLogic7ConfigTab.&Existing_file")); //$NON-NLS-1$
	    mConfigButton.setFont(font);
	    gd = new GridData();
	    gd.horizontalSpan = 2;
	    mConfigButton.setLayoutData(gd);
	    // Existing-file mode unlocks the path controls and re-validates, so validateStatus now
	    // checks the path.
	    mConfigButton.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent evt) {         
	            mConfigText.setEditable(true);
	            mConfigBrowseButton.setEnabled(true);
	            updateServerConfigurationDialog();
	        }
	    });
	    
	    Composite configComp = new Composite(groupComp, SWT.NONE);
	    GridLayout configLayout = new GridLayout();
	    configLayout.numColumns = 2;
	    configLayout.marginHeight = 0;
	    configLayout.marginWidth = 0;
	    configComp.setLayout(configLayout);
	    gd = new GridData(GridData.FILL_HORIZONTAL);
	    configComp.setLayoutData(gd);
	    configComp.setFont(font);
	    
	    // SWT fires this listener for typed edits and for setText calls, including the one made
	    // after a list selection.
	    mConfigText = new Text(configComp, SWT.SINGLE | SWT.BORDER);
	    gd = new GridData(GridData.FILL_HORIZONTAL);
	    mConfigText.setLayoutData(gd);
	    mConfigText.setFont(font);
	    mConfigText.addModifyListener(new ModifyListener() {
	        @Override
	        public void modifyText(ModifyEvent evt) {         
	            updateServerConfigurationDialog();
	        }
	    });
	    
	    // This button opens the domain file list described by chooseConfigFile, not a file system
	    // browser.
	    mConfigBrowseButton = createPushButton(configComp, 
	            ServerConfigMessages.getString("WebLogic7ConfigTab.ConfigFileSelect"), null);
	    mConfigBrowseButton.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent evt) {
	            handleConfigBrowseButtonSelected();
	        }
	    });

	    SwtUtil.createMultiLineLabel(ServerConfigMessages.getString("WebLogic7ConfigTab.Configuration_help"), //$NON-NLS-1$
	        font, groupComp, configComp, configLayout);
	    
	    createVerticalSpacer(configComp, 2); // spacer
	    createVerticalSpacer(configComp, 2); // spacer
		}
		
		protected void handleConfigBrowseButtonSelected()
		{
			// The result is a bare file name taken from the domain directory listing, not a full
			// path, and it replaces the field text as is.
			String selectedFile = chooseConfigFile();
            
    		if (selectedFile != null) 
                mConfigText.setText(selectedFile);										
		}
		
        @Override
        public void setDefaults(ApplicationServerInstall serverInstall)
        {
            // no defaults to set
        }

        /**
         * Returns a filename that can be used for a new weblogic configuration file.
         * If the currently specified configuration file exists, a number is added to
         * the end of its name, counting up until a file that does not exist is found.
         * If there is no current value for the property, an empty string is returned.
         */
        private String generateConfigFileName(ServerConfiguration serverConfig)
        {
            // With no "CONFIG" property the result is an empty string.
            String configText = (String)serverConfig.getProperty("CONFIG"); //$NON-NLS-1$
            if (configText != null) {
                //Generate a filename from this
                File path;
                String name;
                int number = 1;
                // If the stored path is not an existing regular file, for example a missing file
                // or a directory, its path is returned unchanged.
                File config = new File(configText);
                if (config.isFile()) {
                    //Go through and find a non-existent config file to use...
                    path = config.getParentFile();
                    assert(path != null);
                    name = config.getName();
                    // Only the last ".xml" is cut, and a name without it keeps its full text, so
                    // "cfg.txt" produces candidates like "cfg.txt1.xml".
                    int i = name.lastIndexOf(".xml"); //$NON-NLS-1$
                    if (i != -1) {
                        name = name.substring(0, i);
                    }
                    config = new File(path, name + number + ".xml"); //$NON-NLS-1$
                    // Counts up to the first free number. For example, if "/d/config.xml" and
                    // "/d/config1.xml" both exist, "/d/config2.xml" is returned.
                    while (config.isFile()) {
                        number++;
                        config = new File(path, name + number + ".xml"); //$NON-NLS-1$
                    }
                }
                return config.getPath();
            } else {
                return ""; //$NON-NLS-1$
            }            
        }

    	@Override
        public void initializeFrom(ApplicationServerInstall serverInstall)
    	{
    	    ServerConfiguration config = serverInstall.getServerConfiguration();
    		// The path is loaded first, then the radio state. The radio step raises no selection
    		// events, because SWT setSelection does not send them.
    		updateWeblogicConfig(config);
    		updateAutoGenerateConfig(config);
    	}

        /* 
         * Display the configuration file path
         */
        protected void updateWeblogicConfig(ServerConfiguration config)
        {
            // A missing "CONFIG" property is shown as an empty field rather than passing null to
            // setText.
            String installText = (String) config.getProperty("CONFIG"); //$NON-NLS-1$
            if (installText == null) {
                installText = ""; //$NON-NLS-1$
            }
            
            mConfigText.setText(installText);
        }

        /* 
         * Display whether the configuration file is auto generated
         */
        protected void updateAutoGenerateConfig(ServerConfiguration config)
        {
            //Note that the default value will only be returned if the Configuration Property 
            //'AUTO_CONFIG' is not yet set.            
            boolean useDefaults = (Boolean) config.getProperty("AUTO_CONFIG", Boolean.TRUE); //$NON-NLS-1$
            // When "AUTO_CONFIG" is unset, the TRUE default selects auto-generate. The lock state
            // that the radio listeners would apply is set here because setSelection fires no
            // events.
            mAutoGenerateButton.setSelection(useDefaults);
            mConfigButton.setSelection(!useDefaults);
            mConfigText.setEditable(!useDefaults);
            mConfigBrowseButton.setEnabled(!useDefaults);
        }
	
	@Override
    public void performApply(ApplicationServerInstall serverInstall) 
	{
	    ServerConfiguration config = serverInstall.getServerConfiguration();
        // The field text is saved even in auto-generate mode, and the radio state is stored as an
        // autoboxed Boolean for the cast in updateAutoGenerateConfig.
        config.setProperty("CONFIG", mConfigText.getText()); //$NON-NLS-1$
        config.setProperty("AUTO_CONFIG", mAutoGenerateButton.getSelection()); //$NON-NLS-1$
	}
	
    @Override
    public String getName()
    {
    	 // The tab supplies an empty name.
    	 return ""; //$NON-NLS-1$
    }
  
    @Override
    public IStatus validateStatus(ApplicationServerInstall serverInstall) 
    {
        // In auto-generate mode the new StatusInfo is returned without calling the Validator.
        StatusInfo status = new StatusInfo();
        
        if (!mAutoGenerateButton.getSelection()) {
            //User is entering their own weblogic config file - validate it
            ServerConfiguration config = serverInstall.getServerConfiguration();
            Validator validator = config.getValidator();
            // The trimmed field text, often a bare name from the domain list, is judged by the
            // Validator under the "CONFIG" key.
            String name = mConfigText.getText().trim();
            status.setValid(validator.isValidDetails("CONFIG", name)); //$NON-NLS-1$
        }
        return status;            
    }
       
    /**
     * Lists the files in the selected domain
     * directory that end in .xml.  Presents
     * them in a list, allowing one to be selected.
     */
    protected String chooseConfigFile() {
        // The empty array is the fallback, so the dialog opens with no entries when the domain
        // property is null, does not name a directory, or cannot be listed.
        String[] files = new String[0];
        // The domain comes from the install currently selected in the enclosing dialog, not from
        // an install passed in by a caller.
        ServerConfiguration config = getConfigurationDialog().getSelectedServerInstall().getServerConfiguration();
        String domain = (String)config.getProperty("DOMAIN_DIRECTORY"); //$NON-NLS-1$
        if (domain != null) {
            File domainDir = new File(domain);
            if (domainDir.isDirectory()) {
                // The match is case-sensitive, so a name such as "CONFIG.XML" is not listed;
                // File.list returns names only, without the directory part.
                files = domainDir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".xml"); //$NON-NLS-1$
                    }
                });
                if (files == null) {
                    files = new String[0];
                }
            }
        }
        
        // The plain LabelProvider shows each element's toString, which here is the file name
        // itself.
        ILabelProvider labelProvider = new LabelProvider();
        
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
        dialog.setTitle(ServerConfigMessages.getString("WebLogic7ConfigTab.Config_selection")); //$NON-NLS-1$
        dialog.setMessage(ServerConfigMessages.getString("WebLogic7ConfigTab.Choose_a_config_file")); //$NON-NLS-1$
        dialog.setElements(files);
        // "config.xml" is preselected when it appears in the list.
        String defaultConfig = "config.xml"; //$NON-NLS-1$
        dialog.setInitialSelections(new Object[]{defaultConfig});

        // Cancel returns null, which the caller treats as no change to the field.
        if (dialog.open() == Window.OK) {
            return (String) dialog.getFirstResult();
        }
        return null;
    }
    
    /**
     * Gives the same id that createControl attaches as context help.
     */
    public String getHelpId() {
            return HELP_ID;
    }
       
}
