/*
 * Checks Resin server settings before use. isValidDetails first takes the inherited result for a
 * key. For RESIN_HOME, JAVA_HOME and CONFIG it may then replace that result with a
 * DefaultValidInfo carrying a localized message and a state of 2 or 4. validate picks the keys to
 * check and hands them to the inherited validateProperties, adding CONFIG only when auto-config is
 * off. The disk checks require three things: an install with bin and conf directories, a readme or
 * resin.conf naming Resin 3.0, and a config file showing resin, server and host tags in that order
 * near its top.
 */
package com.m7.wide.appserver.resin;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DefaultValidator;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.resin.resources.ResourceKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Resin 3 default validator.
 */
public class Resin3Validator extends DefaultValidator {

    /**
     * Create a new instance of <code>Resin3Validator</code>.
     * 
     * @param configuration     Server configuration
     */
    public Resin3Validator(Resin3ServerConfiguration configuration) {
    }

    /**
     * Validate property.
     * 
     * @param key          Key
     * @param value        Value
     * @return ValidInfo   Simple/extra ValidInfo object
     */
    public ValidInfo isValidDetails(Object key, Object value) {
        // ValidInfo.
        ValidInfo validInfo = super.isValidDetails(key, value);
        // Each key-specific check receives the inherited result and returns it unchanged when it
        // finds nothing wrong, so a failure reported by the superclass survives a passing check.
        if ("RESIN_HOME".equals(key)) { // Resin Home.
            validInfo = validateResinHome(value, validInfo);
        } 
        else if ("JAVA_HOME".equals(key)) { // Java Home.
            validInfo = validateJdkHome(value, validInfo);
        } 
        else if ("CONFIG".equals(key)) { // Config
            validInfo = validateConfigFile(value, validInfo);
        }
        return validInfo;
    }

    /**
     * Validate the config parameter
     * 
     * @param value        Config file path
     * @param validInfo    Current validation result
     * @return             Validation result
     */
    private ValidInfo validateConfigFile(Object value, ValidInfo validInfo) {
        File configFile = new File((String) value);
        // A missing path, or a path naming a directory, gives state 2; a readable file that lacks
        // the expected tags gives state 4.
        if (!configFile.isFile()) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "configDoesNotExist");
            validInfo = new DefaultValidInfo(2, message);
        }
        else {
            // Not ideal but try to verify this file is a valid config file.
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader((String) value));
                String line;
                int count = 200;
                boolean hasResin = false;
                boolean hasServer = false;
                boolean hasHost = false;
                while ((line = reader.readLine()) != null && --count > 0) {
                    // Tags are searched in sequence: <server is looked for only on lines after the
                    // one holding <resin, and <host only after that. A single line holding both
                    // <resin and <server therefore counts only for <resin. Once all three are
                    // found, the next line ends the loop early.
                    if(!hasResin) {
                        hasResin = line.indexOf("<resin")  != -1;
                    }
                    else if(!hasServer) {
                        hasServer = line.indexOf("<server") != -1;
                    }
                    else if(!hasHost) {
                        hasHost = line.indexOf("<host") != -1;
                    }
                    else {
                        break;
                    }
                }
                if (!hasResin || !hasServer || !hasHost) {
                    String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidConfigurationFile");
                    validInfo = new DefaultValidInfo(4, message);
                }
            }
            catch (IOException e) {
                // An IOException while reading is reported exactly like a file that lacks the
                // tags.
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidConfigurationFile");
                validInfo = new DefaultValidInfo(4, message);
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException exec) {
                    }
                }
            }
        }
        return validInfo;
    }

    /**
     * Validate the specified Resin install.
     */
    protected ValidInfo validateResinHome(Object value, ValidInfo validInfo) {
        // Check Resin dir.
        File resinHome = new File((String)value);
        if (!resinHome.isDirectory()) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "resinInstallDoesNotExist");
            validInfo = new DefaultValidInfo(2, message);
        }
        else {
            //Making sure that the bin and conf dir exist;
            File bin = new File(resinHome, "bin");
            File conf = new File(resinHome, "conf");
            // An existing directory missing either the bin or the conf subdirectory gets state 4
            // rather than state 2.
            if(!bin.isDirectory() || !conf.isDirectory()) {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidResinDirectory");
                validInfo = new DefaultValidInfo(4, message);
            }
        }

        // Check version.
        if (validInfo.getState() == 1) {
            // The version check is reached only when the result still has state 1, so it never
            // overwrites a failure set above or by the superclass.
            File releaseNotes = new File(new File((String) value), "readme.txt");
            if (!releaseNotes.isFile()) {
                // readme.txt is preferred; README is used only when readme.txt is not a file.
                releaseNotes = new File(new File((String) value), "README");
            }
            try {
                String text = FileUtil.readTextFile(releaseNotes);
                // If the notes lack the text Resin 3.0, conf/resin.conf is searched for the same
                // text. The version is rejected only when both files lack it.
                if (text.indexOf("Resin 3.0") == -1) {
                    File resinConf = new File(new File(new File((String) value), "conf"), "resin.conf");
                    text = FileUtil.readTextFile(resinConf);
                    if(text.indexOf("Resin 3.0") == -1) {
                        String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "wrongVersion");
                        validInfo = new DefaultValidInfo(4, message);
                    }
                }
            }
            catch (IOException e) {
                // An IOException while reading either the notes or resin.conf is treated as the
                // wrong version.
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "wrongVersion");
                validInfo = new DefaultValidInfo(4, message);
            }
        }
        return validInfo;
    }

    /**
     * Validate the specified Resin server configuration.
     *
     * @param config       Resin configuration
     * @param detailsLevel Details level 
     * @return             Validation results
     */
     public Collection validate(ServerConfiguration config, int detailsLevel) {
        // Get properties depending on auto-config.
        String[] properties = PROPERTIES;
        // AUTO_CONFIG defaults to false when absent, so CONFIG is validated unless auto-config is
        // explicitly on; the cast requires any stored value to be a Boolean.
        boolean autoConfig = ((Boolean)config.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
        if (!autoConfig) {
            // The constant array is copied into a new list before CONFIG is appended, so
            // PROPERTIES itself never changes; the resulting keys are RESIN_HOME, JAVA_HOME,
            // CONFIG.
            ArrayList list = new ArrayList(Arrays.asList(PROPERTIES));
            list.add("CONFIG");
            properties = (String[])list.toArray(new String[list.size()]);
        }
        return validateProperties(config, properties, detailsLevel);
    }

    // Constants
    private static final String[] PROPERTIES = new String[] {
        "RESIN_HOME", 
        "JAVA_HOME", 
    };

}
