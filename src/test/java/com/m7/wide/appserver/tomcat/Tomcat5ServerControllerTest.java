/*
 * A real Tomcat 5.5 is deployed, started, queried and stopped, and a flag is read from the user's
 * properties file. The server test builds a web project, writes the server.xml through
 * auto-configuration and frees the fixed shutdown port. It then starts the process, polls
 * isStarted, fetches a JSP over HTTP and checks that stop ends the process. The properties test
 * moves user.home to a temporary folder and restores it afterwards.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.appserver.util.ReaderThread;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The run-mode launch of a real Tomcat 5.5 (the install the servers/ module assembles; surefire
 * names it in the system property nitrox.tomcat55.home): deployment of a web project the test
 * makes, start through Tomcat5ServerController, a JSP page compiled and served, stop; and the
 * configuration's flags set in the user's properties file.
 */
public class Tomcat5ServerControllerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Binding to port 0 on the loopback address lets the system pick a port. The socket is closed
     * at once, so the port is only known to be free at the time of the check.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * For a status of 400 or more the error stream is read, so a failing page still returns its
     * body. The result starts with the status code, for example "200 Hello shop 42".
     */
    private static String get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        InputStream in = connection.getResponseCode() < 400
            ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return connection.getResponseCode() + " " + out.toString("ISO-8859-1");
    }

    /**
     * The limit of 110 seconds covers up to a minute of startup, 30 seconds for the stop and the
     * page request in between.
     */
    @Test(timeout = 110000)
    public void startServesAJspPageAndStopEndsTheServer() throws Exception {
        String home = System.getProperty("nitrox.tomcat55.home");
        assertNotNull("system property nitrox.tomcat55.home (the assembled Tomcat 5.5) is not set", home);

        File project = mTemp.newFolder("shop");
        // The context root "/store" decides the URL of the page below.
        TestFiles.write(new File(project, ".settings/org.eclipse.wst.common.component"),
              "<project-modules id=\"moduleCoreId\"><wb-module deploy-name=\"shop\">"
              + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>"
              + "<property name=\"context-root\" value=\"/store\"/></wb-module></project-modules>");
        TestFiles.write(new File(project, "WebContent/WEB-INF/web.xml"),
              "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\"/>");
        // The page prints "Hello ", the first list item "shop", a space and 6 * 7, so the body is
        // "Hello shop 42".
        TestFiles.write(new File(project, "WebContent/hello.jsp"),
              "<%@ page contentType=\"text/plain\" %><% java.util.List items = new java.util.ArrayList();"
              + " items.add(\"shop\"); %>Hello <%= items.get(0) + \" \" + (6 * 7) %>");
        WebApp webApp = new WebProject("shop", project).getWebApp(0);

        int port = freePort();
        Tomcat5ApplicationServer server = new Tomcat5ApplicationServer();
        ServerConfiguration serverConfig = server.createServerConfiguration();
        // The configuration takes its values from this map. JAVA_HOME is the running JVM's
        // java.home, and the listen port and default URL use the free port.
        Map properties = new HashMap();
        properties.put("CATALINA_HOME", home);
        properties.put("JAVA_HOME", System.getProperty("java.home"));
        properties.put("LISTEN_PORT", Integer.toString(port));
        properties.put("DEFAULT_URL", "http://127.0.0.1:" + port);
        properties.put("DISABLE_HOT_DEPLOY", "true");
        serverConfig.init(properties);
        DebugConfiguration debugConfig = new AbstractDebugConfiguration(webApp, server) {
            public boolean isVisible(String className, int debugMode) {
                return true;
            }
        };
        debugConfig.setProperty("CONNECTOR", "SOCKET_LAUNCH_CONNECTOR");
        // Deploy writes the server.xml and stores its path in CONFIG, which the next step edits.
        server.getDeploymentController().deploy(serverConfig, debugConfig);

        // The configuration's template has the fixed shutdown port 8005: take a free one instead.
        File serverXml = new File((String) serverConfig.getProperty("CONFIG"));
        String text = new String(Files.readAllBytes(serverXml.toPath()), "ISO-8859-1");
        // A second free port is written in place of 8005, so two Tomcats, or a leftover one, do
        // not collide on the shutdown port.
        TestFiles.write(serverXml, text.replace("port=\"8005\"", "port=\"" + freePort() + "\""));

        ServerController controller = server.getServerController();
        Process process = controller.start(serverConfig, false);
        assertNotNull(process);
        try {
            // Both output streams are drained on their own threads; a full pipe buffer could
            // otherwise block the server.
            new ReaderThread(process.getInputStream()).start();
            new ReaderThread(process.getErrorStream()).start();
            // isStarted is polled every 200 ms. The test fails as soon as the process dies or a
            // minute passes.
            long deadline = System.currentTimeMillis() + 60000;
            while (!controller.isStarted(serverConfig)) {
                assertTrue("Tomcat ended before it started", process.isAlive());
                if (System.currentTimeMillis() > deadline) {
                    fail("Tomcat did not start within a minute");
                }
                Thread.sleep(200);
            }

            String page = get(new URL("http://127.0.0.1:" + port + "/store/hello.jsp"));
            assertTrue(page, page.startsWith("200 Hello shop 42"));

            // After stop, the process must exit within 30 seconds, and isStarted must turn false.
            controller.stop(serverConfig);
            assertTrue("Tomcat still runs after stop", process.waitFor(30, TimeUnit.SECONDS));
            assertFalse(controller.isStarted(serverConfig));
        } finally {
            // The process is always killed at the end, so a failed assertion does not leave Tomcat
            // running.
            process.destroyForcibly();
        }
    }

    /**
     * The value "false" from m7.tomcat5.properties is returned as Boolean.FALSE, not as a string.
     */
    @Test
    public void aFlagSetInTheUsersPropertiesFileIsReadAsABoolean() throws Exception {
        File home = mTemp.newFolder("home");
        TestFiles.write(new File(home, "m7.tomcat5.properties"), "AUTO_CONFIG=false\n");
        String userHome = System.getProperty("user.home");
        // The properties file is found under user.home, so that JVM-wide property is pointed at
        // the temporary folder and restored in the finally block.
        System.setProperty("user.home", home.getPath());
        try {
            ServerConfiguration serverConfig = new Tomcat5ApplicationServer().createServerConfiguration();
            assertEquals(Boolean.FALSE, serverConfig.getProperty("AUTO_CONFIG"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
