/*
 * Debugger element covering a span of source lines, with string constants naming the kinds of line
 * entries it may describe.
 */
package com.m7.wide.appserver;

public interface BaseLineInfo extends DebuggerElement {

  // Type strings
  public static final String CODE_LINE = "Java Code";
  public static final String END_CUSTOM_TAG = "End Custom Tag";
  public static final String EXIT_LINE = "Tag Exit";
  public static final String METHOD_FILTER = "User Type";
  public static final String METHOD_TRAP = "Method Trap";
  public static final String VARIABLE = "Variable";
  public static final String JSP_INVOKE = "JSP Invoke";

  public int getStartLine();
  
  public int getEndLine();

}
