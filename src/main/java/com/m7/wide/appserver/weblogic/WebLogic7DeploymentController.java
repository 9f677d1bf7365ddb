/*
 * Declares a subclass that adds no members and only calls the superclass constructor, so every
 * deployment, redeployment and verification step comes unchanged from
 * WebLogic81DeploymentController.
 */
package com.m7.wide.appserver.weblogic;

/**
 * Deployment Controller for BEA WebLogic 7.0 server. A 7.0 domain describes its applications in
 * the same config.xml form as 8.1 (an Application element with a WebAppComponent, staged with
 * "nostage"), keeps extracted web applications under the server's .wlnotdelete folder and
 * redeploys with weblogic.Deployer, so deployment, redeployment and the application verifier
 * are those of {@link WebLogic81DeploymentController}.
 */
public class WebLogic7DeploymentController extends WebLogic81DeploymentController
{
	/**
	 * Creates the controller for one deployment.
	 */
	public WebLogic7DeploymentController()
	{
		super();
	}
}
