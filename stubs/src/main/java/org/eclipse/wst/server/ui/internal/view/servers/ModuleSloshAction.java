/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.internal.view.servers.ModuleSloshAction (not
 * served by any registry): adds projects to and removes them from the selected server. The
 * stand-in shows every module the server can take, checked when the server has it, and applies
 * the change through the served org.eclipse.wst.server.core API.
 */
package org.eclipse.wst.server.ui.internal.view.servers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.ui.internal.Messages;

/**
 * Adds and removes the modules of the server selected in a selection provider.
 */
public class ModuleSloshAction extends Action {
    private Shell mShell;
    private ISelectionProvider mProvider;

    /**
     * @param shell the shell of the dialog
     * @param provider gives the selected server
     * @param id the action id
     */
    public ModuleSloshAction(Shell shell, ISelectionProvider provider, String id) {
        super(Messages.wizModuleTitle);
        mShell = shell;
        mProvider = provider;
        setId(id);
    }

    /**
     * Shows the modules the selected server can take and saves the server with the checked ones.
     */
    public void run() {
        Object first = ((IStructuredSelection) mProvider.getSelection()).getFirstElement();
        if (!(first instanceof IServer))
            return;
        IServer server = (IServer) first;
        List current = Arrays.asList(server.getModules());
        IModule[] all = ServerUtil.getModules(server.getServerType().getRuntimeType().getModuleTypes());
        List candidates = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (current.contains(all[i])
                    || server.canModifyModules(new IModule[] { all[i] }, null, null).isOK())
                candidates.add(all[i]);
        }
        // This stub asks through one list dialog, where each module the server has or can take is
        // checked when deployed; WTP's own action opens the Add and Remove Projects wizard, which
        // shows available and configured projects as two separate lists.
        ListSelectionDialog dialog = new ListSelectionDialog(mShell, candidates, new ArrayContentProvider(),
                new LabelProvider() {
                    public String getText(Object element) {
                        return ((IModule) element).getName();
                    }
                }, Messages.wizModuleDescription);
        dialog.setTitle(Messages.wizModuleTitle);
        dialog.setInitialElementSelections(current);
        if (dialog.open() != ListSelectionDialog.OK)
            return;
        List checked = Arrays.asList(dialog.getResult());
        List add = new ArrayList();
        List remove = new ArrayList();
        for (int i = 0; i < candidates.size(); i++) {
            Object m = candidates.get(i);
            if (checked.contains(m) && !current.contains(m))
                add.add(m);
            else if (!checked.contains(m) && current.contains(m))
                remove.add(m);
        }
        if (add.isEmpty() && remove.isEmpty())
            return;
        try {
            IServerWorkingCopy wc = server.createWorkingCopy();
            wc.modifyModules((IModule[]) add.toArray(new IModule[add.size()]),
                    (IModule[]) remove.toArray(new IModule[remove.size()]), new NullProgressMonitor());
            wc.save(false, new NullProgressMonitor());
        } catch (CoreException e) {
            ErrorDialog.openError(mShell, Messages.wizModuleTitle, null, e.getStatus());
        }
    }
}
