/*
 * Behaves as Tomcat50ServerBehaviour; its one override, publishFinish, just calls the parent's.
 */
package com.bea.wstudio.debugger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class Tomcat55ServerBehaviour extends Tomcat50ServerBehaviour
{
    @Override
    protected void publishFinish(IProgressMonitor monitor)
            throws CoreException
    {
        super.publishFinish(monitor);
    }

}
