/*
 * Returns the next parser state, or null once the input is exhausted.
 */
package com.m7.wide.eclipse.debugger.redirect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public interface State {

	public State accept(ByteArrayInputStream data) throws IOException;
}
