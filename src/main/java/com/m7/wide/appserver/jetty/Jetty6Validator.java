/*
 * Validates Jetty 6 configuration properties. The inherited Jetty 5 checks run first, and their
 * result is then passed on for JETTY_HOME and JAVA_HOME values, which may replace it. The Jetty
 * home check here adds a test for what the directory must contain.
 */
package com.m7.wide.appserver.jetty;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.jetty.resources.ResourceKeys;

import java.io.File;

public class Jetty6Validator extends Jetty5Validator {

    @Override
    public ValidInfo isValidDetails(Object name, Object value ) {
        ValidInfo validInfo = super.isValidDetails(name, value);
        // Each validate method gets the inherited result and either returns it or returns a
        // replacement.
        if ("JETTY_HOME".equals(name)) {
            validInfo = validateJettyHome(value, validInfo);
        } else if ("JAVA_HOME".equals(name)) {
            validInfo = validateJdkHome(value, validInfo);
        }
        return validInfo;
    }

    // A Jetty home must be a directory containing start.jar and an etc directory.
    @Override
    protected ValidInfo jettyHomeExists(Object value, ValidInfo validInfo) {
        // The value is cast to String, so a value of any other type throws ClassCastException.
        File jettyHome = new File((String) value);
        if (!jettyHome.isDirectory()) {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), ResourceKeys.JETTY_DOES_NOT_EXISTS);
            // A missing directory and an incomplete one get different codes (2 here, 4 below), so
            // callers can tell the two cases apart.
            validInfo = new DefaultValidInfo(2, message);
        } else {
            File startJar = new File(jettyHome, "start.jar");
            File etc = new File(jettyHome, "etc");
            // Both entries must exist: a directory with start.jar but no etc directory still gets
            // the invalid-directory message. If both exist, the incoming result is returned
            // unchanged.
            if (!startJar.isFile() || !etc.isDirectory()) {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), ResourceKeys.JETTY_MAY_NOT_BE_VALID);
                validInfo = new DefaultValidInfo(4, message);
            }
        }
        return validInfo;
    }
}
