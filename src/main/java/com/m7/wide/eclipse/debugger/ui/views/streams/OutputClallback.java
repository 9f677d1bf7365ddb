/*
 * Callback that receives the collected text for a JSP frame.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.debugger.core.JspFrame;

public interface OutputClallback {
	void done(JspFrame jframe, String text);
}
