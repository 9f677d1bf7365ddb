package com.m7.wide.appserver;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.resources.ResourceKeys;

import java.io.IOException;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.commons.logging.Log;

/**
 * This deployment issue will check on the port that the given server
 * is listening on before Wide has started the server.
 */
public class PortInUseIssue implements DeploymentIssue {

    private static Log mLog = LogMgr.getLog("debugger.core");

    private int mPort = 80;

    public PortInUseIssue(int port) {
        mPort = port;
    }

    public PortInUseIssue(ServerConfiguration config) {
        this(initPort(config));
    }
    
    private static int initPort(ServerConfiguration config)
    {
        int toReturn = 80;

        String url = (String)config.getProperty("DEFAULT_URL");
        if (url != null)
        {
            try
            {
                URL aURL = new URL(url);
                toReturn = aURL.getPort();
            }
            catch (MalformedURLException e)
            {
                mLog.debug(e);
            }
            
            if (toReturn == -1)
                toReturn = 80;
        }
        
        return toReturn;
    }

    public String getDisplayMessage() {

        return DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
            "portInUse", Integer.toString(mPort));
    }

    public String[] getChoices() {
        String[] choices = {
            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                "yes"),
            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), 
                "no")
        };
        
        return choices;
    }

    /**
     * Choice 0 is the first label (yes) and resolves; choice 1 (no) declines. With assertions off,
     * any other value is treated as resolved.
     */
    public boolean resolve(int choice) {
        assert (choice == 0) || (choice == 1);
        if (choice == 1)
            return false;

        return true;
    }
    
    /**
     * Checks whether or not the port is in use or not.
     *
     * @return true if the port is in use.
     */
    public boolean isInUse() {
        final int TIMEOUT = 500;
        ServerSocket socket = null;
        try {
            // Probes by binding the port itself; if another process holds the port, this throws
            // BindException.
            socket = new ServerSocket(mPort);
            // make it a probe isntead of a wait.
            socket.setSoTimeout(TIMEOUT);
            // The 500 ms timeout turns the blocking accept into a short wait that normally ends in
            // SocketTimeoutException.
            socket.accept();
        } catch ( BindException bindEx ) {
            return true;
        } catch ( SocketTimeoutException stEx ) {
            // Our timeout is expected, esp. since normally no one
            // is hitting the port.
            return false;
        } catch ( IOException io ) {
            // Any other I/O failure is logged and reported as not in use.
            mLog.debug(io);
        } finally {
            // Closing releases the port so the server can bind it afterwards.
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { 
                }
            }
        } 
        return false;
    }
}
