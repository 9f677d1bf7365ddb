/*
 * Reuses the Jetty 5 configuration flow and changes only the server type it looks up.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.jetty.Jetty6ApplicationServer;

public class Jetty6ServerBehavior extends Jetty5ServerBehavior {

	protected String getWorkshopServerTypeName() {
		return Jetty6ApplicationServer.name();
	}
}
