/*
 * Holds the servlet name of one <servlet-mapping> element. WebAppConfigDoc builds it while reading
 * web.xml, and the name never changes afterwards.
 */
package com.m7.wide.jwebapp.config;

/**
 * A servlet mapping declared in a web application's deployment descriptor (a
 * &lt;servlet-mapping&gt; element of WEB-INF/web.xml).
 */
public class ServletMappingElem {

    /** The content of the servlet-name element. */
    private final String mServletName;

    /**
     * Creates a servlet mapping.
     *
     * @param servletName the name of the mapped servlet
     */
    public ServletMappingElem(String servletName) {
        // Null is stored as given; WebAppConfigDoc passes null when the mapping has no
        // servlet-name child, so callers matching mappings to servlets must allow for it.
        mServletName = servletName;
    }

    /**
     * Returns the name of the mapped servlet.
     *
     * @return the trimmed content of the servlet-name element, or null when it has none
     */
    public String getServletName() {
        return mServletName;
    }
}
