package com.m7.wide;

import java.io.File;

/**
 * Receives the files of a folder tree walk, one call per file.
 */
public interface IFileVisitor
{
    /**
     * Visits one file.
     *
     * @param file the file
     * @param isLinked true if the file is reached through a linked resource (a link to a
     *        location outside the tree's folder)
     * @return true to go on with the walk, false to stop it
     */
    boolean visit(File file, boolean isLinked);
}
