/*
 * Supplies the JBoss paths and configuration picker for the deployment editor section it extends.
 * Two server type ids count as JBoss. For them, the config file path and the auto-deploy folder
 * are built from the serverRootDirectory property plus a configuration name. That name comes from
 * the serverConfig property, falling back to "default", unless autoDeployment is unselected, in
 * which case the text in manualConfigFile is used instead. The browse handler lists directories
 * under <root>/server and writes the chosen name into manualConfigFile, which the path builders
 * and validateConfigFileName then read.
 */
package com.bea.wstudio.debugger.editor;

import com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigMessages;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;

/**
 * JBoss Server 启动编辑器
 * 
 */
public class JBossDeploymentEditorSection extends ServerDeploymentEditorSection {

	/**
	 * 获得配置文件路径
	 * 
	 * @return
	 */
	protected String getServerConfigFilepath() {
		// Any type id other than the two JBoss ids yields an empty string, not null.
		String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();

		// for JBoss Application server
		if (serverTypeId.equals("com.bea.wstudio.jboss.4") ||
		/* 验证JBoss 3.2版本 */
		serverTypeId.equals("com.bea.wstudio.jboss.32")) {
			// Both JBoss ids share one layout, so both resolve to
			// <root>/server/<config>/deploy/nitrox-application-service.xml.
			ret = getJBossDeployFileName();

		}
		return ret;
	}

	/**
	 * Validate manual server config file name
	 */
	protected boolean validateConfigFileName(String strCfgName,
			Map serverProperties) {

		// The name is treated as a configuration directory under <root>/server, so root /opt/jboss
		// and name "all" checks /opt/jboss/server/all; exists() is also true for a plain file of
		// that name, and a missing root makes File resolve "server" against the working directory.
		Map serverRuntimeProperties = getServerProperties();
		File serverDir = new File((String) serverRuntimeProperties
				.get("serverRootDirectory"), "server");

		File dirCfg = new File(serverDir, strCfgName);

		if (dirCfg.exists())
			return true;
		else
			return false;
	}

	protected String getServerAutoDeployFolder() {
		String ret = "";
		IServer server = genericServer.getServer();
		IServerType serverType = server.getServerType();
		String serverTypeId = serverType.getId();

		// Both versions map to the same folder; any other type id gets an empty string.
		if (serverTypeId.equals("com.bea.wstudio.jboss.4")) {
			ret = getJBossDeployFolder();
		} else if (serverTypeId.equals("com.bea.wstudio.jboss.32")) {
			ret = getJBossDeployFolder();
		}
		return ret;
	}

	/**
	 * 处理配置文件选择事件
	 */
	protected void handleConfigBrowseButtonSelected() {
		// Starts empty so the dialog still opens, with no entries, when <root>/server is not a
		// directory.
		File[] files = new File[0];
		Map serverRuntimeProperties = getServerProperties();
		File serverDir = new File((String) serverRuntimeProperties
				.get("serverRootDirectory"), "server");
		if (serverDir.isDirectory()) {

			// Each subdirectory is a candidate configuration; "minimal" is never offered.
			files = serverDir.listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					return pathname.isDirectory()
							&& !pathname.getName().equals("minimal");
				}

			});

			// listFiles returns null on an I/O error, and the empty array keeps files.length below
			// from throwing.
			if (files == null)
				files = new File[0];
		}

		ILabelProvider labelProvider = new LabelProvider();
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				getShell(), labelProvider);
		dialog.setTitle(ServerConfigMessages
				.getString("JBoss32ConfigTab.Config_selection"));
		dialog.setMessage(ServerConfigMessages
				.getString("JBoss32ConfigTab.Choose_a_configuration"));//$NON-NLS-1$

		int n = files.length;
		String[] selection = new String[n];
		for (int i = 0; i < n; i++) {
			selection[i] = files[i].getName();
		}
		dialog.setElements(selection);

		// Preselects "default", which only matches if a directory of that name was listed.
		String defaultConfig="default";//$NON-NLS-1$
		dialog.setInitialSelections(new Object[] { defaultConfig });

		if (dialog.open() == Window.OK) {
			String configName = (String) dialog.getFirstResult();

			// Only the bare name is stored, because getJBossDeployFileName and
			// validateConfigFileName rebuild the full path from it.
			if (configName != null) {
				manualConfigFile.setText(configName);
			}
		}
	}

	/**
	 * 获得JBoss部署文件名称
	 * 
	 * @return
	 */
	private String getJBossDeployFileName() {
		Map map = getServerProperties();
		String key = "serverRootDirectory";
		String installRoot = (String) map.get(key);

		key = "serverConfig";
		// With no serverConfig property the "default" configuration is assumed, e.g. root
		// /opt/jboss gives /opt/jboss/server/default/deploy/nitrox-application-service.xml.
		String serverConfigName = (map.get(key) == null) ? "default"
				: (String) map.get(key);
		/* 如果选择's手动Configuration文件类型,则使用手动类型的名称 */
		if (autoDeployment != null && autoDeployment.getSelection() == false) {
			// A null autoDeployment skips this override so the property value stands; when it is
			// unselected the typed name wins even if it is empty.
			serverConfigName = manualConfigFile.getText();
		}

		// Joined with forward slashes; a missing root is concatenated as the text "null".
		String deployFileName = installRoot + "/server/"
				+ serverConfigName + "/deploy/nitrox-application-service.xml";

		return deployFileName;
	}

	/**
	 * Builds the same path as getJBossDeployFileName but stops at the deploy directory;
	 * autoDeployment is read without a null check, so this must only run once that control exists.
	 */
	private String getJBossDeployFolder() {
		Map map = getServerProperties();
		String key = "serverRootDirectory";
		String installRoot = (String) map.get(key);

		key = "serverConfig";
		String serverConfigName = (map.get(key) == null) ? "default"
				: (String) map.get(key);
		/* 如果选择's手动Configuration文件类型,则使用手动类型的名称 */
		if (autoDeployment.getSelection() == false) {
			serverConfigName = manualConfigFile.getText();
		}

		String deployFolder = installRoot
				+ "/server/"
				+ serverConfigName + "/deploy";

		return deployFolder;
	}
}
