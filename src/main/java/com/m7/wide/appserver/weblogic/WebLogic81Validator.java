/*
 * Checks WebLogic 8.1 configuration values one at a time, layering 8.1-specific rules over the
 * shared WebLogicValidator checks. isValidDetails dispatches on the property name, and the
 * domain-directory, BEA-home and JDK checks inspect files on disk. Related values such as BEA_HOME
 * and DOMAIN_DIRECTORY are read from the configuration given to the constructor, not from the one
 * passed to validate.
 */
package com.m7.wide.appserver.weblogic;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.weblogic.resources.ResourceKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class WebLogic81Validator extends WebLogicValidator {

	private WebLogic81ServerConfiguration mServerConfig;
	
	WebLogic81Validator(WebLogic81ServerConfiguration serverConfig) {
		mServerConfig = serverConfig;
	}
	
	public ValidInfo isValidDetails(Object name, Object value) {
		// The parent's result is computed for every name but kept only for names not handled
		// below; for JDK_HOME it is passed on to validateJdkHome.
		ValidInfo validInfo = super.isValidDetails(name, value);
		if (WebLogic81ServerConfiguration.BEA_HOME.equals(name)) {
			validInfo = validateBeaHome(value);
		} else if (WebLogic81ServerConfiguration.BEA_SERVER_HOME.equals(name)) {
			validInfo = validateServerHome(value);
		} else if (WebLogic81ServerConfiguration.JDK_HOME.equals(name)) {
			validInfo = validateJdkHome(value, validInfo);
		} else if (WebLogic81ServerConfiguration.DOMAIN_DIRECTORY.equals(name)) {
			validInfo = validateDomainDirectory(value);
		} else if (WebLogic81ServerConfiguration.SERVER_NAME.equals(name)) {
			validInfo = validateServerName(value);
		} else if (WebLogic81ServerConfiguration.USER_NAME.equals(name)) {
			validInfo = validateUserName(value);
		} else if ("LISTEN_ADDRESS".equals(name)) {
			validInfo = validateListenAddress(value);
		} else if ("LISTEN_PORT".equals(name)) {
			validInfo = validateListenPort(value);
		} else if ("CONFIG".equals(name)) {
			// CONFIG is resolved against DOMAIN_DIRECTORY, or / when unset; for example,
			// /bea/user_projects/domains/mydomain plus config.xml.
			String domain = (String) mServerConfig.getProperty(WebLogic81ServerConfiguration.DOMAIN_DIRECTORY, "/");
			validInfo = validateConfig(new File(domain, (String) value).getPath());
		}
		return validInfo;
	}
	
	protected ValidInfo validateDomainDirectory(Object value) {
		// A valid domain holds config.xml and at least one start script. A directory lacking them
		// gets state 4, while a null or non-directory value gets state 2, both with the
		// selectValidDomainDir message.
		if ((value != null) && new File((String) value).isDirectory()) {
			File serverXml = new File((String) value, "config.xml");
			File startWebLogicCmd = new File((String) value, "startWebLogic.cmd");
			File startWebLogicSh = new File((String) value, "startWebLogic.sh");
			if (!serverXml.isFile() || (!startWebLogicCmd.isFile() && !startWebLogicSh.isFile())) {
				String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidDomainDir");
				return new DefaultValidInfo(4, message);
			}
			return VALID;
		} else {
			String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidDomainDir");
			return new DefaultValidInfo(2, message);
		}
	}
	
	protected ValidInfo validateBeaHome(Object value) {
		ValidInfo validInfo = super.validateBeaHome(value);
		// The registry check runs only when the parent check returned state 1. registry.xml must
		// contain level="8.1", and an unreadable file fails the same way.
		if (validInfo.getState() == 1) {
			// the BEA home registry must list a WebLogic 8.1 installation
			File registryFile = new File((String) value, "registry.xml");
			try {
				String registry = FileUtil.readTextFile(registryFile);
				if (registry.indexOf("level=\"8.1\"") == -1) {
					String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidBeaHome");
					return new DefaultValidInfo(4, message);
				}
			} catch (IOException e) {
				String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "selectValidBeaHome");
				return new DefaultValidInfo(4, message);
			}
		}
		return validInfo;
	}
	
	protected ValidInfo validateJdkHome(Object value, ValidInfo validInfo) {
		validInfo = super.validateJdkHome(value, validInfo);
        // A JDK outside BEA_HOME, as FileUtil.isParentFile judges it, is downgraded to state 4
        // with the recommendedJdk message; without BEA_HOME, the comparison is made against
        // /nosuchdir.
        if (validInfo.getState() == 1) {
            String beaHome = (String) mServerConfig.getProperty(WebLogic81ServerConfiguration.BEA_HOME, "/nosuchdir");
            File beaHomeDir = new File(beaHome);
            if (!FileUtil.isParentFile(beaHomeDir, new File((String) value))) {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "recommendedJdk");
                validInfo = new DefaultValidInfo(4, message);
            }
        }
		return validInfo;
	}
	
	public Collection validate(ServerConfiguration serverConfig, int mask) {
		String[] properties = PROPERTIES;
        // AUTO_CONFIG defaults to FALSE here, unlike the TRUE default in the configuration's init;
        // CONFIG is checked only when auto-config is off.
        boolean autoConfig = ((Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
        if (!autoConfig) {
        	ArrayList list = new ArrayList(Arrays.asList(PROPERTIES));
        	list.add("CONFIG");
        	properties = (String[]) list.toArray(new String[list.size()]);
        }
		return validateProperties(serverConfig, properties, mask);
	}
	
    /**
     * Base set checked by validate; the array is copied before CONFIG is added, so this static
     * list itself is never changed.
     */
    private static final String[] PROPERTIES = { 
    		WebLogic81ServerConfiguration.BEA_HOME,
			WebLogic81ServerConfiguration.BEA_SERVER_HOME,
			WebLogic81ServerConfiguration.JDK_HOME,
			WebLogic81ServerConfiguration.DOMAIN_DIRECTORY,
			WebLogic81ServerConfiguration.SERVER_NAME,
			WebLogic81ServerConfiguration.USER_NAME,
			"LISTEN_ADDRESS",
			"LISTEN_PORT" };
	
}
