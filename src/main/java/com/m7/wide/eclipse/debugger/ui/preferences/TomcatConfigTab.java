/*
 * Builds a preferences tab offering two radio choices, auto-generating the Tomcat configuration
 * file or using an existing one, plus a path field and a browse button that are unlocked only for
 * the existing-file choice. initializeFrom copies the "AUTO_CONFIG" and "CONFIG" properties of the
 * install's ServerConfiguration into the widgets, and performApply writes the widget state back to
 * the same keys. validateStatus checks the path with the configuration's Validator only when
 * auto-generate is off. Radio selections and text edits call updateServerConfigurationDialog so
 * the enclosing dialog re-validates. createControl must run before any other method, because they
 * all use the widget fields it assigns.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Server configuration tab for the Tomcat server.
 * 
 * Allows the user to either auto generate the Tomcat configuration file
 * or select an existing one.
 * 
 */
public class TomcatConfigTab extends AbstractServerConfigurationTab
{		
		/**
		 * Context-help id, attached to the tab's top composite and also returned by getHelpId.
		 */
		private static final String HELP_ID = "tomcat_properties_help_id";
		
		/**
		 * The widget fields stay null until createControl runs; the two radio buttons together
		 * mirror the boolean "AUTO_CONFIG" property.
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
			group.setText(ServerConfigMessages.getString("TomcatConfigTab.Configuration_file")); //$NON-NLS-1$ 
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
      mAutoGenerateButton.setText(ServerConfigMessages.getString("TomcatConfigTab.&Auto_generate")); //$NON-NLS-1$
      mAutoGenerateButton.setFont(font);
      gd = new GridData();
      gd.horizontalSpan = 2;
      mAutoGenerateButton.setLayoutData(gd);
      // Choosing auto-generate only locks the path controls; the typed path is kept and is still
      // saved to "CONFIG" by performApply.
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
      mConfigButton.setText(ServerConfigMessages.getString("TomcatConfigTab.&Existing_file")); //$NON-NLS-1$
      mConfigButton.setFont(font);
      gd = new GridData();
      gd.horizontalSpan = 2;
      mConfigButton.setLayoutData(gd);
      // Choosing an existing file unlocks the path controls; both radio handlers notify the dialog
      // so validateStatus reruns under the new mode.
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
      
      // SWT sends a modify event for typed edits and for programmatic setText, so a value set by
      // browsing or by initializeFrom also triggers re-validation.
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

      	    
	    mConfigBrowseButton = createPushButton(configComp, 
					ServerConfigMessages.getString("TomcatConfigTab.ConfigFileBrowse"), null);
	    mConfigBrowseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                handleConfigBrowseButtonSelected();
            }
        });
	    
 
	    SwtUtil.createMultiLineLabel(ServerConfigMessages.getString("TomcatConfigTab.Configuration_help"), //$NON-NLS-1$
	        font, groupComp, configComp, configLayout);
	    
	    createVerticalSpacer(configComp, 2); // spacer
	    createVerticalSpacer(configComp, 2); // spacer

		}
		/*
		* Show a dialog that lets the user select a configuration
		*/
		protected void handleConfigBrowseButtonSelected()
		{
			// The file dialog first filters to XML files, with an all-files filter as the fallback
			// choice.
			FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
			dialog.setText(ServerConfigMessages.getString("TomcatConfigTab.Select_a_config_file")); //$NON-NLS-1$
           dialog.setFilterExtensions(new String[] { "*.xml", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The current field value becomes the dialog's filter path only when it is not blank
            // and names something that exists on disk; otherwise the dialog keeps its own starting
            // location.
            String currentWorkingDir = mConfigText.getText();
            if (!currentWorkingDir.trim().equals("")) //$NON-NLS-1$
            {
                File path = new File(currentWorkingDir);
                if (path.exists()) {
                    dialog.setFilterPath(currentWorkingDir);
                }
            }
            
			// open returns null when the user cancels, leaving the field unchanged.
			String selectedFile = dialog.open();
			if (selectedFile != null)
				mConfigText.setText(selectedFile);	
								
		}
		
        @Override
        public void setDefaults(ApplicationServerInstall serverInstall)
        {
            // no defaults to set
        }

        /* 
		 * Display the configuration file path
		 */
		protected void updateConfigFile(ServerConfiguration serverConfig)
		{
			// A missing "CONFIG" property is shown as an empty field, so setText never receives
			// null.
			String configPath = (String) serverConfig.getProperty("CONFIG"); //$NON-NLS-1$
			if (configPath == null)
			    configPath = ""; //$NON-NLS-1$
			mConfigText.setText(configPath);
		}
		
        /* 
         * Display whether the configuration file is auto generated
         */
        protected void updateAutoGenerate(ServerConfiguration serverConfig)
        {
            //Note that the default value will only be returned if the Configuration Property 
            //'AUTO_CONFIG' is not yet set.            
            boolean useDefaults = (Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.TRUE); //$NON-NLS-1$
            // When "AUTO_CONFIG" is unset the TRUE default selects auto-generate. SWT setSelection
            // sends no selection events, so the editable and enabled states the listeners would
            // set are applied here directly.
            mAutoGenerateButton.setSelection(useDefaults);
            mConfigButton.setSelection(!useDefaults);
            mConfigText.setEditable(!useDefaults);
            mConfigBrowseButton.setEnabled(!useDefaults);
        }
		
		@Override
		public void initializeFrom(ApplicationServerInstall serverInstall)
		{
		    // Radio state is loaded before the path, so the modify event raised by
		    // updateConfigFile validates against the already loaded mode.
		    ServerConfiguration config = serverInstall.getServerConfiguration();
			updateAutoGenerate(config);
			updateConfigFile(config);
			
		}
			
		@Override
		public void performApply(ApplicationServerInstall serverInstall) 
		{
		    ServerConfiguration config = serverInstall.getServerConfiguration();
			// The path is stored even when auto-generate is chosen. "AUTO_CONFIG" is stored as an
			// autoboxed Boolean, matching the Boolean cast in updateAutoGenerate.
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
            // When auto-generate is selected, the status is returned without any validation call.
            StatusInfo status = new StatusInfo();
            
            if (!mAutoGenerateButton.getSelection()) {
                //User is entering their own tomcat config file - validate it
                ServerConfiguration config = serverInstall.getServerConfiguration();
                Validator validator = config.getValidator();
                // The path is trimmed before validation, so surrounding spaces are ignored; the
                // Validator judges it under the "CONFIG" key.
                String name = mConfigText.getText().trim();
                status.setValid(validator.isValidDetails("CONFIG", name)); //$NON-NLS-1$
            }
            return status;            
        }
        
        /**
         * Gives the same id that createControl attaches as context help.
         */
        public String getHelpId() {
                return HELP_ID;
        }
   
}
