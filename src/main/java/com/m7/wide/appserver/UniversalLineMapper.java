/*
 * Builds the LineMap for one JSP and Java file pair: an empty UniversalLineMap is filled by a
 * UniversalMapDecorator and then returned.
 */
package com.m7.wide.appserver;

public class UniversalLineMapper implements LineMapper {

	private DebugConfiguration mDebugConfig;
	private ServerConfiguration mServerConfig;

	public UniversalLineMapper(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
		mDebugConfig = debugConfig;
		mServerConfig = serverConfig;
	}

	public LineMap buildMap(String jspFile, String javaFile) {
		UniversalLineMap map = new UniversalLineMap(mServerConfig, mDebugConfig, jspFile, javaFile);
		UniversalMapDecorator decorator = new UniversalMapDecorator(mServerConfig, mDebugConfig, jspFile, map);

		// decorate catches its own failures, so a map is returned even when parsing fails.
		decorator.decorate();

		return map;
	}

}
