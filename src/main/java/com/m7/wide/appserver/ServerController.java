package com.m7.wide.appserver;

import java.io.IOException;

/**
 * Represents methods required for controlling stopping and starting servers.
 */
public interface ServerController 
{
    /**
     * Starts the target server.  If a failure occurs, 'null' should be returned.
     *
     * @param config the configuration information of the attaching VM.
     * @param testing whether or not this is a test run
     * @return The process associated with this startup.
     */
    public Process start(ServerConfiguration config, boolean testing) throws IOException;
    
    /**
     * Stops the target server.
     *
     * @param config used to know what server of servers to stop.
     */
    public void stop(ServerConfiguration config);
    
    /**
     * Indicates if the target server is started or not.
     *
     * @param config used to know what servers should or shoulldn't
     * be started.
     * @return true targetVM is started.
     */
    public boolean isStarted(ServerConfiguration config);
}
