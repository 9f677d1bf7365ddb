/*
 * A Jasper error line on the server console is turned into a link to a JSP file and line. decorate
 * returns a DebuggerElement carrying the file, the line, and the offset and length of the linked
 * text, or null when the line is not a Jasper error. The number passed to the constructor is added
 * to the parsed line.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.m7.wide.appserver.DebuggerElement;
import com.m7.wide.appserver.ServerOutputDecorator;

import org.junit.Test;

/**
 * The server console turns a Jasper error line into a link to the JSP file and line.
 */
public class JasperErrorDecoratorTest {

    @Test
    public void findsFileAndLineInJasperException() {
        String line = "org.apache.jasper.JasperException: /pages/index.jsp(12,5) Unterminated tag";
        DebuggerElement element = new JasperErrorDecorator(-1).decorate(line);
        assertEquals("/pages/index.jsp", element.getProperty(ServerOutputDecorator.JSP_FILE));
        assertEquals(Integer.valueOf(11), element.getProperty(ServerOutputDecorator.JSP_LINE));
        assertEquals(Integer.valueOf(line.indexOf("/pages")), element.getProperty(ServerOutputDecorator.OFFSET));
        assertEquals(Integer.valueOf("/pages/index.jsp(12".length()),
                element.getProperty(ServerOutputDecorator.LENGTH));
    }

    @Test
    public void findsLineBeforeFileInCompilerMessage() {
        String line = "An error occurred at line: 7 in the jsp file: /view.jsp";
        DebuggerElement element = new JasperErrorDecorator(0).decorate(line);
        assertEquals("view.jsp", element.getProperty(ServerOutputDecorator.JSP_FILE));
        assertEquals(Integer.valueOf(7), element.getProperty(ServerOutputDecorator.JSP_LINE));
        // Here the link spans from the line number "7" to the end of the text, so it covers the
        // file name too.
        assertEquals(Integer.valueOf(line.indexOf("7")), element.getProperty(ServerOutputDecorator.OFFSET));
        assertEquals(Integer.valueOf(line.length() - line.indexOf("7")),
                element.getProperty(ServerOutputDecorator.LENGTH));
    }

    @Test
    public void leavesOtherLinesAlone() {
        // A console line that matches neither form gives no element.
        assertNull(new JasperErrorDecorator(0).decorate("INFO: Server startup in 812 ms"));
    }
}
