/*
 * Creates and controls servers through the workbench UI. wizard drives the New Server wizard with
 * synthetic selection events, and newServer presses its Finish and finds the new server as the one
 * missing from a snapshot taken before. action waits for a Servers view menu action to become
 * enabled. The main test edits the new server's server.xml to use free ports and imports a dynamic
 * web project written to disk. It adds the project as a module, then runs Start, Publish and Stop,
 * polling each outcome against a deadline. Each test removes or closes what it made in finally.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.ui.internal.view.servers.ServersView;
import org.eclipse.wst.server.ui.internal.wizard.NewServerWizard;
import org.junit.Test;

/**
 * The stand-in Servers UI as a user goes through it: a Tomcat 5.5 server made with the New Server
 * wizard on the Tomcat of servers/ (type page, install folder page; the runtime takes the default
 * JRE), a dynamic web project (a Java project with the jst.web facet) added to it, then the Servers
 * view's Start, Publish (a changed page is served after it) and Stop actions.
 */
public class ServersViewTest {

    @Test
    public void tomcatServerFromTheWizardStartsPublishesAndStopsThroughTheServersView() throws Exception {
        // nitrox.tomcat55.home names the Tomcat 5.5 installation the runtime is made on; it
        // becomes the runtime's location, as the assertion below checks.
        String home = System.getProperty("nitrox.tomcat55.home");
        NullProgressMonitor monitor = new NullProgressMonitor();
        IProject project = null;
        IServer server = null;
        try {
            server = newServer("Tomcat 5.5", home);
            assertEquals("com.bea.wstudio.tomcat.55", server.getServerType().getId());
            assertEquals(new Path(home), server.getRuntime().getLocation());

            // free loopback ports in the server's copy of the installation's server.xml
            int port = WebAppLaunchTest.freePort();
            // server.xml is edited in the server's configuration folder in the workspace, so the
            // installation's own file is left unchanged.
            IFile xml = server.getServerConfiguration().getFile("server.xml");
            String text = WtpServerLaunchTest.read(xml.getContents());
            text = text.replaceFirst("port=\"8005\"", "port=\"" + WebAppLaunchTest.freePort() + "\"")
                .replaceFirst("port=\"8080\"", "port=\"" + port + "\" address=\"127.0.0.1\"");
            // Written back with force true and no local history, in the same ISO-8859-1 encoding
            // the text is turned into bytes with.
            xml.setContents(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), true, false, monitor);

            // a dynamic web project as WTP lays it out, imported into the workspace
            File dir = new File(System.getProperty("nitrox.tests.home"), "nxwtpweb");
            // The project files are written outside the workspace under nitrox.tests.home, and the
            // project is later created at that location from its .project.
            new File(dir, ".settings").mkdirs();
            new File(dir, "WebContent/WEB-INF").mkdirs();
            WebAppLaunchTest.write(new File(dir, ".project"), "<projectDescription><name>nxwtpweb</name><natures>"
                + "<nature>org.eclipse.jdt.core.javanature</nature>"
                + "<nature>org.eclipse.wst.common.modulecore.ModuleCoreNature</nature>"
                + "<nature>org.eclipse.wst.common.project.facet.core.nature</nature></natures></projectDescription>");
            // The output folder is WebContent/WEB-INF/classes, inside the deployed tree.
            WebAppLaunchTest.write(new File(dir, ".classpath"), "<classpath><classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>"
                + "<classpathentry kind=\"output\" path=\"WebContent/WEB-INF/classes\"/></classpath>");
            WebAppLaunchTest.write(new File(dir, ".settings/org.eclipse.wst.common.project.facet.core.xml"),
                "<faceted-project><installed facet=\"jst.web\" version=\"2.4\"/></faceted-project>");
            // The component file maps WebContent to the module root and sets the context root
            // nxwtpweb, which is the first path segment of the page URL used after Start.
            WebAppLaunchTest.write(new File(dir, ".settings/org.eclipse.wst.common.component"),
                "<project-modules id=\"moduleCoreId\"><wb-module deploy-name=\"nxwtpweb\">"
                + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>"
                + "<property name=\"context-root\" value=\"nxwtpweb\"/></wb-module></project-modules>");
            WebAppLaunchTest.write(new File(dir, "WebContent/WEB-INF/web.xml"), "<web-app/>");
            WebAppLaunchTest.write(new File(dir, "WebContent/index.html"), "first page");
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            project = workspace.getRoot().getProject("nxwtpweb");
            // loadProjectDescription reads the .project from disk and takes its folder as the
            // location, so create puts the project at dir without copying files.
            project.create(workspace.loadProjectDescription(new Path(dir.getPath()).append(".project")), monitor);
            project.open(monitor);
            // getModule gives null when no server module type recognizes the project, so the facet
            // and component files must have been read.
            IModule module = ServerUtil.getModule(project);
            assertNotNull("the web project is no module", module);
            IServerWorkingCopy copy = server.createWorkingCopy();
            copy.modifyModules(new IModule[] { module }, null, monitor);
            // save returns the saved server, which replaces the variable so later state reads and
            // the cleanup act on it.
            server = copy.save(true, monitor);

            IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ServersView.ID);
            // The view's actions act on its selection, so the server is selected before any is
            // run.
            view.getSite().getSelectionProvider().setSelection(new StructuredSelection(server));
            action(view, "start").run();
            // Start is awaited for up to 60 s, checked every 200 ms, and the failure message
            // carries the last state seen.
            long deadline = System.currentTimeMillis() + 60000;
            while (server.getServerState() != IServer.STATE_STARTED) {
                assertTrue("the server did not start within a minute (state " + server.getServerState() + ")",
                    System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
            URL page = new URL("http://127.0.0.1:" + port + "/nxwtpweb/index.html");
            // The page is changed after Start, so the served text can only become "second page"
            // through the publish that follows.
            project.getFile("WebContent/index.html").setContents(new ByteArrayInputStream("second page".getBytes()), true, false, monitor);
            action(view, "publish").run();
            deadline = System.currentTimeMillis() + 30000;
            String answer;
            // The loop ends only when the answer is exactly "200 second page"; any other answer is
            // retried until 30 s pass, then shown in the failure.
            while (!(answer = WebAppLaunchTest.get(page)).equals("200 second page")) {
                assertTrue("the published page is not served: " + answer, System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
            action(view, "stop").run();
            deadline = System.currentTimeMillis() + 30000;
            // Stop is awaited the same way, up to 30 s.
            while (server.getServerState() != IServer.STATE_STOPPED) {
                assertTrue("the server did not stop (state " + server.getServerState() + ")", System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
        } finally {
            if (server != null) {
                // Cleanup force-stops a server left running, then deletes the server and the
                // runtime the wizard made with it.
                if (server.getServerState() != IServer.STATE_STOPPED) {
                    server.stop(true);
                }
                server.delete();
                server.getRuntime().delete();
            }
            if (project != null) {
                // deleteContent true also removes the files written under dir, since that is the
                // project's location.
                project.delete(true, true, monitor);
            }
        }
    }

    /**
     * The JBoss runtime step (the generic server runtime fragment) lets the wizard finish once its
     * installation directory exists, and makes that directory the runtime's location.
     */
    @Test
    public void genericRuntimeStepCompletesOnAnExistingFolderAndSetsTheRuntimeLocation() throws Exception {
        String folder = System.getProperty("nitrox.tests.home");
        IServer server = newServer("JBoss 4.0", folder);
        try {
            // The folder is the tests home and only has to exist; the runtime type id shows the
            // JBoss 4.0 entry went through its runtime step.
            assertEquals("com.bea.wstudio.runtime.jboss4", server.getRuntime().getRuntimeType().getId());
            assertEquals(new Path(folder), server.getRuntime().getLocation());
        } finally {
            server.delete();
            server.getRuntime().delete();
        }
    }

    /**
     * The WebLogic 9 server step (the plug-in's server properties fragment) validates each change:
     * an emptied HTTP port shows its message and disables Finish, the port typed back clears both.
     */
    @Test
    public void weblogic9ServerStepValidatesEachChangeOfAProperty() throws Exception {
        WizardDialog dialog = wizard("WebLogic 9", System.getProperty("nitrox.tests.home"));
        try {
            // Next moves from the runtime step to the server step, where the HTTP port field is
            // found by its default text 7001.
            ServerDialogTest.find(dialog.getShell(), Button.class, IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, null);
            Text port = (Text) ServerDialogTest.find(dialog.getShell(), Text.class, "7001");
            Control finish = ServerDialogTest.find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL);
            // Text.setText fires a Modify event, so each change is validated at once and the page
            // message and Finish state can be read right after.
            port.setText("");
            assertEquals("HTTP port must have a value", dialog.getCurrentPage().getMessage());
            assertFalse("Finish is enabled without an HTTP port", finish.isEnabled());
            port.setText("7001");
            assertEquals(null, dialog.getCurrentPage().getMessage());
            assertTrue("Finish is not enabled with the HTTP port typed back", finish.isEnabled());
        } finally {
            dialog.close();
        }
    }

    /**
     * Opens the New Server wizard: the server type of that name, Next, the folder typed in the
     * runtime step's first field.
     */
    private static WizardDialog wizard(String type, String folder) {
        // Opened non-blocking so this method can drive the wizard on the UI thread and return it
        // while it is still showing.
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new NewServerWizard());
        dialog.setBlockOnOpen(false);
        dialog.open();
        Table types = (Table) ServerDialogTest.find(dialog.getShell(), Table.class, null);
        // Every row is compared and the last one with that label wins. Table.setSelection fires no
        // event, so the selection is announced by hand for the wizard to update its pages.
        for (int i = 0; i < types.getItemCount(); i++) {
            if (types.getItem(i).getText().equals(type)) {
                types.setSelection(i);
            }
        }
        types.notifyListeners(SWT.Selection, null);
        // After Next, the first Text in the dialog is the runtime step's first field, which gets
        // the folder.
        ServerDialogTest.find(dialog.getShell(), Button.class, IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, null);
        ((Text) ServerDialogTest.find(dialog.getShell(), Text.class, null)).setText(folder);
        return dialog;
    }

    /**
     * Goes through the New Server wizard to the runtime step with the folder, then Finish (which
     * must be enabled).
     *
     * @return the server the wizard made
     */
    private static IServer newServer(String type, String folder) throws Exception {
        // Servers existing before the wizard are recorded so the new one can be told apart by
        // contains afterwards.
        List before = Arrays.asList(ServerCore.getServers());
        WizardDialog dialog = wizard(type, folder);
        Control finish = ServerDialogTest.find(dialog.getShell(), Button.class, IDialogConstants.FINISH_LABEL);
        // Finish's enabled state is read before it is pressed, and asserted only after close so a
        // failing assertion never leaves the wizard open.
        boolean complete = finish.isEnabled();
        finish.notifyListeners(SWT.Selection, null);
        dialog.close();
        assertTrue("Finish is not enabled on " + folder, complete);
        IServer[] servers = ServerCore.getServers();
        for (int i = 0; i < servers.length; i++) {
            // The first server absent from the snapshot is returned; if there is none, an
            // AssertionError is thrown.
            if (!before.contains(servers[i])) {
                return servers[i];
            }
        }
        throw new AssertionError("the wizard made no server");
    }

    /**
     * The action of that id in the view's menu, once it is enabled (within 10 s: Publish, for one,
     * is not while an automatic publish of the changed page runs).
     */
    private static IAction action(IViewPart view, String id) throws InterruptedException {
        // The action is found by id in the view's menu through its ActionContributionItem, then
        // polled every 100 ms for up to 10 s until enabled.
        IAction action = ((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager().find(id)).getAction();
        long deadline = System.currentTimeMillis() + 10000;
        while (!action.isEnabled()) {
            assertTrue(id + " is not enabled", System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(100);
        }
        return action;
    }
}
