/*
 * Reads what a URL points to through a fresh URLConnection on every call. readTextContent decodes
 * the whole content with the charset that getCharset takes from the content type. checkConnect
 * opens the stream only to prove the URL can be reached. The only state is the URL, so one
 * instance can be used again and again.
 */
package com.m7.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the content of a URL.
 */
public class UrlReader
{
    /**
     * The URL to read.
     */
    private final URL mUrl;

    /**
     * Creates a reader for a URL; nothing is opened yet.
     *
     * @param url the URL to read
     */
    public UrlReader(URL url)
    {
        mUrl = url;
    }

    /**
     * Reads the whole content as text. The charset named by the connection's content type is
     * used; without one (e.g. for files) the content is read as ISO-8859-1, one character per
     * byte, like {@link FileUtil#readTextFile(java.io.File)}.
     *
     * @return the text
     * @throws IOException if the URL cannot be read
     */
    public String readTextContent() throws IOException
    {
        URLConnection connection = mUrl.openConnection();
        InputStream in = connection.getInputStream();
        String charset = getCharset(connection.getContentType());
        // The InputStreamReader constructor throws UnsupportedEncodingException, an IOException,
        // when the JVM does not know the named charset.
        return FileUtil.readAll(new InputStreamReader(in, charset == null ? FileUtil.TEXT_ENCODING : charset));
    }

    /**
     * Checks that the URL can be opened and read from, e.g. that a DTD is reachable.
     *
     * @throws IOException if the URL cannot be opened
     */
    public void checkConnect() throws IOException
    {
        URLConnection connection = mUrl.openConnection();
        connection.connect();
        // The input stream is fetched, not just a connection made, because that is where an HTTP
        // error status surfaces as an IOException; the stream is closed at once since nothing is
        // read.
        connection.getInputStream().close();
    }

    /**
     * Returns the charset parameter of a content type such as "text/xml; charset=UTF-8".
     *
     * @param contentType the content type, may be null
     * @return the charset, or null if none is given
     */
    private static String getCharset(String contentType)
    {
        if (contentType == null)
        {
            return null;
        }
        // The search runs on a lower-cased copy so "Charset=" matches too, and the index is then
        // applied to the original to keep the value's case: "text/xml; Charset=\"UTF-8\"; x=y"
        // gives "\"UTF-8\"; x=y", then "\"UTF-8\"" at the ';', then UTF-8.
        int index = contentType.toLowerCase().indexOf("charset=");
        if (index < 0)
        {
            return null;
        }
        String charset = contentType.substring(index + "charset=".length()).trim();
        int end = charset.indexOf(';');
        if (end >= 0)
        {
            charset = charset.substring(0, end).trim();
        }
        // The length test keeps a lone '"' from reaching substring(1, 0), which would throw.
        if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1)
        {
            charset = charset.substring(1, charset.length() - 1);
        }
        return charset.length() == 0 ? null : charset;
    }
}
