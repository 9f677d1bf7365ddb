/*
 * Supplies the display name for WebLogic 9.1 and inherits everything else.
 */
package com.m7.wide.appserver.weblogic;

public class WebLogic91ApplicationServer extends WebLogic9ApplicationServer {

	public String getName() {
		return "BEA WebLogic 9.1";
	}

}
