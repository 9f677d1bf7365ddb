/*
 * Part of the Tomcat 5.5 install folder that the servers/ module assembles (server/lib), not of the
 * plug-in: conf/context.xml adds this listener to every web application.
 */
package com.m7.nitrox.servers;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Wrapper;

/**
 * Gives each JSP servlet that a web application declares in its own web.xml (such as the one the JSP
 * debugger adds) the init parameters of conf/web.xml's "jsp" servlet that it leaves unset, so that
 * its pages are compiled as conf/web.xml says: by javac, for Java 8. Left to Jasper 5.5's defaults,
 * they would go to its JDT compiler, which cannot read Java 17 class files, or to javac with source
 * level 1.5, which Java 17's javac refuses.
 */
public class JspServletDefaults implements LifecycleListener {

    /** The servlet class of Jasper. */
    public static final String JSP_SERVLET = "org.apache.jasper.servlet.JspServlet";

    /**
     * At the context's start, after its web.xml files are read and before its servlets load, copies
     * the missing init parameters.
     *
     * @param event the lifecycle event of the context
     */
    public void lifecycleEvent(LifecycleEvent event) {
        // Other lifecycle events of the context are ignored, so the copy runs once per start.
        if (!Lifecycle.START_EVENT.equals(event.getType())) {
            return;
        }
        Context context = (Context) event.getLifecycle();
        // "jsp" is the servlet name conf/web.xml gives Jasper. A context without it has no
        // defaults to copy, so it is left as is.
        Wrapper defaults = (Wrapper) context.findChild("jsp");
        if (defaults == null) {
            return;
        }
        // The default parameter names are read once and used for every matching servlet.
        String[] names = defaults.findInitParameters();
        Container[] children = context.findChildren();
        for (int i = 0; i < children.length; i++) {
            // A Context's children are its servlet wrappers, so the cast holds for each child.
            Wrapper servlet = (Wrapper) children[i];
            // Skips the defaults servlet itself and every servlet whose class is not Jasper's.
            if (servlet == defaults || !JSP_SERVLET.equals(servlet.getServletClass())) {
                continue;
            }
            for (int j = 0; j < names.length; j++) {
                // Only parameters the servlet leaves unset are filled, so its own values win. For
                // example, if the defaults have a and b and the servlet sets b, only a is copied.
                if (servlet.findInitParameter(names[j]) == null) {
                    servlet.addInitParameter(names[j], defaults.findInitParameter(names[j]));
                }
            }
        }
    }
}
