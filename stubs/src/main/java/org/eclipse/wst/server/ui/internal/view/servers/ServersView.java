/*
 * Stand-in for WTP 2.0's Servers view, org.eclipse.wst.server.ui.ServersView (not served by any
 * registry): the servers of the workspace (ServerCore.getServers()) with their state and projects,
 * and the actions New Server, Open, Start, Debug, Stop, Publish, Add and Remove Projects and
 * Delete, each run through the served org.eclipse.wst.server.core API (start, stop and publish in a
 * job, whose failure the workbench shows).
 */
package org.eclipse.wst.server.ui.internal.view.servers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.eclipse.wst.server.core.IServerListener;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerEvent;
import org.eclipse.wst.server.ui.internal.ImageResource;
import org.eclipse.wst.server.ui.internal.actions.NewServerWizardAction;
import org.eclipse.wst.server.ui.internal.editor.ServerEditor;

/**
 * A table of the servers: name, state, projects. The actions are in the view's menu and the
 * table's context menu, under the ids newServer, open, start, debug, stop, publish, modules and delete.
 */
public class ServersView extends ViewPart {
    /** The view id, which the launch tab's "Servers View" link opens. */
    public static final String ID = "org.eclipse.wst.server.ui.ServersView"; //$NON-NLS-1$

    private static final String[] STATES = { "Unknown", "Starting", "Started", "Stopping", "Stopped" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    private TableViewer mViewer;
    private List mActions = new ArrayList();
    private IServerLifecycleListener mLifecycleListener;
    private IServerListener mServerListener;

    /**
     * Creates the table, the actions and the listeners that keep the table current.
     */
    public void createPartControl(Composite parent) {
        // This stub shows a flat table with one row per server and the server's modules joined by
        // commas in the Projects column; in the WTP Servers view the viewer is a tree, with each
        // server's modules as child rows under it.
        mViewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION);
        Table table = mViewer.getTable();
        table.setHeaderVisible(true);
        String[] titles = { "Server", "State", "Projects" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        int[] widths = { 250, 150, 250 };
        for (int i = 0; i < titles.length; i++) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(titles[i]);
            column.setWidth(widths[i]);
        }
        mViewer.setContentProvider(new ArrayContentProvider());
        mViewer.setLabelProvider(new ServerLabelProvider());
        getSite().setSelectionProvider(mViewer);

        NewServerWizardAction newServer = new NewServerWizardAction();
        newServer.setId("newServer"); //$NON-NLS-1$
        add(newServer);
        add(new ServerAction("open", "Open") { //$NON-NLS-1$ //$NON-NLS-2$
            void run(IServer server) throws CoreException {
                ServerEditor.open(getSite().getPage(), server);
            }
        });
        add(new StartAction("start", "Start", ILaunchManager.RUN_MODE)); //$NON-NLS-1$ //$NON-NLS-2$
        add(new StartAction("debug", "Debug", ILaunchManager.DEBUG_MODE)); //$NON-NLS-1$ //$NON-NLS-2$
        add(new ServerAction("stop", "Stop") { //$NON-NLS-1$ //$NON-NLS-2$
            boolean enabled(IServer server) {
                return server.getServerState() != IServer.STATE_STOPPED && server.canStop().isOK();
            }

            IStatus run(IServer server, IProgressMonitor monitor) {
                server.stop(false);
                return Status.OK_STATUS;
            }
        });
        add(new ServerAction("publish", "Publish") { //$NON-NLS-1$ //$NON-NLS-2$
            boolean enabled(IServer server) {
                return server.canPublish().isOK();
            }

            IStatus run(IServer server, IProgressMonitor monitor) {
                return server.publish(IServer.PUBLISH_INCREMENTAL, monitor);
            }
        });
        add(new ModuleSloshAction(getSite().getShell(), mViewer, "modules")); //$NON-NLS-1$
        add(new ServerAction("delete", "Delete") { //$NON-NLS-1$ //$NON-NLS-2$
            void run(IServer server) throws CoreException {
                if (!MessageDialog.openConfirm(getSite().getShell(), "Delete Server", //$NON-NLS-1$
                        "Delete the server " + server.getName() + "?")) //$NON-NLS-1$ //$NON-NLS-2$
                    return;
                if (server.getServerState() != IServer.STATE_STOPPED)
                    server.stop(true);
                server.delete();
            }
        });

        MenuManager menu = new MenuManager();
        IMenuManager viewMenu = getViewSite().getActionBars().getMenuManager();
        for (int i = 0; i < mActions.size(); i++) {
            menu.add((IAction) mActions.get(i));
            viewMenu.add((IAction) mActions.get(i));
        }
        table.setMenu(menu.createContextMenu(table));
        mViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateActions();
            }
        });
        mViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                ((IAction) mActions.get(1)).run();
            }
        });

        mServerListener = new IServerListener() {
            public void serverChanged(ServerEvent event) {
                refresh();
            }
        };
        mLifecycleListener = new IServerLifecycleListener() {
            public void serverAdded(IServer server) {
                server.addServerListener(mServerListener);
                refresh();
            }

            public void serverChanged(IServer server) {
                refresh();
            }

            public void serverRemoved(IServer server) {
                server.removeServerListener(mServerListener);
                refresh();
            }
        };
        ServerCore.addServerLifecycleListener(mLifecycleListener);
        IServer[] servers = ServerCore.getServers();
        for (int i = 0; i < servers.length; i++)
            servers[i].addServerListener(mServerListener);
        mViewer.setInput(servers);
        updateActions();
    }

    private void add(IAction action) {
        mActions.add(action);
    }

    /** Shows the servers anew, in the UI thread. */
    private void refresh() {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (mViewer.getTable().isDisposed())
                    return;
                mViewer.setInput(ServerCore.getServers());
                updateActions();
            }
        });
    }

    private IServer getSelectedServer() {
        Object first = ((IStructuredSelection) mViewer.getSelection()).getFirstElement();
        return first instanceof IServer ? (IServer) first : null;
    }

    private void updateActions() {
        IServer server = getSelectedServer();
        for (int i = 0; i < mActions.size(); i++) {
            Object action = mActions.get(i);
            if (action instanceof ServerAction)
                ((ServerAction) action).setEnabled(server != null && ((ServerAction) action).enabled(server));
            else if (action instanceof ModuleSloshAction)
                ((ModuleSloshAction) action).setEnabled(server != null);
        }
    }

    /** Focuses the table. */
    public void setFocus() {
        mViewer.getControl().setFocus();
    }

    /** Removes the listeners. */
    public void dispose() {
        ServerCore.removeServerLifecycleListener(mLifecycleListener);
        IServer[] servers = ServerCore.getServers();
        for (int i = 0; i < servers.length; i++)
            servers[i].removeServerListener(mServerListener);
        super.dispose();
    }

    /**
     * An action on the selected server: in the UI thread, or in a job when it overrides
     * {@link #run(IServer, IProgressMonitor)}. A failure is shown and logged.
     */
    private class ServerAction extends Action {
        ServerAction(String id, String text) {
            super(text);
            setId(id);
        }

        /** @return whether the action applies to the server */
        boolean enabled(IServer server) {
            return true;
        }

        /** Runs the action on the server in the UI thread; by default schedules the job. */
        void run(final IServer server) throws CoreException {
            new Job(getText() + " " + server.getName()) { //$NON-NLS-1$
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        return ServerAction.this.run(server, monitor);
                    } catch (CoreException e) {
                        return e.getStatus();
                    }
                }
            }.schedule();
        }

        /** The work of the job on the server. */
        IStatus run(IServer server, IProgressMonitor monitor) throws CoreException {
            return Status.OK_STATUS;
        }

        public void run() {
            IServer server = getSelectedServer();
            if (server == null)
                return;
            try {
                run(server);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
            }
        }
    }

    /**
     * Starts the selected server in a launch mode.
     */
    private class StartAction extends ServerAction {
        private String mMode;

        StartAction(String id, String text, String mode) {
            super(id, text);
            mMode = mode;
        }

        boolean enabled(IServer server) {
            return server.canStart(mMode).isOK();
        }

        IStatus run(IServer server, IProgressMonitor monitor) throws CoreException {
            server.start(mMode, monitor);
            return Status.OK_STATUS;
        }
    }

    /**
     * Columns: the server's name, its state, its projects.
     */
    private static class ServerLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            return columnIndex == 0 ? ImageResource.getImage("server") : null; //$NON-NLS-1$
        }

        public String getColumnText(Object element, int columnIndex) {
            IServer server = (IServer) element;
            if (columnIndex == 0)
                return server.getName();
            if (columnIndex == 1) {
                String state = STATES[server.getServerState()];
                if (server.getServerState() == IServer.STATE_STARTED && ILaunchManager.DEBUG_MODE.equals(server.getMode()))
                    state = "Debugging"; //$NON-NLS-1$
                if (server.getServerPublishState() == IServer.PUBLISH_STATE_INCREMENTAL
                        || server.getServerPublishState() == IServer.PUBLISH_STATE_FULL)
                    state += ", Republish"; //$NON-NLS-1$
                return state;
            }
            IModule[] modules = server.getModules();
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < modules.length; i++)
                text.append(i == 0 ? "" : ", ").append(modules[i].getName()); //$NON-NLS-1$ //$NON-NLS-2$
            return text.toString();
        }
    }
}
