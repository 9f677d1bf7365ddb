/*
 * Adapts the deployment editor section to Jetty, where the configuration is one XML file given by
 * full path. Any server type id containing "com.bea.wstudio.jetty." gets a config file path and a
 * <root>/webapps deploy folder; other types get empty strings. The config file is
 * <root>/etc/jetty.xml unless autoDeployment is unselected, in which case manualConfigFile holds a
 * path filled by the browse handler from the XML files in <root>/etc and checked for existence by
 * validateConfigFileName. The inherited config-file hyperlink is built and then hidden.
 */
package com.bea.wstudio.debugger.editor;

import com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigMessages;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;

/**
 * Jetty Server 启动编辑器
 * 
 */

public class JettyDeploymentEditorSection extends
		ServerDeploymentEditorSection {

	protected void createLinkToServerConfigFiel(Composite composite) {
		// Builds the inherited link controls first, then hides both, since Jetty shows no
		// config-file hyperlink.
		super.createLinkToServerConfigFiel(composite);
		
		linkCfgFile.setVisible(false);
		labelCfgFileHyperlink.setVisible(false);
	}
	
	protected String getServerConfigFilepath() {
		String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();

		/* 获得Jetty配置file */
		if (serverTypeId.indexOf("com.bea.wstudio.jetty.") >= 0) {
			ret = getJettyConfigFileName();
		}
		return ret;
	}

	protected boolean validateConfigFileName(String strCfgName,
			Map serverProperties) {
		
		// Here the name is a full path, as stored by the browse handler, so it is checked
		// directly; a relative name resolves against the working directory.
		if (new File(strCfgName).exists())
			return true;
		else
			return false;
	}

	protected String getServerAutoDeployFolder() {
		String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();

		if (serverTypeId.indexOf("com.bea.wstudio.jetty.") >= 0) {
			ret = getJettyDeployFolder();
		} 
		return ret;
	}

	/**
	 * 处理配置文件选择事件
	 */
	protected void handleConfigBrowseButtonSelected() {
		File[] files = new File[0];
		Map serverRuntimeProperties = getServerProperties();
		File serverDir = new File((String) serverRuntimeProperties
				.get("serverRootDirectory"), "etc");
		if (serverDir.isDirectory()) {

			// Keeps non-directories whose name contains ".xml" after the first character:
			// "jetty.xml" (index 5) passes, ".xml" (index 0) does not, and "a.xml.bak" also
			// passes.
			files = serverDir.listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					return !pathname.isDirectory()
							&& pathname.getName().indexOf(".xml") > 0;
				}

			});

			if (files == null)
				files = new File[0];
		}

		ILabelProvider labelProvider = new LabelProvider();
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				getShell(), labelProvider);
		dialog.setTitle(ServerConfigMessages
				.getString("JettyConfigTab.Select_a_config_file"));
		dialog.setMessage(ServerConfigMessages
				.getString("JettyConfigTab.Select_a_config_file"));//$NON-NLS-1$

		int n = files.length;
		String[] selection = new String[n];
		for (int i = 0; i < n; i++) {
			selection[i] = files[i].getName();
		}
		dialog.setElements(selection);

		String defaultConfig="default";//$NON-NLS-1$
		dialog.setInitialSelections(new Object[] { defaultConfig });

		if (dialog.open() == Window.OK) {
			String configName = (String) dialog.getFirstResult();

			if (configName != null) {
				// Stores the absolute path under <root>/etc, the full-path form that
				// validateConfigFileName and getJettyConfigFileName expect.
				manualConfigFile.setText(new File(serverDir,configName).getAbsolutePath());
			}
		}
	}

	/**
	 * 获得Jetty配置file名
	 * 
	 * @return
	 */
	private String getJettyConfigFileName() {
		String serverConfigName = null;

		Map map = getServerProperties();
		String key = "serverRootDirectory";
		String installRoot = (String) map.get(key);

		// A null autoDeployment falls through to the default <root>/etc/jetty.xml.
		if (autoDeployment != null && autoDeployment.getSelection() == false) {
			serverConfigName = manualConfigFile.getText();			
		} else {
			serverConfigName = installRoot + "/etc/jetty.xml";
		}

		return serverConfigName;
	}

	private String getJettyDeployFolder() {
		Map map = getServerProperties();
		String key = "serverRootDirectory";
		String installRoot = (String) map.get(key);

		// No configuration name is involved; root /opt/jetty gives /opt/jetty/webapps.
		String deployFolder = installRoot + "/webapps";

		return deployFolder;
	}
}
