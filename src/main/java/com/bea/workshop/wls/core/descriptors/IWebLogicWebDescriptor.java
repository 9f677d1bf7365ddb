package com.bea.workshop.wls.core.descriptors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An open weblogic.xml (the WebLogic deployment descriptor of a web application) that can be
 * read, changed and saved.
 */
public interface IWebLogicWebDescriptor {

    /**
     * @return the settings of the jsp-descriptor element, or null when there is none
     */
    public JspDescriptorElement getJspDescriptor();

    /**
     * Writes the settings into the jsp-descriptor element, adding it (and its debug, keepgenerated
     * and working-dir children) where missing. Other children are kept.
     *
     * @param descriptor the settings
     */
    public void setJspDescriptor(JspDescriptorElement descriptor);

    /**
     * @return the text of the context-root element, or null when there is none
     */
    public String getContextRoot();

    /**
     * @param contextRoot the new text of the context-root element, which is added if missing
     */
    public void setContextRoot(String contextRoot);

    /**
     * Writes the descriptor to its file if it was changed since it was read or last saved.
     *
     * @param monitor the progress monitor
     */
    public void saveIfNecessary(IProgressMonitor monitor) throws CoreException;

    /**
     * @return the workspace file of the descriptor, or null when the file is not in the workspace
     */
    public IFile getWorkspaceFile();

    /**
     * Lets go of the descriptor; it must not be used after.
     */
    public void dispose();
}
