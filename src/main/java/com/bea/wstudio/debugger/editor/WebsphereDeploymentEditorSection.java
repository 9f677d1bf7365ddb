/*
 * Supplies WebSphere-specific paths for the shared deployment editor section, for the server type
 * ids of WebSphere 6 and 5. In automatic mode the config root comes from properties: "wasProfile"
 * plus /config for 6, or "configRoot" for 5. In manual mode the root is the directory typed or
 * browsed into the manual config field. From that root, serverindex.xml is located under
 * cells/<wasCell>/nodes/<wasNode>, and the applications folder under cells/<wasCell>. Selecting
 * manual mode pre-fills the field with the derived root, and the browse dialog opens there when
 * that directory exists.
 */
package com.bea.wstudio.debugger.editor;

import com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigMessages;

import java.io.File;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;

public class WebsphereDeploymentEditorSection extends ServerDeploymentEditorSection
{

	/**
	 * Before the auto-deployment checkbox exists the automatic path is used. Example in manual
	 * mode with field /r, cell c and node n: /r/cells/c/nodes/n/serverindex.xml.
	 */
	protected String getServerConfigFilepath()
    {
		if (this.autoDeployment == null)
			return getAutoDeployConfigFilePath();
		
		String ret = "";
		if (this.autoDeployment != null && autoDeployment.getSelection())
		{
			ret = getAutoDeployConfigFilePath();
		}
		else
		{
			String configFodler = this.manualConfigFile.getText();
			ret = configFodler + "/cells/" + getProperty("wasCell") +
					"/nodes/" + getProperty("wasNode") + "/serverindex.xml";
		}
		
        return ret;
	}

    /**
     * Example for WebSphere 6 with wasProfile /p, cell c and node n:
     * /p/config/cells/c/nodes/n/serverindex.xml; an unknown type returns null, not an empty
     * string.
     */
    private String getAutoDeployConfigFilePath()
    {
		String ret = null;
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		
		if (serverTypeId.equals("com.bea.wstudio.websphere.6"))
		{
			ret = getProperty("wasProfile") + "/config/cells/" + getProperty("wasCell") +
			"/nodes/" + getProperty("wasNode") + "/serverindex.xml";
		}
		else if (serverTypeId.equals("com.bea.wstudio.websphere.5"))
		{
			ret = getProperty("configRoot") + "/cells/" + getProperty("wasCell") +
				"/nodes/" + getProperty("wasNode") + "/serverindex.xml";
		}
		
		return ret;
	}

	/**
	 * Needs the auto-deployment checkbox to exist. Example with cell c: auto mode on type 6 with
	 * wasProfile /p gives /p/config/cells/c/applications, and manual mode with field /r gives
	 * /r/cells/c/applications for either type.
	 */
	protected String getServerAutoDeployFolder()
    {
    	String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		
    	if (this.autoDeployment.getSelection())
    	{
			if (serverTypeId.equals("com.bea.wstudio.websphere.6"))
			{
				ret = getProperty("wasProfile") + "/config/cells/" + getProperty("wasCell") + "/applications";
			}
			else if (serverTypeId.equals("com.bea.wstudio.websphere.5"))
			{
				ret = getProperty("configRoot") + "/cells/" + getProperty("wasCell") + "/applications";
			}
		}
    	else
    	{
    		String configFodler = this.manualConfigFile.getText();
			if (serverTypeId.equals("com.bea.wstudio.websphere.6"))
			{
				ret = configFodler + "/cells/" + getProperty("wasCell") + "/applications";
			}
			else if (serverTypeId.equals("com.bea.wstudio.websphere.5"))
			{
				ret = configFodler + "/cells/" + getProperty("wasCell") + "/applications";
			}
    	}
        return ret;
	}

    protected boolean validateConfigFileName(String strCfgName, Map serverProperties)
    {
    	// Unlike the WebLogic section, the name is checked as a path on its own, not joined to a
    	// directory.
    	File file = new File(strCfgName);
    	if (file.exists())
    		return true;
    	return false;
    }

    protected void handleManualConfigSelected()
    {
    	super.handleManualConfigSelected();
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		String val = "";
		if (serverTypeId.equals("com.bea.wstudio.websphere.6"))
		{
			val = getProperty("wasProfile") + "/config";
			
		}
		else if (serverTypeId.equals("com.bea.wstudio.websphere.5"))
		{
			val = getProperty("configRoot");
		}
		
		// Overwrites any earlier manual text with the derived config root; an unknown type leaves
		// the field empty.
		this.manualConfigFile.setText(val); 
    }

    protected void handleConfigBrowseButtonSelected()
    {
        DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SINGLE);
        dialog.setText(ServerConfigMessages.getString("WebSphere5Tab.Select_a_config_directory")); 
        String configRoot = getConfigRoot();
        // If the root is blank or does not exist, the dialog keeps its default starting directory.
        if (!configRoot.trim().equals(""))
        {
        	File path = new File(configRoot);
        	if (path.exists())
        		dialog.setFilterPath(configRoot);
        }

        String selectedFile = dialog.open();
        // A cancelled dialog returns null and leaves the field unchanged.
        if (selectedFile != null)
            manualConfigFile.setText(selectedFile);
    }
    
	/**
	 * Uses the same root derivation as handleManualConfigSelected: wasProfile plus /config for 6,
	 * configRoot for 5, and an empty string otherwise.
	 */
	private String getConfigRoot()
	{
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();
		String ret = "";

		if (serverTypeId.equals("com.bea.wstudio.websphere.6"))
		{
			ret = getProperty("wasProfile") + "/config";
		}
		else if (serverTypeId.equals("com.bea.wstudio.websphere.5"))
		{
			ret = getProperty("configRoot");
		}
		return ret;
    
    }
}
