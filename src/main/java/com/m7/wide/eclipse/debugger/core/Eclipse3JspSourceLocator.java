/*
 * Locates source for debugger stack frames. JSP frames resolve to workspace resources, and other
 * frames fall back to the Eclipse source lookup director. setDebugTarget reads the compiler output
 * and source path directories from the target's debug configuration and adds them as temporary
 * containers; refreshContainers puts these ahead of the existing ones, and getMemento leaves them
 * out when persisting. setSourceContainers rewraps plain directory containers in the private
 * SourceContainer class, which can retry generated JSP class names under a shorter file name.
 * setDebugTarget must run before JSP or Java frames are looked up, because those paths read the
 * debug target.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaSourceLookupParticipant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Eclipse3JspSourceLocator extends AbstractSourceLookupDirector
                                      implements JspSourceLocator
{
    /**
     * Set by setDebugTarget. getSourceElement, getResource and the JSP participant dereference it.
     */
    private DebugTarget       mDebugTarget;

    /**
     * Taken from the COMPILER_OUTPUT_DIR property and turned into one temporary container.
     */
    private String              mCompilerOutput = null;
    /**
     * Taken from SOURCE_PATH, a list separated by File.pathSeparator. When it is null, no
     * temporary containers are added.
     */
    private String              mServerDefaultOutput = null;

    /**
     * Temporary containers built by setDebugTarget. They sit ahead of the configured containers
     * and are never written to the memento. Entries accumulate if setDebugTarget is called more
     * than once, because the list is never cleared.
     */
    private ArrayList     mTempSourceConteiners = new ArrayList ();


    /**
     * Copies the default locator's containers only when it is a source lookup director. The copy
     * goes through setSourceContainers, so plain directories get rewrapped.
     */
    public Eclipse3JspSourceLocator (IPersistableSourceLocator defaultSourceLocator)
    {
        if (defaultSourceLocator instanceof ISourceLookupDirector)
        {
            ISourceContainer[] sourceContainers =
                    ((ISourceLookupDirector) defaultSourceLocator).getSourceContainers ();
            setSourceContainers (sourceContainers);
        }
    }


    public void setDebugTarget (DebugTarget debugTarget, ILaunchConfiguration configuration)
    {
        // Captured before initializeDefaults runs, so the containers in place beforehand, not the
        // ones initializeDefaults installs, end up after the temporary ones.
        ISourceContainer[] sourceContainers = getSourceContainers ();
        try
        {
            initializeDefaults (configuration);
        }
        catch (CoreException e)
        {
            // A failure in initializeDefaults is logged, and setup continues.
            WideDebugger.log (e);
        }
        mDebugTarget = debugTarget;
        DebugConfiguration debugConfig = (DebugConfiguration) mDebugTarget.getAttribute ("DEBUG_CONFIG");
        mCompilerOutput = (String) debugConfig.getProperty ("COMPILER_OUTPUT_DIR");
        mServerDefaultOutput = (String) debugConfig.getProperty ("SOURCE_PATH");

        // Without a source path, the target is kept, but no temporary containers are added, not
        // even the compiler output directory.
        if (mServerDefaultOutput == null) return;
        // Marked temporary so that getMemento skips it.
        ISourceContainer compilerOutput = new SourceContainer (mCompilerOutput, true);
        compilerOutput.init (this);

        // A HashSet, so source path entries keep no particular order among themselves.
        Set serverDefaultOutput = new HashSet ();
        for (StringTokenizer tokenizer = new StringTokenizer (mServerDefaultOutput,
                                                              File.pathSeparator);
            tokenizer.hasMoreTokens ();)
        {
            String path = tokenizer.nextToken ();
            if (path.length () > 0)
            {
                DirectorySourceContainer directorySourceContainer = new SourceContainer (path, true);
                directorySourceContainer.init (this);
                serverDefaultOutput.add (directorySourceContainer);
            }
        }

        // Source path directories go first, then the compiler output directory. The final search
        // order is source path, compiler output, then the earlier containers.
        mTempSourceConteiners.addAll (serverDefaultOutput);
        mTempSourceConteiners.add (compilerOutput);

        refreshContainers (sourceContainers);
    }


    /**
     * Rebuilds the list as all temporary containers followed by the given ones. For example,
     * temporaries [S, C] and given [P] yield [S, C, P].
     */
    private void refreshContainers (ISourceContainer[] sourceContainers)
    {
        ArrayList containers = new ArrayList ();
        containers.addAll (mTempSourceConteiners);
        containers.addAll (Arrays.asList (sourceContainers));
        setSourceContainers ((ISourceContainer[]) containers.toArray (new ISourceContainer[containers.size ()]));
    }

    /** @see IPersistableSourceLocator#getMemento() */
    public String getMemento () throws CoreException
    {
        // Builds a root element with a sourceContainers node carrying the duplicates flag, plus
        // one container element (typeId and memento) per entry. Temporary SourceContainer entries
        // are skipped, since setDebugTarget rebuilds them from the debug configuration.
        Document doc = DebugPlugin.newDocument ();
        Element rootNode = doc.createElement ("sourceLookupDirector"); //$NON-NLS-1$
        doc.appendChild (rootNode);
        Element pathNode = doc.createElement ("sourceContainers"); //$NON-NLS-1$
        if (fDuplicates) {
            pathNode.setAttribute("duplicates", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            pathNode.setAttribute("duplicates", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        rootNode.appendChild(pathNode);
        if (fSourceContainers != null) {
            for (int i = 0; i < fSourceContainers.length; i++) {
                Element containerNode = doc.createElement("container"); //$NON-NLS-1$
                ISourceContainer container = fSourceContainers[i];
                // Only containers created by setDebugTarget have mTemp true. Rewrapped user
                // directories have it false and are saved.
                if ((container instanceof SourceContainer) &&
                    ((SourceContainer) container).mTemp)
                {
                    continue;
                }
                ISourceContainerType type = container.getType();
                containerNode.setAttribute("typeId", type.getId()); //$NON-NLS-1$
                containerNode.setAttribute("memento", type.getMemento(container)); //$NON-NLS-1$
                pathNode.appendChild(containerNode);
            }
        }
        return DebugPlugin.serializeDocument(doc);
    }


    @Override
    public void initializeFromMemento (String memento) throws CoreException
    {
        // The memento holds no temporary containers, so they are put back in front after
        // restoring.
        super.initializeFromMemento (memento);
        ISourceContainer[] sourceContainers = getSourceContainers ();
        refreshContainers (sourceContainers);
    }

    
    /**
     * Replaces each DirectorySourceContainer that is not already a SourceContainer with a
     * non-temporary SourceContainer on the same path. Array order and length are kept, and other
     * containers pass through unchanged, so every directory lookup gains the JSP file-name retry.
     */
    public void setSourceContainers (ISourceContainer[] containers)
    {
        ISourceContainer[] modifiedContainers = new ISourceContainer[containers.length];
        for (int i = 0; i < modifiedContainers.length; i++)
        {
            ISourceContainer container = containers[i];
            if (container instanceof DirectorySourceContainer
                && !(container instanceof SourceContainer))
            {
                String path = ((DirectorySourceContainer) container).getDirectory ().getPath ();
                modifiedContainers[i] = new SourceContainer (path, false);
            }
            else
            {
                modifiedContainers[i] = container;
            }
        }
        super.setSourceContainers (modifiedContainers);
    }
    
    
    /**
     * Tries three lookups in order. First, the resource for a JspFrame. Second, the debugger frame
     * found for the underlying JDT frame: a JspFrame gives its resource, and any other frame is
     * looked up through a possibly proxied frame. Last, the director's own lookup on the frame as
     * given.
     */
    public Object getSourceElement (IStackFrame stackFrame)
    {
        Object element = null;
        if (stackFrame instanceof JspFrame)
        {
            element = getResource ((JspFrame) stackFrame);
            // A JspFrame whose resource is missing falls through to the Java lookups below.
            if (element != null)
            {
                return element;
            }
        }
        IJavaStackFrame javaFrame = (IJavaStackFrame) stackFrame.getAdapter (IJavaStackFrame.class);
        if (javaFrame != null)
        {
            // Maps the JDT frame back to the debugger's own frame. A null result leads to the
            // plain lookup at the end.
            JavaFrame wideFrame = mDebugTarget.findFrame (javaFrame);
            if (wideFrame != null)
            {
                if (wideFrame instanceof JspFrame)
                {
                    element = getResource ((JspFrame) wideFrame);
                    if (element != null)
                    {
                        return element;
                    }
                }
                else
                {
                    // Non-JSP frames return here even when the lookup finds nothing, so they never
                    // reach the final fallback.
                    IJavaStackFrame javaStackFrame = castToInternalStackFrame (wideFrame);
                    element = super.getSourceElement (javaStackFrame);
                    return element;
                }
            }
        }
        element = super.getSourceElement (stackFrame);
        return element;
    }


    /**
     * Returns a dynamic proxy only for a WideDebugTarget whose isSamePackageServer is true;
     * otherwise it returns the original JDT frame. The proxy reports the locator class name as the
     * declaring type and returns itself when adapted to IJavaStackFrame. It forwards every other
     * call to the original frame.
     */
    private IJavaStackFrame castToInternalStackFrame (final JavaFrame debuggerFrame)
    {
        IJavaStackFrame javaStackFrame;
        if (mDebugTarget instanceof WideDebugTarget
             && ((WideDebugTarget) mDebugTarget).isSamePackageServer ())
        {
            javaStackFrame =
                (IJavaStackFrame) Proxy.newProxyInstance (IJavaStackFrame.class.getClassLoader (),
                new Class[] { IJavaStackFrame.class },
                new InvocationHandler ()
                {
                    public Object invoke (Object proxy, Method method, Object[] args) throws Throwable
                    {
                        if ("getDeclaringTypeName".equals (method.getName ()))
                        {
                            return debuggerFrame.getLocatorClassName ();
                        }
                        // Returning the proxy means callers that adapt the frame keep seeing the
                        // substituted names.
                        if ("getAdapter".equals (method.getName ())
                             && args.length == 1
                             && IJavaStackFrame.class.equals (args[0]))
                        {
                            return proxy;
                        }

                        // Derives a path only when the locator class name differs from the
                        // original declaring type. For example, a.b.C becomes a/b/C.java;
                        // otherwise the original frame's source path is used.
                        if ("getSourcePath".equals (method.getName ()))
                        {
                            String className = debuggerFrame.getLocatorClassName ();
                            if (className != null
                                 && !className.equals (debuggerFrame.getOriginalFrame ().getDeclaringTypeName ()))
                            {
                                return className.replace ('.', '/') + ".java";//$NON-NLS-1$
                            }
                        }
                        // Forwarded calls run reflectively against the original frame, so
                        // exceptions it throws arrive wrapped in InvocationTargetException.
                        return method.invoke (debuggerFrame.getOriginalFrame (), args);
                    }
                });
        }
        else
        {
            javaStackFrame = debuggerFrame.getOriginalFrame ();
        }
        return javaStackFrame;
    }

    
    /**
     * Resolves the frame's source name to a URL through the web app folder mapper, then to a
     * workspace resource. Returns null when the resource is absent or does not exist; on any
     * exception, it logs and returns null.
     */
    private IResource getResource (JspFrame jspFrame)
    {
        DebugConfiguration debugConfig = (DebugConfiguration) mDebugTarget.getAttribute ("DEBUG_CONFIG");
        WebApp webApp = debugConfig.getWebApp ();
        try
        {
            URL url = webApp.getFolderMapper ().resolveUri (jspFrame.getSourceName ());
            IResource resource = Util.UrlToResource (null, url);
            if (resource != null && resource.exists ())
            {
                return resource;
            }
            return null;
        }
        catch (Exception e)
        {
            WideDebugger.log (e);
            return null;
        }
    }

    
    /**
     * Container type ids refused by supportsSourceContainerType: project, workspace and
     * working-set containers.
     */
    private static Set fFilteredTypes = new HashSet ();

    static
    {
        fFilteredTypes.add (ProjectSourceContainer.TYPE_ID);
        fFilteredTypes.add (WorkspaceSourceContainer.TYPE_ID);
        fFilteredTypes.add ("org.eclipse.debug.ui.containerType.workingSet"); //$NON-NLS-1$
    }

    @Override
    public void initializeParticipants ()
    {
        // The JSP participant is added first, then the JDT Java participant.
        addParticipants (new ISourceLookupParticipant[] {
                            new JspSourceLookupParticipant (),
                            new JavaSourceLookupParticipant()});
    }

    public boolean supportsSourceContainerType (ISourceContainerType type)
    {
        return !fFilteredTypes.contains (type.getId ());
    }

    
    /**
     * Supplies source names and elements for JSP frames, Java frames and class-name strings, using
     * the enclosing locator's debug target.
     */
    class JspSourceLookupParticipant extends AbstractSourceLookupParticipant
    {
        @Override
        public String getSourceName (Object object) throws CoreException
        {
            // A string is looked up as a file through the debug configuration and named by its URL
            // path. When no file is found, the method returns null.
            if (object instanceof String)
            {
                DebugConfiguration debugConfig = (DebugConfiguration) mDebugTarget.getAttribute ("DEBUG_CONFIG");
                URL url = debugConfig.findFile (null, (String) object);
                if (url != null)
                {
                    return url.getPath ();
                }
            }
            else if (object instanceof JspFrame)
            {
                JspFrame jspFrame = (JspFrame) object;
                return jspFrame.getSourceName ();
            }
            else if (object instanceof JavaFrame)
            {
                return ((JavaFrame) object).getSourceName ();
            }
            return null;
        }


        @Override
        public Object[] findSourceElements (Object object) throws CoreException
        {
            // A JSP frame with an existing resource yields just that resource. Anything else goes
            // to the base participant's lookup, which searches the containers by getSourceName.
            if (object instanceof JspFrame)
            {
                IResource element = getResource ((JspFrame) object);
                if (element != null && element.exists ())
                {
                    return new Object[] { element };
                }
            }
            return super.findSourceElements (object);
        }
    }

    /**
     * Directory container with subfolder search on (the second super argument is true). It records
     * whether setDebugTarget created it.
     */
    private static class SourceContainer extends DirectorySourceContainer
    {
        /**
         * True for containers built from the debug configuration; getMemento leaves these out.
         */
        public final boolean mTemp;


        SourceContainer (String path, boolean isTemp)
        {
            super (new File (path), true);
            mTemp = isTemp;
        }

        
        /**
         * If the plain search finds nothing and the file name starts with org.apache.jsp., it
         * retries in the same parent with the text after the last dot plus .java. For example,
         * x/org.apache.jsp.index_jsp becomes x/index_jsp.java.
         */
        @Override
        public Object[] findSourceElements (String name) throws CoreException
        {
            Object[] result = super.findSourceElements (name);
            if (result == null || result.length == 0)
            {
                File file = new File (name);
                if (file.getName ().startsWith ("org.apache.jsp."))
                {
                    String fileName = name.substring (name.lastIndexOf ('.') + 1) + ".java"; //$NON-NLS-1$
                    result = super.findSourceElements (new File (file.getParent (), fileName).getPath ());
                }
            }
            return result;
        }
    }
}
