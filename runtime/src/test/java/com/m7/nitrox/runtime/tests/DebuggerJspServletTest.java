/*
 * Starts a Tomcat 5.5 process on a private catalina.base whose conf is copied from the
 * installation, with the shutdown and HTTP ports moved to free ones. It deploys one web
 * application whose only servlet is Jasper's JspServlet, mapped to *.jsp. The test polls until the
 * HTTP port is taken, fetches the page and expects it compiled and run. The process is destroyed
 * and awaited whatever the outcome.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;

/**
 * The Tomcat 5.5 of the servers/ module, started as a user starts it to attach the debugger, on a
 * web application whose web.xml holds the debugger's JSP servlet as a debug launch adds it
 * (DebugInfoDeploymentIssue: JspServlet with suppressSmap only, mapped to *.jsp): its JSP page is
 * compiled and served, the servlet getting the compiler settings of conf/web.xml.
 */
public class DebuggerJspServletTest {

    @Test(timeout = 90000)
    public void jspPageCompilesThroughTheDebuggerJspServlet() throws Exception {
        String home = System.getProperty("nitrox.tomcat55.home");
        assertNotNull("system property nitrox.tomcat55.home is not set", home);
        // The base lies under the workspace's .metadata, so a rerun finds the previous run's
        // files; REPLACE_EXISTING below lets the copied conf overwrite them.
        File base = new File(Platform.getLocation().toFile(), ".metadata/nitrox-debugger-servlet");
        File conf = new File(base, "conf");
        File app = new File(base, "webapps/app");
        new File(app, "WEB-INF").mkdirs();
        conf.mkdirs();
        new File(base, "temp").mkdirs();
        File[] files = new File(home, "conf").listFiles();
        for (int i = 0; i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(conf, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int port = WebAppLaunchTest.freePort();
        String serverXml = WtpServerLaunchTest.read(Files.newInputStream(new File(conf, "server.xml").toPath()));
        WebAppLaunchTest.write(new File(conf, "server.xml"), serverXml.replaceFirst("port=\"8005\"", "port=\"" + WebAppLaunchTest.freePort() + "\"")
            .replaceFirst("port=\"8080\"", "port=\"" + port + "\" address=\"127.0.0.1\""));
        WebAppLaunchTest.write(new File(app, "WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">\n"
            + "<servlet><servlet-name>wstudio-debugger-tomcat5</servlet-name><servlet-class>org.apache.jasper.servlet.JspServlet</servlet-class>"
            + "<init-param><param-name>suppressSmap</param-name><param-value>true</param-value></init-param>"
            + "<load-on-startup>3</load-on-startup></servlet>\n"
            + "<servlet-mapping><servlet-name>wstudio-debugger-tomcat5</servlet-name><url-pattern>*.jsp</url-pattern></servlet-mapping>\n"
            + "</web-app>");
        WebAppLaunchTest.write(new File(app, "hello.jsp"), "<%@ page contentType=\"text/plain\" %>Hello <%= new java.util.Date().getClass().getName() %>");

        // catalina.home gives Tomcat its libraries and catalina.base the copied conf, webapps and
        // temp; stdout and stderr go together to catalina.out, which the failure messages point
        // to.
        Process tomcat = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dcatalina.home=" + home, "-Dcatalina.base=" + base, "-Djava.io.tmpdir=" + new File(base, "temp"),
            "-classpath", new File(home, "bin/bootstrap.jar").getPath(), "org.apache.catalina.startup.Bootstrap", "start" })
            .redirectErrorStream(true).redirectOutput(new File(base, "catalina.out")).start();
        try {
            // Polls every 200 ms until Tomcat takes the port; a process that died fails at once
            // instead of running into the 90 s timeout.
            while (WebAppLaunchTest.isFree(port)) {
                assertTrue("Tomcat ended before it started: see " + base + "/catalina.out", tomcat.isAlive());
                Thread.sleep(200);
            }
            String page = WebAppLaunchTest.get(new URL("http://127.0.0.1:" + port + "/app/hello.jsp"));
            // The expected text begins with the status, then the page's output, whose expression
            // prints the class name java.util.Date.
            assertTrue(page, page.startsWith("200 Hello java.util.Date"));
        } finally {
            // waitFor after destroy keeps a dying process from still holding the ports and the
            // base's files when the next test starts.
            tomcat.destroy();
            tomcat.waitFor();
        }
    }
}
