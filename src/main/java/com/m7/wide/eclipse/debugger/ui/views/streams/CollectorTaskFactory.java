/*
 * Creates the collector task for a JSP frame. Each call returns a new Tomcat5CollectorTask bound
 * to the given callback.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.debugger.core.JspFrame;

public class CollectorTaskFactory {
	public static synchronized CollectorTask collectorTask(JspFrame jframe, OutputClallback callback) {
		return new Tomcat5CollectorTask(jframe, callback);
	}
}
