/*
 * Checks the values of WebLogic server settings and returns either the shared VALID result or a
 * DefaultValidInfo holding a localized message, looked up by key in the ResourceKeys bundle. Each
 * method takes the raw setting as an Object and, except where it tests for null, casts it to
 * String. Most checks only test for empty text or for an existing directory or file, while
 * validateConfig also reads the start of a configuration file. Failures carry code 2 or code 4 as
 * passed to DefaultValidInfo, and the methods share no state.
 */
package com.m7.wide.appserver.weblogic;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DefaultValidator;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.weblogic.resources.ResourceKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public abstract class WebLogicValidator extends DefaultValidator {

    // ================== Common validation ===================

    protected ValidInfo validateServerName(Object value) {
        if (((String) value).length() == 0) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidServerName");
            return (new DefaultValidInfo(2, message));
        }
        return VALID;
    }

    /**
     * Accepts only a decimal integer from 0 through 65535. Empty text, a value such as "70000" or
     * "-1", and text that Integer.parseInt rejects (for example " 80" with a space) all give the
     * same message with code 2.
     */
    protected ValidInfo validateListenPort(Object value) {
        if (((String) value).length() == 0) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidListenPort");
            return (new DefaultValidInfo(2, message));
        }
        try {
            int port = Integer.parseInt((String) value);
            if (port < 0 || port > 65535) {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidListenPort");
                return (new DefaultValidInfo(2, message));
            }
        } catch (NumberFormatException e) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidListenPort");
            return (new DefaultValidInfo(2, message));
        }
        return VALID;
    }

    protected ValidInfo validateListenAddress(Object value) {
        if (((String) value).length() == 0) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidListenAddress");
            return (new DefaultValidInfo(2, message));
        }
        return VALID;
    }

    /**
     * Unlike the other empty checks, null is tolerated here and reported as invalid, and the
     * failure uses code 4 rather than 2.
     */
    protected ValidInfo validateUserName(Object value) {
        if (value == null || ((String) value).length() == 0) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidUserName");
            return (new DefaultValidInfo(4, message));
        }
        return VALID;
    }

    /**
     * A null value gets the same message as a path that is missing or that names a plain file.
     */
    protected ValidInfo validateDomainDirectory(Object value) {
        if (value != null) {
            File file = new File((String) value);
            if (file.isDirectory()) {
                return VALID;
            }
        }

        String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidDomainDir");
        return (new DefaultValidInfo(2, message));
    }

    /**
     * Two stages: a path that is not a directory fails with code 2, while a directory with neither
     * bin/startWLS.cmd nor bin/startWLS.sh fails with code 4. Either script alone is enough.
     */
    protected ValidInfo validateServerHome(Object value) {
        if (!new File((String) value).isDirectory()) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidServerHome");
            return (new DefaultValidInfo(2, message));
        }
        File startWLS_cmd = new File(new File((String) value, "bin"), "startWLS.cmd");
        File startWLS_sh = new File(new File((String) value, "bin"), "startWLS.sh");

        if (!startWLS_cmd.isFile() && !startWLS_sh.isFile()) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidServerHome");
            return (new DefaultValidInfo(4, message));
        }
        return VALID;
    }

    protected ValidInfo validateBeaHome(Object value) {
        if (!new File((String) value).isDirectory()) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidBeaHome");
            return (new DefaultValidInfo(2, message));
        }
        return VALID;
    }

    /**
     * A missing file gives code 2; an existing file that lacks the expected elements or cannot be
     * read gives code 4.
     */
    protected ValidInfo validateConfig(Object value) {
        ValidInfo result = VALID;
        File file = new File((String) value);
        if (!file.isFile()) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidConfiguration");
            result = new DefaultValidInfo(2, message);
        } else {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader((String) value));
                String msg;
                boolean privMsg = false;
                // Because readLine runs before the decrement, at most 199 lines are examined: the
                // 200th is read, but the loop test then reaches zero and ends.
                int lines = 200;
                boolean domainS = false;
                boolean serverS = false;
                boolean domainE = false;
                // Look for <Domain>, <Server> and </Domain> in that order within the first lines
                while ((msg = in.readLine()) != null && --lines > 0) {
                    // Each line advances at most one stage, so the markers must sit on separate
                    // lines: a line holding both "<Domain" and "<Server" only sets domainS.
                    // Matching is by substring, so "<DomainX" also counts, and only capitalized or
                    // all-lowercase spellings are seen.
                    if (!domainS) {
                        domainS = msg.indexOf("<Domain") != -1 || msg.indexOf("<domain") != -1;
                    } else if (!serverS) {
                        serverS = msg.indexOf("<Server") != -1 || msg.indexOf("<server") != -1;
                    } else if (!domainE) {
                        domainE = msg.indexOf("</Domain") != -1 || msg.indexOf("</domain") != -1;
                    } else {
                        break;
                    }
                }
                privMsg = domainS && serverS && domainE;
                if (!privMsg) {
                    String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidConfigurationFile");
                    result = new DefaultValidInfo(4, message);
                }
            } catch (IOException e) {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "invalidConfigurationFile");
                result = new DefaultValidInfo(4, message);
            } finally {
                // The reader is closed on every path; a failure to close is ignored because the
                // result is already decided.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // Do nothing;
                    }
                }
            }
        }
        return result;
    }
}
