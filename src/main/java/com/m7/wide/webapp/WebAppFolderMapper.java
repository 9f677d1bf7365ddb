/*
 * Translates between a web application's URIs and files on disk using MappingInfo entries fixed at
 * construction. resolveUri goes from URI to file: the URI is normalized, each mapping's map tries
 * it, and the longest matching mapping URI wins, preferring one under which the file exists.
 * makeAbsoluteUri goes the other way, choosing the mapping whose folder path is longest among
 * those holding the file. toUrl and toFile convert between File and file URLs in the unencoded
 * form the other methods use.
 */
package com.m7.wide.webapp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the URIs of a web application to the source folders they come from, and back. Each
 * mapping places one folder at one URI of the web application: the web root at "/", and possibly
 * other folders at other URIs (for example a folder holding WEB-INF at "/WEB-INF", or a folder of
 * images at "/images"). A URI resolves through the mapping with the longest URI that contains
 * it.
 */
public class WebAppFolderMapper {

    /**
     * One mapping: a source folder and the web application URI it is placed at.
     */
    public static class MappingInfo {

        /** The URI, starting with '/' and without a trailing '/' except for the root "/". */
        private final String mWebAppUri;

        /** The source folder. */
        private final File mFolder;

        /**
         * Creates a mapping.
         *
         * @param webAppUri the web application URI, for example "/" or "/WEB-INF"
         * @param folder the source folder placed at that URI
         */
        public MappingInfo(String webAppUri, File folder) {
            // The URI is normalized here so map can use plain string tests: "WEB-INF/" and
            // "/WEB-INF" both become "/WEB-INF".
            mWebAppUri = normalizeUri(webAppUri);
            mFolder = folder.getAbsoluteFile();
        }

        /**
         * Returns the web application URI the folder is placed at.
         *
         * @return the URI, for example "/" or "/WEB-INF/classes"
         */
        public String getWebAppUri() {
            return mWebAppUri;
        }

        /**
         * Returns the source folder.
         *
         * @return the absolute folder
         */
        public File getFolder() {
            return mFolder;
        }

        /**
         * Returns the file a URI stands for under this mapping.
         *
         * @param uri a normalized URI
         * @return the file, or null when the URI is not at or below this mapping's URI
         */
        File map(String uri) {
            String rest;
            // The root mapping contains every URI; only the leading '/' is cut, so "/a/b" maps to
            // folder/a/b.
            if (mWebAppUri.equals("/")) {
                rest = uri.substring(1);
            } else if (uri.equals(mWebAppUri)) {
                rest = "";
            } else if (uri.startsWith(mWebAppUri + "/")) {
                // The '/' in the test above keeps "/WEB-INFO" from matching the mapping at
                // "/WEB-INF", and the cut here drops that '/' as well.
                rest = uri.substring(mWebAppUri.length() + 1);
            } else {
                return null;
            }
            // An empty rest means the URI is the mapping point itself, which yields the folder
            // unchanged rather than a File with an empty child name.
            return rest.length() == 0 ? mFolder : new File(mFolder, rest);
        }
    }

    /** The name of the project the web application belongs to. */
    private final String mProjectName;

    /** The mappings, in declaration order. */
    private final MappingInfo[] mMappings;

    /**
     * Creates the mapper of a web application.
     *
     * @param projectName the name of the project holding the web application
     * @param mappings the mappings; the web root is the one at "/"
     */
    public WebAppFolderMapper(String projectName, MappingInfo[] mappings) {
        mProjectName = projectName;
        // The array is copied, so later changes to the caller's array leave the mappings alone;
        // getMappings copies again on the way out.
        mMappings = (MappingInfo[]) mappings.clone();
    }

    /**
     * Returns the name of the project holding the web application.
     *
     * @return the project name
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * Returns the mappings, in declaration order.
     *
     * @return a copy of the mappings
     */
    public MappingInfo[] getMappings() {
        return (MappingInfo[]) mMappings.clone();
    }

    /**
     * Tells whether the whole web application comes from a single folder: its only mapping is
     * the web root at "/".
     *
     * @return true for a single root mapping
     */
    public boolean isSingleRootMapping() {
        return mMappings.length == 1 && mMappings[0].getWebAppUri().equals("/");
    }

    /**
     * Resolves a web application URI to the file it comes from. Of the mappings containing the
     * URI, the one with the longest URI under which the file exists wins; when the file exists
     * under none of them, the longest one gives the file (so a file that is still to be created
     * resolves too). For example, with "/" mapped to /p/WebContent and "/WEB-INF" to /p/webinf,
     * "WEB-INF/web.xml" resolves to file:/p/webinf/web.xml.
     *
     * @param uri the URI, with or without its leading '/'
     * @return the file URL (a folder URL has no trailing '/' unless the URI has one), or null
     *         when no mapping contains the URI
     */
    public URL resolveUri(String uri) {
        // With "/" mapped to /p/WebContent and "/WEB-INF" to /p/webinf, take "/WEB-INF/new.xml".
        // The "/" mapping gives /p/WebContent/WEB-INF/new.xml (length 1) and the other gives
        // /p/webinf/new.xml (length 8). If neither exists, the length-8 file wins; if only the
        // first exists, it wins.
        String normalized = normalizeUri(uri);
        File existing = null;
        int existingLength = -1;
        File longest = null;
        int longestLength = -1;
        for (int i = 0; i < mMappings.length; i++) {
            File file = mMappings[i].map(normalized);
            if (file == null) {
                continue;
            }
            int length = mMappings[i].getWebAppUri().length();
            // The strict comparison keeps the first of two mappings with equally long URIs, so
            // declaration order breaks ties.
            if (length > longestLength) {
                longest = file;
                longestLength = length;
            }
            if (length > existingLength && file.exists()) {
                existing = file;
                existingLength = length;
            }
        }
        File file = existing != null ? existing : longest;
        if (file == null) {
            return null;
        }
        // The trailing-slash choice comes from the caller's URI, because normalizing removed the
        // slash.
        return toUrl(file, uri.endsWith("/"));
    }

    /**
     * Resolves a URI written in a file of the web application, such as the page of an include
     * directive: a URI starting with '/' is relative to the web application root, any other one
     * to the folder of the file. A base file outside the web application resolves the URI as a
     * plain relative URL.
     *
     * @param baseUrl the URL of the file holding the URI
     * @param uri the URI
     * @return the file URL, or null when no mapping contains the URI
     */
    public URL resolveUri(URL baseUrl, String uri) {
        if (uri.startsWith("/")) {
            return resolveUri(uri);
        }
        String baseUri = makeAbsoluteUri(baseUrl);
        if (baseUri == null) {
            try {
                return new URL(baseUrl, uri);
            } catch (MalformedURLException e) {
                return null;
            }
        }
        // The base URI is cut after its last '/' to give its folder, and resolveUri normalizes the
        // joined URI. For example, "../x.jsp" in "/admin/a.jsp" becomes "/admin/../x.jsp" and then
        // "/x.jsp".
        return resolveUri(baseUri.substring(0, baseUri.lastIndexOf('/') + 1) + uri);
    }

    /**
     * Returns the web application URI of a file: the URI of the mapping whose folder holds it
     * (the deepest such folder) followed by the file's path in that folder. For example, with "/"
     * mapped to /p/WebContent, file:/p/WebContent/admin/index.jsp gives "/admin/index.jsp".
     *
     * @param fileUrl the URL of the file
     * @return the URI, starting with '/', or null when the file is not in the web application
     */
    public String makeAbsoluteUri(URL fileUrl) {
        // Matching compares path strings of absolute but not canonical files, so the file and the
        // mapped folders must be written the same way to match.
        String path = toFile(fileUrl).getAbsolutePath();
        MappingInfo best = null;
        String bestRest = null;
        for (int i = 0; i < mMappings.length; i++) {
            String folder = mMappings[i].getFolder().getPath();
            String rest;
            // A file equal to the folder is the mapping point itself. Otherwise the separator is
            // appended before the prefix test, so /p/WebContent2/x is not taken as inside
            // /p/WebContent.
            if (path.equals(folder)) {
                rest = "";
            } else if (path.startsWith(folder.endsWith(File.separator) ? folder : folder
                                       + File.separator)) {
                rest = path.substring(folder.length()).replace(File.separatorChar, '/');
                // When the folder path already ends with a separator, as a file system root does,
                // the cut leaves no leading '/'; otherwise one is removed here.
                if (rest.startsWith("/")) {
                    rest = rest.substring(1);
                }
            } else {
                continue;
            }
            // The longest folder path wins. With "/" at /p and "/WEB-INF" at /p/webinf,
            // /p/webinf/web.xml gives "/WEB-INF/web.xml" rather than "/webinf/web.xml"; on equal
            // lengths the earlier mapping stays.
            if (best == null
                || folder.length() > best.getFolder().getPath().length()) {
                best = mMappings[i];
                bestRest = rest;
            }
        }
        if (best == null) {
            return null;
        }
        String uri = best.getWebAppUri();
        if (bestRest.length() == 0) {
            return uri;
        }
        // Only the root URI "/" ends with '/', so it is joined without another one.
        return uri.endsWith("/") ? uri + bestRest : uri + "/" + bestRest;
    }

    /**
     * Tells whether a file belongs to the web application, that is lies in one of its mapped
     * folders.
     *
     * @param fileUrl the URL of the file
     * @return true when the file has a web application URI
     */
    public boolean isInWebApp(URL fileUrl) {
        return makeAbsoluteUri(fileUrl) != null;
    }

    /**
     * Returns the folders holding the content of the web application: the folders mapped to URIs
     * outside WEB-INF, the web root first.
     *
     * @param existingOnly true to leave out mapped folders that do not exist
     * @return the folder URLs, each ending with '/'
     */
    public URL[] getContentUrls(boolean existingOnly) {
        return getFolderUrls(false, existingOnly);
    }

    /**
     * Returns the folders mapped to WEB-INF or to a URI below it.
     *
     * @param existingOnly true to leave out mapped folders that do not exist
     * @return the folder URLs, each ending with '/'
     */
    public URL[] getWebInfUrls(boolean existingOnly) {
        return getFolderUrls(true, existingOnly);
    }

    /**
     * Collects the folders of the mappings inside or outside WEB-INF.
     *
     * @param webInf true for the mappings at or below "/WEB-INF", false for the others
     * @param existingOnly true to leave out folders that do not exist
     * @return the folder URLs
     */
    private URL[] getFolderUrls(boolean webInf, boolean existingOnly) {
        List urls = new ArrayList();
        for (int i = 0; i < mMappings.length; i++) {
            String uri = mMappings[i].getWebAppUri();
            // Testing "/WEB-INF/" keeps a mapping at "/WEB-INFO" out of the WEB-INF group while
            // "/WEB-INF/classes" is taken in.
            boolean inWebInf = uri.equals("/WEB-INF") || uri.startsWith("/WEB-INF/");
            File folder = mMappings[i].getFolder();
            // URLs come out in the order the mappings were declared.
            if (inWebInf == webInf && (!existingOnly || folder.isDirectory())) {
                urls.add(toUrl(folder, true));
            }
        }
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }

    /**
     * Brings a URI to the form the mappings use: '/' separators, a leading '/', no empty, "." or
     * ".." segments and no trailing '/' (except for the root "/").
     *
     * @param uri the URI
     * @return the normalized URI
     */
    static String normalizeUri(String uri) {
        // Backslashes count as separators, and empty segments from "//" or the leading '/' are
        // skipped below. A ".." at the top is dropped, so "a\b/../c/./" gives "/a/c" and "/../x"
        // gives "/x": a URI never climbs above the root.
        String[] segments = uri.replace('\\', '/').split("/");
        List kept = new ArrayList();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if (segment.length() == 0 || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (!kept.isEmpty()) {
                    kept.remove(kept.size() - 1);
                }
                continue;
            }
            kept.add(segment);
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < kept.size(); i++) {
            buf.append('/').append(kept.get(i));
        }
        // When nothing is left, as for "", "/" or "..", the result is the root "/".
        return buf.length() == 0 ? "/" : buf.toString();
    }

    /**
     * Returns the file URL of a file, its path written as is (not percent-encoded), as the
     * callers read it back with {@code new File(url.getPath())}.
     *
     * @param file the file
     * @param folder true to end the URL with '/'
     * @return the URL
     */
    public static URL toUrl(File file, boolean folder) {
        // With '\' as separator, C:\a\b becomes /C:/a/b; the added leading '/' makes the path that
        // of a hierarchical file URL.
        String path = file.getAbsolutePath().replace(File.separatorChar, '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (folder && !path.endsWith("/")) {
            path += "/";
        }
        try {
            // The three-argument constructor takes the path as it is, so spaces are not
            // percent-encoded: /a b/ stays file:/a b/.
            return new URL("file", "", path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Returns the file a file URL stands for, whether its path is percent-encoded or not.
     *
     * @param url the file URL
     * @return the absolute file
     */
    public static File toFile(URL url) {
        String path = url.getPath();
        // Only a path holding '%' goes through toURI and File(URI), which decode it. A path from
        // toUrl without '%' is used directly, so its spaces survive unchanged.
        if (path.indexOf('%') >= 0) {
            try {
                return new File(url.toURI()).getAbsoluteFile();
            } catch (URISyntaxException e) {
                // not an encoded URL: the path is taken as is
            } catch (IllegalArgumentException e) {
                // not a hierarchical file URI: the path is taken as is
            }
        }
        return new File(path).getAbsoluteFile();
    }
}
