/*
 * Builds a project whose WTP component maps the web root, a separate WEB-INF folder, and the
 * source folder under WEB-INF/classes. It then runs WebLogicConfigUtil.generateSplitSourceMapFile
 * with the project's folder mapper into an empty deployment folder. Afterwards it checks the
 * .beabuild.txt map, that web.xml was copied from the mapped WEB-INF, and that no classes folder
 * was made for the source mapping.
 */
package com.m7.wide.appserver.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.TestFiles;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WebLogic split-source deployment of a web project whose WTP module places several folders.
 */
public class SplitSourceMapFileTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void mapFilePlacesTheWebRootAndCopiesTheMappedWebInf() throws Exception {
        File project = mTemp.newFolder("shop");
        // Three wb-resource entries: "/" comes from WebContent, "/WEB-INF" from config/webinf, and
        // "/WEB-INF/classes" from src.
        TestFiles.write(new File(project, ".settings/org.eclipse.wst.common.component"),
              "<project-modules><wb-module deploy-name=\"shop\">"
              + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>"
              + "<wb-resource deploy-path=\"/WEB-INF\" source-path=\"/config/webinf\"/>"
              + "<wb-resource deploy-path=\"/WEB-INF/classes\" source-path=\"/src\"/>"
              + "</wb-module></project-modules>");
        // Names src as the source folder and build/classes as the output folder.
        TestFiles.write(new File(project, ".classpath"),
              "<classpath><classpathentry kind=\"src\" path=\"src\"/>"
              + "<classpathentry kind=\"output\" path=\"build/classes\"/></classpath>");
        TestFiles.write(new File(project, "WebContent/index.jsp"), "<html/>");
        TestFiles.write(new File(project, "config/webinf/web.xml"), "<web-app/>");
        TestFiles.write(new File(project, "src/shop/Cart.java"), "package shop; class Cart {}");
        WebAppFolderMapper mapper = new WebProject("shop", project).getWebApp(0).getFolderMapper();
        File deploymentDir = mTemp.newFolder("deploy");

        WebLogicConfigUtil.generateSplitSourceMapFile(mapper, deploymentDir, Collections.EMPTY_LIST);

        String map = new String(java.nio.file.Files.readAllBytes(
            new File(deploymentDir, ".beabuild.txt").toPath()));
        String webRoot = new File(project, "WebContent").getAbsolutePath();
        // The map must start by placing the escaped absolute web root at the module name "shop".
        // escape is applied to the expected text as well, so the check holds however the path is
        // written.
        assertTrue(map, map.startsWith(WebLogicConfigUtil.escape(webRoot) + " = shop"));
        // web.xml is taken from config/webinf, not from WebContent, and lands under shop/WEB-INF
        // in the deployment folder.
        assertEquals("<web-app/>", new String(java.nio.file.Files.readAllBytes(
            new File(deploymentDir, "shop/WEB-INF/web.xml").toPath())));
        // The source folder mapped to WEB-INF/classes must not produce a copied classes folder.
        assertFalse(new File(deploymentDir, "shop/WEB-INF/classes").exists());
    }
}
