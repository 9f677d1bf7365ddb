/*
 * Holds an exception's type name and its trace entries, each with class, method, file name and
 * line, in public final fields; the frames array is kept as given, not copied.
 */
package com.m7.wide.eclipse.debugger.core;

public class ExceptionFrameData
{
  public final String mExceptionType;
  public final FrameData[] mFrames;
  
  public ExceptionFrameData(String exceptionType, FrameData[] frames)
  {
    mExceptionType = exceptionType;
    mFrames = frames;
  }
  
  public static class FrameData
  {
    public final String mClassName;
    public final String mMethodName;
    public final String mFileName;
    public final int mLine;
    
    public FrameData(String className, String methodName, String fileName, int line)
    {
      mClassName = className;
      mMethodName = methodName;
      mFileName = fileName;
      mLine = line;
    }
  }
}
