/*
 * Extends Tomcat's web-application loader. After the normal start, it reads a class path file from
 * the application's root folder and adds each listed folder or jar as an extra repository. It also
 * appends the same entries to the context attribute Jasper uses to compile JSP pages. start drives
 * the work: readClasspath keeps only lines naming existing entries that isApiJar does not reject,
 * and getServletContext finds the context through the container. Without a Context container or a
 * real root folder, the loader behaves as a plain WebappLoader.
 */
package org.apache.catalina.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;

/**
 * Development class loader for Tomcat 4.1 and 5: a WebappLoader that also loads classes from the
 * folders and jars of the web project's class path that lie outside WEB-INF, so that a project
 * runs from its workspace folder without copying its libraries into WEB-INF/lib.
 * <p>
 * The debugger writes that class path into the file .#webclasspath of the web application's
 * root folder, one folder or jar path a line, and names this loader in the Context it deploys:
 * &lt;Loader className="org.apache.catalina.loader.DevLoader" .../&gt;. InstallDevLoaderIssue
 * puts the classes into CATALINA_HOME/server/classes.
 * </p>
 */
public class DevLoader extends WebappLoader
{
    /** Name of the class path file in the web application's root folder. */
    private static final String WEBCLASSPATH = ".#webclasspath";

    /** Context attribute holding the class path with which Jasper compiles the JSP pages. */
    private static final String JSP_CLASSPATH = "org.apache.catalina.jsp_classpath";

    /**
     * Classes of the servlet and JSP API. A jar that holds one is the server's own API and stays
     * out of the web application, as Tomcat keeps it out of WEB-INF/lib: a second copy in the web
     * application's loader breaks its JSP pages.
     */
    private static final String[] API_CLASSES = { "javax/servlet/Servlet.class", "javax/servlet/jsp/JspPage.class" };

    /**
     * Creates the loader with no parent class loader of its own, as the Loader element of a
     * Context in server.xml does. Without one, Tomcat 5.5's WebappLoader would take the system
     * class loader as the web application's parent, which does not see Jasper's JspServlet; the
     * Context's parent class loader (the shared one) is taken instead, as Tomcat 4.1 and 5.0 do.
     */
    public DevLoader()
    {
        super();
        try
        {
            // The call is linked at run time, so on a WebappLoader without this method it raises
            // NoSuchMethodError, which is caught below.
            setUseSystemClassLoaderAsParent(false);
        }
        catch (NoSuchMethodError e)
        {
            // Tomcat 4.1 and 5.0: the Context's parent class loader is the only choice
        }
    }

    /**
     * Creates the loader; Tomcat 5.5 passes the parent class loader of the web application.
     *
     * @param parent the parent class loader
     */
    public DevLoader(ClassLoader parent)
    {
        // Unlike the no-argument constructor, this one leaves the system-loader-as-parent setting
        // as the superclass has it.
        super(parent);
    }

    /**
     * Starts the web-application loader, then adds each existing entry of .#webclasspath to its
     * class loader and to the class path of the JSP compiler. A missing file adds nothing;
     * entries that do not exist, and jars of the servlet or JSP API, are skipped.
     *
     * @throws LifecycleException if the web-application loader does not start, or the class path
     *         file cannot be read
     */
    public void start() throws LifecycleException
    {
        // Runs first; if it throws, nothing from the class path file is added.
        super.start();

        ServletContext servletContext = getServletContext();
        if (servletContext == null)
        {
            return;
        }
        // getRealPath returns null when the application is not served from a folder on disk, so
        // there is no file to read.
        String root = servletContext.getRealPath("/");
        if (root == null)
        {
            return;
        }
        List entries;
        try
        {
            entries = readClasspath(new File(root, WEBCLASSPATH));
        }
        catch (IOException e)
        {
            // A read failure stops the start rather than letting the application run with part of
            // its class path; only the message of the IOException is kept.
            throw new LifecycleException("DevLoader: cannot read " + WEBCLASSPATH + ": " + e.getMessage());
        }

        // Starts from the class path Jasper already has, so entries are appended. For example,
        // "/w/WEB-INF/classes" plus /p/a.jar gives "/w/WEB-INF/classes:/p/a.jar" where the
        // separator is ':'.
        StringBuffer jspClasspath = new StringBuffer();
        Object current = servletContext.getAttribute(JSP_CLASSPATH);
        if (current != null)
        {
            jspClasspath.append(current);
        }
        for (int i = 0; i < entries.size(); i++)
        {
            File entry = (File) entries.get(i);
            try
            {
                // toURI ends a folder's URL with '/', as URLClassLoader needs.
                addRepository(entry.toURI().toURL().toString());
            }
            catch (MalformedURLException e)
            {
                // An entry whose URL cannot be formed is left out of both the loader and the JSP
                // class path, keeping the two in step.
                continue;
            }
            // The separator goes only between entries, so an empty starting value gets no leading
            // separator.
            if (jspClasspath.length() > 0)
            {
                jspClasspath.append(File.pathSeparatorChar);
            }
            jspClasspath.append(entry.getPath());
        }
        // Written back even when nothing was added; with no earlier value and no entries, it
        // becomes the empty string.
        servletContext.setAttribute(JSP_CLASSPATH, jspClasspath.toString());
    }

    /**
     * Reads the class path file.
     *
     * @param file the .#webclasspath file
     * @return the existing files and folders it names, as File, in file order, but the jars of
     *         the servlet and JSP API; empty if the file does not exist
     * @throws IOException if the file cannot be read
     */
    private static List readClasspath(File file) throws IOException
    {
        // Returning an empty list for a missing file lets start go on with only the standard
        // repositories.
        List entries = new ArrayList();
        if (!file.isFile())
        {
            return entries;
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Trimming drops surrounding blanks and a trailing carriage return; blank lines
                // are skipped. A path listed twice is kept twice.
                line = line.trim();
                if (line.length() > 0)
                {
                    File entry = new File(line);
                    // Existence is checked once, at start, so a path created later is not picked
                    // up until the loader starts again.
                    if (entry.exists() && !isApiJar(entry))
                    {
                        entries.add(entry);
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }
        return entries;
    }

    /**
     * Whether the entry is a jar holding a class of the servlet or JSP API.
     *
     * @param entry an existing file or folder
     * @return true for such a jar; false for a folder, another jar or a file that is no jar
     */
    private static boolean isApiJar(File entry)
    {
        // Folders are never filtered, even if they hold API classes.
        if (!entry.isFile())
        {
            return false;
        }
        try
        {
            // A file that is not a zip archive makes the constructor throw an IOException, caught
            // below.
            JarFile jar = new JarFile(entry);
            try
            {
                for (int i = 0; i < API_CLASSES.length; i++)
                {
                    // One of the classes is enough; a jar holding only
                    // javax/servlet/jsp/JspPage.class is still rejected.
                    if (jar.getEntry(API_CLASSES[i]) != null)
                    {
                        return true;
                    }
                }
            }
            finally
            {
                jar.close();
            }
        }
        catch (IOException e)
        {
            // not a jar: added as it is
        }
        return false;
    }

    /**
     * The servlet context of the web application this loader belongs to.
     *
     * @return the context; null if the loader is not attached to a Context
     */
    private ServletContext getServletContext()
    {
        // Before the loader is attached, the container can be null, and instanceof then fails,
        // giving null.
        Container container = getContainer();
        if (!(container instanceof Context))
        {
            return null;
        }
        return ((Context) container).getServletContext();
    }
}
