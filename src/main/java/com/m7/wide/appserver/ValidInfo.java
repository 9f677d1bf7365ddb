package com.m7.wide.appserver;

/**
 * Validation info holder.
 *
 */
public interface ValidInfo {

	/**
	 * No error or warning state.
	 */
	final int OK = 0x1;

	/**
	 * Error state.
	 */
	final int ERROR = 0x2;

	/**
	 * Warning state.
	 */
	final int WARNING = 0x4;

	/**
	 * Information state.
	 */
	final int INFO = 0x8;

	String getMessage();
	
	/**
	 * One of the bit flags above, so states can combine into filter masks.
	 */
	int getState();
	
}
