/*
 * Contract that a server integration implements for JSP debugging. It converts between JSP and
 * generated Java file paths, names the generated class and custom-tag methods, and provides a
 * LineMapper and a JspCompiler for a configuration. The string constants are property keys, plus
 * two tag directory prefixes.
 */
package com.m7.wide.appserver;

import java.io.File;

public interface JspServices extends DebuggerElement {
    
    public static final String PAGE_CONTEXT_VARIABLE_NAME = "PAGE_CONTEXT_VARIABLE_NAME";
    public static final String PAGE_ENTRY_METHOD_NAME = "PAGE_ENTRY_METHOD_NAME";
    public static final String PAGE_ENTRY_METHOD_SIGNATURE = "PAGE_EMTRY_METHOD_SIGNATURE";
    public static final String TAG_ENTRY_METHOD_NAME = "TAG_ENTRY_METHOD_NAME";
    public static final String TAG_ENTRY_METHOD_SIGNATURE = "TAG_ENTRY_METHOD_SIGNATURE";
    public static final String GENERATE_CLASSES_IN_SAME_PACKAGE = "GENERATE_CLASSES_IN_SAME_PACKAGE";
    public static final String SERVER_OUTPUT_DECORATORS = "SERVER_OUTPUT_DECORATOR";
    public static final String SERVER_CLASSES_FILTER = "SERVER_CLASSES_FILTER";
    public static final String JSP_PACKAGE_FILTER = "JSP_PACKAGE_FILTER";
    /**
     * These prefixes end in a slash, so a tag file name can be appended directly.
     */
    public static final String WEB_INF_TAGS = "WEB-INF/tags/";
    public static final String META_INF_TAGS = "META-INF/tags/";
    
    public LineMapper getLineMapper(ServerConfiguration serverConfig, DebugConfiguration debugConfig);
    
    public String toJavaFilePath(String jspFileName);
    public String toJavaFilePath(String jspFileName, String debugDirPath);
    
    public String toJspFilePath(String javaFile);
    public String toJspFilePath(String javaFile, String pathClasses);
    
    public String getClassName(String jspFile);
    
    public File getCompilerOutputFile(File warDir, File outDir, File tempDir);
    public JspCompiler getCompiler(ServerConfiguration serverConfig);
    public String getCustomTagMethodName(String tagName, int line, int column);
    public String getCustomTagMethodParamSignature(String tagName);
    public boolean shouldGenerateMethodTrapForTag(String qualifiedTagName, int jspLine);
}
