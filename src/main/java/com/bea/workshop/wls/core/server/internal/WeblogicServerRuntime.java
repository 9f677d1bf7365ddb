/*
 * Resolves the JVM that a WebLogic runtime's servers run on from two runtime attributes, the VM
 * install type id and the VM install id. The launch delegate reads it to fill in the JVM and the
 * JRE class path entry of a server's launch configuration.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.server.core.model.RuntimeDelegate;

/**
 * The runtime delegate of a WebLogic install (its location is the WebLogic home), with the JVM its
 * servers run on.
 */
public class WeblogicServerRuntime extends RuntimeDelegate implements IWeblogicServerRuntime {
    /** Attribute: id of the JVM install. */
    public static final String PROP_VM_INSTALL_ID = "vm-install-id";
    /** Attribute: id of the JVM install's type. */
    public static final String PROP_VM_INSTALL_TYPE_ID = "vm-install-type-id";

    /**
     * The JVM named by the runtime's attributes, or the workspace's default JVM when none is named
     * or the named one is gone.
     */
    public IVMInstall getVMInstall() {
        String typeId = getAttribute(PROP_VM_INSTALL_TYPE_ID, (String) null);
        String id = getAttribute(PROP_VM_INSTALL_ID, (String) null);
        // Both ids are needed. A missing id, an unknown type or a removed install all fall through
        // to the workspace's default JVM.
        if (typeId != null && id != null) {
            IVMInstallType type = JavaRuntime.getVMInstallType(typeId);
            if (type != null) {
                IVMInstall vm = type.findVMInstall(id);
                if (vm != null)
                    return vm;
            }
        }
        return JavaRuntime.getDefaultVMInstall();
    }
}
