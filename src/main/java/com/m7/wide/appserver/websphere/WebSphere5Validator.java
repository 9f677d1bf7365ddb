/*
 * Checks WebSphere 5 configuration values one property at a time, adding install and
 * directory-layout checks to those of DefaultValidator. isValidDetails picks a check by property
 * name. Cell, node and server names are tested against the layout
 * CONFIG_ROOT/cells/<cell>/nodes/<node>/servers/<server>, with the other parts read from the
 * shared WebSphere5ServerConfiguration, so their results depend on values already set there. State
 * 2 is returned for empty input or a missing directory. State 4 is returned for a layout mismatch
 * or a JDK recommendation.
 */
package com.m7.wide.appserver.websphere;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DefaultValidator;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.websphere.resources.ResourceKeys;

import java.io.File;
import java.util.Collection;

public class WebSphere5Validator extends DefaultValidator
{
	/**
	 * The configuration that the dependent checks read; the validator keeps this reference rather
	 * than a snapshot.
	 */
	private WebSphere5ServerConfiguration mServerConfig;

	public WebSphere5Validator(WebSphere5ServerConfiguration serverConfig)
	{
		mServerConfig = serverConfig;

	}

	public ValidInfo isValidDetails(Object name, Object value)
	{
		// The base result is kept for names not listed below and is handed into validateJdkHome
		// for JAVA_HOME; for the other five names it is replaced outright.
		ValidInfo validInfo = super.isValidDetails(name, value);

		if ("WAS_HOME".equals(name))
		{
			validInfo = validateWasHome(value);
		}
		else if ("JAVA_HOME".equals(name))
		{
			validInfo = validateJdkHome(value, validInfo);
		}
		else if ("WAS_CELL".equals(name))
		{
			validInfo = validateCell(value);
		}
		else if ("WAS_NODE".equals(name))
		{
			validInfo = validateNode(value);
		}
		else if ("SERVER_NAME".equals(name))
		{
			validInfo = validateServerName(value);
		}
		else if ("CONFIG_ROOT".equals(name))
		{
			validInfo = validateConfig(value);
		}
		return validInfo;
	}

	private ValidInfo validateConfig(Object value)
	{
		String name = (String) value;
		// The value must be a non-null String; an empty name or a path that is not a directory
		// gives state 2.
		if (name.length() == 0 || !new File(name).isDirectory())
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "enterValidConfiguration");
			return new DefaultValidInfo(2, message);
		}

		// A directory counts as a configuration root only if it contains a cells subdirectory.
		File cells = new File(name, "cells");
		if (!cells.isDirectory())
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "enterValidConfiguration");
			return new DefaultValidInfo(4, message);
		}
		return VALID;
	}

	private ValidInfo validateServerName(Object value)
	{
		String name = (String) value;
		if (name.length() == 0)
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "enterValidServerName");
			return new DefaultValidInfo(2, message);
		}

		// The defaults "/" and "-" still let the path be built when a part is unset; e.g.
		// /was/config, cell c1, node n1 and server1 require
		// /was/config/cells/c1/nodes/n1/servers/server1 to be a directory.
		String config = (String) mServerConfig.
				getProperty("CONFIG_ROOT", "/");
		String wasCell = (String) mServerConfig.
				getProperty("WAS_CELL", "-");
		String wasNode = (String) mServerConfig.
				getProperty("WAS_NODE", "-");

		File cellDir = new File(new File(config, "cells"), wasCell);
		File nodeDir = new File(new File(cellDir, "nodes"), wasNode);
		File serverDir = new File(new File(nodeDir, "servers"), name);
		if (!serverDir.isDirectory())
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "validServerName");
			return new DefaultValidInfo(4, message);
		}
		return VALID;
	}

	private ValidInfo validateNode(Object value)
	{
		String name = (String) value;
		if (name.length() == 0)
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "enterValidNodeName");
			return new DefaultValidInfo(2, message);
		}

		// Same layout rule one level up: CONFIG_ROOT/cells/<cell>/nodes/<name> must be a
		// directory.
		String config = (String) mServerConfig.
				getProperty("CONFIG_ROOT", "/");
		String wasCell = (String) mServerConfig.
				getProperty("WAS_CELL", "-");

		File cellDir = new File(new File(config, "cells"), wasCell);
		File nodeDir = new File(new File(cellDir, "nodes"), name);
		if (!nodeDir.isDirectory())
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "validNodeName");
			return new DefaultValidInfo(4, message);
		}
		return VALID;
	}

	private ValidInfo validateCell(Object value)
	{
		String name = (String) value;
		if (name.length() == 0)
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "enterValidCellName");
			return new DefaultValidInfo(2, message);
		}

		String config = (String) mServerConfig.
				getProperty("CONFIG_ROOT", "/");

		// The cell must exist as a directory under CONFIG_ROOT/cells, with "/" used as the root
		// when CONFIG_ROOT is unset.
		File cellDir = new File(new File(config, "cells"), name);
		if (!cellDir.isDirectory())
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "validCellName");
			return new DefaultValidInfo(4, message);
		}
		return VALID;
	}

	private ValidInfo validateWasHome(Object value)
	{
		String name = (String) value;
		if (name.length() == 0)
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "enterValidWebsphereHome");
			return new DefaultValidInfo(2, message);
		}

		if (!new File(name).isDirectory())
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "wasHomeDoesNotExist");
			return new DefaultValidInfo(2, message);
		}

		// Either startup script is accepted, so the check passes whichever host system the install
		// was made for.
		File startServerBat = new File(new File(name, "bin"), "startServer.bat");
		File startServerSh = new File(new File(name, "bin"), "startServer.sh");

		if (!startServerBat.isFile() && !startServerSh.isFile())
		{
			String message = DebuggerResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "enterValidWebsphereHome");
			return new DefaultValidInfo(4, message);
		}
		return VALID;
	}

	/**
	 * The base JDK check runs first, and only when it returns state 1 is the JDK tested against
	 * WAS_HOME (default /nosuchdir); if FileUtil.isParentFile does not report WAS_HOME as its
	 * parent, state 4 with the recommendedJdk message is returned.
	 */
	protected ValidInfo validateJdkHome(Object value, ValidInfo validInfo)
	{
		validInfo = super.validateJdkHome(value, validInfo);
		if (validInfo.getState() == 1)
		{
			String wasHome =
					(String) mServerConfig.getProperty("WAS_HOME", "/nosuchdir");
			File wasHomeDir = new File(wasHome);
			if (!FileUtil.isParentFile(wasHomeDir, new File((String) value)))
			{
				String message = DebuggerResourceUtil.getInstance().
				getMessage(ResourceKeys.baseName(), "recommendedJdk");
				validInfo = new DefaultValidInfo(4, message);
			}
		}
		return validInfo;
	}

	public Collection validate(ServerConfiguration serverConfig, int mask)
	{
		String properties[] =
			{
				"WAS_HOME",
				"JAVA_HOME",
				"WAS_CELL",
				"WAS_NODE",
				"SERVER_NAME",
				"CONFIG_ROOT"
			};

		// The mask is passed unchanged to validateProperties together with the six property names
		// above.
		return validateProperties(serverConfig, properties, mask);
	}
}
