/*
 * Prepares Tomcat's web-app loader for the debugger's hot-reload monitoring. It does this by
 * writing an instrumented WebappLoader class under
 * CATALINA_HOME/server/classes/org/apache/catalina/loader. resolve picks which loader methods to
 * instrument from the concrete server type. It skips the work when an instrumented loader and the
 * HotDeployUtil class are both already there. Otherwise it asks HotDeployTool for instrumented
 * bytes taken from catalina.jar, writes them, and moves an old WebappContextNotifier class file
 * aside. installClass then copies the bundled HotDeployUtil resource into the same directory. Any
 * I/O failure surfaces as a DeploymentException.
 */
package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * ReloadIssue is class for adding debugger reload monitor hooks. 
 *
 */
public final class ReloadIssue implements DeploymentIssue {
    private static final String WEBAPP_CONTEXT_NOTIFIER_CLASS = "WebappLoader$WebappContextNotifier.class";
    private static final String WEBAPP_LOADER_CLASS = "WebappLoader.class";
    /**
     * Relative path, so getResourceAsStream in installClass resolves it against this class's own
     * package.
     */
    private static final String RESOURCES_HOT_DEPLOY_UTIL_BIN =
    "resources/HotDeployUtil.bin";
    private static final String HOT_DEPLOY_UTIL_CLASS = "HotDeployUtil.class";
    private static final Log mLog = LogMgr.getLog("debugger.core");
    private ServerConfiguration mServerConfig;
    private DebugConfiguration mDebugConfig;
    private Collection mFiles;

    public ReloadIssue(ServerConfiguration serverConfig, DebugConfiguration debugConfig, Collection files) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
        mFiles = files;
    }

    public String getDisplayMessage() {
        // not interactive
        return null;
    }

    public String[] getChoices() {
        // not interactive
        return new String[0];
    }

    /**
     * The choice argument is ignored, since the issue offers no choices. The result is true both
     * when the server is neither Tomcat 5 nor Tomcat 4.1 (nothing is done) and after a successful
     * install.
     */
    public boolean resolve(int choice) throws DeploymentException {
        mDebugConfig.getWebApp();

        String catalinaHome = null;
        // method name, signature
        Map methods = new HashMap(3); 

        // Tomcat 5 gets only modified() instrumented, while Tomcat 4.1 also gets run().
        // CATALINA_HOME stays null for any other server, which skips the whole install.
        if (mServerConfig.getServer() instanceof Tomcat5ApplicationServer) {
            catalinaHome = (String) mServerConfig.getProperty("CATALINA_HOME");
            methods.put("modified", "()Z");
        }
        else if (mServerConfig.getServer() instanceof Tomcat41ApplicationServer) {
            catalinaHome = (String) mServerConfig.getProperty("CATALINA_HOME");
            methods.put("modified", "()Z");
            methods.put("run", "()V");
        }
        
        if (catalinaHome != null) {
            File catalinaJar = new File(new File(new File(catalinaHome,
            "server"), "lib"), "catalina.jar");
    
            FileOutputStream output = null;
            BufferedInputStream input = null;
            // Cleared only when the existing loader is already instrumented and
            // HotDeployUtil.class sits next to it. An instrumented loader without the helper class
            // is rewritten.
            boolean doIt = true;
            try {
                File classFileDir = new File(new File(new File(new File(new File(new File(catalinaHome,
                "server"), "classes"), "org"), "apache"), "catalina"),
                "loader");
                File classFile = new File(classFileDir, WEBAPP_LOADER_CLASS);
                if (classFile.isFile()) {
                    input = new BufferedInputStream(new FileInputStream(classFile));
                    if (HotDeployTool.isInstrumented(input)) {
                        if (new File(classFileDir, HOT_DEPLOY_UTIL_CLASS).isFile()) {
                            doIt = false;
                        }
                    }
                    // Closed here because the same file is overwritten below. Nulling the
                    // reference keeps the finally block from closing it a second time.
                    input.close();
                    input = null;
                }
                if (doIt) {
                    // The bytes come from the WebappLoader entry inside catalina.jar, not from the
                    // file on disk, so an earlier instrumented copy is not fed back in.
                    byte[] classBytes = HotDeployTool.instrumentMainClass(catalinaJar, "org/apache/catalina/loader/WebappLoader.class", methods);
    
                    // The directory may not exist on a fresh CATALINA_HOME, and FileOutputStream
                    // would fail without it.
                    classFileDir.mkdirs();
                    output = new FileOutputStream(classFile);
                    output.write(classBytes);
                    // move aside or delete old file version
                    File oldVersionFile = new File(classFileDir, WEBAPP_CONTEXT_NOTIFIER_CLASS);
                    if (oldVersionFile.isFile()) {
                        // The old notifier class is renamed with an ".OLD" suffix. If that rename
                        // fails, the file is deleted instead, so it never stays under its class
                        // name.
                        if (!oldVersionFile.renameTo(new File(classFileDir, oldVersionFile.getName() + ".OLD"))) {
                            oldVersionFile.delete();
                        }
                    }
                    
                    // install the HotDeployUtil class next to the instrumented loader
                    installClass(classFileDir, RESOURCES_HOT_DEPLOY_UTIL_BIN, HOT_DEPLOY_UTIL_CLASS);
                }
            } catch (IOException e) {
                mLog.debug(e);
                // The I/O error's message is inserted into the localized
                // "failedHotDeploymentConfig" text. Error code 1 is passed through to
                // DeploymentException.
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "failedHotDeploymentConfig", e.getMessage());
                throw new DeploymentException(message, e, 1);
            } finally {
                // Close failures are swallowed so they cannot replace the DeploymentException
                // already being thrown.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                }
            }

        }

        return true;
    }

    /**
     * Copies the classpath resource named by source into classFileDir/target. Any existing target
     * is first backed up as target.OLD.
     */
    private void installClass(final File classFileDir, final String source, final String target) throws DeploymentException {
        FileOutputStream output = null;
        InputStream input = null;
        try {
            input = getClass().getResourceAsStream(source);
            // A missing bundled resource is reported with the localized "cannotFindResource"
            // message, and nothing is written.
            if (input == null) {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cannotFindResource", source);
                mLog.debug(message);
                throw new DeploymentException(message);
            }

            // With a null directory the method writes nothing and returns without error.
            if (classFileDir != null) {
                classFileDir.mkdirs();
                // mkdirs can fail silently, so the result is checked with isDirectory before
                // anything is written.
                if (!classFileDir.isDirectory()) {
                    String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "notDirectory", classFileDir.getPath());
                    throw new DeploymentException(message);
                }
                
                // keep a backup of the existing file
                File oldClassFile = new File(classFileDir, target + ".OLD");
                File classFile = new File(classFileDir, target);
                // The backup is made only when no .OLD file exists yet, so repeated installs keep
                // the first original rather than an earlier installed copy.
                if (classFile.isFile() && !oldClassFile.isFile()) {
                    // old file is only copied once
                    classFile.renameTo(oldClassFile);
                }
                output = new FileOutputStream(classFile);
                byte[] buffer = new byte[4096];

                int count;                
                // Copies in 4096-byte chunks until read returns -1 at end of stream. Only count
                // bytes are written per pass, because the last read may fill just part of the
                // buffer.
                while((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }

        }
        catch(IOException e) {
            mLog.debug(e);
            throw new DeploymentException(e);
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch(IOException e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                }
                catch(IOException e) {
                }
            }
        }
    }

}
