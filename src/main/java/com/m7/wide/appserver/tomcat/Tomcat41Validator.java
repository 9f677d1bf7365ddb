/*
 * Checks user-supplied Tomcat 4.1 settings by building on TomcatValidator. `isValidDetails` takes
 * the superclass result and passes it to a per-key check that may replace it. The Catalina home
 * check adds a version test on the bundled README text. `validate` chooses which keys to check,
 * depending on AUTO_CONFIG.
 */
package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Check if the information provided by the user is valid.
 *
 * @see TomcatConstants
 * @see Tomcat41ServerConfiguration
 * @see ValidInfo
 */
public class Tomcat41Validator extends TomcatValidator
{
 
	@Override
	public ValidInfo isValidDetails( Object name, Object value )
	{
		// The superclass verdict is computed first and handed to the per-key checks. Names other
		// than these three return it unchanged.
		ValidInfo validInfo = super.isValidDetails( name, value );

		if( "CATALINA_HOME".equals( name ) )
		{
			validInfo = validateCatalinaHome( value, validInfo );
		}
		else if( "JAVA_HOME".equals( name ) )
		{
			validInfo = validateJdkHome( value, validInfo );
		}
		else if( "CONFIG".equals( name ) )
		{
			validInfo = validateConfigFile( value, validInfo );
		}

		return validInfo;
	}

	@Override
	protected ValidInfo validateCatalinaHome( Object value, ValidInfo validInfo )
	{
		ValidInfo info = super.validateCatalinaHome( value, validInfo );

		// The version test runs only when the superclass result has state 1; any other result is
		// returned as is.
		if( info.getState() == 1 )
		{
			// Looks for README.txt at the root first, else at webapps/tomcat-docs/README.txt. The
			// second path is not checked, so a missing file ends in the catch.
			File readme = new File( (new File( (String)value )), "README.txt" );
			if( !readme.isFile() )
			{
				File webapps = new File( new File ( (String)value ), "webapps" );
				readme = new File( new File ( webapps, "tomcat-docs" ), "README.txt" );
			}
			try
			{
				String content = FileUtil.readTextFile( readme );
				// The text must contain "Tomcat 4.1" literally, otherwise the result becomes a
				// wrong-version message with state 4.
				if( content.indexOf( "Tomcat 4.1" ) == -1 )
				{
					String msg = DebuggerResourceUtil.getInstance().
						getMessage( ResourceKeys.baseName(), "wrongVersion" );
					info = new DefaultValidInfo( 4, msg );
				}
			}
			catch( IOException ignore )
			{
				// an unreadable README is reported as a wrong version
				String msg = DebuggerResourceUtil.getInstance().
					getMessage( ResourceKeys.baseName(), "wrongVersion" );
				info = new DefaultValidInfo( 4, msg );
			}
		}

		return info;
	}

	public Collection validate( ServerConfiguration serverConfig, int mask )
	{
		String[] properties = Tomcat41Validator.PROPERTIES;
		// CONFIG is checked only when AUTO_CONFIG is false, with a missing flag counting as false.
		// The static array is copied rather than modified.
		boolean autoConfig = ((Boolean)serverConfig.getProperty( "AUTO_CONFIG", Boolean.FALSE )).booleanValue();
		if( !autoConfig )
		{
			ArrayList list = new ArrayList( Arrays.asList( Tomcat41Validator.PROPERTIES ) );
			list.add( "CONFIG" );
			properties = (String[])list.toArray( new String[list.size()] );
		}
		
		return validateProperties( serverConfig, properties, mask );
	}

	/**
	 * The keys that are always checked, whatever the AUTO_CONFIG setting.
	 */
	private static final String PROPERTIES[] =
	{
		"CATALINA_HOME",
		"JAVA_HOME"
	};
}
