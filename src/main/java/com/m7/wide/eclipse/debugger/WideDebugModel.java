package com.m7.wide.eclipse.debugger;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.core.DebugTargetFactory;
import com.m7.wide.eclipse.debugger.core.Factory;
import com.m7.wide.eclipse.debugger.launch.WideSocketAttachConnector;
import com.m7.wide.eclipse.debugger.launch.WideSocketLaunchConnector;
import com.sun.jdi.VirtualMachine;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IVMConnector;

/**
 * Fabrique de modèle du débogueur Wide
 * 
 * 
 */
@SuppressWarnings({ "all" })
public class WideDebugModel
{
	// Filled on first use by getVmConnectors and never reset; read only through synchronized
	// methods.
	private static IVMConnector[] mConnectors;

	/**
	 * Création d'une nouvelle cible de débogueur spécifique Nitrox.
	 */

	public static IDebugTarget newDebugTarget(DebugConfiguration debugConfig, ServerConfiguration serverConfig, ILaunch launch,
			VirtualMachine vm, String vmLabel, IProcess process, boolean allowTerminate, boolean allowDisconnect,
			boolean resume, Map attributes) throws CoreException
	{
		return createWideDebugTarget(debugConfig, serverConfig, launch, vm, vmLabel, process, allowTerminate,
				allowDisconnect, resume, attributes);
	}

	/**
	 * Création d'une nouvelle cible de débogueur spécifique Nitrox.
	 */

	public static IDebugTarget createWideDebugTarget(DebugConfiguration debugConfig, ServerConfiguration serverConfig, ILaunch launch,
			VirtualMachine vm, String label, IProcess process, boolean allowTerminate, boolean allowDisconnect,
			boolean resume, Map attributes) throws CoreException
	{
		// Crée un temporary launch pour pouvoir créer un java debug target
		// avec notre source locator.
		ISourceLocator sourceLocator = launch.getSourceLocator();
		// Copies configuration, mode and source locator into a separate launch, so JDIDebugModel
		// builds the Java target with our locator and never receives the real launch.
		ILaunch tempLaunch = new Launch(launch.getLaunchConfiguration(), launch.getLaunchMode(), sourceLocator);

		// Crée un debug target Java
		IDebugTarget debugTarget = createJavaDebugTarget(tempLaunch, vm, label, process, allowTerminate, allowDisconnect,
				resume);

		// Transfére le debug target à notre factory pour créer un debug target
		// nitrox
		DebugTargetFactory debugTargetFactory = Factory.newDebugTargetFactory();
		
		
		// The factory wraps the plain Java target and gets the real launch, not the temporary one.
		return debugTargetFactory.createDebugTarget(debugConfig, serverConfig, launch, debugTarget, attributes);
	}

	/**
	 * Création d'une cible de débogueur Java via JDIDebugModel.
	 */

	private static IJavaDebugTarget createJavaDebugTarget(ILaunch launch, VirtualMachine vm, String label, IProcess process,
			boolean allowTerminate, boolean allowDisconnect, boolean resume) throws CoreException
	{
		// The cast relies on JDIDebugModel returning a Java debug target.
		IJavaDebugTarget javaDebugTarget = (IJavaDebugTarget) JDIDebugModel.newDebugTarget(launch, vm, label, process,
				allowTerminate, allowDisconnect, resume);

		return javaDebugTarget;
	}

	/**
	 * Retourne l'identifiant du modèle de débogueur.
	 * 
	 * @return identifiant projet pour le modèle de débogueur
	 */

	public static String getModelIdentifier()
	{
		// Must match Debugger.getUniqueIdentifier.
		return "com.m7.wide.debugger.jsp";
	}

	/**
	 * Retourne VM connector spécifique du projet selon l'identifiant "id"
	 * 
	 * @return null si pas trouvé un connector
	 */

	public synchronized static IVMConnector getVmConnector(String id)
	{
		IVMConnector[] connectors = getVmConnectors();
		// Linear scan; the first connector whose identifier equals id is returned, and a null id
		// matches none.
		for (int i = 0, n = connectors.length; i < n; i++)
		{
			if (connectors[i].getIdentifier().equals(id))
				return connectors[i];
		}
		return null;
	}

	/**
	 * Retourne tous les VM connectors
	 */

	public synchronized static IVMConnector[] getVmConnectors()
	{
		if (mConnectors == null)
		{
			// Order matters: index 0 is the launch connector, which getDefaultVmConnector returns.
			mConnectors = new IVMConnector[] { new WideSocketLaunchConnector(), new WideSocketAttachConnector()

			};
		}
		return mConnectors;
	}

	/**
	 * Retourne VM connector par defaut.
	 * 
	 * @return null si pas trouver aucune VMconnector
	 */

	public synchronized static IVMConnector getDefaultVmConnector()
	{
		IVMConnector[] connectors = getVmConnectors();
		// getVmConnectors always yields two connectors here, so this returns the launch connector
		// and never null.
		if (connectors != null && connectors.length > 0)
			return connectors[0];
		return null;
	}
}
