/*
 * Provides two checks that subclasses call when validating a single property: one for a server
 * configuration file and one for a Tomcat install directory. Each takes the ValidInfo built so far
 * and returns it unchanged when the check passes, or replaces it with a DefaultValidInfo holding a
 * localized message. State 2 means the path is missing; state 4 means it exists but its layout or
 * content does not fit.
 */
package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DefaultValidator;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Abstract validator for Tomcat.
 *
 */
public abstract class TomcatValidator extends DefaultValidator {

	protected ValidInfo validateConfigFile(Object value, ValidInfo validInfo) {
		File configFile = new File((String)value);
		if (!configFile.isFile()) {
			String message = DebuggerResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(), "configDoesNotExist");
			validInfo = new DefaultValidInfo(2, message);
		} else {
			// Scan the first lines for the Server, Service and Connector elements.
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader((String)value));
				String line = null;
				boolean hasServer = false;
				boolean hasService = false;
				boolean hasConnector = false;
				int limit = 1000;
				// The pre-decrement stops the loop when the 1000th line is read, so only the first
				// 999 lines are examined.
				while (((line = reader.readLine()) != null) && (--limit > 0)) {
					// The elements are matched in order, one per line: Service is only searched
					// after a line with Server, and so on. A single line holding both Server and
					// Service counts only as Server. Once all three are found, the next line ends
					// the scan.
					if (!hasServer) {
						hasServer = (line.indexOf("<Server") != -1);
					 } else if (!hasService) {
					 	hasService = (line.indexOf("<Service") != -1);
					 } else if (!hasConnector) {
					 	hasConnector = (line.indexOf("<Connector") != -1);
					 } else {
					 	break;
					 }
				}
				if (!(hasServer && hasService && hasConnector)) {
					String message = DebuggerResourceUtil.getInstance().getMessage(
							ResourceKeys.baseName(), "invalidConfigurationFile");
					validInfo = new DefaultValidInfo(4, message);
				}
			} catch (IOException e) {
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "invalidConfigurationFile");
				validInfo = new DefaultValidInfo(4, message);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		return validInfo;
	}

	protected ValidInfo validateCatalinaHome(Object value, ValidInfo validInfo) {
		File catalinaHome = new File((String)value);
		if (!catalinaHome.isDirectory()) {
			String message = DebuggerResourceUtil.getInstance().getMessage(
					ResourceKeys.baseName(), "tomcatInstallDoesNotExist");
			validInfo = new DefaultValidInfo(2, message);
		} else {
			File bin = new File(catalinaHome, "bin");
			File conf = new File(catalinaHome, "conf");
			// The directory must contain both bin and conf; lacking either one fails with state 4.
			if (!bin.isDirectory() || !conf.isDirectory()) {
				String message = DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "invalidTomcatDirectory");
				validInfo = new DefaultValidInfo(4, message);
			} 
		}
		return validInfo;		
	}
	
}
