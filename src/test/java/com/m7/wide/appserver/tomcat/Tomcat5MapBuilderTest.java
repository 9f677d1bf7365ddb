/*
 * A web app is laid out on disk with a tag library, an included fragment and a page that uses
 * both, plus a hand-written servlet in Jasper 5's style. Tomcat5MapBuilder parses the page through
 * a Tomcat5LineMapper and a proxied debug configuration. It returns a JspLineNumberMap that ties
 * JSP file lines to the servlet's Java lines.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspLineNumberMap;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Maps a JSP page with an include directive and a custom tag to the servlet Jasper 5 generated
 * for it, through the parsed JSP document.
 */
public class Tomcat5MapBuilderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Parent folders are made by TestFiles.write, and the file is returned so its URL can be
     * handed out later.
     */
    private File write(String path, String text) throws IOException {
        return TestFiles.write(new File(mFolder.getRoot(), path), text);
    }

    @Test
    public void mapsIncludedFileAndCustomTag() throws Exception {
        write("web/WEB-INF/web.xml", "<web-app version=\"2.3\"></web-app>\n");
        // The taglib directive's uri is matched to this TLD under WEB-INF, which names x.HelloTag
        // and its "who" attribute.
        write("web/WEB-INF/my.tld", "<taglib><uri>http://x/my</uri><tag><name>hello</name>"
              + "<tag-class>x.HelloTag</tag-class><attribute><name>who</name></attribute></tag></taglib>\n");
        write("web/inc/head.jspf", "<b>head</b>\n<% int k = 1; %>\n");
        // Page lines: 1 taglib, 2 html, 3 include, 4 the scriptlet "int n = 2", 5 the custom tag,
        // 6 closing html.
        write("web/index.jsp", "<%@ taglib prefix=\"m\" uri=\"http://x/my\" %>\n"
              + "<html>\n"
              + "<%@ include file=\"inc/head.jspf\" %>\n"
              + "<% int n = 2; %>\n"
              + "<m:hello who=\"a\"/>\n"
              + "</html>\n");
        final File java = write("work/org/apache/jsp/index_jsp.java", "package org.apache.jsp;\n"
              + "public final class index_jsp {\n"
              + "  public void _jspService() {\n"
              + "      out.write(\"\\n\");\n"
              + "      out.write(\"<html>\\n\");\n"
              + "      out.write(\"<b>head</b>\\n\");\n"
              + " int k = 1; \n"
              + "      out.write(\"\\n\");\n"
              + "      out.write(\"\\n\");\n"
              + " int n = 2; \n"
              + "      out.write(\"\\n\");\n"
              + "      x.HelloTag _jspx_th_m_hello_0 = (x.HelloTag) _jspx_tagPool_m_hello_who_nobody.get(x.HelloTag.class);\n"
              + "      _jspx_th_m_hello_0.setPageContext(_jspx_page_context);\n"
              + "      _jspx_th_m_hello_0.setParent(null);\n"
              + "      _jspx_th_m_hello_0.setWho(\"a\");\n"
              + "      int _jspx_eval_m_hello_0 = _jspx_th_m_hello_0.doStartTag();\n"
              + "      if (_jspx_th_m_hello_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)\n"
              + "        return;\n"
              + "      _jspx_tagPool_m_hello_who_nobody.reuse(_jspx_th_m_hello_0);\n"
              + "      out.write(\"\\n\");\n"
              + "      out.write(\"</html>\\n\");\n"
              + "  }\n"
              + "}\n");
        // The single mapping puts the web folder at "/", so "index.jsp" and "inc/head.jspf"
        // resolve inside it.
        WebAppFolderMapper mapper = new WebAppFolderMapper("p", new WebAppFolderMapper.MappingInfo[] {
            new WebAppFolderMapper.MappingInfo("/", new File(mFolder.getRoot(), "web"))});
        final JavaWebApp webApp = new JavaWebApp(null, mapper);
        // getWebApp gives the app above, and findFile gives the servlet's URL whatever is asked.
        // getProperty with a default answers the default. Every other call, including a
        // one-argument getProperty, answers null.
        DebugConfiguration debugConfig = (DebugConfiguration) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {DebugConfiguration.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getWebApp")) {
                        return webApp;
                    }
                    if (method.getName().equals("findFile")) {
                        return java.toURI().toURL();
                    }
                    if (method.getName().equals("getProperty") && args.length == 2) {
                        return args[1];
                    }
                    return null;
                }
            });
        Tomcat5LineMapper mapper5 = new Tomcat5LineMapper(null, debugConfig);
        // The servlet path is relative to the work folder; findFile above supplies its location.
        JspLineNumberMap map = (JspLineNumberMap) new Tomcat5MapBuilder(mapper5, "index.jsp",
            "org/apache/jsp/index_jsp.java").buildMap(true);

        // the scriptlet of the included file maps to its own file and line
        assertArrayEquals(new int[] {7}, map.getJavaCodeLines("inc" + File.separator + "head.jspf", 2));
        // offsets after the included text still give the page's own lines
        assertArrayEquals(new int[] {10}, map.getJavaCodeLines("index.jsp", 4));
        // the custom tag on line 5 maps to its handler code
        assertFalse(map.getLineInfoData("index.jsp", 5).isEmpty());
    }
}
