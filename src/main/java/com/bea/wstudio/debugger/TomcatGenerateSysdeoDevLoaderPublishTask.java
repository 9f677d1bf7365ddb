/*
 * Builds one publish operation for each web module that the Tomcat configuration knows and that is
 * not being removed. Each operation is extended so that, after its own work, useDevLoaderContext
 * rewrites server.xml. That rewrite parses the module's META-INF/devloader_context.xml and
 * server.xml with the JDK DOM parser, swaps the DevLoader Loader in the module's Context for the
 * Loaders the module file lists, and saves server.xml and tells the Tomcat server only when the
 * serialized text changes. Failures in the rewrite are traced, not thrown, so the publish goes on.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.tomcat.TomcatConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jst.server.tomcat.core.internal.TomcatConfiguration;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.jst.server.tomcat.core.internal.WebModule;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Trace;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.PublishTaskDelegate;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hands a {@link TomcatGenerateSysdeoDevLoaderTask} to the publish of a Tomcat server for each web
 * module of the server's configuration that is published and not being removed. Once the task has
 * written its files, the Loader of the module's META-INF/devloader_context.xml goes into the
 * module's Context in the server's server.xml, which the publish then copies to the server.
 */
public class TomcatGenerateSysdeoDevLoaderPublishTask extends PublishTaskDelegate {

    /**
     * Only Loader elements with this class name are removed from a Context; other Loaders are
     * kept.
     */
    private static final String DEVLOADER = "org.apache.catalina.loader.DevLoader";

    /**
     * @param server the server being published
     * @param kind the publish kind
     * @param modules the module paths (IModule[]) being published
     * @param kindList the change kind (Integer) of each module path
     */
    public PublishOperation[] getTasks(IServer server, int kind, List modules, List kindList) {
        List tasks = new ArrayList();
        // Without a Tomcat delegate or a module list there is nothing to hand over, so an empty
        // array is returned, as it also is when the configuration can't be read.
        TomcatServer tomcatServer = (TomcatServer) server.loadAdapter(TomcatServer.class, null);
        if (tomcatServer == null || modules == null)
            return new PublishOperation[0];
        List webModules;
        try {
            TomcatConfiguration configuration = tomcatServer.getTomcatConfiguration();
            webModules = configuration.getWebModules();
        } catch (CoreException e) {
            return new PublishOperation[0];
        }
        for (int i = 0; i < modules.size(); i++) {
            IModule[] module = (IModule[]) modules.get(i);
            // The last entry of a module path is the module itself and the earlier entries are its
            // parents, so web modules nested inside another module are matched too.
            IModule web = module[module.length - 1];
            if (!"jst.web".equals(web.getModuleType().getId()))
                continue;
            // kindList, when given, runs parallel to modules, so index i gives this path's change
            // kind.
            if (kindList != null && ((Integer) kindList.get(i)).intValue() == ServerBehaviourDelegate.REMOVED)
                continue;
            for (int j = 0; j < webModules.size(); j++) {
                WebModule context = (WebModule) webModules.get(j);
                // A configuration web module is matched when its memento equals the module id, and
                // j, its position in the configuration's list, is passed to the task.
                if (web.getId().equals(context.getMemento())) {
                    tasks.add(new TomcatGenerateSysdeoDevLoaderTask(web, j, context.getPath(),
                            PublishOperation.PREFERRED) {
                        public void execute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
                            super.execute(monitor, info);
                            // Calling super first means the task's own files are written before
                            // the Context is rewritten from them.
                            useDevLoaderContext(server, webModule, monitor);
                        }
                    });
                    // Only the first matching context gets a task.
                    break;
                }
            }
        }
        return (PublishOperation[]) tasks.toArray(new PublishOperation[tasks.size()]);
    }

    /**
     * Puts the Loader elements of the module's META-INF/devloader_context.xml, in place of the
     * DevLoader put there before, into the Context of the module (source: the module id) in the
     * server.xml of the server's configuration, and has the server read that file again. An
     * emptied devloader_context.xml (no entry outside WEB-INF) so takes the DevLoader out again.
     *
     * @param server the server being published; nothing is done when it is null
     * @param module the web module
     * @param monitor the progress monitor
     */
    static void useDevLoaderContext(IServer server, IModule module, IProgressMonitor monitor) {
        IVirtualComponent component = ComponentCore.createComponent(module.getProject());
        // A server with no configuration folder has no server.xml to edit, so the method returns
        // without doing any work.
        if (server == null || component == null || server.getServerConfiguration() == null)
            return;
        IFile devLoaderContext = component.getRootFolder().getFile("META-INF/devloader_context.xml").getUnderlyingFile();
        IFile serverXml = server.getServerConfiguration().getFile("server.xml");
        try {
            // A module without the file leaves server.xml untouched.
            if (!devLoaderContext.exists())
                return;
            Document config = parse(serverXml);
            // The text before any change is kept so it can be compared with the text after, and
            // the file is rewritten only on a real change.
            String before = TomcatConfigUtil.toString(config);
            NodeList loaders = parse(devLoaderContext).getElementsByTagName("Loader");
            NodeList contexts = config.getElementsByTagName("Context");
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                // Only Contexts whose source attribute equals the module id are edited; if there
                // are several, each one gets the Loaders.
                if (!module.getId().equals(context.getAttribute("source")))
                    continue;
                NodeList old = context.getElementsByTagName("Loader");
                // The list is live, so removing from the end keeps the indices of the Loaders not
                // yet looked at valid; going forward would skip the Loader after each one removed.
                for (int j = old.getLength() - 1; j >= 0; j--) {
                    if (DEVLOADER.equals(((Element) old.item(j)).getAttribute("className")))
                        old.item(j).getParentNode().removeChild(old.item(j));
                }
                // Each Loader is imported into the server.xml document with its subtree, since a
                // node can only be appended within the document that owns it.
                for (int j = 0; j < loaders.getLength(); j++)
                    context.appendChild(config.importNode(loaders.item(j), true));
            }
            String after = TomcatConfigUtil.toString(config);
            // When removing and re-adding the Loaders gives the same text, nothing is written and
            // the server is not told of a change.
            if (!after.equals(before)) {
                // The new text is written as UTF-8 with force and keep-history set.
                serverXml.setContents(new ByteArrayInputStream(after.getBytes("UTF-8")), true, true, monitor);
                ((TomcatServer) server.loadAdapter(TomcatServer.class, monitor)).configurationChanged();
            }
        } catch (Exception e) {
            Trace.trace(Trace.SEVERE, "Cannot put the DevLoader into the Context of " + module.getName(), e);
        }
    }

    private static Document parse(IFile file) throws Exception {
        // The stream is closed in the finally block whether parsing succeeds or throws.
        InputStream in = file.getContents(true);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }
}
