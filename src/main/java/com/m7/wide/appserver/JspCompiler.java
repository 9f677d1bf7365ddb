/*
 * Single-method contract taking a WAR directory, an output directory and a temporary directory,
 * and returning a File.
 */
package com.m7.wide.appserver;

import java.io.File;

public interface JspCompiler {

    public File build(File warDir, File outDir, File tempDir);
}
