/*
 * Handles a web project's build-path entries reported by checkProjectBuildPath during a server
 * task. execute reads the "server" object from the task model and calls resolveClassPathIssue,
 * which does nothing when that report is empty. If the runtime already has the DevLoader class, or
 * the user picks the first choice in a dialog shown on the UI thread, createDevLoaderFiles runs.
 * It writes a ".#webclasspath" file and META-INF/devloader_context.xml holding a DevLoader Loader
 * element, and removes META-INF/context.xml.
 */
package com.bea.wstudio.debugger;

import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.tomcat.InstallDevLoaderIssue;
import com.m7.wide.appserver.tomcat.TomcatConfigUtil;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.launch.JspLaunchingMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.jst.server.tomcat.core.internal.command.FixModuleContextRootTask;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.internal.Trace;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TomcatGenerateSysdeoDevLoaderTask extends FixModuleContextRootTask
{
    /**
     * Set by execute; while it is null, resolveClassPathIssue returns true once entries are found,
     * without touching files or the UI.
     */
    IServer server = null;

    /**
     * All arguments go to FixModuleContextRootTask; the webModule used below comes from there.
     */
    public TomcatGenerateSysdeoDevLoaderTask(IModule webModule, int index, String contextRoot, int kind)
    {
        super(webModule, index, contextRoot, kind);

    }
    
    public void execute(IProgressMonitor monitor, IAdaptable info)
        throws CoreException
    {
        IServerWorkingCopy wc = null;
        // The server must be read before resolveClassPathIssue, which depends on it; execute
        // ignores the returned boolean.
        server = (IServer)getTaskModel().getObject("server");
        resolveClassPathIssue(monitor);
    }

    public boolean resolveClassPathIssue(IProgressMonitor monitor) throws CoreException {
        String strClasspathEntryOutOfWebINF = "";
        String projectName = "";

        IProject project = webModule.getProject();
        strClasspathEntryOutOfWebINF = ServerLaunchUtils
            .checkProjectBuildPath(project, true);
        // An empty result from checkProjectBuildPath skips all work and returns true.
        if (strClasspathEntryOutOfWebINF.length() > 0)
        {
            if (server == null)
                return true;
            
            TomcatServer tomcatServer = (TomcatServer)server.loadAdapter(
                    TomcatServer.class, monitor);
            
            // catalinaHome is the OS path of the server runtime's location; useDevLoader looks for
            // the DevLoader class under it.
            IPath path = tomcatServer.getTomcatRuntime().getRuntime().getLocation();
            final String catalinaHome = path.toOSString();
            // When the class is already there, the files are written with no dialog and true is
            // returned.
            if (useDevLoader(catalinaHome))
            {
                createDevLoaderFiles(project, strClasspathEntryOutOfWebINF, monitor);
                return true;
            }
            // One-element arrays let the Runnable pass results back, since the anonymous class can
            // only capture final locals; choices stays -1 unless the dialog opens.
            final boolean result[] = new boolean[1];
            final String strTemp = strClasspathEntryOutOfWebINF;
            result[0] = true;
            final int[] choices = new int[1];
            choices[0] = -1;
            
            // syncExec runs the dialog on the display thread and blocks here until it closes, so
            // result and choices are set when it returns.
            Helper.getDisplay().syncExec(new Runnable() {
                public void run(){
                    DeploymentIssue issue =
                        new InstallDevLoaderIssue(catalinaHome);
                    String message = issue.getDisplayMessage();
                    // The message gets "" for {0} and the entry string for {1}.
                    message= MessageFormat.format(message, new String[]{
                            "",
                            strTemp  });
                    if (message != null) {
                        int button = -1;
                        MessageDialog messageDialog =
                            new MessageDialog(Helper.getShell(),
                                    JspLaunchingMessages.getString(
                                            "WebAppLaunchConfigurationDelegate.Resolve_Isuue_Title"),
                                null, message,
                                MessageDialog.QUESTION,
                                issue.getChoices(),
                                0);
                        // open returns the pressed button's index; button 0, the first of
                        // issue.getChoices(), is also the dialog's default.
                        button = messageDialog.open();
                        choices[0] = button;
                        try {
                            // resolve's answer becomes the result. A DeploymentException is logged
                            // and sets the result to false only when isError is true; otherwise
                            // the result stays true.
                            result[0] = issue.resolve(button);
                        } catch (DeploymentException e) {
                            WideDebugger.log(e);
                            if (e.isError()) {
                                result[0] = false;
                                return;
                            }
                        }
                    }
                }
            });
            
            // Choice 0 writes the files and returns false, unlike the DevLoader branch; any other
            // choice with a successful resolve returns true.
            if (!result[0]) return result[0];
            
            if (choices[0] == 0)
            {
                createDevLoaderFiles(project, strClasspathEntryOutOfWebINF, monitor);
                return false;
            }
            
        }
        return true;
    }

    public boolean useDevLoader(String catalinaHome)
    {
        // The path is resolved against catalinaHome, and only a regular file counts, so a
        // directory with that name gives false.
        File f = new File(catalinaHome,
                "server/classes/org/apache/catalina/loader/DevLoader.class");
        if (f.isFile())
            return true;
        else
            return false;
    }

    private void createDevLoaderFiles(IProject project, String strClasspathEntryOutOfWebINF, IProgressMonitor monitor)
    {
        // webRoot is the workspace full path of the component's root folder, and every file below
        // is placed relative to it. An exception in any step skips the remaining steps and is only
        // traced at FINEST level.
        IVirtualComponent c = ComponentCore.createComponent(project);
        IPath webRoot = c.getRootFolder().getUnderlyingResource().getFullPath();
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
        try
        {
            IPath path = webRoot.append(".#webclasspath");
            IFile classpathFile = root.getFile(path);

            String strTemp = convertToAbsolutePath(root, strClasspathEntryOutOfWebINF);
            
            // getBytes uses the platform default charset; the file is created when absent and
            // overwritten when present.
            byte[] bytes = strTemp.getBytes();
            InputStream source = new ByteArrayInputStream(bytes);
            if (!classpathFile.exists()) 
                classpathFile.create(source, 1, monitor);
            else 
                classpathFile.setContents(source, 1, monitor);

            
            IPath pathOldFile = webRoot.append("/META-INF/context.xml");
            IFile oldContextXMLFile = root.getFile(pathOldFile);
            // The old context.xml is deleted with force true before the DevLoader version is
            // written.
            if (oldContextXMLFile.exists())
                oldContextXMLFile.delete(true, monitor);
            
            path = webRoot.append("/META-INF/devloader_context.xml");
            IFile contextXMLFile = root.getFile(path);
            
            //If there is no META-INF folder
            IPath metaInfPath = webRoot.append("/META-INF");
            IFolder metaInfFolder = root.getFolder(metaInfPath);
            // META-INF is created before contextXMLFile.create, which needs its parent folder.
            if (!metaInfFolder.exists())
                metaInfFolder.create(1, true, null);
            
            // createContextXML receives the server context root and the project name.
            String contextRoot = J2EEProjectUtilities.getServerContextRoot(project);
            // use the Web project name
            String strContextXML = TomcatConfigUtil.createContextXML(contextRoot, project.getName());
            
            bytes = strContextXML.getBytes();
            source = new ByteArrayInputStream(bytes);
            if (!contextXMLFile.exists()) 
                contextXMLFile.create(source, 1, null);
            else 
                contextXMLFile.setContents(source, 1, monitor);
            
            InputStream is = contextXMLFile.getContents();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            // Only direct children of the root element are checked, and only a Loader whose
            // className is exactly the DevLoader class counts.
            NodeList nl = doc.getDocumentElement().getChildNodes();
            boolean found = false;
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i) instanceof Element) {
                    Element el = (Element) nl.item(i);
                    if (el.getTagName().equals("Loader")) {
                        String className = el.getAttribute("className");
                        if (className.equals("org.apache.catalina.loader.DevLoader")) 
                            found = true;
                    }
                }
            }
            is.close();

            // When no such Loader exists, one with reloadable "true" and debug "0" is appended and
            // the document is written back over the file, so a later run finds it and leaves the
            // file alone.
            if (! found) {
                Element loader = doc.createElement("Loader");
                loader.setAttribute("className", "org.apache.catalina.loader.DevLoader");
                loader.setAttribute("reloadable", "true");
                loader.setAttribute("debug", "0");
                doc.getDocumentElement().appendChild(loader);
                
                strContextXML = TomcatConfigUtil.toString(doc);
                bytes = strContextXML.getBytes();
                source = new ByteArrayInputStream(bytes);
                contextXMLFile.setContents(source, 1, monitor);
            }
        }
        catch (Exception e)
        {
            Trace.trace(Trace.FINEST, e.toString());
        }
    }
    
    /**
     * Each line is kept as is when the file exists. Otherwise, a line that starts with "/" is a
     * workspace path and becomes its resource's location, so entry "/Proj/lib/a.jar" gives
     * "/ws/Proj/lib/a.jar" for a project in the workspace folder "/ws", and the jar's place for a
     * project elsewhere. Any other line is dropped, but its newline is still written.
     * StringTokenizer skips empty lines.
     */
    private String convertToAbsolutePath(IWorkspaceRoot workspaceRoot, String strClasspathEntryOutOfWebINF)
    {
      StringBuffer ret = new StringBuffer();
      StringTokenizer st = new StringTokenizer(strClasspathEntryOutOfWebINF, "\n");
      while (st.hasMoreElements())
      {
        String s = (String)st.nextElement();
        // A relative line is checked by File.exists against the process's current directory.
        if (new File(s).exists())
          ret.append(s);
        else if (s.startsWith("/")){
          IResource resource = workspaceRoot.findMember(s);
          // findMember returns null for a path outside the workspace; the line is then appended to
          // the workspace root location instead.
          ret.append(resource != null && resource.getLocation() != null ? resource.getLocation().toString()
              : workspaceRoot.getLocation().append(s).toString());
              
        }
        ret.append("\n");
      }
      
      return ret.toString();

    }
}
