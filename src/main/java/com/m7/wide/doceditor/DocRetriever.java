/*
 * Reads one web application file into a Document through DocumentFactory on first request and
 * caches it, so every caller edits the same object. save writes that object's text back to the
 * file. Nothing is written unless getDocument has succeeded at least once.
 */
package com.m7.wide.doceditor;

import com.m7.util.FileUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.IOException;
import java.net.URL;

/**
 * Gets the parsed document of a file of a web application in order to change it, and writes the
 * changed document back to the file.
 */
public class DocRetriever {

    /** The URL of the file. */
    private final URL mUrl;

    /** The web application the file belongs to. */
    private final WebApp mWebApp;

    /** The document, once read. */
    private Document mDocument;

    /**
     * Creates a retriever.
     *
     * @param url the URL of the file
     * @param webApp the web application the file belongs to
     */
    public DocRetriever(URL url, WebApp webApp) {
        mUrl = url;
        mWebApp = webApp;
    }

    /**
     * Returns the parsed document of the file, reading it the first time.
     *
     * @return the document
     * @throws DocumentException if the file cannot be read or parsed
     */
    public Document getDocument() throws DocumentException {
        if (mDocument == null) {
            // The file is parsed only once, and later calls return the same instance, so changes
            // made by one caller are seen by the next and by save. If createDocument throws,
            // mDocument stays null and the next call tries again.
            mDocument = DocumentFactory.createDocument(mUrl, mWebApp);
        }
        return mDocument;
    }

    /**
     * Writes the document's whole text back to the file, replacing its content. Does
     * nothing when the document was never read.
     *
     * @throws IOException if the file cannot be written
     */
    public void save() throws IOException {
        if (mDocument == null) {
            return;
        }
        // WebAppFolderMapper turns the URL into a local file, and the document text is converted
        // with toString before it is written.
        FileUtil.writeTextFile(WebAppFolderMapper.toFile(mUrl), mDocument.getText().toString());
    }
}
