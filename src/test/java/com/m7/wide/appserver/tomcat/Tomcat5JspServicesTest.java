/*
 * The mapping from a JSP path to the source path and class name of the servlet that Tomcat 5's
 * Jasper generates is checked.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Breakpoints in a JSP are set in the servlet Jasper generates from it: the JSP path maps to the
 * generated source and class the way Tomcat 5 names them.
 */
public class Tomcat5JspServicesTest {

    @Test
    public void mapsJspToJasperServletNames() {
        // Sources go under org/apache/jsp. In "my-cart" the '-' becomes "_002d". "1st" cannot
        // start an identifier, so it gets a '_' in front, and each '.' becomes '_'.
        String javaPath = Tomcat5JspServices.javaFilePath("shop/my-cart/1st.page.jsp");

        String expected = new File(new File(new File(new File(new File("org", "apache"), "jsp"),
                "shop"), "my_002dcart"), "_1st_page_jsp.java").getPath();
        assertEquals(expected, javaPath);
        // className drops ".java" and turns the separators into dots.
        assertEquals("org.apache.jsp.shop.my_002dcart._1st_page_jsp",
                Tomcat5JspServices.className(javaPath));
    }
}
