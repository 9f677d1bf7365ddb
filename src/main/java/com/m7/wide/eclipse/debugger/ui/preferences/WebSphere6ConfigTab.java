package com.m7.wide.eclipse.debugger.ui.preferences;

/**
 * A configuration tab for a WebSphere 6 server.
 */
public class WebSphere6ConfigTab extends WebSphere5ConfigTab {
}
