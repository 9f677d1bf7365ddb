package com.m7.wide.debugger;

import java.io.IOException;
import java.net.URL;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin du débogueur
 * 
 */
public class DebuggerPlugin extends AbstractUIPlugin {
    
    /**
     * Identifiant du plugin
     */
    public static final String DEBUGGER_PLUGIN_ID       = "com.m7.nitrox.debugger";
    
    /**
     * Nom de la Jar jb32
     */
    public static final String JB32JAR                  = "jb32.jar";
    
    /**
     * Singleton
     */
    private static DebuggerPlugin _plugin;
    
    /**
     * Constructeur par défaut
     */
    public DebuggerPlugin() {
        // The framework creates the plugin instance; the constructor publishes it as the shared
        // instance that getDefault returns.
        _plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        WideDebugger.startup();
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        WideDebugger.shutdown();
        super.stop(context);
        // Cleared only after super.stop has run, so getDefault returns null once the plugin is
        // stopped.
        _plugin = null;
    }

    /**
     * Retourne l'instance du plugin
     * 
     * @return l'instance du plugin, ou null si le plugin est arrêté
     */
    public static DebuggerPlugin getDefault() {
        return _plugin;
    }

    /**
     * Retourne le chemin absolu vers le dossier "lib" du plugin
     * 
     * @return chemin absolu du dossier "lib"
     */
    public static String getDebuggerLibAbsPath() {
        URL debuggerLibURL = Platform.getBundle(DebuggerPlugin.DEBUGGER_PLUGIN_ID).getEntry("/lib");
        URL debuggerLibAbsURL = null;
        try {
            // FileLocator.resolve turns the bundle entry URL into a platform URL such as a file:
            // URL, so getPath gives a file system path.
            debuggerLibAbsURL = FileLocator.resolve(debuggerLibURL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String debuggerLibAbsPath = debuggerLibAbsURL.getPath();
        return debuggerLibAbsPath;
    }
}
