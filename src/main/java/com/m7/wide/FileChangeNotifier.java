/*
 * Polls a static registry of watched files and calls back their listeners when a file appears,
 * disappears or gets a new modification time. track and remove edit the shared map and start or
 * stop the timer under the class lock. poll takes the same lock while it compares each entry with
 * its last snapshot, then calls the listeners on the timer thread after releasing it. An entry
 * lives only while it has a listener, and the timer only while the map is non-empty.
 */
package com.m7.wide;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.m7.util.UrlUtil;

/**
 * Watches files for changes and tells the listeners that track them. A background timer checks
 * every tracked file's modification time and existence every {@link #POLL_INTERVAL}
 * milliseconds; it runs only while something is tracked. Only "file:" URLs can be watched.
 */
public final class FileChangeNotifier
{
    /**
     * Is told about changes of tracked files.
     */
    public interface ChangeListener
    {
        /**
         * A tracked file has changed. This is called on the notifier's timer thread.
         *
         * @param url the URL the file was tracked with
         * @param changeKind {@link FileChangeNotifier#ADDED}, {@link FileChangeNotifier#REMOVED}
         *        or {@link FileChangeNotifier#CHANGED}
         */
        void fileChanged(URL url, int changeKind);
    }

    /**
     * Change kind: the file has appeared.
     */
    public static final int ADDED = 1;

    /**
     * Change kind: the file has gone.
     */
    public static final int REMOVED = 2;

    /**
     * Change kind: the file's content has changed.
     */
    public static final int CHANGED = 3;

    /**
     * Milliseconds between two checks.
     */
    private static final long POLL_INTERVAL = 1000;

    /**
     * The tracked files: URL (by its external form) to {@link Tracked}.
     */
    private static final Map mTracked = new HashMap();

    /**
     * The timer that checks the files, or null while nothing is tracked.
     */
    private static Timer mTimer;

    /**
     * No instances; all members are static.
     */
    private FileChangeNotifier()
    {
    }

    /**
     * Starts telling a listener about changes of a file. Tracking the same file with the same
     * listener again has no effect.
     *
     * @param url the file's URL
     * @param listener the listener
     */
    public static synchronized void track(URL url, ChangeListener listener)
    {
        // The external form is the key because URL.equals and hashCode may resolve host names; two
        // URLs that spell the same file differently are tracked separately.
        String key = url.toExternalForm();
        Tracked tracked = (Tracked) mTracked.get(key);
        if (tracked == null)
        {
            // The new entry records the file's state now, so only changes after this call are
            // reported.
            tracked = new Tracked(url);
            mTracked.put(key, tracked);
        }
        if (!tracked.mListeners.contains(listener))
        {
            tracked.mListeners.add(listener);
        }
        if (mTimer == null)
        {
            // A daemon timer does not keep the JVM alive; the first check comes one interval after
            // tracking starts.
            mTimer = new Timer("FileChangeNotifier", true);
            mTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    poll();
                }
            }, POLL_INTERVAL, POLL_INTERVAL);
        }
    }

    /**
     * Stops telling a listener about changes of a file. The timer stops when nothing is tracked
     * any more.
     *
     * @param url the file's URL
     * @param listener the listener
     */
    public static synchronized void remove(URL url, ChangeListener listener)
    {
        String key = url.toExternalForm();
        Tracked tracked = (Tracked) mTracked.get(key);
        if (tracked != null)
        {
            tracked.mListeners.remove(listener);
            if (tracked.mListeners.isEmpty())
            {
                mTracked.remove(key);
            }
        }
        // This runs even when the URL was not tracked. A cancelled Timer takes no new tasks, so
        // the field is cleared and the next track call creates a new timer.
        if (mTracked.isEmpty() && mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Checks every tracked file and tells the listeners of each changed one. The listeners are
     * called outside the lock, so they may track and remove files.
     */
    private static void poll()
    {
        List events = new ArrayList();
        synchronized (FileChangeNotifier.class)
        {
            Iterator it = mTracked.values().iterator();
            while (it.hasNext())
            {
                Tracked tracked = (Tracked) it.next();
                // check also stores the new state, so each change is reported once; a file
                // rewritten every second yields one CHANGED per poll.
                int kind = tracked.check();
                if (kind != 0)
                {
                    // The listener list is copied so track or remove calls made by a listener
                    // during delivery cannot alter it; a listener removed mid-round still gets the
                    // rest of this round.
                    events.add(new Object[] { tracked.mUrl, Integer.valueOf(kind),
                        new ArrayList(tracked.mListeners) });
                }
            }
        }
        for (int i = 0; i < events.size(); i++)
        {
            Object[] event = (Object[]) events.get(i);
            List listeners = (List) event[2];
            for (int j = 0; j < listeners.size(); j++)
            {
                ((ChangeListener) listeners.get(j)).fileChanged((URL) event[0],
                    ((Integer) event[1]).intValue());
            }
        }
    }

    /**
     * A tracked file, its listeners and its state at the last check.
     */
    private static final class Tracked
    {
        /**
         * The URL the file is tracked with.
         */
        final URL mUrl;

        /**
         * The file, or null if the URL is not a "file:" URL.
         */
        final File mFile;

        /**
         * The listeners.
         */
        final List mListeners = new ArrayList();

        /**
         * Whether the file existed at the last check.
         */
        boolean mExists;

        /**
         * The file's modification time at the last check.
         */
        long mLastModified;

        /**
         * Notes the file's current state.
         *
         * @param url the file's URL
         */
        Tracked(URL url)
        {
            mUrl = url;
            mFile = UrlUtil.getUrlFile(url);
            if (mFile != null)
            {
                // File.lastModified returns 0 for a missing file, so a file that does not exist
                // yet starts with time 0 and mExists false.
                mExists = mFile.exists();
                mLastModified = mFile.lastModified();
            }
        }

        /**
         * Compares the file's state with the last check and notes the new state.
         *
         * @return the change kind, or 0 if nothing has changed
         */
        int check()
        {
            // A non-file URL stays registered but never reports a change.
            if (mFile == null)
            {
                return 0;
            }
            boolean exists = mFile.exists();
            long lastModified = mFile.lastModified();
            int kind = 0;
            // Appearing and vanishing take precedence over a time change; a file deleted and
            // recreated within one interval exists at both checks and is reported as CHANGED if
            // its time differs, or not at all if it is the same.
            if (exists && !mExists)
            {
                kind = ADDED;
            }
            else if (!exists && mExists)
            {
                kind = REMOVED;
            }
            else if (exists && lastModified != mLastModified)
            {
                kind = CHANGED;
            }
            mExists = exists;
            mLastModified = lastModified;
            return kind;
        }
    }
}
