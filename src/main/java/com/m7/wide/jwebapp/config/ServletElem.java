/*
 * Holds the servlet name of one <servlet> element. WebAppConfigDoc builds it while reading
 * web.xml, and the name never changes afterwards.
 */
package com.m7.wide.jwebapp.config;

/**
 * A servlet declared in a web application's deployment descriptor (a &lt;servlet&gt; element of
 * WEB-INF/web.xml).
 */
public class ServletElem {

    /** The content of the servlet-name element. */
    private final String mServletName;

    /**
     * Creates a servlet declaration.
     *
     * @param servletName the servlet name
     */
    public ServletElem(String servletName) {
        // Null is stored as given; WebAppConfigDoc passes null when the element has no
        // servlet-name child.
        mServletName = servletName;
    }

    /**
     * Returns the servlet name.
     *
     * @return the trimmed content of the servlet-name element, or null when it has none
     */
    public String getServletName() {
        return mServletName;
    }
}
