package com.bea.wstudio.debugger;

import com.m7.wide.eclipse.debugger.core.Helper;

import org.eclipse.jface.dialogs.MessageDialog;

/*
 * Server Configuration Constants intended for use in GenericServerConfiguration
 */
public class GenericServerConfig {
	
	public static final String RUN_FROM_WORKSPACE = "runFromWorkspace";

	/**
	 * Flag to indicate whether user want to configure the classpath manually
	 * for remote debugging whithout plug-in finding it for user.
	 */
	public static final String MANUAL_CONFIGURATION = "manualConfiguration";
	
	/**
	 * Name of parameters' file which included classpath, soucre paths, context
	 * root and server property user provided. This file is used by remote server
	 * for debugging use.
	 */
	public static final String MANUAL_CONFIGURATION_FILE = "manualConfigurationFile";
	
	public static final Object CONTEXT_ROOT = "context.root";
	
	public static final String ID_WIDE_SOCKET_ATTACH_VM_CONNECTOR = "wideSocketAttachConnector";
	public static final String ID_WIDE_SOCKET_LAUNCH_VM_CONNECTOR = "wideSocketLaunchConnector";
	public static final String ATTR_STOP = "stop-server";
	public static final String ATTR_ATTACH_DEBUG = "attachDebug";
	
	public static final String ATTR_HAS_WEB_MODULE = "hasWebModule";
	
	public static final String WEB_PROJECT = "web.project";
	
	/**
	 * Tell the user that web folder mappings are not supported by this server type.
	 */
	public static void warnWebFolderMapping() {
		// syncExec runs the dialog on the UI thread and blocks the calling thread until the user
		// closes it, so this can be called from a non-UI thread.
		Helper.getDisplay().syncExec(new Runnable() {
			public void run() {				
				String WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED = "Project with web folder mappings is not supported by this server type.\nPlease deploy the web project to BEA Weblogic Server 9.x or higher."; 
				String WORKSHOP_STUDIO = "Workshop Studio"; 
				// Single "OK" button with default index 0. The index returned by open() is
				// ignored, so closing the window has the same effect as pressing OK.
				MessageDialog messageDialog = new MessageDialog(
								Helper.getShell(), 
								WORKSHOP_STUDIO, 
								null, 
								WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED, 
								MessageDialog.INFORMATION, 
								new String[] {"OK"}, 
								0);
				messageDialog.open();
			}
		});
	}
	
	
	/**
	 * Warn user when they choose non-exploded deployment with web folder mappings
	 */
	public static void warnWebFolderMappingWarDeployment() {
		// Same pattern as warnWebFolderMapping: the caller is blocked until the information dialog
		// is dismissed.
		Helper.getDisplay().syncExec(new Runnable() {
			public void run() {
				String WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED = 
					"Project with web folder mappings is not supported in WAR deployment.\nPlease check 'Run module directly from workspace' in Server Overview."; 
				String WORKSHOP_STUDIO = "Workshop Studio"; 
				MessageDialog messageDialog = new MessageDialog(
						Helper.getShell(), 
						WORKSHOP_STUDIO, 
						null, 
						WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED, 
						MessageDialog.INFORMATION, 
						new String[] {"OK"}, 
						0);
				messageDialog.open();
			}
		});
	}	

}
