/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.publishers.AntPublisher (not
 * served by any registry): publishes a module by running an Ant build file named in the server
 * definition's publisher data. The module's files are first assembled with the served
 * org.eclipse.jst.server.core PublishUtil.
 *
 * Publisher data read: "build.file" (relative to the .serverdef file), "target.publish.TYPE" and
 * "target.unpublish.TYPE" for a module type TYPE such as jst.web. Ant gets every resolved
 * property of the definition, plus module.name, module.dir (the assembled module) and
 * server.publish.dir (the module element's publishDir).
 */
package org.eclipse.jst.server.generic.core.internal.publishers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jst.server.core.PublishUtil;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleArtifact;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.osgi.framework.Bundle;

/**
 * Publishes one root module through an Ant build.
 */
public class AntPublisher {

    private IModule[] mModule;
    private IServer mServer;

    /**
     * Binds the publisher to a module and a server before publish or unpublish.
     */
    public void initialize(IModule[] module, IServer server) {
        mModule = module;
        mServer = server;
    }

    /** @return the module tree being published */
    public IModule[] getModule() {
        return mModule;
    }

    /** @return the server delegate */
    public GenericServer getServer() {
        return (GenericServer) mServer.loadAdapter(GenericServer.class, null);
    }

    /** @return the runtime delegate of the server */
    public GenericServerRuntime getServerRuntime() {
        return (GenericServerRuntime) mServer.getRuntime().loadAdapter(GenericServerRuntime.class, null);
    }

    /**
     * Assembles the module and runs the publish target of its type.
     *
     * @param resource not used: the whole module is published
     */
    public IStatus[] publish(IModuleArtifact[] resource, IProgressMonitor monitor) {
        try {
            assembleModule(monitor);
            return new IStatus[] { runAnt("target.publish.", monitor) }; //$NON-NLS-1$
        } catch (CoreException e) {
            return new IStatus[] { e.getStatus() };
        }
    }

    /**
     * Runs the unpublish target of the module's type.
     */
    public IStatus[] unpublish(IProgressMonitor monitor) {
        try {
            return new IStatus[] { runAnt("target.unpublish.", monitor) }; //$NON-NLS-1$
        } catch (CoreException e) {
            return new IStatus[] { e.getStatus() };
        }
    }

    /**
     * Hook for subclasses to add settings (VM arguments, ...) to the Ant launch before it runs.
     */
    protected void setupAntLaunchConfiguration(ILaunchConfigurationWorkingCopy wc) {
    }

    /** The folder the module's files are assembled in, under the bundle's state location. */
    private File getModuleDir() {
        IPath base = CorePlugin.getDefault().getStateLocation().append("modules") //$NON-NLS-1$
                .append(mServer.getId());
        return base.append(mModule[0].getName()).toFile();
    }

    private void assembleModule(IProgressMonitor monitor) throws CoreException {
        ModuleDelegate delegate = (ModuleDelegate) mModule[0].loadAdapter(ModuleDelegate.class, monitor);
        if (delegate == null)
            return;
        IStatus[] result = PublishUtil.publishSmart(delegate.members(), new Path(getModuleDir().getAbsolutePath()),
                monitor);
        for (int i = 0; i < result.length; i++) {
            if (result[i].getSeverity() == IStatus.ERROR)
                throw new CoreException(result[i]);
        }
    }

    private IStatus runAnt(String targetPrefix, IProgressMonitor monitor) throws CoreException {
        ServerRuntime definition = getServer().getServerDefinition();
        ServerRuntime.Resolver resolver = definition.getResolver();
        String moduleType = mModule[0].getModuleType().getId();
        ServerRuntime.Module module = definition.getModule(moduleType);
        Map data = definition.getPublisherData(module.getPublisherReference());
        String buildFile = resolveBuildFile(definition, resolver.resolveProperties((String) data.get("build.file"))); //$NON-NLS-1$
        String target = resolver.resolveProperties((String) data.get(targetPrefix + moduleType));

        List args = new ArrayList();
        args.add("-buildfile"); //$NON-NLS-1$
        args.add(buildFile);
        for (Iterator it = resolver.getValues().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() != null)
                args.add("-D" + e.getKey() + "=" + resolver.resolveProperties(e.getValue().toString())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        args.add("-Dmodule.name=" + mModule[0].getName()); //$NON-NLS-1$
        args.add("-Dmodule.dir=" + getModuleDir().getAbsolutePath()); //$NON-NLS-1$
        args.add("-Dserver.publish.dir=" + resolver.resolveProperties(module.getPublishDir())); //$NON-NLS-1$
        if (target != null && target.length() > 0)
            args.add(target);

        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = manager
                .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
        ILaunchConfigurationWorkingCopy wc = type.newInstance(null,
                manager.generateUniqueLaunchConfigurationNameFrom(mServer.getName() + " publisher")); //$NON-NLS-1$
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "org.apache.tools.ant.Main"); //$NON-NLS-1$
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, toCommandLine(args));
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
                new File(buildFile).getParentFile().getAbsolutePath());
        IVMInstall vm = getServerRuntime().getVMInstall();
        List cp = new ArrayList();
        cp.add(JavaRuntime.newRuntimeContainerClasspathEntry(JavaRuntime.newJREContainerPath(vm),
                IRuntimeClasspathEntry.STANDARD_CLASSES).getMemento());
        File[] antJars = findAntLibraries();
        for (int i = 0; i < antJars.length; i++)
            cp.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(antJars[i].getAbsolutePath())).getMemento());
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, cp);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
        setupAntLaunchConfiguration(wc);

        ILaunch launch = wc.launch(ILaunchManager.RUN_MODE, monitor == null ? new NullProgressMonitor() : monitor);
        IProcess[] processes = launch.getProcesses();
        for (int i = 0; i < processes.length; i++) {
            while (!processes[i].isTerminated()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                int exit = processes[i].getExitValue();
                if (exit != 0) {
                    return new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0, NLS.bind(
                            GenericServerCoreMessages.errorPublishAntpublisher, buildFile, String.valueOf(exit)), null);
                }
            } catch (DebugException e) {
                return e.getStatus();
            }
        }
        return Status.OK_STATUS;
    }

    private static String toCommandLine(List args) {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = args.iterator(); it.hasNext();) {
            String arg = (String) it.next();
            if (buf.length() > 0)
                buf.append(' ');
            if (arg.indexOf(' ') >= 0 || arg.indexOf('"') >= 0)
                buf.append('"').append(arg.replaceAll("\"", "\\\\\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
            else
                buf.append(arg);
        }
        return buf.toString();
    }

    /** The build file: relative names are taken from the folder of the .serverdef file. */
    private static String resolveBuildFile(ServerRuntime definition, String name) throws CoreException {
        if (name != null && new File(name).isAbsolute())
            return name;
        try {
            URL url = FileLocator.toFileURL(new URL(definition.getBase(), name));
            return new File(url.getPath()).getAbsolutePath();
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0, e.getMessage(), e));
        }
    }

    /** The jars of the org.apache.ant bundle's lib folder, else of $ANT_HOME/lib. */
    private static File[] findAntLibraries() throws CoreException {
        File lib = null;
        Bundle ant = Platform.getBundle("org.apache.ant"); //$NON-NLS-1$
        if (ant != null && ant.getEntry("lib") != null) { //$NON-NLS-1$
            try {
                lib = new File(FileLocator.toFileURL(ant.getEntry("lib")).getPath()); //$NON-NLS-1$
            } catch (IOException e) {
                lib = null;
            }
        }
        if (lib == null && System.getenv("ANT_HOME") != null) //$NON-NLS-1$
            lib = new File(System.getenv("ANT_HOME"), "lib"); //$NON-NLS-1$ //$NON-NLS-2$
        File[] jars = lib == null ? null : lib.listFiles();
        if (jars == null || jars.length == 0)
            throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                    GenericServerCoreMessages.errorNoAnt, null));
        List result = new ArrayList();
        for (int i = 0; i < jars.length; i++) {
            if (jars[i].getName().endsWith(".jar")) //$NON-NLS-1$
                result.add(jars[i]);
        }
        return (File[]) result.toArray(new File[result.size()]);
    }
}
