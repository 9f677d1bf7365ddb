/*
 * Static helper that writes a text file after creating any missing parent folders; it cannot be
 * instantiated.
 */
package com.m7.wide.appserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the files the tests make their projects and server installs of.
 */
public final class TestFiles {

    private TestFiles() {
    }

    /**
     * Writes the text to the file, making its folders first.
     *
     * @param file the file
     * @param text its content
     * @return the file
     */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // FileWriter uses the platform default charset and replaces any existing content.
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        // Returning the file lets a caller write it and keep the reference in one expression.
        return file;
    }
}
