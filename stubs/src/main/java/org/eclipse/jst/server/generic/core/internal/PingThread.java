/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.PingThread (not served by
 * any registry): polls the server's URL while it starts and marks it started once it answers.
 */
package org.eclipse.jst.server.generic.core.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.wst.server.core.IServer;

/**
 * Polls a URL of a starting server every {@link #PING_INTERVAL} ms. The first HTTP answer, of any
 * status, calls the behaviour's setServerStarted. It gives up after {@link #PING_TRIES} tries, or
 * as soon as the server is no longer starting, or when stopped.
 */
public class PingThread {
    /** Wait before the first try, in ms. */
    private static final int PING_DELAY = 2000;
    /** Wait between tries, in ms. */
    private static final int PING_INTERVAL = 1000;
    /** Tries before giving up (about five minutes). */
    private static final int PING_TRIES = 300;

    private final IServer mServer;
    private final String mUrl;
    private final GenericServerBehaviour mBehaviour;
    private volatile boolean mStop = false;
    private volatile boolean mRunning = true;

    /**
     * Starts pinging at once, on a daemon thread.
     *
     * @param server the server
     * @param url the URL to poll
     * @param behaviour told when the server answers
     */
    public PingThread(IServer server, String url, GenericServerBehaviour behaviour) {
        mServer = server;
        mUrl = url;
        mBehaviour = behaviour;
        Thread thread = new Thread("Server Ping: " + server.getName()) { //$NON-NLS-1$
            public void run() {
                try {
                    ping();
                } finally {
                    mRunning = false;
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void ping() {
        sleep(PING_DELAY);
        for (int i = 0; i < PING_TRIES && !mStop; i++) {
            if (mServer.getServerState() != IServer.STATE_STARTING)
                return;
            if (answers()) {
                if (!mStop && mServer.getServerState() == IServer.STATE_STARTING)
                    mBehaviour.setServerStarted();
                return;
            }
            sleep(PING_INTERVAL);
        }
        Trace.trace(Trace.WARNING, "The server did not answer at " + mUrl); //$NON-NLS-1$
    }

    private boolean answers() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(PING_INTERVAL);
            conn.setReadTimeout(5 * PING_INTERVAL);
            conn.setUseCaches(false);
            conn.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** @return true until the ping has ended */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Ends the ping; the server is not marked started by it any more.
     */
    public void stop() {
        mStop = true;
    }
}
