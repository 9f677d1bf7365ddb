/*
 * Answers Linux defaults with fixed paths for two servers, and reads the other homes from the
 * process's own environment variables, parsed from /proc/self/environ.
 */
package com.m7.wide.appserver.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

class LinuxEnvironment extends Environment {

	public String getBeaHomeList(Object hint) {

		return "/opt/bea";
	}
	public String getWasHome(Object hint) {

		return "/opt/WebSphere/AppServer";
	}

	public String getJavaHome(Object hint) {

		return getVariable("JAVA_HOME");
	}

	public String getTomcatHome(Object hint) {

		return getVariable("CATALINA_HOME");
	}

	public String getJettyHome(Object hint) {

		return getVariable("JETTY_HOME");
	}

	/**
	 * Reads the whole file, splits it on NUL characters and splits each entry at its first '='.
	 * Any exception is logged, and the map holds only the entries parsed before it. An entry
	 * without '=' makes substring throw.
	 */
	public static Map getEnvironment() {

		LineNumberReader reader = null;
		Map env = new HashMap();

		try {
			reader = new LineNumberReader(new FileReader("/proc/self/environ"));
			// entries are separated by NUL characters
			StringBuffer buf = new StringBuffer();
			char[] cbuf = new char[4096];
			int r;
			while ((r = reader.read(cbuf)) != -1) {
				buf.append(cbuf, 0, r);
			}
			String[] lines = buf.toString().split("\0");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				int n = line.indexOf('=');
				env.put(line.substring(0, n), line.substring(n + 1));
			}
		} catch (Exception e) {
			mLog.debug(e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioe) {
			}
		}

		return env;
	}

	/**
	 * Re-reads and re-parses the whole environment on every call, and returns null when the
	 * variable is absent.
	 */
	public static String getVariable(String varName) {

		return (String) getEnvironment().get(varName);
	}
}
