package com.bea.wstudio.debugger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jst.server.tomcat.core.internal.TomcatConfiguration;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.jst.server.tomcat.core.internal.WebModule;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.PublishTaskDelegate;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Hands a {@link TomcatGenerateSysdeoDevLoaderTask} to the publish of a Tomcat server for each web
 * module of the server's configuration that is published and not being removed.
 */
public class TomcatGenerateSysdeoDevLoaderPublishTask extends PublishTaskDelegate {

    /**
     * @param server the server being published
     * @param kind the publish kind
     * @param modules the module paths (IModule[]) being published
     * @param kindList the change kind (Integer) of each module path
     */
    public PublishOperation[] getTasks(IServer server, int kind, List modules, List kindList) {
        List tasks = new ArrayList();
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
            IModule web = module[module.length - 1];
            if (!"jst.web".equals(web.getModuleType().getId()))
                continue;
            if (kindList != null && ((Integer) kindList.get(i)).intValue() == ServerBehaviourDelegate.REMOVED)
                continue;
            for (int j = 0; j < webModules.size(); j++) {
                WebModule webModule = (WebModule) webModules.get(j);
                if (web.getId().equals(webModule.getMemento())) {
                    tasks.add(new TomcatGenerateSysdeoDevLoaderTask(web, j, webModule.getPath(),
                            PublishOperation.PREFERRED));
                    break;
                }
            }
        }
        return (PublishOperation[]) tasks.toArray(new PublishOperation[tasks.size()]);
    }
}
