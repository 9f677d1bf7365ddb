/*
 * Works out which JSP level a web application targets. It resolves WEB-INF/web.xml through the
 * application's folder mapper and parses it. It then checks first the root tag's version attribute
 * and then the descriptor text for the servlet 2.2 or 2.3 DOCTYPE wording. Every path that finds
 * no answer, including a failed parse, falls through to JSP_20 at the end.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebAppPlugin;

import java.net.URL;

/**
 * The JSP support of a web application. It knows the JSP version the web application's
 * deployment descriptor (WEB-INF/web.xml) asks for.
 */
public class JspPlugin extends WebAppPlugin {

    /** JSP 1.1 (servlet 2.2). */
    public static final int JSP_11 = 1;
    /** JSP 1.2 (servlet 2.3). */
    public static final int JSP_12 = 2;
    /** JSP 2.0 (servlet 2.4). */
    public static final int JSP_20 = 3;
    /** JSP 2.1 (servlet 2.5 and later). */
    public static final int JSP_21 = 4;

    /**
     * Reads the version from the web.xml "version" attribute, or from its DOCTYPE for servlet 2.2
     * and 2.3 descriptors. A descriptor that cannot be read or tells no version counts as JSP 2.0.
     * @return the JSP version: 1 for JSP 1.1, 2 for 1.2, 3 for 2.0, 4 for 2.1
     */
    public int getJSPVersion() {
        // A null URL means the mapper cannot resolve the descriptor, so there is nothing to read
        // and the default applies.
        URL url = getWebApp().getFolderMapper().resolveUri("/WEB-INF/web.xml");
        if (url == null) {
            return JSP_20;
        }
        try {
            Document document = DocumentFactory.createDocument(url, getWebApp());
            TagElem root = document.getContentRootTag();
            // A version attribute, when present, decides alone and the DOCTYPE is never consulted.
            if (root != null && root.getAttributeValue("version") != null) {
                String version = root.getAttributeValue("version").getString().trim();
                if (version.equals("2.2")) {
                    return JSP_11;
                }
                if (version.equals("2.3")) {
                    return JSP_12;
                }
                if (version.equals("2.4")) {
                    return JSP_20;
                }
                // Any other version string maps to JSP_21, for example "2.5", "3.0" or an
                // unrecognised value.
                return JSP_21;
            }
            // Reached only when the root has no version attribute; a text matching neither phrase
            // returns JSP_20 below.
            String text = document.getText().toString();
            if (text.indexOf("Web Application 2.2") >= 0) {
                return JSP_11;
            }
            if (text.indexOf("Web Application 2.3") >= 0) {
                return JSP_12;
            }
        } catch (DocumentException e) {
            // no readable descriptor
        }
        return JSP_20;
    }
}
