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

/**
 * Class for validating WebLogic 9.x server configuration properties.
 */
public class WebLogic9Validator extends WebLogicValidator {

	/**
	 * Constructor
	 * 
	 * @param serverConfig The server configuration object
	 */
	WebLogic9Validator(WebLogic9ServerConfiguration serverConfig) {
		mServerConfig = serverConfig;
	}

	/**
	 * Validate the given property with specified value.
	 * 
	 * @param key The property name
	 * @param value The property value to validate
	 * @return The ValidInfo object which contains the validation result.
	 */
	public ValidInfo isValidDetails(Object key, Object value) {
		// The inherited result is kept only for keys not listed below, and for JDK_HOME, whose
		// check builds on it. Every other listed key replaces it.
		ValidInfo validInfo = super.isValidDetails(key, value);
		if ("BEA_HOME".equals(key))
			validInfo = validateBeaHome(value);
		else if ("BEA_SERVER_HOME".equals(key))
			validInfo = validateServerHome(value);
		else if ("JDK_HOME".equals(key))
			validInfo = validateJdkHome(value, validInfo);
		else if ("DOMAIN_DIRECTORY".equals(key))
			validInfo = validateDomainDirectory(value);
		else if ("SERVER_NAME".equals(key))
			validInfo = validateServerName(value);
		else if ("USER_NAME".equals(key))
			validInfo = validateUserName(value);
		else if ("LISTEN_ADDRESS".equals(key))
			validInfo = validateListenAddress(value);
		else if ("LISTEN_PORT".equals(key))
			validInfo = validateListenPort(value);
		else if ("CONFIG".equals(key)) {
			// CONFIG is resolved against the domain directory, falling back to "/" when
			// DOMAIN_DIRECTORY is unset. For example, "/d" and "config/config.xml" give
			// "/d/config/config.xml".
			String domain = (String) mServerConfig.getProperty(
					"DOMAIN_DIRECTORY", "/");
			validInfo = validateConfig(new File(domain, (String) value)
					.getPath());
		}
		return validInfo;
	}

	/**
	 * Validate domain directory
	 * 
	 * @param value The path of domain directory
	 * @return The ValidInfo object which contains the validation result.
	 */
	protected ValidInfo validateDomainDirectory(Object value) {
		// A null or non-directory path yields state 2. An existing directory lacking
		// config/config.xml, or lacking both start scripts, yields state 4.
		if (value != null && new File((String) value).isDirectory()) {
			File serverXml = new File((String) value, "config/config.xml");
			File startWebLogicCmd = new File((String) value, "startWebLogic.cmd");
			File startWebLogicSh = new File((String) value, "startWebLogic.sh");
			if (serverXml.isFile()
					&& (startWebLogicCmd.isFile() || startWebLogicSh.isFile())) {
				return VALID;
			} else {
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "selectValidDomainDir");
				return new DefaultValidInfo(4, message);
			}
		} else {
			String message = DebuggerResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(), "selectValidDomainDir");
			return new DefaultValidInfo(2, message);
		}

	}

	/**
	 * Validate BEA home.
	 * 
	 * @param value The BEA home path
	 * @return The ValidInfo object which contains the validation result.
	 */
	protected ValidInfo validateBeaHome(Object value) {
		ValidInfo validInfo = super.validateBeaHome(value);
		// registry.xml is read only after the base check returns state 1. Any occurrence of
		// level="9. is accepted, and an unreadable file gets the same state 4 message as a wrong
		// version.
		if (validInfo.getState() == 1) {
			File registryFile = new File((String) value, "registry.xml");
			try {
				String registry = FileUtil.readTextFile(registryFile);
				if (registry.indexOf("level=\"9.") != -1) {
					return validInfo; // WebLogic 9.x
				} else {
					String message = DebuggerResourceUtil.getInstance()
							.getMessage(ResourceKeys.baseName(),
									"selectValidBeaHome");
					return new DefaultValidInfo(4, message);
				}
			} catch (IOException e) {
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "selectValidBeaHome");
				return new DefaultValidInfo(4, message);
			}
		}
		return validInfo;
	}

	/**
	 * Validate JDK home
	 * 
	 * @param value The JDK home path
	 * @param validInfo The ValidInfo object from previous validation.
	 * @return The ValidInfo object which contains the validation result.
	 */
	protected ValidInfo validateJdkHome(Object value, ValidInfo validInfo) {
		validInfo = super.validateJdkHome(value, validInfo);
		// A JDK that passes the base check is downgraded to state 4 unless it lies under BEA_HOME.
		// With BEA_HOME unset, the comparison uses /nosuchdir.
		if (validInfo.getState() == 1) {
			String beaHome = (String) mServerConfig.getProperty("BEA_HOME",
					"/nosuchdir");
			File beaHomeDir = new File(beaHome);
			if (!FileUtil.isParentFile(beaHomeDir, new File((String) value))) {
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "recommendedJdk");
				validInfo = new DefaultValidInfo(4, message);
			}
		}
		return validInfo;
	}

	/**
	 * Validate the WebLogic server configuration
	 * 
	 * @return The validation result
	 */
	public Collection validate(ServerConfiguration serverConfig, int scope) {
		String[] properties = PROPERTIES;

		boolean autoConfig = ((Boolean) serverConfig.getProperty("AUTO_CONFIG",
				Boolean.FALSE)).booleanValue();
		// CONFIG is validated only when AUTO_CONFIG is false or unset.
		if (autoConfig == false) {
			ArrayList list = new ArrayList(Arrays.asList(PROPERTIES));
			list.add("CONFIG");
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
			// adding. PROPERTIES itself is left unchanged.
			properties = (String[]) list.toArray(new String[list.size()]);
		}
		return validateProperties(serverConfig, properties, scope);
	}

	private WebLogic9ServerConfiguration mServerConfig;

	private static final String[] PROPERTIES = new String[] { "BEA_HOME",
			"BEA_SERVER_HOME", "JDK_HOME", "DOMAIN_DIRECTORY", "SERVER_NAME",
			"USER_NAME", "LISTEN_ADDRESS", "LISTEN_PORT", };
}
