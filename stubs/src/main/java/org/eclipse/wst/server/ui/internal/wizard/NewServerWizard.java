/*
 * Stand-in for WTP 2.0's New Server wizard (org.eclipse.wst.server.ui, not served by any
 * registry): the user picks a server type; when no runtime of its runtime type exists yet, the
 * wizard shows the wizard fragments contributed for that runtime type (extension point
 * wizardFragments), or else asks the runtime's install folder; then the fragments contributed for
 * the server type. On finish it runs the fragments' performFinish and saves the new runtime and
 * the server, through the served org.eclipse.wst.server.core API.
 */
package org.eclipse.wst.server.ui.internal.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.TaskModel;
import org.eclipse.wst.server.ui.internal.Contributions;
import org.eclipse.wst.server.ui.internal.Messages;
import org.eclipse.wst.server.ui.wizard.IWizardHandle;
import org.eclipse.wst.server.ui.wizard.WizardFragment;

/**
 * Creates a server, and its runtime when its type has none yet. The runtime steps are finished
 * (their performFinish run) before a server step is shown, so the server steps see the runtime's
 * values.
 */
public class NewServerWizard extends Wizard {
    private TypePage mTypePage = new TypePage();
    private TaskModel mModel;
    private IServerType mType;
    private List mRuntimePages = new ArrayList();
    private List mServerPages = new ArrayList();
    private boolean mRuntimeFinished;

    /**
     * A wizard titled New Server.
     */
    public NewServerWizard() {
        setWindowTitle(Messages.wizNewServerTitle);
        setForcePreviousAndNextButtons(true);
    }

    /** Adds the server type page; the other pages follow from the chosen type. */
    public void addPages() {
        addPage(mTypePage);
    }

    /**
     * Starts over for a server type: a task model with the type's first runtime, else a new
     * runtime working copy, and the pages of the fragments of both types.
     */
    void setServerType(IServerType type) {
        disposePages();
        mType = type;
        mModel = new TaskModel();
        mRuntimeFinished = false;
        if (type == null)
            return;
        IRuntime[] runtimes = ServerCore.getRuntimes();
        // This stub takes the first existing runtime of the matching runtime type without asking;
        // WTP's New Server wizard lets the user pick among the existing runtimes of that type or
        // add a new one.
        for (int i = 0; i < runtimes.length && mModel.getObject(TaskModel.TASK_RUNTIME) == null; i++) {
            if (type.getRuntimeType().equals(runtimes[i].getRuntimeType()))
                mModel.putObject(TaskModel.TASK_RUNTIME, runtimes[i]);
        }
        try {
            if (mModel.getObject(TaskModel.TASK_RUNTIME) == null) {
                IRuntimeWorkingCopy runtime = type.getRuntimeType().createRuntime(null, new NullProgressMonitor());
                ServerUtil.setRuntimeDefaultName(runtime);
                mModel.putObject(TaskModel.TASK_RUNTIME, runtime);
                List fragments = fragments(type.getRuntimeType().getId());
                if (fragments.isEmpty())
                    fragments.add(new InstallFolderFragment());
                addPages(fragments, mRuntimePages);
            } else {
                mRuntimeFinished = true;
            }
        } catch (CoreException e) {
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
        }
        addPages(fragments(type.getId()), mServerPages);
    }

    private List fragments(String typeId) {
        IConfigurationElement[] elements = Contributions.forType(Contributions.WIZARD_FRAGMENTS, typeId);
        List fragments = new ArrayList();
        for (int i = 0; i < elements.length; i++) {
            try {
                fragments.add(elements[i].createExecutableExtension("class")); //$NON-NLS-1$
            } catch (CoreException e) {
                StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG);
            }
        }
        return fragments;
    }

    private void addPages(List fragments, List pages) {
        for (int i = 0; i < fragments.size(); i++) {
            WizardFragment fragment = (WizardFragment) fragments.get(i);
            fragment.setTaskModel(mModel);
            if (fragment.hasComposite()) {
                FragmentPage page = new FragmentPage(fragment);
                page.setWizard(this);
                pages.add(page);
            }
        }
    }

    private List steps() {
        List steps = new ArrayList();
        steps.add(mTypePage);
        steps.addAll(mRuntimePages);
        steps.addAll(mServerPages);
        return steps;
    }

    /** The page after the given one. */
    public IWizardPage getNextPage(IWizardPage page) {
        List steps = steps();
        int index = steps.indexOf(page) + 1;
        return index == 0 || index >= steps.size() ? null : (IWizardPage) steps.get(index);
    }

    /** The page before the given one. */
    public IWizardPage getPreviousPage(IWizardPage page) {
        List steps = steps();
        int index = steps.indexOf(page) - 1;
        return index < 0 ? null : (IWizardPage) steps.get(index);
    }

    /** @return whether a type is chosen and every step was shown and is complete */
    public boolean canFinish() {
        List steps = steps();
        for (int i = 0; i < steps.size(); i++) {
            IWizardPage page = (IWizardPage) steps.get(i);
            if (page.getControl() == null || !page.isPageComplete())
                return false;
        }
        return mType != null;
    }

    /** Before a server step is shown: finishes the runtime steps and makes the server. */
    private void enterServerStep() {
        try {
            finishRuntime(new NullProgressMonitor());
        } catch (CoreException e) {
            ErrorDialog.openError(getShell(), Messages.wizNewServerTitle, null, e.getStatus());
        }
    }

    /**
     * Runs the runtime steps' performFinish, once since they were last shown, and makes the server
     * working copy on the task model's runtime when there is none yet.
     */
    private void finishRuntime(IProgressMonitor monitor) throws CoreException {
        if (!mRuntimeFinished) {
            for (int i = 0; i < mRuntimePages.size(); i++)
                ((FragmentPage) mRuntimePages.get(i)).mFragment.performFinish(monitor);
            mRuntimeFinished = true;
        }
        if (mModel.getObject(TaskModel.TASK_SERVER) == null) {
            IServerWorkingCopy server = mType.createServer(null, null,
                    (IRuntime) mModel.getObject(TaskModel.TASK_RUNTIME), monitor);
            // The server always gets the default name here, and no host name is set; WTP's wizard
            // asks for both the host name and the server name on its first page.
            ServerUtil.setServerDefaultName(server);
            mModel.putObject(TaskModel.TASK_SERVER, server);
        }
    }

    /**
     * Finishes the steps, saves the new runtime and then the server on it.
     */
    public boolean performFinish() {
        IProgressMonitor monitor = new NullProgressMonitor();
        try {
            finishRuntime(monitor);
            for (int i = 0; i < mServerPages.size(); i++)
                ((FragmentPage) mServerPages.get(i)).mFragment.performFinish(monitor);
            IServerWorkingCopy server = (IServerWorkingCopy) mModel.getObject(TaskModel.TASK_SERVER);
            Object runtime = mModel.getObject(TaskModel.TASK_RUNTIME);
            if (runtime instanceof IRuntimeWorkingCopy)
                server.setRuntime(((IRuntimeWorkingCopy) runtime).save(false, monitor));
            server.save(false, monitor);
            return true;
        } catch (CoreException e) {
            ErrorDialog.openError(getShell(), Messages.wizNewServerTitle, null, e.getStatus());
            return false;
        }
    }

    private void disposePages() {
        List steps = steps();
        for (int i = 1; i < steps.size(); i++)
            ((IWizardPage) steps.get(i)).dispose();
        mRuntimePages.clear();
        mServerPages.clear();
    }

    /** Disposes all pages. */
    public void dispose() {
        disposePages();
        super.dispose();
    }

    /**
     * The list of server types that have a runtime type.
     */
    private class TypePage extends WizardPage {
        TypePage() {
            super("type"); //$NON-NLS-1$
            setTitle(Messages.wizNewServerTitle);
            setDescription(Messages.wizNewServerDescription);
            setPageComplete(false);
        }

        public void createControl(Composite parent) {
            TableViewer types = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
            types.setContentProvider(new ArrayContentProvider());
            types.setLabelProvider(new LabelProvider() {
                public String getText(Object element) {
                    return ((IServerType) element).getName();
                }
            });
            // This stub lists the types as one flat alphabetical list; WTP's wizard groups the
            // server types under their vendors in a tree.
            types.setSorter(new ViewerSorter());
            List creatable = new ArrayList();
            IServerType[] all = ServerCore.getServerTypes();
            for (int i = 0; i < all.length; i++) {
                if (all[i].hasRuntime() && all[i].getRuntimeType() != null)
                    creatable.add(all[i]);
            }
            types.setInput(creatable);
            types.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    IServerType type = (IServerType) ((IStructuredSelection) event.getSelection()).getFirstElement();
                    setServerType(type);
                    setMessage(type == null ? null : type.getDescription());
                    setPageComplete(type != null);
                }
            });
            setControl(types.getControl());
        }
    }

    /**
     * A page showing a wizard fragment's composite.
     */
    private class FragmentPage extends WizardPage implements IWizardHandle {
        WizardFragment mFragment;

        FragmentPage(WizardFragment fragment) {
            super("fragment"); //$NON-NLS-1$
            mFragment = fragment;
            setTitle(Messages.wizNewServerTitle);
        }

        public void createControl(Composite parent) {
            if (mServerPages.contains(this))
                enterServerStep();
            setControl(mFragment.createComposite(parent, this));
        }

        public boolean isPageComplete() {
            return mFragment.isComplete();
        }

        public void setVisible(boolean visible) {
            super.setVisible(visible);
            if (visible) {
                if (mRuntimePages.contains(this))
                    mRuntimeFinished = false;
                else
                    enterServerStep();
                mFragment.enter();
            }
        }

        public void update() {
            if (getContainer() != null && getContainer().getCurrentPage() != null)
                getContainer().updateButtons();
        }
    }

    /**
     * The runtime step of a runtime type without contributed fragments: the install folder, set as
     * the runtime's location, complete when the runtime validates.
     */
    private static class InstallFolderFragment extends WizardFragment {
        public boolean hasComposite() {
            return true;
        }

        public Composite createComposite(Composite parent, final IWizardHandle handle) {
            final IRuntimeWorkingCopy runtime = (IRuntimeWorkingCopy) getTaskModel().getObject(TaskModel.TASK_RUNTIME);
            handle.setTitle(runtime.getRuntimeType().getName());
            handle.setDescription("Enter the installation directory of the server runtime."); //$NON-NLS-1$
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(3, false));
            new Label(composite, SWT.NONE).setText("Installation directory:"); //$NON-NLS-1$
            final Text folder = new Text(composite, SWT.BORDER);
            folder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            folder.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    runtime.setLocation(new Path(folder.getText()));
                    IStatus status = runtime.validate(null);
                    setComplete(status.isOK());
                    handle.setMessage(status.isOK() ? null : status.getMessage(), IMessageProvider.ERROR);
                    handle.update();
                }
            });
            Button browse = new Button(composite, SWT.PUSH);
            browse.setText("Browse..."); //$NON-NLS-1$
            browse.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    DirectoryDialog dialog = new DirectoryDialog(folder.getShell());
                    dialog.setFilterPath(folder.getText());
                    String chosen = dialog.open();
                    if (chosen != null)
                        folder.setText(chosen);
                }
            });
            setComplete(false);
            return composite;
        }
    }
}
