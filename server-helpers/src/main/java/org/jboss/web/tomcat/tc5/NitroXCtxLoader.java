/*
 * Runs when a rewritten JBoss web loader has its web application URL set, and extends that
 * loader's class path with extra URLs. First it calls the loader's renamed original method and
 * fetches the loader's class loader, both by reflection, because the loader type is only known at
 * run time. Then it reads the .#jbossclasspath file line by line and passes each URL to the class
 * loader's addURL. The URLs are added after WEB-INF/classes and WEB-INF/lib, so they are searched
 * last and in file order. The class is never instantiated.
 */
package org.jboss.web.tomcat.tc5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Development class path for web applications that JBoss 3.2 / 4.0 deploys with its own Tomcat
 * (the JBoss web loader, WebCtxLoader). NitroxCtxLoaderIssue installs this class in
 * 0-wstudio-loader.jar in the Tomcat service folder, together with a WebCtxLoader whose
 * setWarURL(URL) it has rewritten: the original method is renamed nitrox_setWarURL and the new
 * setWarURL calls {@link #setWarURL(Object, URL)}.
 * <p>
 * The debugger writes the URLs of the web project's class path entries that lie outside
 * WEB-INF into the file .#jbossclasspath of the web application's folder, one URL a line
 * (JbossConfigUtil.createNitroxLoaderFile). They are added to the web application's class loader
 * after the loader has set up WEB-INF/classes and WEB-INF/lib.
 * </p>
 */
public final class NitroXCtxLoader
{
    /** Name of the class path file in the web application's folder. */
    private static final String JBOSSCLASSPATH = ".#jbossclasspath";

    /** Name of the loader's original setWarURL method after the rewrite. */
    private static final String ORIGINAL_SET_WAR_URL = "nitrox_setWarURL";

    /**
     * Not instantiated: only the static hook is used.
     */
    private NitroXCtxLoader()
    {
    }

    /**
     * Sets the web application's URL on the loader, then adds the URLs listed in .#jbossclasspath
     * of that folder to the loader's class loader. A missing file adds nothing.
     *
     * @param ctxLoader the rewritten WebCtxLoader
     * @param warURL the URL of the web application's folder
     * @throws MalformedURLException if the loader's own setWarURL throws it, or a line of the
     *         class path file is not a URL
     */
    public static void setWarURL(Object ctxLoader, URL warURL) throws MalformedURLException
    {
        // Assigned only inside the try; both catch blocks throw, so it is always set once the try
        // is left.
        Object classLoader;
        try
        {
            // The original setWarURL must run first: it builds the class loader and adds WEB-INF,
            // which the extra URLs are appended after. getMethod only finds public methods, so the
            // renamed method must be public.
            ctxLoader.getClass().getMethod(ORIGINAL_SET_WAR_URL, new Class[] {URL.class})
                    .invoke(ctxLoader, new Object[] {warURL});
            // Read after the original setWarURL, because that call is what gives the loader its
            // class loader.
            classLoader = ctxLoader.getClass().getMethod("getClassLoader", new Class[0])
                    .invoke(ctxLoader, new Object[0]);
        }
        catch (InvocationTargetException e)
        {
            // The loader's own exception is unwrapped, so a MalformedURLException reaches the
            // caller exactly as the unrewritten setWarURL would have thrown it.
            Throwable cause = e.getTargetException();
            if (cause instanceof MalformedURLException)
            {
                throw (MalformedURLException) cause;
            }
            // Any other failure of the loader is wrapped, keeping only its text.
            throw new IllegalStateException(cause.toString());
        }
        catch (Exception e)
        {
            // Reached for NoSuchMethodException or IllegalAccessException, meaning the object
            // lacks the rewritten method pair. This catch must follow the
            // InvocationTargetException catch, which it would otherwise also take.
            throw new IllegalStateException("Not a JBoss web loader: " + e);
        }

        // The path part of the web application URL is the folder; for example
        // file:/deploy/app.war/ gives /deploy/app.war/.#jbossclasspath.
        File classpathFile = new File(new File(warURL.getFile()), JBOSSCLASSPATH);
        // With no file, or no class loader, the web application keeps just its WEB-INF class path.
        if (!classpathFile.isFile() || classLoader == null)
        {
            return;
        }
        // Looked up before the file is opened and outside the try, so its IllegalStateException
        // reaches the caller unwrapped.
        Method addURL = findAddURL(classLoader.getClass());
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(classpathFile));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Surrounding spaces are dropped, and blank lines are skipped rather than
                    // turned into URLs.
                    line = line.trim();
                    if (line.length() > 0)
                    {
                        // A bad line makes new URL throw MalformedURLException, which is an
                        // IOException and is rethrown by the first catch. Lines before it stay
                        // added.
                        addURL.invoke(classLoader, new Object[] {new URL(line)});
                    }
                }
            }
            finally
            {
                // Closes the file on every path, including when a line is not a URL.
                reader.close();
            }
        }
        catch (IOException e)
        {
            // MalformedURLException extends IOException, so it must be picked out here to keep its
            // declared type.
            if (e instanceof MalformedURLException)
            {
                throw (MalformedURLException) e;
            }
            throw new IllegalStateException("Cannot read " + classpathFile + ": " + e);
        }
        catch (Exception e)
        {
            // Covers the reflective addURL call: access failures, or an exception thrown inside
            // addURL.
            throw new IllegalStateException("Cannot add to the class path of " + classLoader + ": " + e);
        }
    }

    /**
     * Finds the addURL(URL) method of a class loader: the nearest declaration from the class up,
     * ending at URLClassLoader's.
     *
     * @param type the class of the web application's class loader
     * @return the method, made accessible
     * @throws IllegalStateException if no class up the hierarchy declares it
     */
    private static Method findAddURL(Class type)
    {
        // getDeclaredMethod sees only the one class's own methods, so the loop walks up. A
        // subclass that overrides addURL is found before URLClassLoader's protected one. Reaching
        // Object ends the loop with null.
        for (Class c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Method method = c.getDeclaredMethod("addURL", new Class[] {URL.class});
                // Needed because URLClassLoader declares addURL as protected, and reflection from
                // outside would otherwise be refused.
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e)
            {
                // look further up
            }
        }
        // Reached only when no class up to Object declares addURL(URL).
        throw new IllegalStateException("No addURL(URL) in " + type);
    }
}
