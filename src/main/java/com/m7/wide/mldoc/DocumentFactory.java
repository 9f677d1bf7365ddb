package com.m7.wide.mldoc;

import com.m7.util.FileUtil;
import com.m7.util.UrlReader;
import com.m7.wide.jsp.JspDocument;
import com.m7.wide.jsp.JspUtil;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.webapp.WebApp;

import java.io.IOException;
import java.net.URL;

/**
 * Reads documents: JSP pages and tag files become {@link JspDocument}s, tag library descriptors
 * {@link TldDocument}s, any other file an XML {@link Document}.
 */
public class DocumentFactory {

    private DocumentFactory() {
    }

    /**
     * Reads and parses a document.
     * @param url the URL of the file
     * @param webApp the web application the file belongs to
     * @return the document
     * @throws DocumentException when the file cannot be read
     */
    public static Document createDocument(URL url, WebApp webApp) throws DocumentException {
        String text;
        try {
            text = new UrlReader(url).readTextContent();
        } catch (IOException e) {
            throw new DocumentException("Cannot read " + url, e);
        }
        String extension = FileUtil.getFileExtension(url.getPath()).toLowerCase();
        Document document;
        if (JspUtil.getJspFileExtensions().contains(extension)) {
            document = new JspDocument(url, webApp);
        } else if (extension.equals("tld")) {
            document = new TldDocument(url, webApp);
        } else {
            document = new Document(url, webApp);
        }
        document.parse(text);
        return document;
    }
}
