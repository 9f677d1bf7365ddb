/*
 * Gives the fixed set of file extensions that count as JSP pages, page fragments and tag files.
 */
package com.m7.wide.jsp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * JSP helpers.
 */
public class JspUtil {

    private JspUtil() {
    }

    /** The extensions of JSP pages, page fragments and tag files. */
    private static final List JSP_EXTENSIONS = Collections.unmodifiableList(
        Arrays.asList(new String[] {"jsp", "jspx", "jspf", "tag", "tagx"}));

    /**
     * @return the file extensions (without '.') of JSP pages, page fragments and tag files
     */
    public static List getJspFileExtensions() {
        // The same unmodifiable list is returned on every call, so a caller's attempt to change it
        // throws UnsupportedOperationException.
        return JSP_EXTENSIONS;
    }
}
