package com.m7.wide.eclipse.debugger.core;

/**
 * Frames carrying an exception message. These frames are not to be modified.
 */
public interface JavaFrameStub {

	/**
	 * The message this exception frame should show
	 * 
	 * @return a textual description of the exception
	 */
	public String getMessage();

	/**
	 * Sets the message this exception frame should show
	 */
	public void setMessage(String string);

}
