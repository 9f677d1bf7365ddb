/*
 * Walks a folder tree depth first, sorted by name at each level, and hands each plain file to an
 * IFileVisitor together with whether it lies outside the project folder. Folders themselves are
 * never handed over. A false answer from the visitor travels back up through visitFolder's return
 * values and ends the whole walk at once.
 */
package com.m7.wide.project;

import com.m7.wide.IFileVisitor;

import java.io.File;
import java.util.Arrays;

/**
 * Walks the files below a folder of a web project, depth first in name order. A file that does
 * not lie in the project folder (one brought in through a link) is reported as linked.
 */
public class ProjectTreeVisitor {

    /** The project the walked folder belongs to. */
    private final WebProject mProject;

    /** The folder to walk. */
    private final File mRoot;

    /**
     * Creates a walker.
     *
     * @param project the project the folder belongs to
     * @param root the folder to walk
     */
    public ProjectTreeVisitor(WebProject project, File root) {
        mProject = project;
        mRoot = root;
    }

    /**
     * Hands every file below the root (in the root and its sub-folders) to a visitor, until the
     * visitor answers false.
     *
     * @param visitor the visitor
     */
    public void visit(IFileVisitor visitor) {
        visitFolder(mRoot, visitor);
    }

    /**
     * Hands the files of a folder and its sub-folders to a visitor.
     *
     * @param folder the folder
     * @param visitor the visitor
     * @return false when the visitor stopped the walk
     */
    private boolean visitFolder(File folder, IFileVisitor visitor) {
        File[] children = folder.listFiles();
        // listFiles gives null for a path that is not a readable folder; that is treated as an
        // empty folder, so the walk goes on with the next entry.
        if (children == null) {
            return true;
        }
        // File.compareTo orders by path, which within one folder means by name, so the visit order
        // is repeatable.
        Arrays.sort(children);
        for (int i = 0; i < children.length; i++) {
            boolean goOn = children[i].isDirectory() ? visitFolder(children[i], visitor)
                                                     : visitor.visit(children[i],
                                                                     isLinked(children[i]));
            if (!goOn) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a file lies outside the project folder.
     *
     * @param file the file
     * @return true when the file is not in the project folder
     */
    private boolean isLinked(File file) {
        String project = mProject.getProjectFolder().getPath();
        String path = file.getAbsolutePath();
        // The separator is appended before the prefix test, so a sibling such as /ws/shop2/a.jsp
        // does not count as inside /ws/shop.
        return !path.startsWith(project.endsWith(File.separator) ? project
                                : project + File.separator);
    }
}
