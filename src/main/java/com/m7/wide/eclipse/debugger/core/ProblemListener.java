package com.m7.wide.eclipse.debugger.core;

/**
 * Listener notified when a problem has been found.
 */
public interface ProblemListener 
{
	/**
	 * Receives the description, which holds both the text and its Problem.
	 */
	void problemFound(ProblemDescription probDesc); 
}
