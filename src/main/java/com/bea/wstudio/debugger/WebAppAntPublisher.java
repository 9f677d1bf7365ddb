package com.bea.wstudio.debugger;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.core.internal.publishers.AntPublisher;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;

/*  
 * Description: we override the methods in AntPublisher and check whether the property "runFromWorkspace" is set to "true"
 * Then, if "true", we do nothing in the publish method and just return null
 * Otherwise, we call the "publish" method of the superclass
 * The same will apply to the unpublish method
 */

public class WebAppAntPublisher extends
		AntPublisher {
	
	/**
	 * When the server property "runFromWorkspace" is "true", nothing is published and null is
	 * returned. unpublish follows the same rule.
	 */
	@Override
	public IStatus[] publish( IModuleArtifact[] resource,
			IProgressMonitor monitor) {
		GenericServer server = getServer();
		String runFromWorkspace = (String) server.getServerInstanceProperties()
				.get("runFromWorkspace");
		if( runFromWorkspace!=null && runFromWorkspace.equals("true") )
			return null;
		
		Map properties = getServer().getServerInstanceProperties();		
		// The context root is only computed when it is absent from the server instance properties,
		// so a stored value is kept. An EAR uses its first web project and also records that
		// project's name as "web.project". An EAR without a web project, or any other project
		// type, leaves it unset.
		if (properties.get(GenericServerConfig.CONTEXT_ROOT) == null) {
			IModule[] projModule = getModule();
			if ( projModule.length >= 1) {
				IProject project = projModule[0].getProject();
				String projectType = J2EEProjectUtilities.getJ2EEProjectType(project);
				String contextRoot = "";
        		if ("jst.ear".equals(projectType)) {
        			IProject webProject = GenericServerBehaviourBase.findFirstWebProjectInEar(project);
        			if (webProject != null) {
        				contextRoot = J2EEProjectUtilities.getServerContextRoot(webProject);
        				properties.put(GenericServerConfig.CONTEXT_ROOT, contextRoot);
        				properties.put("web.project", webProject.getName());
        			}
				} else if ("jst.web".equals(projectType)) {
					contextRoot = J2EEProjectUtilities.getServerContextRoot(project);
					properties.put(GenericServerConfig.CONTEXT_ROOT, contextRoot);
				}
			}
		}
		return super.publish( resource, monitor );
	}

	@Override
	public IStatus[] unpublish(IProgressMonitor monitor) {
		GenericServer server = getServer();
		String runFromWorkspace = (String) server.getServerInstanceProperties()
				.get("runFromWorkspace");
		if( runFromWorkspace!=null && runFromWorkspace.equals("true") )
			return null;
		else
			return super.unpublish( monitor );
	}
}
