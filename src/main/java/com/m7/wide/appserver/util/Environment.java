/*
 * Supplies default install locations for servers and Java on this machine through one lazily
 * created shared instance. getInstance picks a Windows, Linux or base subclass from the operating
 * system on the first call. The base class answers null for every lookup, so callers must handle
 * null where no subclass overrides one.
 */
package com.m7.wide.appserver.util;

import com.m7.util.OSUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractDebuggerElement;
import com.m7.wide.appserver.DebuggerElement;

import org.apache.commons.logging.Log;

/**
 * Provides the default locations of servers and tools on the current computer.
 */
public class Environment extends AbstractDebuggerElement implements DebuggerElement {

	static Log mLog = LogMgr.getLog("debugger.core");

	/** The current environment in the system running the IDE. */
	private static Environment mInstance;

	/**
	 * Synchronized so that concurrent first calls create a single instance, which then stays fixed
	 * for the rest of the run.
	 */
	public static synchronized Environment getInstance() {

		if (mInstance == null) {
			if (OSUtil.isWindows()) {
				mInstance = new WindowsEnvironment();
			} else if (OSUtil.isLinux()) {
				mInstance = new LinuxEnvironment();
			} else {
				mInstance = new Environment();
			}
		}

		return mInstance;

	}

	/**
	 * Each base lookup ignores its hint and returns null, meaning no default is known.
	 */
	public String getBeaHomeList(Object hint) {

		return null;
	}

	public String getWasHome(Object hint) {

		return null;
	}

	public String getJavaHome(Object hint) {

		return null;
	}

	public String getTomcatHome(Object hint) {

		return null;
	}

	public String getJettyHome(Object hint) {

		return null;
	}
}
