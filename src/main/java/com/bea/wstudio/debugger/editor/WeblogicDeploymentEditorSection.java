/*
 * Supplies WebLogic-specific paths and dialogs to the shared deployment editor section, branching
 * on the server type id for WebLogic 9 and 8.1. Every path is built from the "domainDirectory"
 * property: config.xml and the autodeploy folder for 9, and either config.xml or a manually chosen
 * XML file plus the applications folder for 8.1. For WebLogic 9 the manual config controls are
 * disabled both after the section is created and after manual config is selected. The browse
 * dialog runs only for 8.1 and lists the XML files that sit directly in the domain directory. Any
 * other type id gets empty paths and fails validation.
 */
package com.bea.wstudio.debugger.editor;

import com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigMessages;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;

public class WeblogicDeploymentEditorSection extends ServerDeploymentEditorSection
{

	/**
	 * Example with domainDirectory /d: type 9 gives /d/config/config.xml, 8.1 in auto mode gives
	 * /d/config.xml, and 8.1 in manual mode with "my.xml" gives /d/my.xml if that file exists,
	 * else "".
	 */
	protected String getServerConfigFilepath()
    {
		String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		
        if (serverTypeId.equals("com.bea.wstudio.weblogic.9"))
        {
            ret = getProperty("domainDirectory") + "/config/config.xml";
        }
        else if (serverTypeId.equals("com.bea.wstudio.weblogic.81"))
        {
        	// The manual branch applies only when the auto-deployment checkbox exists and is
        	// unchecked; if the control is missing, the default config.xml path is used.
        	if (this.autoDeployment != null && !this.autoDeployment.getSelection())
        	{
	        	String strDomainDir = getProperty("domainDirectory");
	        	String strCfgName = this.manualConfigFile.getText();
	        	String strCfgFullPath = strDomainDir + "/" + strCfgName;
	        	File file = new File(strCfgFullPath);
	        	// A manual file that does not exist yields an empty string rather than a path.
	        	if (file.exists())
	        		return strCfgFullPath;
	        	return "";
        	}
            ret = getProperty("domainDirectory") + "/config.xml";
        }        
		
        return ret;
	}

    /**
     * Example with domainDirectory /d: type 9 gives /d/autodeploy, 8.1 gives /d/applications, and
     * any other type gives "".
     */
    protected String getServerAutoDeployFolder()
    {
    	String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		
        if (serverTypeId.equals("com.bea.wstudio.weblogic.9"))
        {
            ret = getProperty("domainDirectory") + "/autodeploy";
        }
        else if (serverTypeId.equals("com.bea.wstudio.weblogic.81"))
        {
            ret = getProperty("domainDirectory") + "/applications";
        }
        
        return ret;
	}
    
    /**
     * strCfgName is resolved against the domainDirectory entry of the passed map; for example,
     * "config.xml" with /d is valid only when /d/config.xml exists, and other server types always
     * return false.
     */
    protected boolean validateConfigFileName(String strCfgName, Map serverProperties)
    {
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
        if (serverTypeId.equals("com.bea.wstudio.weblogic.9") || serverTypeId.equals("com.bea.wstudio.weblogic.81"))
        {
        	String strDomainDir = (String) serverProperties.get("domainDirectory");
        	String strCfgFullPath = strDomainDir + "/" + strCfgName;
        	File file = new File(strCfgFullPath);
        	if (file.exists())
        		return true;
        }
        
        return false;
    }

    /**
     * The controls are disabled after the superclass builds the section, so that state overrides
     * whatever the superclass set.
     */
    public void createSection(Composite parent)
    {
    	super.createSection(parent);
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		
        // Manual config selection is disabled for WebLogic 9
        if (serverTypeId.equals("com.bea.wstudio.weblogic.9"))
        {
        	manualConfigFile.setEnabled(false);
        	manualConfigSelect.setEnabled(false);
        }
    }
    
    protected void handleManualConfigSelected()
    {
    	// The disabling runs after the superclass handler, so for WebLogic 9 the manual controls
    	// end up disabled.
    	super.handleManualConfigSelected();
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		
        // Manual config selection is disabled for WebLogic 9
        if (serverTypeId.equals("com.bea.wstudio.weblogic.9"))
        {
        	manualConfigFile.setEnabled(false);
        	manualConfigSelect.setEnabled(false);
        }
    }
    
    protected void handleConfigBrowseButtonSelected()
    {
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
        // Returns without showing a dialog for every type other than 8.1, including WebLogic 9.
        if (!serverTypeId.equals("com.bea.wstudio.weblogic.81"))
        	return;
        
		String[] files = new String[0];
		Map serverProperties = genericServer.getServerInstanceProperties();
		File domainDir = null;
		
		domainDir = new File((String) serverProperties.get("domainDirectory"));
		if (domainDir.isDirectory()) {
			// Only names ending in ".xml" directly inside the directory are listed; File.list
			// returns null on an I/O error, so that case becomes an empty list.
			files = domainDir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}
			});
			if (files == null)
				files = new String[0];
		}
		
		ILabelProvider labelProvider = new LabelProvider();

		ElementListSelectionDialog dialog =  new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setTitle(ServerConfigMessages.getString("WebLogic81ConfigTab.Config_selection")); 
		dialog.setMessage(ServerConfigMessages.getString("WebLogic81ConfigTab.Choose_a_config_file")); 
		dialog.setElements(files); 
		// config.xml is the default selection
		String defaultConfig = "config.xml";

		// config.xml is pre-selected when it is among the listed files.
		dialog.setInitialSelections(new Object[] {defaultConfig});
		

		if  (dialog.open() ==  Window.OK)  {
			// Only the first selected entry is written to the field, as a bare file name that is
			// later resolved against domainDirectory.
			String strCfgName = (String) dialog.getFirstResult();
			if (strCfgName != null)
				manualConfigFile.setText(strCfgName);
		}    	
    }
}
