package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * A property validator for Tomcat 5 server.
 * 
 */
public class Tomcat5Validator extends TomcatValidator{
	
	/**
	 * Hold a reference to the server configuration.
	 */
	private Tomcat5ServerConfiguration mServerConfig;
	
	/**
	 * Create a validator for the tomcat 5 server.
	 * 
	 * @param configuration server configuration to be 
	 * in use over there.
	 */
	public Tomcat5Validator(Tomcat5ServerConfiguration configuration) {
		// Used to find CATALINA_HOME while validating the JDK home.
		mServerConfig = configuration;
	}

	/**
	 * Validates the single properties individually.
	 * 
	 * @param name key of the property to be validated.
	 * @param value value to be validated.
	 */
	public ValidInfo isValidDetails(Object name, Object value) {
		// The base result is kept unless a name-specific check below replaces it.
		ValidInfo validInfo = super.isValidDetails(name, value);
		
		if (TomcatConstants.CATALINA_HOME.equals(name)) {
			validInfo = validateCatalinaHome(value, validInfo);
		} else if (TomcatConstants.JAVA_HOME.equals(name)) {
			validInfo = validateJdkHome(value, validInfo);
		} else if ("CONFIG".equals(name)) {
			validInfo = validateConfigFile(value, validInfo);
		}
		
		return validInfo;
	}

	/**
	 * tools.jar is checked only when the JDK home passed (state 1) and CATALINA_HOME/common/lib
	 * lacks jasper-compiler-jdt.jar. CATALINA_HOME defaults to "/" when unset.
	 */
	protected ValidInfo validateJdkHome(Object value, ValidInfo validInfo) {
		validInfo = validateJdkHomeExists(value, validInfo);
		if (validInfo.getState() == 1) 
		{
				String catalinaHome = (String)mServerConfig.getProperty(TomcatConstants.CATALINA_HOME, "/");
				File commonLib = new File(new File(catalinaHome, "common"), "lib");
				// tools.jar is only needed when the JDT based Jasper compiler is missing
				if (!new File(commonLib, "jasper-compiler-jdt.jar").isFile())
				{
					validInfo = validateToolsJar(value, validInfo);
				}
		}
		return validInfo;
	}
	

	protected ValidInfo validateCatalinaHome(Object value, ValidInfo validInfo) {
		validInfo = super.validateCatalinaHome(value, validInfo); 
		if (validInfo.getState() == 1) {
			// Falls back to webapps/tomcat-docs/RELEASE-NOTES.txt when RELEASE-NOTES is absent
			// from the root.
			File releaseNotes = new File(new File((String)value), "RELEASE-NOTES");
			if (!releaseNotes.isFile()) {
				releaseNotes = new File(new File(new File(
						new File((String)value), "webapps"), "tomcat-docs"), "RELEASE-NOTES.txt");
			}
			
			try {
				String text = FileUtil.readTextFile(releaseNotes);
				// The text must mention "Tomcat 5.0" or "Tomcat 5.5". An unreadable or missing
				// file gives the same state-4 message.
				if ((text.indexOf("Tomcat 5.0") == -1) && (text.indexOf("Tomcat 5.5") == -1)) {
					String message = DebuggerResourceUtil.getInstance().getMessage(
							ResourceKeys.baseName(), "wrongVersion");
					validInfo = new DefaultValidInfo(4, message);
				}
			} catch (IOException e) {
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "wrongVersion");
				validInfo = new DefaultValidInfo(4, message);
			}
			
		}
		return validInfo;
	}
	
	/**
	 * This method is used to validate all properties
	 * 
	 * @param serverConfig Server configuration
	 * @param mask Property Mask values
	 * @return An array of validation info.
	 */
	public Collection validate(ServerConfiguration serverConfig, int mask) {
		// CONFIG is validated only when AUTO_CONFIG is off.
		String[] properties = PROPERTIES;
		ArrayList result = new ArrayList();
		
		boolean autoConfig = ((Boolean)serverConfig.getProperty
				("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
		boolean existingConfig = ((Boolean)serverConfig.getProperty
				(TomcatConstants.EXISTING_CONFIG, Boolean.FALSE)).booleanValue();
		
		if(!autoConfig) {
			// Copied because Arrays.asList is fixed-size. PROPERTIES itself stays unchanged.
			ArrayList list = new ArrayList(Arrays.asList(PROPERTIES));
			list.add("CONFIG");
			properties = (String[])list.toArray(new String[list.size()]);
		}
		
		// For mask 4 with an existing configuration, server.xml is parsed into CONFIG_MAP before
		// the properties are validated. A parse failure adds one entry, and validation still
		// continues.
		if (mask == 4 && existingConfig) {
			String configName = (String)serverConfig.getProperty("CONFIG", "/");
			File configFile = new File(configName);
			try{
				Map configMap = TomcatConfigUtil.parseServerConfig(configFile);
				serverConfig.setProperty(TomcatConstants.CONFIG_MAP, configMap);		
			}catch(IOException e){
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "cannotParseServerXml");
				result.add(new DefaultValidInfo(4, message));
			}
			catch(DeploymentException e){
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "cannotParseServerXml");
				result.add(new DefaultValidInfo(4, message));
			}
		}
		
		result.addAll(validateProperties(serverConfig, properties, mask));
		return result;
	}
		
	/**
	 * Properties that this validator is designed to handle.
	 */
	private static final String PROPERTIES[] = {TomcatConstants.CATALINA_HOME, 
		TomcatConstants.JAVA_HOME};
}
