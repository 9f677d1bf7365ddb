/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.internal.actions.NewServerWizardAction (not
 * served by any registry): creates a new server. The stand-in asks for the server type in a list
 * and creates the server, with the first runtime of that type, through the served
 * org.eclipse.wst.server.core API.
 */
package org.eclipse.wst.server.ui.internal.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.ui.internal.ImageResource;
import org.eclipse.wst.server.ui.internal.Messages;

/**
 * Creates a server of a type the user picks.
 */
public class NewServerWizardAction extends Action {

    /**
     * An action labelled "New Server".
     */
    public NewServerWizardAction() {
        super(Messages.wizNewServerTitle);
    }

    /**
     * Asks for a server type, then creates and saves a server of it on the first runtime of its
     * runtime type, named by the served ServerUtil after the type.
     */
    public void run() {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        IServerType[] types = ServerCore.getServerTypes();
        List creatable = new ArrayList();
        for (int i = 0; i < types.length; i++) {
            if (types[i].hasRuntime() && types[i].getRuntimeType() != null)
                creatable.add(types[i]);
        }
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider() {
            public String getText(Object element) {
                return ((IServerType) element).getName();
            }

            public org.eclipse.swt.graphics.Image getImage(Object element) {
                return ImageResource.getImage("server"); //$NON-NLS-1$
            }
        });
        dialog.setTitle(Messages.wizNewServerTitle);
        dialog.setMessage(Messages.wizNewServerDescription);
        dialog.setElements(creatable.toArray());
        dialog.setMultipleSelection(false);
        if (dialog.open() != ElementListSelectionDialog.OK || dialog.getFirstResult() == null)
            return;
        IServerType type = (IServerType) dialog.getFirstResult();
        IRuntime[] runtimes = ServerCore.getRuntimes();
        IRuntime runtime = null;
        for (int i = 0; i < runtimes.length && runtime == null; i++) {
            if (runtimes[i].getRuntimeType().equals(type.getRuntimeType()))
                runtime = runtimes[i];
        }
        if (runtime == null) {
            MessageDialog.openError(shell, Messages.wizNewServerTitle,
                    NLS.bind(Messages.errorNoRuntime, type.getName()));
            return;
        }
        try {
            IServerWorkingCopy server = type.createServer(null, null, runtime, new NullProgressMonitor());
            ServerUtil.setServerDefaultName(server);
            server.save(false, new NullProgressMonitor());
        } catch (CoreException e) {
            ErrorDialog.openError(shell, Messages.wizNewServerTitle, null, e.getStatus());
        }
    }
}
