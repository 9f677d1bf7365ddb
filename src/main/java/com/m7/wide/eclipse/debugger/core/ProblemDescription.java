/*
 * Pairs a detected problem's display text with the Problem that produced it.
 */
package com.m7.wide.eclipse.debugger.core;

public class ProblemDescription 
{
	private String mText;
	private Problem mProblem;

	public ProblemDescription(Problem problem, String text)
	{
		mProblem = problem;
		mText = text;
	}
	
	public String getText()
	{
		return mText;
	}
}
