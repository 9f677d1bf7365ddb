/*
 * The mapping from a JSP path to the servlet source name that Tomcat 4.0's Jasper uses is checked
 * on two names.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The JSP path maps to the servlet source the way Tomcat 4.0's Jasper (JspCompiler of
 * jasper-compiler 4.0.4) names it: a name that cannot start a Java identifier gets a '$' in
 * front, each '.' becomes '$', other characters are mangled.
 */
public class Tomcat40JspServicesTest {

    @Test
    public void mapsJspToJasperServletNames() {
        // The folder stays a path segment. "2nd" cannot start an identifier, so a '$' goes in
        // front, and both dots become '$'.
        assertEquals(new File("shop", "$2nd$page$jsp.java").getPath(), Tomcat40JspServices.javaFilePath("shop/2nd.page.jsp"));
        // The underscore is mangled to "_0005f", and ".jsp" becomes "$jsp".
        assertEquals("my_0005fpage$jsp.java", Tomcat40JspServices.javaFilePath("my_page.jsp"));
    }
}
