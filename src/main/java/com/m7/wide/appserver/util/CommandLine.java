package com.m7.wide.appserver.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Utility class for working with command lines.
 */
public class CommandLine {

	/**
	 * Prevent the creation of this class.
	 */
	private CommandLine() {
	}

	/**
	 * Converts the given command line to an array of arguments. This method accounts for the use
	 * of quotation marks in the command line.
	 * 
	 * @param commandLine
	 *            the command line to transform into an array.
	 * @return the command line as an array of arguments.
	 */
	public static String[] toArray(String commandLine) {
		// Inside quotes (IGNORE_WHITE), whitespace stays in the current argument.
		final int IGNORE_WHITE = 1;
		final int NORMAL = 2;

		int state = NORMAL;
		boolean ignoreNext = false;

		ArrayList<String> result = new ArrayList<String>();
		StringReader reader = new StringReader(commandLine);
		try {
			StringBuffer buffer = new StringBuffer();
			int c;

			while ((c = reader.read()) != -1) {
				if (state == NORMAL) {
					// Quotes are kept in the argument, not stripped, and a quote right after a
					// backslash does not switch state. For example, a "b c" gives [a, "b c"].
					if (c == '"' && ignoreNext == false) {
						state = IGNORE_WHITE;
						buffer.append((char) c);
						continue;
					}

					// Every whitespace character ends an argument, even an empty one, so "a  b"
					// gives [a, "", b].
					if (Character.isWhitespace((char) c)) {
						result.add(buffer.toString());
						buffer = new StringBuffer();
						ignoreNext = false;
						continue;
					}

					// The backslash itself is kept; it only stops the next quote from toggling.
					if (c == '\\') {
						ignoreNext = true;
						buffer.append((char) c);
						continue;
					}

					buffer.append((char) c);
					ignoreNext = false;
				} else {
					if (c == '"' && ignoreNext == false) {
						state = NORMAL;
						buffer.append((char) c);
						continue;
					}

					if (c == '\\') {
						ignoreNext = true;
						buffer.append((char) c);
						continue;
					}

					buffer.append((char) c);
					ignoreNext = false;
				}
			}
			// An unclosed quote makes the rest of the line one argument. A trailing empty buffer
			// is dropped.
			if (buffer.toString().length() > 0) {
				result.add(buffer.toString());
			}
		} catch (IOException e) {
		}

		return (String[]) result.toArray(new String[result.size()]);
	}
}
