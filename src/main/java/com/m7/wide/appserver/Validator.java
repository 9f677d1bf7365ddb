package com.m7.wide.appserver;

import java.util.Collection;

/**
 * Server configuration properties validator.
 *
 */
public interface Validator {

	/**
	 * 
	 * @param configuration server configuration.
	 * @param value configuration value.
	 */
	boolean isValid(Object configuration, Object value);
	
	/**
	 * 
	 * @param configuration server configuration.
	 * @param value configuration value.
	 */
	ValidInfo isValidDetails(Object configuration, Object value);

	/**
	 * Provides server configuration validation.
	 * <p>
	 * Takes the server configuration value and validates the entire configuration setup looking for potential issues.
	 * 
	 * @param serverConfig the server configuration to validate
	 * @param validInfoFilter a bitmask of valid states {@link ValidInfo#OK}, {@link ValidInfo#ERROR}, {@link ValidInfo#WARNING}, {@link ValidInfo#INFO}.
	 * @return return a List of {@link ValidInfo} instances.
	 */
	Collection validate(ServerConfiguration serverConfig, int validInfoFilter);
	
}
