/*
 * Static helpers that turn file URLs into files, test whether one URL lies under another, cut a
 * root off a path, resolve web URIs against an application root and wrap a URL's text in a Reader.
 * isParentUrl builds on getUrlFile, so file URLs are compared as files and all others by protocol,
 * host, port and path. A URL from resolveUri may leave the root and is meant to be checked with
 * isParentUrl.
 */
package com.m7.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URL helpers: URL to file, parent tests, relative paths and web URIs.
 */
public final class UrlUtil
{
    /**
     * No instances; all members are static.
     */
    private UrlUtil()
    {
    }

    /**
     * Returns the file a "file:" URL names. Both encoded URLs ("%20") and the unencoded ones of
     * File.toURL() are understood.
     *
     * @param url the URL
     * @return the file, or null if the URL is null or is not a "file:" URL
     */
    public static File getUrlFile(URL url)
    {
        // The protocol test ignores case, so "FILE:/x" is handled; any other protocol gives null,
        // not an exception.
        if (url == null || !"file".equalsIgnoreCase(url.getProtocol()))
        {
            return null;
        }
        try
        {
            return new File(url.toURI());
        }
        catch (URISyntaxException e)
        {
            // not encoded, e.g. from File.toURL(): the path is the file's path
            return new File(url.getPath());
        }
        catch (IllegalArgumentException e)
        {
            // an authority, query or fragment: keep the path
            return new File(url.getPath());
        }
    }

    /**
     * Tells whether a URL lies inside a parent URL, or is the parent itself. For two "file:" URLs
     * the files are compared (see {@link FileUtil#isParentFile(File, File)}), so a trailing "/" or
     * the encoding of the URLs does not matter. Other URLs need the same protocol, host and port,
     * and a path that continues the parent's path at a "/".
     *
     * @param parent the possible parent, e.g. a web application's root URL
     * @param url the URL to test
     * @return true if <code>url</code> is inside <code>parent</code>
     */
    public static boolean isParentUrl(URL parent, URL url)
    {
        if (parent == null || url == null)
        {
            return false;
        }
        File parentFile = getUrlFile(parent);
        File file = getUrlFile(url);
        // The file comparison is used only when both URLs name files; a file URL tested against an
        // http URL then fails the protocol test below.
        if (parentFile != null && file != null)
        {
            return FileUtil.isParentFile(parentFile, file);
        }
        if (!parent.getProtocol().equalsIgnoreCase(url.getProtocol())
            || !ObjectUtil.equalObjects(parent.getHost(), url.getHost())
            || parent.getPort() != url.getPort())
        {
            return false;
        }
        String parentPath = parent.getPath();
        String path = url.getPath();
        if (path.equals(parentPath))
        {
            return true;
        }
        // The added '/' keeps a sibling that merely shares the prefix from matching: parent
        // "/w/app" and path "/w/app2/x" are tested against "/w/app/" and give false.
        String prefix = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        return path.startsWith(prefix);
    }

    /**
     * Returns a URL path relative to a root path, without a leading "/": root "/w/app/" and path
     * "/w/app/sub/x.jsp" give "sub/x.jsp". The root itself gives the empty string; a path that
     * is not below the root is returned unchanged.
     *
     * @param rootPath the root path, with or without a trailing "/"
     * @param path the path to make relative
     * @return the relative path
     */
    public static String getRelativePath(String rootPath, String path)
    {
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        // Testing the prefix first also covers a path equal to a root that ends with '/':
        // "/w/app/" against root "/w/app/" is cut to the empty string, and the next test catches
        // root "/w/app" with path "/w/app".
        if (path.startsWith(prefix))
        {
            return path.substring(prefix.length());
        }
        if (path.equals(rootPath) || path.equals(prefix))
        {
            return "";
        }
        return path;
    }

    /**
     * Resolves a web URI against a web application's root URL. A URI that starts with "/" is
     * relative to the root, as is any other URI; "." and ".." segments are resolved, so a URI may
     * end up outside the root (test with {@link #isParentUrl(URL, URL)}).
     *
     * @param rootUrl the root URL of the web application, ending with "/"
     * @param uri the URI, e.g. "/pages/a.jsp"
     * @return the resolved URL, or null if the URI does not make a URL
     */
    public static URL resolveUri(URL rootUrl, String uri)
    {
        String relative = uri;
        while (relative.startsWith("/"))
        {
            relative = relative.substring(1);
        }
        try
        {
            return new URL(rootUrl, relative);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /**
     * Reads the whole text content of a URL and returns a reader over it.
     *
     * @param url the URL to read
     * @return a reader of the content; closing it is optional
     * @throws IOException if the URL cannot be read
     */
    public static Reader getUrlTextContentReader(URL url) throws IOException
    {
        // The whole content is read before the reader is made, so read errors surface at this call
        // and not while the caller reads.
        return new StringReader(new UrlReader(url).readTextContent());
    }
}
