/*
 * Deployment controller that does nothing: each step is empty and no verifier is given, so
 * subclasses override only the steps they support.
 */
package com.m7.wide.appserver;

public class AbstractDeploymentController
    implements DeploymentController {

    public void deploy(ServerConfiguration serverConfig, DebugConfiguration config)
        throws DeploymentException {
    }

    /**
     * A null result means no verifier is offered for the application.
     */
    public ApplicationVerifier getApplicationVerifier(ServerConfiguration serverConfig,
                                                                    DebugConfiguration config) {
        return null;
    }

    public void redeploy(ServerConfiguration serverConfig,
                                       DebugConfiguration config)
        throws DeploymentException {
    }

    public void undeploy(ServerConfiguration serverConfig, DebugConfiguration config)
        throws DeploymentException {
    }

    public void updateHotDeploymentList(ServerConfiguration serverConfig,
                                                      DebugConfiguration config) {
    }
}
