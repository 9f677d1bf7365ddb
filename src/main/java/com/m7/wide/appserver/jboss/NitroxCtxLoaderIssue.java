package com.m7.wide.appserver.jboss;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.jboss.resources.ResourceKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeVisitor;

/**
 * This class is a deployment issue for installing an NitroxCtxLoader for
 * tomcat servers.
 * 
 */
public class NitroxCtxLoaderIssue implements DeploymentIssue {
    private ServerConfiguration mServerConfig;

    /**
     * Constructs a deployment issue for installing a tomcat context loader.
     * 
     * @param serverConfig
     *            the server configuration associated with the web
     *            application that needs reloading.
     */
    public NitroxCtxLoaderIssue(ServerConfiguration serverConfig) {
        mServerConfig = serverConfig;
    }

    /**
     * The in-product message to display to the user when prompting to fix a deployment issue.
     * 
     * @return an in-product localized version of the deployment issue.
     */
    @Override
    public String getDisplayMessage() {
        String tomcatDir = (String) mServerConfig
                .getProperty("TOMCAT_DIRECTORY");
        // The jboss-service.xml path is built from the unformatted directory. tomcatDir is only
        // reformatted afterwards, so reformatting it first would space the separators twice in
        // this path.
        File jbossServiceXml = new File(new File(tomcatDir, "META-INF"),
                "jboss-service.xml");
        String jbossService = formatPathMessage(jbossServiceXml.getPath());
        tomcatDir = formatPathMessage(tomcatDir);

        // When the JBoss loader is already in use, the warning argument is an empty string and
        // adds nothing to the message.
        String warning = JbossConfigUtil.useJbossLoader(mServerConfig) ? "" :
            DebuggerResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(),
                "useJBossLoader", jbossService
               );
        
        return DebuggerResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(),
                "installNitroxLoader",
                tomcatDir,
                warning);
    }

    /**
     * Inserts a space before each path separator: "/" becomes " /" and
     * "\" becomes " \".
     *
     * @param path
     *            The path that could contain a "/" or "\".
     */
    private String formatPathMessage(String path) {
        // The pattern matches one backslash and the replacement writes a space plus one backslash.
        // For example, "C:\srv/lib" becomes "C: \srv /lib".
        path = path.replaceAll("\\\\", " \\\\");
        path = path.replaceAll("/", " /");
        return path;
    }

    /**
     * This method returns the choices that the user can make when presented
     * with this issue.
     *
     * @return the localized template choices to present to the user for the
     *         displayed issue.
     * 
     */
    @Override
    public String[] getChoices() {
        return new String[] {
                DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "yes"),
                DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "no"),
                DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "cancel") };
    }

    /**
     * Resolves the deployment issue. The method takes in the user decision and
     * performs the particular actions that are required.
     * 
     * @param choice
     *            the action to take. Valid values are provided by the
     *            getChoices() method.
     * @return true if the issue was resolved and the code should try to rerun
     *         the application without cancelling.
     * 
     * @throws DeploymentException
     *             if there is any error to report to the user regarding the failure to resolve the issue.
     */
    @Override
    public boolean resolve(int choice) throws DeploymentException {
        // The assert runs only with assertions enabled, so the same range is checked again below.
        // Cancel (2) and out-of-range values return false. "No" (1) returns true with nothing
        // changed.
        assert choice >= 0 && choice < 3;

        if (choice > 1 || choice < 0) {
            return false;
        }

        if (choice == 1) {
            return true;
        }
        
        String tomcatVersion = (String) mServerConfig.getProperty("TOMCAT_VERSION", "");
        String tomcatDir = (String) mServerConfig.getProperty("TOMCAT_DIRECTORY");
        
        // The version defaults to "", which matches neither prefix. "4.1.31" selects the 4.1 jar,
        // "5.5.9" the 5.5 jar, and anything else, including "", the 5.0 jar.
        boolean is4 = tomcatVersion.startsWith("4.");
        boolean is55 = tomcatVersion.startsWith("5.5");

        File srcPath = is4 ? new File(tomcatDir, "tomcat41-service.jar") :
                             is55 ? new File(tomcatDir, "tomcat55-service.jar")
                                  : new File(tomcatDir, "tomcat50-service.jar");
        File destPath = new File(tomcatDir, "0-wstudio-loader.jar");

        Map map = new HashMap();

        // Every version that is not 4.x uses the tc5 class.
        String resource = is4 ?
            "org/jboss/web/tomcat/tc4/WebCtxLoader.class" :
            "org/jboss/web/tomcat/tc5/WebCtxLoader.class";

        InputStream input = null;
        File jarSrcPath = null;
        OutputStream output = null;

        // Copy the bundled loader jar to a temporary file, then write it with
        // the instrumented WebCtxLoader class to the tomcat directory.
        try {
            // The bundled jar is copied to a file because updateJar reads it through JarFile,
            // which needs a file on disk.
            input = NitroxCtxLoaderIssue.class.getClassLoader()
                    	.getResourceAsStream(
                    			"com/m7/wide/appserver/jboss/resources/nitrox-loader.jar");
            jarSrcPath = File.createTempFile("nitrox-loader", ".tmp");
            output = new FileOutputStream(jarSrcPath);
            byte[] buffer = new byte[4096];
            int i;
            while ((i = input.read(buffer)) != -1) {
                output.write(buffer, 0, i);
            }
            // Both streams are closed here so the temp file is complete before it is opened as a
            // jar. The finally block closes them again and ignores any error.
            output.close();
            input.close();
        
            // The class is taken from the server's own service jar, not from the bundled jar.
            byte[] instrumented = instrumentWebCtxLoaderClass(srcPath, resource);
            // An empty array means the class already carries the renamed method. Then nothing is
            // written, any existing destination jar stays as it is, and true is still returned.
            if (instrumented != null && instrumented.length > 0) {
                map.put(resource, instrumented);
                updateJar(jarSrcPath, destPath, map);
            }
        } catch (IOException e) {
            throw new DeploymentException(e, 1);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
            // The temp copy is deleted on both success and failure.
            if (jarSrcPath != null) {
                jarSrcPath.delete();
            }
        }

        return true;
    }

    /**
     * Creates the instrumented jar by reading in the original one and replacing the class
     * 
     * @param srcPath The original jar
     * @param destPath The created destination path for the instrumented jar
     * @param map A mapping of jar resources to byte arrays for replacing classes
     * @throws IOException
     */
    private static void updateJar(File srcPath, File destPath, Map map)  throws IOException {
        // The map is consumed. Entries whose names match are written with the map's bytes in their
        // original position, and unmatched map entries are appended at the end, so the caller's
        // map ends empty.
        JarFile srcJar = new JarFile(srcPath);
        JarOutputStream jarOutput =
            new JarOutputStream(new FileOutputStream(destPath));
        try {
            byte[] buf = new byte[8192];
            Enumeration files = srcJar.entries();
            while (files.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry) files.nextElement();
                String entryName = jarEntry.getName();
                byte[] entryBytes = (byte[]) map.remove(entryName);
                if (entryBytes != null) {
                    // We have a byte array for that class
                    // Write it in to the jar
                    jarOutput.putNextEntry(new JarEntry(entryName));
                    jarOutput.write(entryBytes);
                    
                } else {
                    // Else copy the old class to the jar
                    // Do not modify it
                    InputStream stream = srcJar.getInputStream(jarEntry);
                    try {
                        // The copy constructor keeps the source entry's metadata. Replaced entries
                        // get a fresh entry instead.
                        jarOutput.putNextEntry(new JarEntry(jarEntry));
                        int len;
                        // read returns -1 at end of stream, so a zero-length read keeps looping.
                        while ((len = stream.read(buf)) >= 0) {
                            jarOutput.write(buf, 0, len);
                        }
                    } finally {
                        stream.close();
                    }
                }
            }
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                jarOutput.putNextEntry(new JarEntry((String) entry.getKey()));
                jarOutput.write((byte[]) entry.getValue());
            }
        } finally {
            // The output is closed before the source jar, and errors from either close are
            // dropped.
            try {
                jarOutput.close();
            } catch (IOException e) {
                // Ignored.
            }
            try {
                srcJar.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    /**
     * Generates a class file with the setWarUrlClassAdapter
     * 
     * @param jarPath original jboss file
     * @param resource name of the class to do injection on
     * @return byte array of the generated class file if it is to be modified or an empty byte array if it does not need to be modified.
     * @throws IOException
     */
    private static byte[] instrumentWebCtxLoaderClass(File jarPath, String resource) throws IOException {
        // A null parent limits the lookup to this one jar, so a copy of the class elsewhere on the
        // classpath is never picked up.
        URL[] jarUrl = new URL[] { jarPath.toURL() };
        URLClassLoader loader = new URLClassLoader(jarUrl, null);
        InputStream classInput = loader.getResourceAsStream(resource);
        byte[] classBytes = null;
        try {
            ClassReader reader = new ClassReader(classInput);
            // Built with false, ASM does not compute max stack and locals, so the added method
            // supplies them itself.
            ClassWriter writer = new ClassWriter(false);
            SetWarUrlClassAdapter adapter = new SetWarUrlClassAdapter(writer);
            // The adapter renames the original setWarURL while the class is copied. The method
            // added afterwards means the class ends up with both nitrox_setWarURL (original body)
            // and a new delegating setWarURL.
            reader.accept(adapter, false);
            
            // mModified also stays true when the class has no setWarURL at all, so a delegating
            // setWarURL is still added.
            if (adapter.mModified) {
                // public setWarURL(URL) delegating to the static NitroXCtxLoader.setWarURL(Object, URL)
                CodeVisitor methodVisitor = writer.visitMethod(1, 
                        "setWarURL", "(Ljava/net/URL;)V", new String[] {"java/net/MalformedURLException"}, null);
                methodVisitor.visitVarInsn(25, 0);
            methodVisitor.visitVarInsn(25, 1);
            methodVisitor.visitMethodInsn(184, "org/jboss/web/tomcat/tc5/NitroXCtxLoader", "setWarURL", "(Ljava/lang/Object;Ljava/net/URL;)V");
            methodVisitor.visitInsn(177);
            // The stack and local slots hold the receiver and the URL argument.
            methodVisitor.visitMaxs(2, 2);
                
            
                classBytes = writer.toByteArray();
            } else {
                classBytes = new byte[0];
            }
        } finally {
            if (classInput != null) {
                try {
                    classInput.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
        }
        if (classBytes == null) {
            throw new IOException("Cannot instrument tomcatXX-service.jar");
        }
        return classBytes;
    }
    
    /**
     * The adapter and visitor for the ASM ClassVisitor
     *
     */
    static class SetWarUrlClassAdapter extends ClassAdapter {
        /**
         * This starts as true and is cleared only when a public nitrox_setWarURL(URL) already
         * exists. That keeps a second run from adding another setWarURL.
         */
        public boolean mModified = true;
        ClassVisitor mVisitor;
        
        // Renames the public setWarURL(URL) method to nitrox_setWarURL
        @Override
        public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions, Attribute attrs) {
            // The existing renamed method is detected before any renaming, so an already processed
            // class is reported rather than renamed twice.
            if (name.equals("nitrox_setWarURL") && (access & 1) != 0) {
                // We already visited that method
                // Check if it has the expected contents
                if ("(Ljava/net/URL;)V".equals(desc)) {
                    // The class was already instrumented
                    mModified = false;
                }
            } else {
                if (name.equals("setWarURL") && (access & 1) != 0 && "(Ljava/net/URL;)V".equals(desc)) {
                    // Found target method. Rename it
                    name = "nitrox_setWarURL"; 
                }
            }

            return super.visitMethod(access, name, desc, exceptions, attrs);
        }

        public SetWarUrlClassAdapter(ClassVisitor visitor) {
            super(visitor);
            mVisitor = visitor;
        }
        
    }
}
