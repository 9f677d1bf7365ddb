/*
 * Stand-in for the server-definition registry of WTP 2.0's generic server framework (not served
 * by any registry). Definitions are contributed to the extension point
 * com.m7.nitrox.stubs.serverdefinitions:
 *   <serverdefinition id="RUNTIME_TYPE_ID" definitionfile="servers/x.serverdef"/>
 * where the file is inside the contributing bundle; publishers to com.m7.nitrox.stubs.genericpublishers:
 *   <genericpublisher id="PUBLISHER_ID" class="A_SUBCLASS_OF_AntPublisher"/>
 */
package org.eclipse.jst.server.generic.core.internal;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.generic.core.internal.publishers.AntPublisher;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.osgi.framework.Bundle;

/**
 * Finds the server definitions and publishers contributed through the extension registry.
 */
public class ServerTypeDefinitionManager {

    /** Extension point of the .serverdef files. */
    public static final String EXTENSION_DEFINITIONS = "com.m7.nitrox.stubs.serverdefinitions"; //$NON-NLS-1$
    /** Extension point of the publishers. */
    public static final String EXTENSION_PUBLISHERS = "com.m7.nitrox.stubs.genericpublishers"; //$NON-NLS-1$

    /**
     * Reads the definition with the given id, bound to the given instance property values.
     *
     * @return the definition, or null when none is contributed or it cannot be read
     */
    public ServerRuntime getServerRuntimeDefinition(String id, Map properties) {
        IConfigurationElement[] elements = Platform.getExtensionRegistry()
                .getConfigurationElementsFor(EXTENSION_DEFINITIONS);
        for (int i = 0; i < elements.length; i++) {
            if (!id.equals(elements[i].getAttribute("id"))) //$NON-NLS-1$
                continue;
            String file = elements[i].getAttribute("definitionfile"); //$NON-NLS-1$
            Bundle bundle = Platform.getBundle(elements[i].getContributor().getName());
            URL url = bundle == null ? null : bundle.getEntry(file);
            if (url == null) {
                Trace.trace(Trace.SEVERE, "Server definition file not found: " + file); //$NON-NLS-1$
                return null;
            }
            try {
                return ServerRuntime.load(url, properties);
            } catch (IOException e) {
                Trace.trace(Trace.SEVERE, "Cannot read server definition " + url, e); //$NON-NLS-1$
                return null;
            }
        }
        return null;
    }

    /**
     * Creates the publisher registered under the given id.
     *
     * @throws CoreException when no publisher has that id or it cannot be created
     */
    public AntPublisher createPublisher(String id) throws CoreException {
        IConfigurationElement[] elements = Platform.getExtensionRegistry()
                .getConfigurationElementsFor(EXTENSION_PUBLISHERS);
        for (int i = 0; i < elements.length; i++) {
            if (id.equals(elements[i].getAttribute("id"))) //$NON-NLS-1$
                return (AntPublisher) elements[i].createExecutableExtension("class"); //$NON-NLS-1$
        }
        throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                "No publisher is registered with the id " + id, null)); //$NON-NLS-1$
    }
}
