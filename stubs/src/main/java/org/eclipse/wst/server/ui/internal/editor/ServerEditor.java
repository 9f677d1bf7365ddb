/*
 * Stand-in for WTP 2.0's server editor, org.eclipse.wst.server.ui.editor (not served by any
 * registry): edits a working copy of a server in the pages and sections that plug-ins contribute
 * for its type (extension points editorPages and editorPageSections), and saves it unless a page
 * or section reports an error.
 */
package org.eclipse.wst.server.ui.internal.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;
import org.eclipse.wst.server.ui.internal.Contributions;

/**
 * The server editor: an Overview page holding the contributed sections (those inserted at an id
 * ending in "right" in its right column, the others in its left one), then the contributed pages.
 */
public class ServerEditor extends MultiPageEditorPart {
    /** The editor id. */
    public static final String ID = "org.eclipse.wst.server.ui.editor"; //$NON-NLS-1$

    private IServerWorkingCopy mServer;
    private List mSections = new ArrayList();
    private List mPages = new ArrayList();
    private FormToolkit mToolkit;
    private PropertyChangeListener mDirtyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            firePropertyChange(PROP_DIRTY);
        }
    };

    /**
     * Opens the editor of a server, or brings the open one to the front.
     */
    public static void open(IWorkbenchPage page, IServer server) throws PartInitException {
        page.openEditor(new Input(server.createWorkingCopy()), ID);
    }

    /** Takes the server working copy of the input. */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        mServer = (IServerWorkingCopy) input.getAdapter(IServerWorkingCopy.class);
        if (mServer == null)
            throw new PartInitException("Not a server: " + input.getName()); //$NON-NLS-1$
        setPartName(mServer.getName());
        mServer.addPropertyChangeListener(mDirtyListener);
    }

    /** Creates the Overview page with the sections, then the pages. */
    protected void createPages() {
        mToolkit = new FormToolkit(getContainer().getDisplay());
        ScrolledForm form = mToolkit.createScrolledForm(getContainer());
        form.setText(mServer.getName());
        form.getBody().setLayout(new GridLayout(2, true));
        IRuntime runtime = mServer.getRuntime();
        GridData heading = new GridData(GridData.FILL_HORIZONTAL);
        mToolkit.createLabel(form.getBody(), mServer.getServerType().getName()
                + (runtime == null ? "" : ", runtime " + runtime.getName() + ": " + runtime.getLocation())) //$NON-NLS-1$ //$NON-NLS-2$
                .setLayoutData(heading);
        Composite left = column(form.getBody());
        Composite right = column(form.getBody());
        String typeId = mServer.getServerType().getId();
        IConfigurationElement[] sections = Contributions.forType(Contributions.EDITOR_SECTIONS, typeId);
        for (int i = 0; i < sections.length; i++) {
            try {
                ServerEditorSection section = (ServerEditorSection) sections[i].createExecutableExtension("class"); //$NON-NLS-1$
                section.init(getEditorSite(), getEditorInput());
                String at = sections[i].getAttribute("insertionId"); //$NON-NLS-1$
                section.createSection(at != null && at.endsWith("right") ? right : left); //$NON-NLS-1$
                mSections.add(section);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG);
            }
        }
        // a column without sections takes no room
        int columns = 2;
        for (int i = 0; i < 2; i++) {
            Composite column = i == 0 ? left : right;
            if (column.getChildren().length == 0 && columns > 1) {
                ((GridData) column.getLayoutData()).exclude = true;
                column.setVisible(false);
                columns--;
            }
        }
        ((GridLayout) form.getBody().getLayout()).numColumns = columns;
        heading.horizontalSpan = columns;
        form.reflow(true);
        setPageText(addPage(form), "Overview"); //$NON-NLS-1$

        IConfigurationElement[] pages = Contributions.forType(Contributions.EDITOR_PAGES, typeId);
        for (int i = 0; i < pages.length; i++) {
            try {
                ServerEditorPart page = (ServerEditorPart) pages[i].createExecutableExtension("class"); //$NON-NLS-1$
                setPageText(addPage(page, getEditorInput()), pages[i].getAttribute("name")); //$NON-NLS-1$
                mPages.add(page);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG);
            }
        }
    }

    private Composite column(Composite parent) {
        Composite column = mToolkit.createComposite(parent);
        column.setLayout(new GridLayout());
        column.setLayoutData(new GridData(GridData.FILL_BOTH));
        return column;
    }

    /**
     * Saves the server, through the pages' own save when there are pages, unless a page or section
     * reports an error: then the error is shown and nothing is saved. The save is a task of the
     * monitor (the workbench window's status line, for one, shows sub tasks of a begun task only).
     */
    public void doSave(IProgressMonitor monitor) {
        List parts = new ArrayList(mPages);
        parts.addAll(mSections);
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.get(i);
            IStatus[] status = part instanceof ServerEditorPart ? ((ServerEditorPart) part).getSaveStatus()
                    : ((ServerEditorSection) part).getSaveStatus();
            for (int j = 0; status != null && j < status.length; j++) {
                if (status[j].getSeverity() == IStatus.ERROR) {
                    MessageDialog.openError(getSite().getShell(), "Save Server", //$NON-NLS-1$
                            "The server cannot be saved: " + status[j].getMessage()); //$NON-NLS-1$
                    if (monitor != null)
                        monitor.setCanceled(true);
                    return;
                }
            }
        }
        if (monitor == null)
            monitor = new NullProgressMonitor();
        monitor.beginTask("Saving " + mServer.getName(), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
        for (int i = 0; i < mPages.size(); i++)
            ((ServerEditorPart) mPages.get(i)).doSave(monitor);
        try {
            if (mServer.isDirty())
                mServer.save(false, monitor);
        } catch (CoreException e) {
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
        } finally {
            monitor.done();
        }
        firePropertyChange(PROP_DIRTY);
    }

    /** Save As is not offered. */
    public void doSaveAs() {
    }

    /** @return false */
    public boolean isSaveAsAllowed() {
        return false;
    }

    /** @return whether the server working copy has unsaved changes */
    public boolean isDirty() {
        return mServer != null && mServer.isDirty();
    }

    /** Disposes the sections and the toolkit. */
    public void dispose() {
        if (mServer != null)
            mServer.removePropertyChangeListener(mDirtyListener);
        for (int i = 0; i < mSections.size(); i++)
            ((ServerEditorSection) mSections.get(i)).dispose();
        if (mToolkit != null)
            mToolkit.dispose();
        super.dispose();
    }

    /**
     * The input of the server editor: a server working copy, shared by the pages and sections.
     * Inputs of the same server are equal.
     */
    static class Input implements IEditorInput {
        private IServerWorkingCopy mServer;

        Input(IServerWorkingCopy server) {
            mServer = server;
        }

        public boolean exists() {
            return true;
        }

        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        public String getName() {
            return mServer.getName();
        }

        public IPersistableElement getPersistable() {
            return null;
        }

        public String getToolTipText() {
            return mServer.getName();
        }

        public Object getAdapter(Class adapter) {
            if (adapter == IServerWorkingCopy.class)
                return mServer;
            if (adapter == IServer.class)
                return mServer.getOriginal();
            return null;
        }

        public boolean equals(Object other) {
            return other instanceof Input && ((Input) other).mServer.getId().equals(mServer.getId());
        }

        public int hashCode() {
            return mServer.getId().hashCode();
        }
    }
}
