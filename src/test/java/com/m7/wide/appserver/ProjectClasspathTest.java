/*
 * Builds a project whose .classpath lists a source folder, a jar inside the web root and an output
 * folder outside it. It then checks what getProjectClasspath returns for the project's web
 * application.
 */
package com.m7.wide.appserver;

import static org.junit.Assert.assertEquals;

import com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The class path a server must be given besides the web application's own WEB-INF.
 */
public class ProjectClasspathTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void projectClassFoldersAreOutsideTheWebRootFoundBelowTheProject() throws Exception {
        File project = mTemp.newFolder("legacy");
        // The jar lies inside web/WEB-INF/lib, so it is expected not to appear in the project
        // class path.
        TestFiles.write(new File(project, ".classpath"),
              "<classpath><classpathentry kind=\"src\" path=\"src\"/>"
              + "<classpathentry kind=\"lib\" path=\"web/WEB-INF/lib/util.jar\"/>"
              + "<classpathentry kind=\"output\" path=\"build/classes\"/></classpath>");
        TestFiles.write(new File(project, "web/WEB-INF/web.xml"), "<web-app/>");
        TestFiles.write(new File(project, "web/WEB-INF/lib/util.jar"), "");
        // WEB-INF/classes is part of the web root and is likewise expected to be left out.
        new File(project, "web/WEB-INF/classes").mkdirs();
        new File(project, "build/classes").mkdirs();
        WebApp webApp = new WebProject("legacy", project).getWebApp(0);

        DebugConfiguration debugConfig =
            new AbstractDebugConfiguration(webApp, new Tomcat5ApplicationServer()) {
                // Only the project class path is under test here, so isVisible just answers true.
                public boolean isVisible(String className, int debugMode) {
                    return true;
                }
            };

        // The web folder is expected to map to the root context legacy.
        assertEquals("legacy", webApp.getProject().getRootContext(new File(project, "web")));
        // Only build/classes remains: src is a source entry and the jar sits below the web root.
        // The result is copied into an ArrayList so it can equal the expected List element by
        // element.
        assertEquals(Arrays.asList(new File(project, "build/classes")),
                     new ArrayList(debugConfig.getProjectClasspath()));
    }
}
