/*
 * Round-trip tests of weblogic.xml editing through DescriptorFactory.getExternalWebDescriptor.
 * Each test writes a descriptor under a temporary WEB-INF, edits the jsp-descriptor and
 * context-root, saves with saveIfNecessary and checks the raw text. The cases cover inserting
 * missing elements at their schema position among existing ones, keeping comments and unrelated
 * elements, replacing values inside an existing jsp-descriptor, creating a missing file, and
 * getting no descriptor for a file whose root is not weblogic-web-app.
 */
package com.bea.workshop.wls.core.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The weblogic.xml change that UpdateWebAppDescriptorPublishTask makes: JSP debugging and kept
 * sources turned on, the working directory and context root set, the rest of the file kept.
 */
public class WebLogicWebDescriptorTest {
    /**
     * Namespace of the sample files, and the namespace a newly created file must declare on its
     * root.
     */
    private static final String NS = "http://www.bea.com/ns/weblogic/90";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String text) throws IOException {
        // Always the same path under the temporary root, so each test works on one weblogic.xml.
        File file = new File(tmp.getRoot(), "WEB-INF/weblogic.xml");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // Written as UTF-8, which agrees with the XML declaration of the first sample.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String read(File file) throws IOException {
        // Read back in the charset the file was written in.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Turns debugging on in a descriptor without jsp-descriptor and context-root. */
    @Test
    public void addsJspDescriptorAndContextRootInSchemaOrder() throws Exception {
        File file = write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<weblogic-web-app xmlns=\"" + NS + "\">\n"
                + "  <!-- kept -->\n"
                + "  <session-descriptor><timeout-secs>60</timeout-secs></session-descriptor>\n"
                + "  <container-descriptor><servlet-reload-check-secs>1</servlet-reload-check-secs></container-descriptor>\n"
                + "  <library-ref><library-name>jstl</library-name></library-ref>\n"
                + "</weblogic-web-app>\n");

        IWebLogicWebDescriptor desc = DescriptorFactory.getExternalWebDescriptor(file,
                DescriptorFactory.Version.VERSION_9_2);
        assertNull(desc.getJspDescriptor());
        assertNull(desc.getContextRoot());
        JspDescriptorElement jsp = new JspDescriptorElement();
        jsp.setDebug(true);
        jsp.setKeepGenerated(true);
        jsp.setWorkingDir("/t/d1/work/Web1");
        desc.setJspDescriptor(jsp);
        desc.setContextRoot("shop");
        desc.saveIfNecessary(null);
        // The descriptor is disposed before the same file is opened again through the factory
        // below.
        desc.dispose();

        // All whitespace is removed, so the checks below compare element order whatever the
        // indentation. This is also why the comment is expected as <!--kept-->.
        String text = read(file).replaceAll("\\s+", "");
        assertTrue(text, text.contains("<!--kept-->"));
        // The new jsp-descriptor must land between session-descriptor and container-descriptor.
        // Its children must come as keepgenerated, working-dir, debug, not in the order the
        // setters were called.
        assertTrue(text, text.contains("</session-descriptor><jsp-descriptor><keepgenerated>true</keepgenerated>"
                + "<working-dir>/t/d1/work/Web1</working-dir><debug>true</debug></jsp-descriptor><container-descriptor>"));
        // context-root goes after container-descriptor and before library-ref, again in schema
        // order.
        assertTrue(text, text.contains("</container-descriptor><context-root>shop</context-root><library-ref>"));
        // Fails if an inserted element was written with an empty default namespace instead of
        // inheriting the root's.
        assertFalse(text, text.contains("xmlns=\"\""));

        // Opening the file again parses the saved text, which shows the values can be read back
        // and are not only present as text.
        IWebLogicWebDescriptor again = DescriptorFactory.getExternalWebDescriptor(file,
                DescriptorFactory.Version.VERSION_9_2);
        assertTrue(again.getJspDescriptor().isDebug());
        assertTrue(again.getJspDescriptor().isKeepGenerated());
        assertEquals("/t/d1/work/Web1", again.getJspDescriptor().getWorkingDir());
        assertEquals("shop", again.getContextRoot());
    }

    /** An existing jsp-descriptor keeps its other parameters; its values are replaced in place. */
    @Test
    public void updatesExistingJspDescriptorInPlace() throws Exception {
        // This sample has no declaration and no whitespace, so the saved text can be matched
        // verbatim.
        File file = write("<weblogic-web-app xmlns=\"" + NS + "\">"
                + "<jsp-descriptor><keepgenerated>false</keepgenerated><page-check-seconds>5</page-check-seconds>"
                + "<working-dir>/old</working-dir></jsp-descriptor>"
                + "<context-root>/old</context-root></weblogic-web-app>");
        IWebLogicWebDescriptor desc = DescriptorFactory.getExternalWebDescriptor(file,
                DescriptorFactory.Version.VERSION_9_2);
        JspDescriptorElement jsp = desc.getJspDescriptor();
        // The file has no debug element, so isDebug reports false.
        assertFalse(jsp.isDebug());
        assertFalse(jsp.isKeepGenerated());
        assertEquals("/old", jsp.getWorkingDir());
        jsp.setDebug(true);
        jsp.setKeepGenerated(true);
        jsp.setWorkingDir("/new");
        desc.setJspDescriptor(jsp);
        desc.setContextRoot("shop");
        desc.saveIfNecessary(null);

        String text = read(file);
        // page-check-seconds, which the edit never touched, stays between keepgenerated and
        // working-dir. debug is added last inside jsp-descriptor, and context-root is replaced in
        // place.
        assertTrue(text, text.contains("<jsp-descriptor><keepgenerated>true</keepgenerated><page-check-seconds>5</page-check-seconds>"
                + "<working-dir>/new</working-dir><debug>true</debug></jsp-descriptor><context-root>shop</context-root>"));
    }

    /** A missing weblogic.xml is written on save with the version's namespace. */
    @Test
    public void missingFileIsCreatedOnSave() throws Exception {
        // Neither the file nor its out/WEB-INF folders exist, so saving has to create them.
        File file = new File(tmp.getRoot(), "out/WEB-INF/weblogic.xml");
        IWebLogicWebDescriptor desc = DescriptorFactory.getExternalWebDescriptor(file,
                DescriptorFactory.Version.VERSION_9_2);
        desc.setContextRoot("shop");
        desc.saveIfNecessary(null);
        String text = read(file);
        // The created file holds only the namespaced root and the one child that was set.
        assertTrue(text, text.contains("<weblogic-web-app xmlns=\"" + NS + "\"><context-root>shop</context-root></weblogic-web-app>"));
    }

    /** A file that is not a weblogic.xml gives no descriptor: the publish task then does nothing. */
    @Test
    public void otherRootGivesNoDescriptor() throws Exception {
        File file = write("<web-app/>");
        // A root other than weblogic-web-app makes the factory return null instead of a
        // descriptor.
        assertNull(DescriptorFactory.getExternalWebDescriptor(file, DescriptorFactory.Version.VERSION_9_2));
    }
}
