/*
 * Opens JSP pages in a text editor whose input carries a parsed document. doSetInput replaces a
 * plain file input with a WideDocEditorInput. It parses the file through DocumentFactory in the
 * first web application of the file's project. initializeEditor sets the ruler menu id.
 * rulerContextMenuAboutToShow adds the "debug" group before the default ruler entries are built,
 * so contributions aimed at that group have a place. A parse error becomes a CoreException, so the
 * editor does not open with an input that lacks a document.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * The JSP document editor (id com.m7.wide.eclipse.jstudio.DocEditor.jsp in plugin.xml): a text
 * editor whose input is a {@link WideDocEditorInput} carrying the page's parsed JSP document, so
 * that the JSP breakpoint actions of its vertical ruler work on the page. Its ruler context menu
 * (id com.m7.wide.eclipse.jstudio.DocEditor.jsp.RulerContext) has a "debug" group for those
 * actions.
 */
public class DocEditor extends TextEditor {

    /**
     * Sets the ruler context menu id.
     *
     * @see org.eclipse.ui.editors.text.TextEditor#initializeEditor()
     */
    protected void initializeEditor() {
        super.initializeEditor();
        // Set after super.initializeEditor so that it replaces the default ruler menu id.
        setRulerContextMenuId("com.m7.wide.eclipse.jstudio.DocEditor.jsp.RulerContext"); //$NON-NLS-1$
    }

    /**
     * Adds the "debug" group that the ruler's popup actions go to.
     *
     * @see org.eclipse.ui.texteditor.AbstractDecoratedTextEditor#rulerContextMenuAboutToShow(IMenuManager)
     */
    protected void rulerContextMenuAboutToShow(IMenuManager menu) {
        // Added before the default entries so the group exists when contributions are placed into
        // it.
        menu.add(new GroupMarker("debug")); //$NON-NLS-1$
        super.rulerContextMenuAboutToShow(menu);
    }

    /**
     * Wraps a file input in a {@link WideDocEditorInput} holding the file's parsed document, read
     * in the main web application of the file's project (none when the project is no web
     * project).
     *
     * @see org.eclipse.ui.texteditor.AbstractTextEditor#doSetInput(IEditorInput)
     */
    protected void doSetInput(IEditorInput input) throws CoreException {
        // An input that is already a WideDocEditorInput is passed on without parsing again, and so
        // is any input that is not a file input.
        if (input instanceof IFileEditorInput && !(input instanceof WideDocEditorInput)) {
            IFile file = ((IFileEditorInput) input).getFile();
            WebProject webProject = ProjectManager.getProjectManager().getProject(file.getProject().getName());
            // Only the web application at index 0 is used; a project unknown to the project
            // manager gives a null web application.
            WebApp webApp = webProject == null ? null : webProject.getWebApp(0);
            try {
                // The document is read from the file's location on disk, turned into a URL, not
                // from the editor's buffer.
                input = new WideDocEditorInput(file, DocumentFactory.createDocument(
                    WebAppFolderMapper.toUrl(file.getLocation().toFile(), false), webApp));
            } catch (DocumentException e) {
                // The parse failure becomes an error status under the debugger's plug-in id,
                // keeping its message and the exception as cause, so the editor fails to open.
                throw new CoreException(new Status(IStatus.ERROR, WideDebugger.getUniqueIdentifier(), IStatus.ERROR,
                    e.getMessage(), e));
            }
        }
        super.doSetInput(input);
    }
}
