/*
 * Static file helpers: text reading and writing through a one-byte-per-character encoding,
 * recursive copy and delete, suffix search in a sorted order, and string arithmetic on paths. All
 * reads end in readAll, which closes the reader. deletePath and deleteFiles recurse into each
 * other, and isLink stops the descent at linked folders. getFiles works through collectFiles,
 * which sorts each folder and lists its files before those of its sub-folders. Both the writing
 * and the copying helpers create missing parent folders first.
 */
package com.m7.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers: reading and writing text, copying, deleting and listing files, and path
 * arithmetic.
 * <p>
 * Text is read and written as ISO-8859-1, which maps every byte to one character and back, so a
 * file that is read, edited and written again keeps the bytes of the parts that were not edited,
 * whatever encoding the file is in.
 */
public final class FileUtil
{
    /**
     * The encoding of text files: one character per byte.
     */
    static final String TEXT_ENCODING = "ISO-8859-1";

    /**
     * Buffer size for reading and copying.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * No instances; all members are static.
     */
    private FileUtil()
    {
    }

    /**
     * Reads a whole text file.
     *
     * @param file the file to read
     * @return the file's text
     * @throws IOException if the file cannot be read
     */
    public static String readTextFile(File file) throws IOException
    {
        // The stream opened here is closed by readAll through the reader that wraps it.
        return readTextFile(new FileInputStream(file));
    }

    /**
     * Reads a stream to its end as text and closes it.
     *
     * @param in the stream to read, e.g. a template from getResourceAsStream
     * @return the stream's text
     * @throws IOException if the stream is null (a missing resource) or cannot be read
     */
    public static String readTextFile(InputStream in) throws IOException
    {
        // Turns a missing resource into an IOException with a message, instead of the
        // NullPointerException the reader constructor would throw.
        if (in == null)
        {
            throw new IOException("No input stream (missing resource?)");
        }
        return readAll(new InputStreamReader(in, TEXT_ENCODING));
    }

    /**
     * Reads a stream to its end as text and closes it, like {@link #readTextFile(InputStream)}.
     *
     * @param in the stream to read, e.g. a template from getResourceAsStream
     * @return the stream's text
     * @throws IOException if the stream is null (a missing resource) or cannot be read
     */
    public static String readFile(InputStream in) throws IOException
    {
        // Same behaviour as readTextFile(InputStream), under a second name.
        return readTextFile(in);
    }

    /**
     * Reads a reader to its end and closes it.
     *
     * @param reader the reader
     * @return all characters read
     * @throws IOException if reading fails
     */
    static String readAll(Reader reader) throws IOException
    {
        try
        {
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[BUFFER_SIZE];
            int count;
            // read returns -1 only at the end; a count of 0 appends nothing and the loop goes on.
            while ((count = reader.read(chars)) >= 0)
            {
                buffer.append(chars, 0, count);
            }
            return buffer.toString();
        }
        finally
        {
            // Closing in finally releases the stream when a read fails as well.
            reader.close();
        }
    }

    /**
     * Writes a text file, replacing its content. Missing parent folders are created.
     *
     * @param file the file to write
     * @param text the new content
     * @throws IOException if the file cannot be written
     */
    public static void writeTextFile(File file, String text) throws IOException
    {
        // The absolute form gives a bare name such as "x.txt" the working directory as its parent,
        // not null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory())
        {
            // If the folders cannot be made, the FileOutputStream below fails with
            // FileNotFoundException.
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so the new text replaces the old content.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), TEXT_ENCODING);
        try
        {
            writer.write(text);
        }
        finally
        {
            // close flushes the writer's buffered characters; until then part of the text may not
            // be in the file.
            writer.close();
        }
    }

    /**
     * Copies a file or a folder tree. A file is copied to the file <code>target</code>; a folder's
     * content is copied into the folder <code>target</code>, merging with and overwriting what is
     * there. Missing folders are created. Copied files keep their modification time.
     *
     * @param source the file or folder to copy
     * @param target the file or folder to copy to
     * @throws IOException if the source does not exist or a file cannot be copied
     */
    public static void copyFiles(File source, File target) throws IOException
    {
        if (source.isDirectory())
        {
            // An existing target folder is reused. A target that exists as a plain file makes
            // mkdirs fail, which ends in this exception.
            if (!target.isDirectory() && !target.mkdirs())
            {
                throw new IOException("Cannot create folder " + target.getPath());
            }
            // list returns null when the folder cannot be read.
            String[] names = source.list();
            if (names == null)
            {
                throw new IOException("Cannot list folder " + source.getPath());
            }
            for (int i = 0; i < names.length; i++)
            {
                // Each entry is copied under the same name below the target, recursing into
                // sub-folders; entries are handled in the order list gives, unsorted.
                copyFiles(new File(source, names[i]), new File(target, names[i]));
            }
        }
        else if (source.isFile())
        {
            copyFile(source, target);
        }
        else
        {
            // Reached when the source is neither a folder nor a file, for example when it does not
            // exist.
            throw new IOException("No such file or folder: " + source.getPath());
        }
    }

    /**
     * Copies one file.
     *
     * @param source the file to copy
     * @param target the file to write
     * @throws IOException if copying fails
     */
    private static void copyFile(File source, File target) throws IOException
    {
        // Lets a single file be copied to a path whose folders do not exist yet.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory())
        {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(source);
        try
        {
            OutputStream out = new FileOutputStream(target);
            try
            {
                byte[] bytes = new byte[BUFFER_SIZE];
                int count;
                // Bytes are copied unchanged, with no encoding, until read returns -1.
                while ((count = in.read(bytes)) >= 0)
                {
                    out.write(bytes, 0, count);
                }
            }
            finally
            {
                // The nested finally blocks close the output and then the input, even when the
                // copy fails part way.
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        // The time is copied only after both streams are closed and every byte is written.
        target.setLastModified(source.lastModified());
    }

    /**
     * Deletes a folder with everything in it, or a single file. A path that does not exist is
     * left alone.
     *
     * @param folder the folder (or file) to delete
     * @throws IOException if something cannot be deleted
     */
    public static void deleteFolder(File folder) throws IOException
    {
        // Same behaviour as deletePath.
        deletePath(folder);
    }

    /**
     * Deletes everything inside a folder, but keeps the folder itself. A missing folder is left
     * alone.
     *
     * @param folder the folder to empty
     * @throws IOException if something cannot be deleted
     */
    public static void deleteFiles(File folder) throws IOException
    {
        // listFiles gives null for a missing path or a plain file, so in those cases nothing is
        // deleted.
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                deletePath(children[i]);
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. A path that does not exist is left
     * alone. A symbolic link is deleted, not followed.
     *
     * @param path the file or folder to delete
     * @throws IOException if something cannot be deleted
     */
    public static void deletePath(File path) throws IOException
    {
        // A linked folder is not emptied: only the link itself is removed by the delete below, and
        // the files it points to stay. Children go first because delete removes only an empty
        // folder.
        if (path.isDirectory() && !isLink(path))
        {
            deleteFiles(path);
        }
        // A false from delete counts as success when the path no longer exists, e.g. when it never
        // existed; only a path that remains throws.
        if (!path.delete() && path.exists())
        {
            throw new IOException("Cannot delete " + path.getPath());
        }
    }

    /**
     * Tells whether a path is a symbolic link, by comparing its canonical form with that of its
     * parent folder plus its name.
     *
     * @param path the path to test
     * @return true for a link
     * @throws IOException if the canonical paths cannot be made
     */
    private static boolean isLink(File path) throws IOException
    {
        // A root has no parent and is never treated as a link.
        File parent = path.getAbsoluteFile().getParentFile();
        if (parent == null)
        {
            return false;
        }
        // Only the parent is resolved, so any difference can come only from the last name. If
        // "/a/l" links to "/b/t", direct is "/a/l" but its canonical form is "/b/t", so the test
        // gives true.
        File direct = new File(parent.getCanonicalFile(), path.getName());
        return !direct.getCanonicalFile().equals(direct.getAbsoluteFile());
    }

    /**
     * Lists the files in a folder whose names end with a suffix, in name order. A leading "*"
     * of the suffix is ignored, so ".jar" and "*.jar" both find the jar files. Folders are not
     * listed; with <code>recursive</code> the files of sub-folders follow those of their folder.
     * A missing folder gives an empty list.
     *
     * @param folder the folder to search
     * @param suffix the end of the wanted file names, e.g. ".class" or "_jsp.java"
     * @param recursive true to search sub-folders too
     * @return a list of {@link File}s
     */
    public static List getFiles(File folder, String suffix, boolean recursive)
    {
        // Only one leading "*" is removed: "*.jar" becomes ".jar". An empty suffix matches every
        // file.
        if (suffix.startsWith("*"))
        {
            suffix = suffix.substring(1);
        }
        List result = new ArrayList();
        // collectFiles appends to the one list through the whole recursion.
        collectFiles(folder, suffix, recursive, result);
        return result;
    }

    /**
     * Adds the matching files of a folder to a list.
     *
     * @param folder the folder to search
     * @param suffix the end of the wanted file names, without "*"
     * @param recursive true to search sub-folders too
     * @param result the list to add to
     */
    private static void collectFiles(File folder, String suffix, boolean recursive, List result)
    {
        File[] children = folder.listFiles();
        // A missing folder, or a path that is a plain file, adds nothing.
        if (children == null)
        {
            return;
        }
        // File sorts by path name, so the order is stable from run to run.
        Arrays.sort(children);
        List folders = new ArrayList();
        for (int i = 0; i < children.length; i++)
        {
            // Sub-folders are held back until every file of this folder has been added.
            if (children[i].isDirectory())
            {
                folders.add(children[i]);
            }
            else if (children[i].getName().endsWith(suffix))
            {
                result.add(children[i]);
            }
        }
        // Depth first: sub-folders are visited in sorted order, each one completely before the
        // next.
        if (recursive)
        {
            for (int i = 0; i < folders.size(); i++)
            {
                collectFiles((File) folders.get(i), suffix, recursive, result);
            }
        }
    }

    /**
     * Returns the extension of a file name or path, without the dot: "a/b.jsp" gives "jsp". A
     * name without a dot gives the empty string; a dot in a folder name does not count.
     *
     * @param path a file name or path
     * @return the extension, never null
     */
    public static String getFileExtension(String path)
    {
        // For "a.b/c" the dot (1) lies before the last separator (3), so the result is "";
        // "x.tar.gz" gives "gz", ".profile" gives "profile", and "a." gives "".
        int dot = path.lastIndexOf('.');
        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return dot > separator ? path.substring(dot + 1) : "";
    }

    /**
     * Returns the path of a file relative to a folder: folder "/w/app" and file
     * "/w/app/sub/x.jsp" give "sub/x.jsp" (with the platform separator). The folder itself gives
     * the empty string. A file that is not inside the folder gives its own path unchanged.
     * Both paths are compared in absolute form, so relative paths work against the same working
     * directory.
     *
     * @param folder the base folder
     * @param file the file
     * @return the relative path
     */
    public static String getRelative(File folder, File file)
    {
        // Absolute paths keep "..", so "/w/app/../app/x" is not recognised as inside "/w/app".
        String folderPath = folder.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        if (filePath.equals(folderPath))
        {
            return "";
        }
        // The trailing separator stops "/w/app2/x" from matching the folder "/w/app"; a folder
        // that already ends in one, such as the root "/", is used as it is.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        if (filePath.startsWith(prefix))
        {
            return filePath.substring(prefix.length());
        }
        // A file outside the folder gets its own path as given, which may be relative.
        return file.getPath();
    }

    /**
     * Tells whether a file or folder lies inside a folder, or is that folder. Paths are compared
     * in canonical form, so "..", "." and links do not matter.
     *
     * @param folder the possible parent folder
     * @param file the file or folder to test
     * @return true if <code>file</code> is <code>folder</code> or lies below it
     */
    public static boolean isParentFile(File folder, File file)
    {
        // Canonical paths resolve "..", "." and links before the comparison.
        String folderPath = canonicalPath(folder);
        String filePath = canonicalPath(file);
        if (filePath.equals(folderPath))
        {
            return true;
        }
        // For folder "/w" the prefix is "/w/", so "/w/a" is inside and "/wx" is not.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Returns the canonical path of a file, or its absolute path if the canonical one cannot be
     * made.
     *
     * @param file the file
     * @return its path
     */
    private static String canonicalPath(File file)
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            // Falls back to the absolute path, so a path whose canonical form cannot be made can
            // still be compared.
            return file.getAbsolutePath();
        }
    }

    /**
     * Returns the "file:" URL of a file. A folder's URL ends with "/".
     *
     * @param file the file
     * @return its URL, or null if none can be made
     */
    public static URL getFileUrl(File file)
    {
        try
        {
            // The absolute form gives a relative file a full URL; toURI adds the trailing "/" for
            // a path that is an existing folder.
            return file.getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }
}
