/*
 * Decides, each time the rewritten WebappLoader tests for changes, whether a listed file under the
 * application's root folder has a new modification time. checkWatched rereads the list from the
 * conf folder on every call and resolves the root folder through the loader's Context. It then
 * compares each path's lastModified with the snapshot kept for that loader in a shared weak map,
 * and stores the new snapshot. The map is locked for the whole compare-and-replace, since the
 * checks of several loaders may run on different threads.
 */
package org.apache.catalina.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.apache.catalina.Container;
import org.apache.catalina.Context;

/**
 * Reload check that the debugger adds to Tomcat's web-application loader (Tomcat 4.1 and 5).
 * ReloadIssue installs this class as server/classes/org/apache/catalina/loader/HotDeployUtil.class
 * beside a WebappLoader that HotDeployTool has rewritten, so that every "has the web application
 * changed" test of the loader also asks {@link #checkWatched(WebappLoader)}.
 * <p>
 * The files to watch are those of the debugger's hot deploy list: the debugger writes them, as
 * paths relative to the web application's root folder, into the "files" property (comma
 * separated) of conf/nitrox.hotdeploy.conf under catalina.base. A watched file that changes makes
 * Tomcat reload the web application.
 * </p>
 */
public final class HotDeployUtil
{
    /** Name of the hot deploy list in the conf folder of catalina.base. */
    private static final String HOTDEPLOY_FILE = "nitrox.hotdeploy.conf";

    /** Property of the hot deploy list holding the comma-separated relative paths. */
    private static final String FILES_PROPERTY = "files";

    /**
     * The last seen modification time of each watched file, per loader: WebappLoader to a Map of
     * relative path to Long. Weak, so that a discarded loader takes its entry along.
     */
    private static final Map mLastModified = new WeakHashMap();

    /**
     * Not instantiated: only the static check is used.
     */
    private HotDeployUtil()
    {
    }

    /**
     * Tells whether a watched file of the loader's web application changed since the previous
     * call for the same loader. The first call for a loader, and the first sight of a file newly
     * put on the list, only record the modification times. A file that disappears counts as a
     * change; so does one that appears.
     *
     * @param loader the web-application loader that is asked whether to reload
     * @return true if some watched file changed; false if none did, or if there is no hot deploy
     *         list or no web application folder to resolve it against
     */
    public static boolean checkWatched(WebappLoader loader)
    {
        // The list is read on every call, so edits to it take effect at the next check without a
        // restart.
        String[] paths = readWatchedPaths();
        File root = getRootFolder(loader);
        if (paths == null || root == null)
        {
            return false;
        }

        // WeakHashMap is not thread-safe; holding its lock keeps the read, compare and replace of
        // one call together.
        synchronized (mLastModified)
        {
            Map previous = (Map) mLastModified.get(loader);
            Map current = new HashMap();
            boolean changed = false;
            for (int i = 0; i < paths.length; i++)
            {
                // lastModified is 0 for a missing file, so a removal shows as, say, 1000 to 0, and
                // an appearance as 0 to 1000; both differ and count as changes.
                Long time = new Long(new File(root, paths[i]).lastModified());
                current.put(paths[i], time);
                if (previous != null)
                {
                    Long before = (Long) previous.get(paths[i]);
                    // before is null for a path just added to the list, so its first sight only
                    // records the time.
                    if (before != null && !before.equals(time))
                    {
                        // There is no break: the loop goes on so that every path's current time
                        // enters the new snapshot.
                        changed = true;
                    }
                }
            }
            // The snapshot is replaced whole, even after a change, so one change is reported once,
            // and paths dropped from the list are forgotten.
            mLastModified.put(loader, current);
            return changed;
        }
    }

    /**
     * Reads the hot deploy list of the running server.
     *
     * @return the relative paths on the list, trimmed, without empty ones; null if the list
     *         cannot be read
     */
    private static String[] readWatchedPaths()
    {
        // catalina.base falls back to catalina.home; if both are unset, base is null and File
        // treats "conf" as relative to the working folder.
        String base = System.getProperty("catalina.base", System.getProperty("catalina.home"));
        File file = new File(new File(base, "conf"), HOTDEPLOY_FILE);
        // No list means no reload is ever triggered by this check.
        if (!file.isFile())
        {
            return null;
        }
        Properties properties = new Properties();
        InputStream input = null;
        try
        {
            input = new FileInputStream(file);
            properties.load(input);
        }
        catch (IOException e)
        {
            // Being rewritten by the debugger: try again at the next check.
            return null;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
        // A missing property gives zero tokens and an empty, non-null array, so checkWatched still
        // runs and records an empty snapshot.
        StringTokenizer tokens = new StringTokenizer(properties.getProperty(FILES_PROPERTY, ""), ",");
        // The token count is only an upper bound: "a.xml, ,b.jsp" gives three tokens, but the
        // blank one trims to empty and is dropped, leaving count 2.
        String[] paths = new String[tokens.countTokens()];
        int count = 0;
        while (tokens.hasMoreTokens())
        {
            String path = tokens.nextToken().trim();
            if (path.length() > 0)
            {
                paths[count++] = path;
            }
        }
        // Copies into an array of exactly count elements, so no null slots reach checkWatched.
        String[] result = new String[count];
        System.arraycopy(paths, 0, result, 0, count);
        return result;
    }

    /**
     * Finds the root folder of the web application the loader belongs to.
     *
     * @param loader the web-application loader
     * @return the folder; null if the loader is not (yet) attached to a context served from a
     *         folder
     */
    private static File getRootFolder(WebappLoader loader)
    {
        Container container = loader.getContainer();
        if (!(container instanceof Context))
        {
            return null;
        }
        // getRealPath is null for an application not served from a folder, and then no file is
        // checked.
        String root = ((Context) container).getServletContext().getRealPath("/");
        return root == null ? null : new File(root);
    }
}
