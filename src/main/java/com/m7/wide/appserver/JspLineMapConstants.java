/*
 * Property keys under which JspLineNumberMap records its JSP path, Java file URL and name, and
 * class name.
 */
package com.m7.wide.appserver;

public interface JspLineMapConstants {
    public static final String DOCUMENT = "DOCUMENT";
    public static final String JAVA_FILE_URL = "JAVA_FILE_URL";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String JAVA_FILE_NAME = "JAVA_FILE_NAME";
    public static final String JSP_FILE_PATH = "JSP_FILE_PATH";
}
