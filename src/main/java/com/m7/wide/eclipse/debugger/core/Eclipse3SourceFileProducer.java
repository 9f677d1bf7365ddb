/*
 * Finds a Java source file by first asking a DefaultSourcePathFileProducer. Only when that finds
 * nothing and a JSP file is given does it ask the launch's source lookup director for the class
 * reference. The Eclipse debug target comes from the debug configuration's ECLIPSE_DEBUG_TARGET
 * property, so that property must be set before this fallback runs. resetFile only delegates to
 * the default producer.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DefaultSourcePathFileProducer;
import com.m7.wide.appserver.FileProducer;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

public class Eclipse3SourceFileProducer implements FileProducer
{

    /**
     * Consulted first by findJavaFile; resetFile affects only this producer.
     */
    FileProducer mFileProducer = new DefaultSourcePathFileProducer ();

    public Eclipse3SourceFileProducer ()
    {
    }

    
    public URL findJavaFile (DebugConfiguration debugConfig,
                             ServerConfiguration serverConfig,
                             String jspFile,
                             String javaClassReference)
    {
        URL url = mFileProducer.findJavaFile (debugConfig, serverConfig, jspFile, javaClassReference);
        if (url == null && jspFile != null)
        {
            IDebugTarget debugTarget = (IDebugTarget) debugConfig.getProperty ("ECLIPSE_DEBUG_TARGET");
            ISourceLocator locator = debugTarget.getLaunch ().getSourceLocator ();
            
            if (locator instanceof ISourceLookupDirector)
            {
                ISourceLookupDirector lookup = (ISourceLookupDirector) locator;
                // The class reference string itself is handed to the director, and only an
                // IStorage result is turned into a URL.
                Object object = lookup.getSourceElement (javaClassReference);
                if (object instanceof IStorage)
                {
                    // Workspace resources use their file-system location, other storages their
                    // full path. A resource with no local location gives a null path, which leaves
                    // url null.
                    IPath path = (object instanceof IResource) ? ((IResource) object).getLocation ()
                                                               : ((IStorage) object).getFullPath ();
                    try
                    {
                        url = (path == null) ? null : path.toFile ().toURL ();
                    }
                    catch (MalformedURLException e)
                    {
                        // A malformed URL is logged, and null is returned.
                        WideDebugger.log (e);
                    }
                }
            }
        }
        return url;
    }
    
    
    public void resetFile (DebugConfiguration debugConfig,
                           ServerConfiguration serverConfig,
                           String jspFile,
                           String javaClassReference)
    {
        mFileProducer.resetFile (debugConfig, serverConfig, jspFile, javaClassReference);
    }
}
