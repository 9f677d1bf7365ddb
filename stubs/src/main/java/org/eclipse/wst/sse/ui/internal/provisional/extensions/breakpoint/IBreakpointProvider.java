/*
 * Stand-in for WTP 2.0's
 * org.eclipse.wst.sse.ui.internal.provisional.extensions.breakpoint.IBreakpointProvider (not
 * served by any registry): what an SSE editor asks of a breakpoint provider for its content type.
 */
package org.eclipse.wst.sse.ui.internal.provisional.extensions.breakpoint;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.wst.sse.ui.internal.provisional.extensions.ISourceEditingTextTools;

/**
 * Adds breakpoints to documents of an editor.
 */
public interface IBreakpointProvider {

    /**
     * Adds a breakpoint at a line of the document.
     *
     * @param lineNumber 1-based line
     * @param offset the document offset of the request
     */
    public IStatus addBreakpoint(IDocument document, IEditorInput input, int lineNumber, int offset)
            throws CoreException;

    /** @return the resource breakpoints of the input are set on, or null */
    public IResource getResource(IEditorInput input);

    /** Gives the provider the editor's services. */
    public void setSourceEditingTextTools(ISourceEditingTextTools tool);
}
