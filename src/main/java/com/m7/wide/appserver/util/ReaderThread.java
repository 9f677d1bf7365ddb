package com.m7.wide.appserver.util;

import com.m7.wide.LogMgr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;

/**
 * Thread used to consume the output of a running process.
 */
public class ReaderThread extends Thread {

	private static Log mLog = LogMgr.getLog("debugger.core");

	/** The input stream of the process being monitored. */
	private final InputStream mInput;

	/** The process that is being monitored. */
	private final Process mProcess;

	/** Stores the output from the monitored process if requested by the user. */
	private final StringBuffer mResult;

	/** <code>true</code> if the output from the monitored process must be kept in memory. */
	private final boolean mKeepOutput;

	/**
	 * Creates a new reader thread using the specified input stream and the option to not keep the output of the monitored
	 * process.
	 * 
	 * @param input
	 *            the an input stream to consume.
	 */
	public ReaderThread(InputStream input) {

		this(input, null, false);
	}

	/**
	 * Creates a new reader thread using the specified input stream and the option to not keep the output of the monitored
	 * process.
	 * 
	 * @param input
	 *            the input stream of the running process to monitor.
	 * @param p
	 *            the process to monitor if any.
	 */
	public ReaderThread(InputStream input, Process p) {

		this(input, p, false);
	}

	/**
	 * Creates a new reader thread using the specified input stream and the option to keep the output of the monitored
	 * process.
	 * 
	 * @param input
	 *            the an input stream to consume.
	 * @param p
	 *            the process to monitor if any.
	 * @param keepOutput
	 *            <code>true</code> if the output of the running process must be kept in memory.
	 */
	public ReaderThread(InputStream input, Process p, boolean keepOutput) {

		mInput = new BufferedInputStream(input);
		mProcess = p;
		// Always allocated, so getResult never returns null. It stays empty unless keepOutput is
		// true.
		mResult = new StringBuffer();
		mKeepOutput = keepOutput;
	}


	/**
	 * Reads the input stream to empty it as it is consumed, then waits for the monitored process, if any, to end.
	 */
	public void run() {

		byte buffer[] = new byte[256];
		try {
			int len;
			// Drains the stream to its end; a child process can stall once its output pipe fills.
			while ((len = mInput.read(buffer)) != -1) {
				if (mKeepOutput) {
					mResult.append(new String(buffer, 0, len));
				}
				if (mLog.isDebugEnabled()) {
					mLog.debug(new String(buffer, 0, len));
				}
			}
		} catch (IOException e) {
			mLog.debug("ReaderThread", e);
		}

		if (null != mProcess) {
			try {
				// An interrupt is swallowed, and run ends without waiting further.
				mProcess.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Returns the result of the process execution. If the thread is interrupted or terminates before the end of the
	 * execution of the command, only the partial results up to that point are returned.
	 * 
	 * @return the result of the command.
	 */
	public String getResult() {

		// Blocks until run finishes: the stream has ended and the process, if any, has exited.
		// Before start(), join returns at once and the result is empty. If interrupted, returns
		// what was read so far.
		try {
			join();
		} catch (InterruptedException e) {
		}
		return mResult.toString();
	}
}
