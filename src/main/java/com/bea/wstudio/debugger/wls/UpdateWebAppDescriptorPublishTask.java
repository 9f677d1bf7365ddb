/*
 * Removes servlets with debugger name prefixes from web.xml and turns on JSP debugging in
 * weblogic.xml when modules are published to a WebLogic server. getTasks gives the publish
 * framework two operations. Each operation visits root modules: it handles a web module directly
 * and, for an EAR, each referenced project of type "jst.web". The web.xml operation edits the
 * workspace descriptor through the WTP edit model, refreshes it and copies it into the deployment,
 * except when the server deploys web modules in a split-source EAR. The weblogic.xml operation
 * edits a generated copy under the deployment path or under the project's build/weboutput folder,
 * setting debug, keep-generated, working directory and context root.
 */
package com.bea.wstudio.debugger.wls;

import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.descriptors.JspDescriptorElement;
import com.bea.workshop.wls.core.facets.WlsWebFacet;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.WeblogicServerBehaviour;
import com.bea.workshop.wls.core.server.internal.util.FacetUtil;
import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;
import com.bea.workshop.wls.core.server.model.WeblogicPublishOperation;
import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.bea.wstudio.debugger.wls.resources.ResourceKeys;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.j2ee.web.componentcore.util.WebArtifactEdit;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.eclipse.jst.server.core.PublishUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.DeletedModule;
import org.eclipse.wst.server.core.internal.ModuleFile;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.PublishTaskDelegate;

public class UpdateWebAppDescriptorPublishTask extends PublishTaskDelegate {
	/**
	 * Shared zero-length result, returned whenever no operations apply, so callers get an empty
	 * array rather than null.
	 */
	private static final PublishOperation[] EMPTY_OP_TASK = {};
	public static final String FILENAME_WEBLOGICXML = "weblogic.xml";
	public static final String FILENAME_META_INF = "META-INF";
	public static final String FILENAME_WEB_INF = "WEB-INF";

	@Override
	public PublishOperation[] getTasks(IServer server, List modules) {
		// Non-WebLogic servers yield no adapter here, and then no operations are contributed.
		IWeblogicServer ws = (IWeblogicServer) server.loadAdapter(IWeblogicServer.class, null);
		if (ws == null) {
			return EMPTY_OP_TASK;
		}

		if (modules == null || modules.isEmpty()) {
			return EMPTY_OP_TASK;
		}

		// A fresh pair of operations is built on each call. Both are bound to the given server and
		// run in the framework's order by their getOrder values, 12 and 13.
		return new PublishOperation[] { new UpdateWebXmlOperation(server), new UpdateWeblogicXmlOperation(server) };
	}

	private class UpdateWebXmlOperation extends WeblogicPublishOperation {

		public UpdateWebXmlOperation(IServer server) {
			super(DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "updateWebXmlName"),
					DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "updateWebXmlDescription"),
					server);
		}

		@Override
		public int getOrder() {
			return 12;
		}

		@Override
		protected void processRootModule(IWeblogicModule mod, IProgressMonitor monitor) throws CoreException {
			// Modules whose kind is 3 and deleted modules are left alone, since neither has a
			// descriptor worth rewriting.
			if (mod.getKind() == 3)
				return;

			IModule module = mod.getModule();
			if (module instanceof DeletedModule)
				return;

			if (FacetUtil.hasWebFacet(module)) {
				cleanUpWebXml(module, monitor);
			}

			// This check is independent of the web-facet check above. For an EAR, only referenced
			// components whose project type is "jst.web" are cleaned; other references such as EJB
			// projects are skipped.
			if (FacetUtil.hasEarFacet(module)) {
				IFacetedProject facetProject = ProjectFacetsManager.create(module.getProject());
				IProject project = facetProject.getProject();
				IVirtualComponent earComp = ComponentCore.createComponent(project);
				IVirtualReference[] refs = earComp.getReferences();
				for (int i = 0; i < refs.length; i++) {
					IVirtualComponent c = refs[i].getReferencedComponent();
					IProject p = c.getProject();
					String projectType = J2EEProjectUtilities.getJ2EEProjectType(p);
					if ("jst.web".equals(projectType)) {
						cleanUpWebXml(p, monitor);
					}
				}
			}
		}

		/**
		 * Applies the edit to the workspace web.xml first. Only when servlets were actually
		 * removed does it refresh the file and push that single file into the deployed module.
		 */
		private void cleanUpWebXml(IModule module, IProgressMonitor monitor) {
			IProject project = module.getProject();
			boolean isModified = cleanUpWebXml(project, monitor);
			if (isModified) {
				IVirtualComponent webComp = ComponentCore.createComponent(project);
				IContainer fodler = webComp.getRootFolder().getUnderlyingFolder();
				IFolder f = fodler.getFolder(new Path(FILENAME_WEB_INF));
				IFile webXml = f.getFile("web.xml");
				try {
					// The edit model wrote the file outside the resource tree, so it is refreshed
					// before ModuleFile reads it. Otherwise the workspace may see stale content.
					webXml.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
					WeblogicServerBehaviour behavior = (WeblogicServerBehaviour) _server.loadAdapter(
							WeblogicServerBehaviour.class, monitor);
					if (behavior != null) {
						// In split-source EAR deployment nothing is copied here. The refreshed
						// workspace file is the only update.
						if (behavior.isDeployWebModuleInSplitSrcEAR()) {
							return;
						}
						IModuleResource[] resources = new IModuleResource[1];
						// The relative path WEB-INF puts the copy at
						// deploymentPath/WEB-INF/web.xml. For example, a deployment path /d/app
						// yields /d/app/WEB-INF/web.xml.
						resources[0] = new ModuleFile(webXml, webXml.getName(), new Path(FILENAME_WEB_INF));
						IPath path = behavior.getDeploymentPath(module);
						PublishUtil.publishFull(resources, path, monitor);
					}
				} catch (CoreException e) {
					// Failures are printed and otherwise swallowed, so publishing continues with
					// the next step.
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns true only when at least one servlet was removed, and in that case the edit was
		 * saved. It returns false when nothing matched, when the edit model cannot be opened for
		 * write (after logging a warning) or when an exception occurs.
		 */
		private boolean cleanUpWebXml(IProject project, IProgressMonitor monitor) {
			IVirtualComponent webComp = ComponentCore.createComponent(project);
			WebArtifactEdit webEdit = WebArtifactEdit.getWebArtifactEditForWrite(webComp);

			if (webEdit != null) {
				try {
					final WebApp webApp = webEdit.getWebApp();
					System.out.println();
					boolean isModified = removeDebugServlet(webApp);
					if (isModified) {
						webEdit.saveIfNecessary(monitor);
					}
					return isModified;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The write edit model is released in every path, including the early return
					// inside the try.
					webEdit.dispose();
				}
			} else {
				CorePlugin.getLevelLog().logInfo(
						CorePlugin.createWarnStatus("Error open web.xml in project " + webComp.getName()));
			}
			return false;
		}

		/**
		 * Mutates the WebApp model on the UI thread via syncExec, which blocks until done. The
		 * one-element array lets the anonymous Runnable report back, because it cannot assign a
		 * local variable.
		 */
		private boolean removeDebugServlet(final WebApp webApp) {
			final boolean[] result = new boolean[1];
			result[0] = false;
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					List names = webApp.getServletNames();
					for (int i = 0; i < names.size(); i++) {
						String name = (String) names.get(i);
						// Matches names such as "wstudio-debugger-jsp" by prefix. The servlet and
						// its mapping are both removed so that no mapping is left pointing at a
						// missing servlet.
						if (name.startsWith("nitrox-debugger-")
								|| name.startsWith("wstudio-debugger-")) {
							Servlet servlet = webApp.getServletNamed(name);
							if (servlet != null) {
								ServletMapping mapping = webApp.getServletMapping(servlet);
								webApp.getServletMappings().remove(mapping);
								webApp.getServlets().remove(servlet);
								result[0] = true;
							}
						}
					}
				}
			});
			return result[0];
		}

	}

	private class UpdateWeblogicXmlOperation extends WeblogicPublishOperation {
		/**
		 * Declared in this class; the constructor passes its argument to super, and the methods
		 * use _server.
		 */
		IServer server;

		public UpdateWeblogicXmlOperation(IServer server) {
			super(DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "updateWeblogicXmlName"),
					DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
							"updateWeblogicXmlDescription"), server);
		}

		@Override
		public int getOrder() {
			// Ordered just after the web.xml operation's 12.
			return 13;
		}

		@Override
		protected void processRootModule(IWeblogicModule mod, IProgressMonitor monitor) throws CoreException {
			if (mod.getKind() == 3)
				return;

			IModule module = mod.getModule();
			if (module instanceof DeletedModule)
				return;

			// Web modules go through updateStandAloneWebApp, which chooses between the deployed
			// copy and the build output. Web projects referenced by an EAR always get the
			// build/weboutput copy.
			if (FacetUtil.hasWebFacet(module)) {
				updateStandAloneWebApp(module, monitor);
			}

			if (FacetUtil.hasEarFacet(module)) {
				IFacetedProject facetProject = ProjectFacetsManager.create(module.getProject());
				IProject project = facetProject.getProject();
				IVirtualComponent earComp = ComponentCore.createComponent(project);
				IVirtualReference[] refs = earComp.getReferences();
				for (int i = 0; i < refs.length; i++) {
					IVirtualComponent c = refs[i].getReferencedComponent();
					IProject p = c.getProject();
					String projectType = J2EEProjectUtilities.getJ2EEProjectType(p);
					if ("jst.web".equals(projectType)) {
						updateJspDescriptor(p, monitor);
					}
				}
			}
		}

		private void updateStandAloneWebApp(IModule module, IProgressMonitor monitor) throws CoreException {
			IProject project = module.getProject();
			WeblogicServerBehaviour behavior = (WeblogicServerBehaviour) _server.loadAdapter(
					WeblogicServerBehaviour.class, monitor);
			// Split-source EAR deployment reads the descriptor from the project's build output.
			// Otherwise it is taken from the module's own deployment path, as
			// deployPath/WEB-INF/weblogic.xml.
			if (behavior != null && behavior.isDeployWebModuleInSplitSrcEAR()) {
				updateJspDescriptor(module.getProject(), monitor);
			} else {
				IFacetedProject facetProject = ProjectFacetsManager.create(project);
				getWlsWebFacetVersion(facetProject);
				IPath deployPath = getDeploymentPath(module);
				File weboutputFolder = deployPath.toFile();
				File weblogicXmlCopy = new File(new File(weboutputFolder, FILENAME_WEB_INF), "weblogic.xml");
				IWebLogicWebDescriptor desc = DescriptorFactory.getExternalWebDescriptor(weblogicXmlCopy,
						DescriptorFactory.Version.VERSION_9_2);
				updateWeblogicWebAppDescriptor(desc, facetProject, monitor);
			}
		}

		private void updateJspDescriptor(IProject project, IProgressMonitor monitor) throws CoreException {
			IFacetedProject facetProject = ProjectFacetsManager.create(project);
			getWlsWebFacetVersion(facetProject);

			// TODO: hardcoded path.
			IPath genWebRoot = project.getLocation().append("build/weboutput");
			File weboutputFolder = new File(genWebRoot.toOSString());
			File weblogicXmlCopy = new File(new File(weboutputFolder, FILENAME_WEB_INF), "weblogic.xml");
			IWebLogicWebDescriptor desc = DescriptorFactory.getExternalWebDescriptor(weblogicXmlCopy,
					DescriptorFactory.Version.VERSION_9_2);
			updateWeblogicWebAppDescriptor(desc, facetProject, monitor);
		}

		/**
		 * Does nothing when the descriptor is null, and disposes it in every other path.
		 * needUpdate accumulates every change, so the file is saved only if the JSP settings or
		 * the context root differ.
		 */
		private void updateWeblogicWebAppDescriptor(IWebLogicWebDescriptor appEdit, IFacetedProject facetProject,
				IProgressMonitor monitor) throws CoreException {
			if (appEdit != null) {
				try {
					JspDescriptorElement descriptor = appEdit.getJspDescriptor();
					boolean needUpdate = false;
					if (descriptor == null) {
						// A missing jsp-descriptor gets a new element, which is then filled in by
						// the checks below.
						descriptor = new JspDescriptorElement();
					}
					if (!descriptor.isDebug()) {
						descriptor.setDebug(true);
						needUpdate = true;
					}
					if (!descriptor.isKeepGenerated()) {
						descriptor.setKeepGenerated(true);
						needUpdate = true;
					}

					IPath path = ((Server) _server).getTempDirectory();
					WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour) _server.loadAdapter(
							WeblogicServerBehaviour.class, monitor);
					ServerInfo serverInfo = weblogicServer.getServerInfo();
					// The working directory is <server temp dir>/<domain name>/work/<project
					// name>, compared as an absolute path string, so each project gets its own
					// folder under the domain.
					IPath dirPath = path.append(serverInfo.getDomainName()).append("work")
							.append(facetProject.getProject().getName());
					File workingDir = dirPath.toFile();
					if (descriptor.getWorkingDir() == null
							|| !descriptor.getWorkingDir().equals(workingDir.getAbsolutePath())) {
						needUpdate = true;
						descriptor.setWorkingDir(workingDir.getAbsolutePath());
					}

					if (needUpdate) {
						// Written back before the context-root check. That check can set
						// needUpdate again, but it does not touch the JSP element.
						appEdit.setJspDescriptor(descriptor);
					}

					String contextRoot = appEdit.getContextRoot();
					String projContextRoot = J2EEProjectUtilities.getServerContextRoot(facetProject.getProject());
					// A single leading slash is dropped unless the root is just "/". For example,
					// "/shop" becomes "shop", while "/" stays "/". The stripped value is then
					// compared with weblogic.xml's value.
					if (projContextRoot.length() > 1 && projContextRoot.charAt(0) == '/') {
						projContextRoot = projContextRoot.substring(1);
					}
					if (!projContextRoot.equals(contextRoot)) {
						needUpdate = true;
						appEdit.setContextRoot(projContextRoot);
					}

					if (needUpdate) {
						appEdit.saveIfNecessary(monitor);

						// Move weblogic.xml under WEB-INF folder.
						IProject project = facetProject.getProject();
						Map<String, String> folderMap = ServerLaunchUtils.getFolderMapping(project);
						if (ServerLaunchUtils.isSingleRootMapping(folderMap)) {
							// Web project maps to whole project, there is no
							// chance to wrong place for weblogic.xml
						} else {
							// If the project's /WEB-INF mapping does not resolve to a path ending
							// in WEB-INF, the saved file is relocated next to the mapped location.
							URL url = ServerLaunchUtils.resolveUri(folderMap, "/" + FILENAME_WEB_INF);
							if (url != null && !url.getPath().endsWith(FILENAME_WEB_INF)) {
								IPath path1 = new Path(url.getPath()).removeFirstSegments(1);
								// The first URL segment is dropped and the rest becomes a
								// workspace path. For example, "/a/b/c" gives "/b/c/weblogic.xml".
								IPath path2 = new Path("/").append(path1).append("/" + FILENAME_WEBLOGICXML);
								IFile file = appEdit.getWorkspaceFile();
								IFile file2 = ResourcesPlugin.getWorkspace().getRoot().getFile(path2);
								// An existing target is deleted first so that the forced move can
								// place the file there.
								if (file2.exists()) {
									file2.delete(true, new NullProgressMonitor());
								}
								file.move(path2, true, new NullProgressMonitor());
								IFolder folder = (IFolder) file.getParent();
								// After the move, the folder that held the original file is
								// removed along with everything left in it.
								folder.delete(true, new NullProgressMonitor());
							}
						}
					}
				} catch (Exception e) {
					// Errors are printed and swallowed, so one bad descriptor does not stop the
					// publish.
					e.printStackTrace();
				} finally {
					appEdit.dispose();
				}
			}
		}

		/**
		 * Returns WlsWebFacet.VERSION_9_2 if the project has that exact facet version, compared by
		 * reference, and otherwise VERSION_10_0.
		 */
		private IProjectFacetVersion getWlsWebFacetVersion(IFacetedProject facetProject) {
			IProjectFacetVersion facetVersion = WlsWebFacet.VERSION_10_0;
			for (Iterator itr = facetProject.getProjectFacets().iterator(); itr.hasNext();) {
				IProjectFacetVersion fv = (IProjectFacetVersion) itr.next();
				if (WlsWebFacet.VERSION_9_2 == fv) {
					facetVersion = WlsWebFacet.VERSION_9_2;
				}
			}

			return facetVersion;
		}
	}
}
