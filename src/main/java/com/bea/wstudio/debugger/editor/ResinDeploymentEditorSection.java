/*
 * Adapts the deployment editor section to Resin, where the configuration is a single file path.
 * Switching to manual configuration prefills manualConfigFile with <root>/conf/resin.conf, the
 * browse handler replaces it with any file the user picks, and validateConfigFileName accepts it
 * only if that path exists. Only the type id "com.bea.wstudio.resin.3" gets an auto-deploy folder,
 * and the inherited config-file link is hidden.
 */
package com.bea.wstudio.debugger.editor;

import com.m7.wide.eclipse.debugger.ui.preferences.Eclipse3ServerConfigMessages;

import java.io.File;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;

/**
 * Resin Server 启动编辑器
 * 
 */
public class ResinDeploymentEditorSection extends
		ServerDeploymentEditorSection {

	protected void createLinkToServerConfigFiel(Composite composite) {
		super.createLinkToServerConfigFiel(composite);
		
		linkCfgFile.setVisible(false);
		labelCfgFileHyperlink.setVisible(false);
	}
	
	protected String getServerAutoDeployFolder() {
		String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();

		// An exact match, so other ids, even other Resin versions, return an empty string.
		if (serverTypeId.equals("com.bea.wstudio.resin.3")) {
			ret = getProperty("serverRootDirectory")
					+ "/webapps";
		}
		return ret;
	}

	protected void handleManualConfigSelected() {
		// The parent handler runs first, then the default path overwrites the text, so each switch
		// to manual resets any earlier entry.
		super.handleManualConfigSelected();
		Map serverRuntimeProperties = getServerProperties();
		String serverCfgDefault = (String) serverRuntimeProperties
				.get("serverRootDirectory") + "/conf/resin.conf";
		manualConfigFile.setText(serverCfgDefault);
	}

	protected boolean validateConfigFileName(String strCfgName,
			Map serverProperties) {
		if (new File(strCfgName).exists())
			return true;
		else
			return false;
	}

	protected void handleConfigBrowseButtonSelected() {
		Map serverRuntimeProperties = getServerProperties();

		// SWT.SINGLE allows one file; open() returns its path, or null on cancel.
		FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
		dialog.setText(Eclipse3ServerConfigMessages
				.getString("Resin3ConfigTab.Select_a_config_file"));

		// "*.conf" comes first, so the dialog starts filtered to .conf files; "*.*" still lets any
		// file be chosen.
		dialog.setFilterExtensions(new String[] { "*.conf", "*.*" });
		String serverCfgDir = (String) serverRuntimeProperties
				.get("serverRootDirectory")
				+ "/conf";
		if (!serverCfgDir.trim().equals("")) {
			File path = new File(serverCfgDir);

			// The start folder is set only when <root>/conf exists; otherwise the dialog chooses
			// its own.
			if (path.exists()) {
				dialog.setFilterPath(serverCfgDir);
			}
		}

		String selectedFile = dialog.open();
		// On cancel the current text is left unchanged.
		if (selectedFile != null) {
			manualConfigFile.setText(selectedFile);
		}
	}
}
