/*
 * Checks javaFilePath. Each path segment is lower-cased and prefixed with an underscore, and a
 * hyphen becomes _45_. The file name gets a second underscore and a .java ending, and the result
 * lies under the given package folder.
 */
package com.m7.wide.appserver.weblogic;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * A JSP maps to the servlet source weblogic.jspc generates for it.
 */
public class WeblogicJspServicesTest {

    @Test
    public void mapsJspToJspcServletNames() {
        String javaPath = WeblogicJspServices.javaFilePath("WEB-INF/Shop/My-Cart.jsp", "jsp_servlet");

        String expected = new File(new File(new File("jsp_servlet", "_web_45_inf"), "_shop"),
                "__my_45_cart.java").getPath();
        assertEquals(expected, javaPath);
    }
}
