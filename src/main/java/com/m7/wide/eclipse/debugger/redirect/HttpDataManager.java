/*
 * Keeps one growing byte buffer per key, and every method is synchronized so the threads share the
 * map. append() creates a buffer on first use, and reset() empties an existing buffer without
 * removing it. getValueString() returns "" for an unknown key and decodes the bytes with the
 * platform charset.
 */
package com.m7.wide.eclipse.debugger.redirect;

import com.m7.wide.eclipse.debugger.WideDebugger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpDataManager {

	// Mapping from key => ByteArrayOutputStream
	private Map mDataMap = new HashMap();

	public synchronized void append(Object key, byte[] temp) {
		ByteArrayOutputStream buffer = (ByteArrayOutputStream) mDataMap.get(key);
		if (buffer == null) {
			buffer = new ByteArrayOutputStream();
			mDataMap.put(key, buffer);
		}
		try {
			buffer.write(temp);
		} catch (IOException e) {
			WideDebugger.log(e);
		}
	}

	public synchronized void reset(Object key) {
		ByteArrayOutputStream buffer = (ByteArrayOutputStream) mDataMap.get(key);
		if (buffer != null) {
			buffer.reset();
		}
	}

	public synchronized String getValueString(Object key) {
		ByteArrayOutputStream buffer = (ByteArrayOutputStream) mDataMap.get(key);
		if (buffer != null) {
			return buffer.toString();
		}
		return ""; //$NON-NLS-1$
	}

}
