/*
 * Builds the line map of one JSP page through the JSP services of a Resin 3 server configuration,
 * for a small web app written into a temporary folder. The debug configuration and the virtual
 * machine are dynamic proxies that answer only what the line mapper asks for. The test checks that
 * a line following a tag-file invocation with a body still gets line data.
 */
package com.m7.wide.appserver.resin;

import static org.junit.Assert.assertNotNull;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.appserver.UniversalLineMap;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Maps the lines of a JSP page for Resin 3, which debugs JSPs through JSR-45, from its parsed
 * document.
 */
public class Resin3LineMapTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void linesAfterATagFileWithABodyAreMapped() throws Exception {
        TestFiles.write(new File(mFolder.getRoot(), "web/WEB-INF/web.xml"), "<web-app version=\"2.4\"></web-app>\n");
        // The tag file wraps its body, so index.jsp uses a tag that has a body.
        TestFiles.write(new File(mFolder.getRoot(), "web/WEB-INF/tags/box.tag"), "<b><jsp:doBody/></b>\n");
        TestFiles.write(new File(mFolder.getRoot(), "web/index.jsp"), "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>\n"
              + "<t:box>in</t:box>\n"
              + "<% int n = 2; %>\n");
        // Maps the context root to the web folder, so the page and tag paths resolve under it.
        WebAppFolderMapper mapper = new WebAppFolderMapper("p", new WebAppFolderMapper.MappingInfo[] {
            new WebAppFolderMapper.MappingInfo("/", new File(mFolder.getRoot(), "web"))});
        final JavaWebApp webApp = new JavaWebApp(null, mapper);
        // Each call on this virtual machine returns null.
        final Object vm = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VirtualMachine.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return null;
                }
            });
        DebugConfiguration debugConfig = (DebugConfiguration) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {DebugConfiguration.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getWebApp")) {
                        return webApp;
                    }
                    if (method.getName().equals("getProperty")) {
                        // Returns the VM for VIRTUAL_MACHINE; for any other key it returns the
                        // default passed as the second argument, or null when there is none.
                        return args[0].equals("VIRTUAL_MACHINE") ? vm : args.length == 2 ? args[1] : null;
                    }
                    return null;
                }
            });
        ServerConfiguration serverConfig = new Resin3ApplicationServer().createServerConfiguration();
        // Points the server's default source path at a work folder inside the temporary root.
        serverConfig.setProperty("DEFAULT_SOURCE_PATH", new File(mFolder.getRoot(), "work").getPath());

        UniversalLineMap map = (UniversalLineMap) serverConfig.getJspServices(debugConfig).getLineMapper(serverConfig, debugConfig)
            .buildMap("index.jsp", Resin3JspServices.javaFilePath("index.jsp"));

        assertNotNull(map.getLineInfoData("index.jsp", 3));
    }
}
