/*
 * Checks a Jetty installation and its configuration file on disk, adding Jetty-specific checks on
 * top of DefaultValidator. isValidDetails starts from the inherited result for a property. For
 * JETTY_HOME, JAVA_HOME and CONFIG it passes that result through a check that either keeps it or
 * replaces it with a DefaultValidInfo holding state 2 or 4 and a localized message. validate
 * decides which properties to check, adding CONFIG only when AUTO_CONFIG is off, and hands the
 * list to validateProperties.
 */
package com.m7.wide.appserver.jetty;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DefaultValidator;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.jetty.resources.ResourceKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class Jetty5Validator extends DefaultValidator {

    //~ Methods --------------------------------------------------------------------------------------------

    /**
     * @see com.m7.wide.appserver.DefaultValidator#isValidDetails(java.lang.Object, java.lang.Object)
     */
    public ValidInfo isValidDetails(final Object name, final Object value) {

        // The inherited result is computed first and is returned unchanged unless a Jetty-specific
        // check below replaces it.
        ValidInfo validInfo = super.isValidDetails(name, value);

        if ("JETTY_HOME".equals(name)) {
            validInfo = validateJettyHome(value, validInfo);
        } else if ("JAVA_HOME".equals(name)) {
            validInfo = validateJdkHome(value, validInfo);
        } else if ("CONFIG".equals(name)) {
            validInfo = validateConfigFile(value, validInfo);
        }

        return validInfo;
    }

    /**
     * A missing file gives state 2; a read error, or a file lacking the expected markers, gives
     * state 4; otherwise the incoming result is kept.
     */
    private ValidInfo validateConfigFile(final Object value, ValidInfo validInfo) {
        final File configFile = new File((String) value);
        if (!configFile.isFile()) {
            final String message =
                DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "configDoesNotExist");
            validInfo = new DefaultValidInfo(2, message);
        } else {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader((String) value));
                String line;
                // The decrement runs after each successful read, so at most 199 lines are
                // examined, and a file whose markers appear later is judged invalid.
                int n = 200;
                boolean hasServer = false;
                boolean hasCall = false;
                boolean hasConfigure = false;
                // The markers must come in order. While <Configure is unseen, hasServer is
                // recomputed on each line, so a Server class name before <Configure is forgotten.
                // The <Configure line may itself satisfy the Server check, as in <Configure
                // class="org.mortbay.jetty.Server">. <Call is searched for only on lines after
                // both are found.
                while (((line = reader.readLine()) != null) && (--n > 0)) {
                    if (!hasConfigure) {
                        hasConfigure = line.indexOf("<Configure") != -1;
                        hasServer = line.indexOf("org.mortbay.jetty.Server") != -1;
                    } else if (!hasServer) {
                        hasServer = line.indexOf("org.mortbay.jetty.Server") != -1;
                    } else if (!hasCall) {
                        hasCall = line.indexOf("<Call") != -1;
                    } else {
                        // all 3 are found
                        break;
                    }
                }
                if (!(hasCall && hasServer && hasConfigure)) {
                    final String message =
                        DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidConfigurationFile");
                    validInfo = new DefaultValidInfo(4, message);
                }
            } catch (IOException e) {
                final String message =
                    DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidConfigurationFile");
                validInfo = new DefaultValidInfo(4, message);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return validInfo;
    }

    /**
     * Runs the structural check first and reads JETTY_HOME/VERSION.TXT only when that check leaves
     * state 1, so a problem already reported by the inherited check also skips the version test.
     * Text containing Jetty-5 or Jetty-6 is accepted; any other text, or a file that cannot be
     * read, gives state 4.
     */
    protected ValidInfo validateJettyHome(final Object value, ValidInfo validInfo) {

        validInfo = jettyHomeExists(value, validInfo);

        if (validInfo.getState() == 1) {

            final File releaseNotes = new File(new File((String) value), "VERSION.TXT");
            try {
                final String text = FileUtil.readTextFile(releaseNotes);
                if (text.indexOf("Jetty-5") == -1 && text.indexOf("Jetty-6") == -1) { // accepts Jetty 5 and Jetty 6 installs
                    final String message =
                        DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "wrongVersion");
                    validInfo = new DefaultValidInfo(4, message);
                }
            } catch (IOException e) {
                final String message =
                    DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "wrongVersion");
                validInfo = new DefaultValidInfo(4, message);
            }

        }
        return validInfo;
    }

    /**
     * A path that is not a directory gives state 2, and a directory lacking start.jar, stop.jar or
     * an etc folder gives state 4; otherwise the incoming result is returned unchanged.
     */
    protected ValidInfo jettyHomeExists(final Object value, ValidInfo validInfo) {
        final File jettyHome = new File((String) value);
        if (!jettyHome.isDirectory()) {
            final String message =
                DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "jettyInstallDoesNotExist");
            validInfo = new DefaultValidInfo(2, message);
        } else {
            final File startJar = new File(jettyHome, "start.jar");
            final File stopJar = new File(jettyHome, "stop.jar");
            final File etc = new File(jettyHome, "etc");

            if (!(startJar.isFile() && stopJar.isFile() && etc.isDirectory())) {
                final String message =
                    DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidJettyDirectory");
                validInfo = new DefaultValidInfo(4, message);
            }
        }
        return validInfo;
    }

    /**
     * @see com.m7.wide.appserver.DefaultValidator#validate(com.m7.wide.appserver.ServerConfiguration, int)
     */
    public Collection validate(final ServerConfiguration serverConfig, final int mask) {
        // CONFIG is checked only when AUTO_CONFIG is false or missing; the list is copied, so the
        // shared static PROPERTIES array keeps only JETTY_HOME and JAVA_HOME.
        String[] properties = PROPERTIES;
        final boolean autoConfig =
            ((Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
        if (!autoConfig) {
            final ArrayList list = new ArrayList(Arrays.asList(PROPERTIES));
            list.add("CONFIG");
            properties = (String[]) (String[]) list.toArray(new String[list.size()]);
        }

        return validateProperties(serverConfig, properties, mask);
    }

    //~ Instance Variables ---------------------------------------------------------------------------------

    private static final String[] PROPERTIES = {"JETTY_HOME", "JAVA_HOME"};

}
