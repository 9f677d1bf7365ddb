/*
 * Collects the deployment issues that keep a web app from running or debugging correctly on a
 * WebLogic server, mostly by reading its WEB-INF/weblogic.xml. verify returns an empty list for
 * the custom adapter, and only a missing-config issue (plus any clean-deployment issue) when
 * weblogic.xml is absent. Otherwise the file is parsed once for a bitmask of jsp-descriptor
 * settings and once for the context-root value, and each result is compared with what is expected.
 * Reading the jsp-descriptor also copies any working-dir value into the SOURCE_PATH and
 * DEFAULT_SOURCE_PATH properties of the two configurations.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.CleanDeploymentIssue;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.PortInUseIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;

/**
 * Verifies the web applications which are deployed on WebLogic servers.
 */
public class WebLogicApplicationVerifier implements ApplicationVerifier {

	/**
	 * Constructor
	 * 
	 * @param debugConfig The debug configuration.
	 * @param serverConfig The WebLogic server configuration.
	 */
	WebLogicApplicationVerifier(DebugConfiguration debugConfig, ServerConfiguration serverConfig) {
		mDebugConfig = debugConfig;
		mServerConfig = serverConfig;
	}

	/**
	 * Verify the application.
	 * 
	 * @param debug if true, perform debug specific verification else just plain
	 *        app verification.
	 * @return The collection of deployment issues.
	 */
	public Collection verify(boolean debug) {
		ArrayList list = new ArrayList();

		// No verification is done when running against the custom adapter.
		Boolean isWlwAdapter = (Boolean) mServerConfig.getProperty(
				"IS_WLW_ADAPTER", Boolean.FALSE);
		if (isWlwAdapter) {
			return list;
		}

		WebApp webApp = mDebugConfig.getWebApp();

		URL weblogicUrl = null;
		weblogicUrl = webApp.getFolderMapper().resolveUri("WEB-INF/weblogic.xml");
		
		// This is added before the weblogic.xml check, so it is kept even when the method returns
		// early below.
		if (ConfigUtil.hasNitroxDebugElements(webApp)) {
     		list.add(new CleanDeploymentIssue(mDebugConfig, mServerConfig));
		}
		
		File weblogicFile = UrlUtil.getUrlFile(weblogicUrl);
		// Without the file no further checks run, because the remaining ones all parse it.
		if (!(weblogicFile.exists() && weblogicFile.isFile())) {
			DeploymentIssue issue = new MissingConfigDeploymentIssue(mDebugConfig, mServerConfig);
			list.add(issue);
			return list;
		} else {
			int requiredJspDescriptorParameters = 0;
			if (mServerConfig instanceof WebLogic9ServerConfiguration) {
				// The comparison below needs an exact match: 9.x needs 2|8|16 = 26 and older
				// servers need 1|2 = 3, so an extra bit (e.g. 27 on 9.x) also raises the issue.
				requiredJspDescriptorParameters = KEEP_GENERATED | WORKING_DIR | BACKWARD_COMPATIBLE;
			} else {
				requiredJspDescriptorParameters = COMPILER_FLAGS | KEEP_GENERATED;
			}
			
			// Because of the short-circuit, the descriptor is only parsed, and its working-dir
			// side effect only applied, when debug is true.
			if (debug && checkJspDescriptorParameters (weblogicUrl, webApp) != requiredJspDescriptorParameters) {
				DeploymentIssue issue  = new WebLogicDebugInfoDeploymentIssue (mDebugConfig, mServerConfig);
				list.add (issue);
			}
			
			if (checkWebLogicXml(weblogicUrl, webApp) != ROOT_CONTEXT) {
				DeploymentIssue issue  = new RootContextDeploymentIssue (mDebugConfig, mServerConfig);
				list.add (issue);
			}
			
			final boolean attach = "SOCKET_ATTACH_CONNECTOR" == mDebugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR");
			final boolean autoConfig = ((Boolean) mServerConfig.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
			// The port and classpath checks apply only when the server is auto-configured and the
			// connector is not socket attach.
			if (autoConfig && !attach) {
				PortInUseIssue portIssue = new PortInUseIssue(mServerConfig);
				if (portIssue.isInUse()) {
					list.add(portIssue);
				}
				
				Collection classpath = mDebugConfig.getProjectClasspath();
				if (classpath != null && classpath.size() > 0) {
					list.add(new WarClasspathIssue());
				}
			}

			return list;
		}
	}

	/**
	 * Only the first text child of the first context-root element that has one decides the result.
	 * Returns ROOT_CONTEXT on a match, otherwise 0, including when parsing fails or no
	 * context-root exists.
	 */
	private int checkWebLogicXml (URL weblogicUrl, WebApp webApp) {
	
		try {
			Document document = DocumentFactory.createDocument(weblogicUrl, webApp);
			ElementIterator iter = ElementIteratorUtil.getTagIterator(document, "context-root", null);
			while (iter.hasNext()) {
				DocumentElement element = iter.nextElement();
				int count = element.getChildrenCount();
				for (int i = 0; i < count; i++) {
					DocumentElement text = element.getChild(i);
					// type 5 is a text element
					if (text.getType () == 5) {
						String rootContext = WebLogicConfigUtil.getRootContext(mServerConfig, mDebugConfig);
						if (rootContext.equals(text.getText())) {
							return ROOT_CONTEXT;
						} else {
							return 0;
						}
					}
				}
			}
		} catch (DocumentException e) {
			mLog.debug(e);
		}
		return 0;
	}

	/**
	 * Builds a bitmask from the children of every jsp-descriptor element, whose getText yields the
	 * start tag, e.g. "<keepgenerated>". A parse failure is logged and the flags gathered so far
	 * are returned.
	 */
	private int checkJspDescriptorParameters (URL weblogicUrl, WebApp webApp) {
		int flags = 0;
		try {
			Document document = DocumentFactory.createDocument(weblogicUrl, webApp);
			ElementIterator iter = ElementIteratorUtil.getTagIterator(document, "jsp-descriptor", null);
			while (iter.hasNext()) {
				DocumentElement element = iter.nextElement();
				int count = element.getChildrenCount();
				for (int i = 0; i < count; i++) {
					DocumentElement jspParam = element.getChild(i);
					if (jspParam.getText().equals("<jsp-param>")) {
						// A single jsp-param counts toward at most one flag; compileFlags is
						// tested first.
						if (checkJspParam(jspParam, "compileFlags", "-g")) {
							flags |= COMPILER_FLAGS;
						} else if (checkJspParam(jspParam, "keepgenerated", "true")) {
							flags |= KEEP_GENERATED;
						}
					} else if (checkJspParamElem(jspParam, "<keepgenerated>", "true")) {
						flags |= KEEP_GENERATED;
					} else if (checkJspParamElem(jspParam, "<working-dir>")) {
						// Setting these properties is a side effect of checking, shared with the
						// debug and server configurations.
						String workingDirValue = ElementUtil.getTagText((TagElem)jspParam);
						mDebugConfig.setProperty("SOURCE_PATH", workingDirValue);
						mServerConfig.setProperty("DEFAULT_SOURCE_PATH", workingDirValue);
						
						flags |= WORKING_DIR;
					} else if (checkJspParamElem (jspParam, "<backward-compatible>", "true")) {
						flags |= BACKWARD_COMPATIBLE;
					} else if (checkJspParamElem (jspParam, "<debug>", "true")) {
						// A true debug element sets the same bit as backward-compatible.
						flags |= BACKWARD_COMPATIBLE;
					}
				}
			}
		} catch (DocumentException e) {
			mLog.debug(e);
		}
		return flags;
	}
	
	/**
	 * Finds a param-name containing name, then scans the following siblings for a param-value
	 * containing value. Matching is by substring, so "-g -verbose" satisfies "-g".
	 */
	private boolean checkJspParam (DocumentElement jspParam, String name, String value) {
		int count = jspParam.getChildrenCount();
		for (int i = 0; i < count; i++) {
			DocumentElement paramName = jspParam.getChild(i);
			if (paramName.getText().equals("<param-name>")) {
				if (checkTextParam(paramName, name)) {
					// The inner loop advances the shared index, so after a matching name without a
					// matching value the outer loop also ends.
					for (++i; i < count; i++) {
						DocumentElement paramValue = jspParam.getChild(i);
						if (paramValue.getText().equals("<param-value>")) {
							if (checkTextParam(paramValue, value)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	private boolean checkJspParamElem (DocumentElement paramElem, String paramName) {
		String  nameToCheck = paramElem.getText();
		return ObjectUtil.equalObjects(nameToCheck, paramName);
	}
	
	/**
	 * Unlike checkTextParam, the tag's text must equal paramValue exactly.
	 */
	private boolean checkJspParamElem (DocumentElement paramElem, String paramName, String paramValue) {
		if (!checkJspParamElem(paramElem, paramName)) {
			return false;
		}
		
		String valueToCheck = ElementUtil.getTagText((TagElem) paramElem);
		return ObjectUtil.equalObjects(valueToCheck, paramValue);
	}
	
	
	/**
	 * True if the text of any child element contains value.
	 */
	private boolean checkTextParam (DocumentElement paramName, String value) {
		int count = paramName.getChildrenCount();
		for (int i = 0; i < count; i++) {
			DocumentElement textElement = paramName.getChild(i);
			if (textElement.getText().indexOf(value) != -1) {
				return true;
			}
		}
		return false;
	}
	
	DebugConfiguration mDebugConfig;
	ServerConfiguration mServerConfig;
	private static Log mLog = LogMgr.getLog("debugger.core"); //$NON-NLS-1$

	/**
	 * Bit flags combined with OR into the masks built above; DEBUG is an alias for COMPILER_FLAGS,
	 * and ROOT_CONTEXT is only returned by checkWebLogicXml.
	 */
	public static final int COMPILER_FLAGS =  1;
	public static final int DEBUG = COMPILER_FLAGS;
	public static final int KEEP_GENERATED =  2;
	public static final int ROOT_CONTEXT =  4;
	public static final int WORKING_DIR =  8;
	public static final int BACKWARD_COMPATIBLE = 16;
}
