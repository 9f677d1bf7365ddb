package com.m7.wide.appserver.resin;

import com.m7.util.UrlUtil;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.webapp.WebApp;

import java.text.MessageFormat;
import java.util.List;

/**
 * Util class to build Resin dependency tags and the root context
 * of a WEB application.
 * 
 */
public class ResinConfigUtil {
    
    //constant
    private static final String DEPENDENCY = "<dependency path=\"{0}\"/>"; //$NON-NLS-1$
    
    
    
    /**
     * @param serverConfig
     * @param debugConfig
     * @return the nodes of the dependency tags
     */
    public static String getDependencies(ServerConfiguration serverConfig,
                                         DebugConfiguration debugConfig) {
        WebApp webApp = debugConfig.getWebApp();
        StringBuffer dependenciesBuffer = new StringBuffer();
        // The property is read as a string. Only "true", in any case, disables hot deploy, and an
        // absent value leaves it enabled.
        boolean disableHotDeploy = Boolean.valueOf((String)serverConfig.getProperty("DISABLE_HOT_DEPLOY", "false")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
        //Don't do the hotdeploy if the preference for the server is set to disable


        // Get hot deployment directories.
        if (disableHotDeploy == false) {
            List paths = ApplicationServerManager.getInstance().getHotDeployList(webApp);
            for (int i = 0; i < paths.size(); i++) {
                String dependency = (String) paths.get(i);

                // Add dependency tag for the path.
                dependenciesBuffer.append(MessageFormat.format(DEPENDENCY, new String[]{dependency}));
            }
        }
        return dependenciesBuffer.toString();
    }
    
    /**
     * @param serverConfig
     * @param debugConfig
     * @return the context path for WEB application
     */
    public static String getRootContext(ServerConfiguration serverConfig, 
                                        DebugConfiguration debugConfig) {
        WebApp webApp = debugConfig.getWebApp();
        String rootContext = webApp.getProject().getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl()));
        // An empty root context from the project is returned as "/". Any other value is returned
        // unchanged.
        if (rootContext.length() == 0) {
            rootContext = "/"; //$NON-NLS-1$
        }
        return rootContext;
        
    }


}
