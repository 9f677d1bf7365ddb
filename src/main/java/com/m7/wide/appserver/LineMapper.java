package com.m7.wide.appserver;

/**
 * Used to create line mappers.
 */
public interface LineMapper {
    
    /**
     * Create the line mapper from a JSP file and a java file.
     *
     * @param jspFileName the JSP file name
     * @param javaFileName the java file name.
     *
     * @return the generated LineMap
     */
    public LineMap buildMap (String jspFileName, String javaFileName);
}
