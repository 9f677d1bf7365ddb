/*
 * Answers each Environment lookup on Windows by forwarding it to the matching Registry method,
 * casting the hint to a String version where that method takes one.
 */
package com.m7.wide.appserver.util;

class WindowsEnvironment extends Environment {

	public String getBeaHomeList(Object hint) {
		return Registry.getBeaHomeList();
	}

	public String getJavaHome(Object hint) {
		return Registry.getJdkHome();
	}

	public String getTomcatHome(Object hint) {
		return Registry.getTomcatHome((String) hint);
	}

	public String getWasHome(Object hint) {
		return Registry.getWasHome((String) hint);
	}

	public String getJettyHome(Object hint) {
		return Registry.getJettyHome((String) hint);
	}
}
