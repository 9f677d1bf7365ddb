package com.m7.wide.appserver;

/**
 * Server-specific deployment of the debugged application. Every call takes both the server and the
 * application configuration.
 */
public interface DeploymentController {
    /**
     * Performs full deployment of the user application.
     * @param serverConfig the configuration object that contains all the server settings
     * @param debugConfig the configuration object that contains all the application settings
     * @throws DeploymentException if deployments fails for any reason.
     */
    public void deploy(ServerConfiguration serverConfig,  DebugConfiguration debugConfig) throws DeploymentException;
    
    /**
     * Undeploys the user application.
     */
    public void undeploy(ServerConfiguration serverConfig,  DebugConfiguration debugConfig) throws DeploymentException;
    
    /**
     * Makes the server re-read the application from the disk and start using the new version.
     */
    public void redeploy(ServerConfiguration serverConfig,  DebugConfiguration debugConfig) throws DeploymentException;
    
    /** 
     * Returns an object that implements the ApplicationVerifier interface. The object is used to verify that the debug session is in sync
     * with the user's application on the server.
     * @param serverConfig the configuration object that contains all the server settings
     * @param debugConfig the configuration object that contains all the application settings.
     * @return an object that implements the ApplicationVerifier interface or null if the server doesn't support this type of verifier.
     */
    public ApplicationVerifier getApplicationVerifier(ServerConfiguration serverConfig,  DebugConfiguration debugConfig);
    
    /**
     * Updates the hotdeploy list. 
     */    
    public void updateHotDeploymentList(ServerConfiguration serverConfig, DebugConfiguration debugConfig);
}
