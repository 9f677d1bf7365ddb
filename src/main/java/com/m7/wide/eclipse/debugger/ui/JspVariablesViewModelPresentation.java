/*
 * Escapes backspace, form feed, newline, carriage return, tab and backslash in the delegate's
 * labels, so each label shows on one line.
 */
package com.m7.wide.eclipse.debugger.ui;

import java.util.StringTokenizer;

import org.eclipse.debug.internal.ui.DelegatingModelPresentation;

public class JspVariablesViewModelPresentation extends DelegatingModelPresentation {

	// encode the string, escaping control characters
	public String getText(Object item) {
		StringBuffer result = new StringBuffer();
		String string = super.getText(item);
		// Passing true returns each delimiter as its own one-character token, so "a\tb" becomes
		// "a\\tb".
		StringTokenizer tokens = new StringTokenizer(string, "\b\f\n\r\t\\", true);
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// Longer tokens are plain text; a one-character token may still be an ordinary
			// character, which the default case copies.
			if (token.length() > 1) {
				result.append(token);
				continue;
			}
			char delim = token.charAt(0);
			switch (delim) {
				case '\b' :
					result.append("\\b");
					break;
				case '\f' :
					result.append("\\f");
					break;
				case '\n' :
					result.append("\\n");
					break;
				case '\r' :
					result.append("\\r");
					break;
				case '\t' :
					result.append("\\t");
					break;
				case '\\' :
					result.append("\\\\");
					break;
				default :
					result.append(token);
			}
		}

		return result.toString();
	}
}
