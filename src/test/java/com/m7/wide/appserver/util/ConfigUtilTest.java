/*
 * Loads a web.xml into an mldoc Document, removes the debugger servlet with
 * ConfigUtil.cleanServlets, and appends a context-param with createElement. It then compares the
 * document text with the expected edit. The file is assembled from head, servlet and tail, so the
 * expected text can be built from the same pieces.
 */
package com.m7.wide.appserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.TestFiles;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web.xml edits of the debug-info deployment issues: the rest of the file stays as it was.
 */
public class ConfigUtilTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void removesDebuggerServletAndAddsElementKeepingTheRest() throws Exception {
        // The XML declaration, the comment and the &amp; entity in head must come back unchanged,
        // because the expected text reuses head verbatim.
        String head = "<?xml version=\"1.0\"?>\n<!-- keep me -->\n<web-app version=\"2.4\">\n"
            + "  <display-name>a &amp; b</display-name>\n  ";
        String servlet = "<servlet>\n    <servlet-name>nitrox-debugger-jsp</servlet-name>\n  </servlet>";
        String tail = "\n  <welcome-file-list>\n    <welcome-file>index.jsp</welcome-file>\n"
            + "  </welcome-file-list>\n</web-app>\n";
        File file = TestFiles.write(mFolder.newFile("web.xml"), head + servlet + tail);
        Document document = DocumentFactory.createDocument(file.toURI().toURL(), null);

        // Returns true here because the document contains the nitrox-debugger-jsp servlet.
        assertTrue(ConfigUtil.cleanServlets(document));
        ConfigUtil.createElement(document, document.getContentRootTag(), "context-param", "x");

        // The servlet text is dropped entirely, leaving head directly followed by tail. The new
        // element goes just before the closing web-app tag with no added whitespace.
        assertEquals(head + tail.substring(0, tail.length() - "</web-app>\n".length())
                     + "<context-param>x</context-param></web-app>\n",
                     document.getText().toString());
    }
}
