/*
 * Builds a map from absolute source folder paths to web application URIs for a workspace project.
 * It looks the project up by its location folder, and uses only the first web app's folder
 * mappings.
 */
package com.bea.wstudio.debugger;

import com.bea.workshop.wls.core.server.internal.IWebFolderMappingHelper;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class WebFolderMappingHelper implements IWebFolderMappingHelper {

	public Map<String, String> getFolderMapping(IProject project) {
		Map<String, String> ret = new HashMap<String, String>();
		File projectFolder = project.getLocation().toFile();
		WebProject webProject = ProjectManager.getProjectManager().getProject(projectFolder);
		// If the folder is not a known web project, the map is returned empty.
		if (webProject!=null) {
			WebApp webApp = webProject.getWebApp(0);
			WebAppFolderMapper webAppFolderMapper = webApp.getFolderMapper();
			WebAppFolderMapper.MappingInfo[] mappingInfos = webAppFolderMapper.getMappings();
			for (int i=0; i<mappingInfos.length; i++) {
				WebAppFolderMapper.MappingInfo mapInfo = mappingInfos[i];
				String sourcePath = mapInfo.getFolder().getAbsolutePath();
				String rtPath = mapInfo.getWebAppUri();
				// Mappings sharing one absolute folder path collapse into one entry, and the later
				// URI wins.
				ret.put(sourcePath, rtPath);
			}
		}
		return ret;
	}

}
