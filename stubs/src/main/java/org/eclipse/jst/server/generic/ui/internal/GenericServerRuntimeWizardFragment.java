/*
 * Stand-in for WTP 2.0's
 * org.eclipse.jst.server.generic.ui.internal.GenericServerRuntimeWizardFragment (not served by
 * any registry): the runtime wizard step of generic servers. It shows the JRE and the "runtime"
 * properties of the server definition and stores them, and the installation directory as the
 * runtime's location, in the runtime working copy of the task model (key "runtime") on finish.
 */
package org.eclipse.jst.server.generic.ui.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.TaskModel;
import org.eclipse.wst.server.ui.wizard.IWizardHandle;
import org.eclipse.wst.server.ui.wizard.WizardFragment;

/**
 * Runtime wizard step of a generic server.
 */
public class GenericServerRuntimeWizardFragment extends WizardFragment {

    private IWizardHandle mHandle;
    private Map mValues = new HashMap();
    private ServerRuntime mDefinition;
    private List mVMs = new ArrayList();
    private Combo mJreCombo;
    private GenericServerComposite mComposite;

    /** @return true: the step has a composite */
    public boolean hasComposite() {
        return true;
    }

    /**
     * Creates the step's composite and fills it through {@link #createContent}.
     */
    public Composite createComposite(Composite parent, IWizardHandle handle) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        createContent(container, handle);
        return container;
    }

    /**
     * Shows the JRE choice and a field for each runtime property of the definition, filled from
     * the runtime's instance properties or else the defaults.
     */
    public void createContent(Composite parent, IWizardHandle handle) {
        mHandle = handle;
        GenericServerRuntime runtime = getRuntimeDelegate();
        String definitionId = getServerDefinitionId();
        Map current = runtime == null ? new HashMap() : runtime.getServerInstanceProperties();
        mDefinition = definitionId == null || CorePlugin.getDefault() == null ? null : CorePlugin.getDefault()
                .getServerTypeDefinitionManager().getServerRuntimeDefinition(definitionId, current);
        if (mDefinition != null) {
            handle.setTitle(mDefinition.getName());
            for (Iterator it = mDefinition.getProperties().iterator(); it.hasNext();) {
                ServerRuntime.Property p = (ServerRuntime.Property) it.next();
                if ("runtime".equals(p.getContext())) { //$NON-NLS-1$
                    Object value = current.get(p.getId());
                    mValues.put(p.getId(), value instanceof String ? value : p.getDefault());
                }
            }
        }
        handle.setDescription("Define the installation of the server runtime."); //$NON-NLS-1$
        mComposite = new GenericServerComposite(parent,
                new GenericServerCompositeDecorator[] { new RuntimeDecorator(runtime) });
        validate();
    }

    /** @return the id of the server definition: the runtime type id of the runtime in the task model */
    protected String getServerDefinitionId() {
        GenericServerRuntime runtime = getRuntimeDelegate();
        return runtime == null ? null : runtime.getRuntime().getRuntimeType().getId();
    }

    private GenericServerRuntime getRuntimeDelegate() {
        IRuntimeWorkingCopy wc = getTaskModel() == null ? null
                : (IRuntimeWorkingCopy) getTaskModel().getObject(TaskModel.TASK_RUNTIME);
        if (wc == null)
            return null;
        return (GenericServerRuntime) wc.loadAdapter(GenericServerRuntime.class, new NullProgressMonitor());
    }

    private void validate() {
        boolean ok = mComposite == null || mComposite.validate();
        setComplete(ok);
        if (mHandle != null)
            mHandle.update();
    }

    /**
     * Stores the entered properties and the JRE in the runtime working copy, and the first
     * runtime directory of the definition (the installation) as its location.
     */
    public void performFinish(IProgressMonitor monitor) throws CoreException {
        GenericServerRuntime runtime = getRuntimeDelegate();
        if (runtime == null)
            return;
        Map properties = new HashMap(runtime.getServerInstanceProperties());
        properties.putAll(mValues);
        runtime.setServerInstanceProperties(properties);
        if (mJreCombo != null && mJreCombo.getSelectionIndex() >= 0)
            runtime.setVMInstall((IVMInstall) mVMs.get(mJreCombo.getSelectionIndex()));
        for (Iterator it = mDefinition == null ? null : mDefinition.getProperties().iterator(); it != null && it.hasNext();) {
            ServerRuntime.Property p = (ServerRuntime.Property) it.next();
            if ("runtime".equals(p.getContext()) && "directory".equals(p.getType())) { //$NON-NLS-1$ //$NON-NLS-2$
                runtime.getRuntimeWorkingCopy().setLocation(new Path((String) mValues.get(p.getId())));
                return;
            }
        }
    }

    /**
     * The JRE combo and the runtime property fields.
     */
    private class RuntimeDecorator implements GenericServerCompositeDecorator {
        private GenericServerRuntime mRuntime;

        RuntimeDecorator(GenericServerRuntime runtime) {
            mRuntime = runtime;
        }

        public void decorate(GenericServerComposite composite) {
            new Label(composite, SWT.NONE).setText("JRE:"); //$NON-NLS-1$
            mJreCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 2;
            mJreCombo.setLayoutData(data);
            IVMInstall current = mRuntime == null ? null : mRuntime.getVMInstall();
            IVMInstallType[] types = JavaRuntime.getVMInstallTypes();
            for (int i = 0; i < types.length; i++) {
                IVMInstall[] vms = types[i].getVMInstalls();
                for (int j = 0; j < vms.length; j++) {
                    mVMs.add(vms[j]);
                    mJreCombo.add(vms[j].getName());
                    if (vms[j] == current)
                        mJreCombo.select(mJreCombo.getItemCount() - 1);
                }
            }
            if (mDefinition == null)
                return;
            for (Iterator it = mDefinition.getProperties().iterator(); it.hasNext();) {
                ServerRuntime.Property p = (ServerRuntime.Property) it.next();
                if ("runtime".equals(p.getContext())) //$NON-NLS-1$
                    createField(composite, p);
            }
        }

        private void createField(final Composite composite, final ServerRuntime.Property p) {
            new Label(composite, SWT.NONE).setText(p.getLabel() + ":"); //$NON-NLS-1$
            final Text text = new Text(composite, SWT.BORDER);
            text.setText((String) mValues.get(p.getId()));
            final boolean browse = "directory".equals(p.getType()) || "file".equals(p.getType()); //$NON-NLS-1$ //$NON-NLS-2$
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = browse ? 1 : 2;
            text.setLayoutData(data);
            text.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    mValues.put(p.getId(), text.getText());
                    GenericServerRuntimeWizardFragment.this.validate();
                }
            });
            if (!browse)
                return;
            Button button = new Button(composite, SWT.PUSH);
            button.setText("Browse..."); //$NON-NLS-1$
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    String chosen;
                    if ("directory".equals(p.getType())) { //$NON-NLS-1$
                        DirectoryDialog dialog = new DirectoryDialog(composite.getShell());
                        dialog.setFilterPath(text.getText());
                        chosen = dialog.open();
                    } else {
                        FileDialog dialog = new FileDialog(composite.getShell());
                        dialog.setFileName(text.getText());
                        chosen = dialog.open();
                    }
                    if (chosen != null)
                        text.setText(chosen.replace('\\', '/'));
                }
            });
        }

        /** Folders and files named by the fields must exist. */
        public boolean validate() {
            if (mDefinition == null)
                return false;
            for (Iterator it = mDefinition.getProperties().iterator(); it.hasNext();) {
                ServerRuntime.Property p = (ServerRuntime.Property) it.next();
                String value = (String) mValues.get(p.getId());
                boolean dir = "directory".equals(p.getType()); //$NON-NLS-1$
                if ("runtime".equals(p.getContext()) && (dir || "file".equals(p.getType())) //$NON-NLS-1$ //$NON-NLS-2$
                        && (value == null || !(dir ? new File(value).isDirectory() : new File(value).isFile()))) {
                    if (mHandle != null)
                        mHandle.setMessage(p.getLabel() + ": not found", IMessageProvider.ERROR); //$NON-NLS-1$
                    return false;
                }
            }
            if (mHandle != null)
                mHandle.setMessage(null, IMessageProvider.NONE);
            return true;
        }
    }
}
