package com.m7.wide.appserver.util;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Contains useful methods to extract information and perform task on a configuration file/document (web.xml,
 * server.xml, etc).
 */
public class ConfigUtil {

	private static Log mLog = LogMgr.getLog("debugger.core");

	/**
	 * Creates and inserts a new document element inside of an opening and a closing element having the specified name and
	 * containing the specified text.
	 * 
	 * @param document
	 *            the document to change.
	 * @param parent
	 *            the parent element.
	 * @param name
	 *            the name of the element.
	 * @param text
	 *            the text of the element;
	 */
	public static void createElement(Document document, DocumentElement parent, String name, String text) {

		// The element text holds the literal opening tag, the same form the lookups below compare
		// against, e.g. "<servlet>".
		DocumentElement element = document.createTagElement(DocumentElement.START_TAG, null, name);
		element.setText("<" + name + ">");
		DocumentElement textElement = DocumentUtil.createTextElem(document, text);
		element.appendChild(textElement);
		ElementUtil.appendEndedTag(parent, element);
	}

	/**
	 * Checks whether the root of the document has a direct child element with the specified tag text that carries a
	 * debugger servlet name.
	 * 
	 * @param document
	 *            the document to search.
	 * @param elementName
	 *            the tag text of the element to search for to report existence.
	 * @return <code>true</code> if the element is found; <code>false</code>, otherwise.
	 */
	public static boolean hasServletElement(Document document, String elementName) {

		List list = collectServletElements(document, elementName);
		return list.size() > 0;
	}

	/**
	 * Collects the direct children of the root element with the specified tag text whose servlet name is a debugger name.
	 */
	public static List collectServletElements(Document document, String elementName) {

		DocumentElement root = document.getContentRootTag();
		// This walks every element; the parent check below keeps only direct children of the root.
		ElementIterator iter = document.getElementIterator(new Range(0, document.getLength()), 1, null);
		List<DocumentElement> list = new ArrayList<DocumentElement>();

		while (iter.hasNext()) {
			DocumentElement element = iter.nextElement();
			// elementName must include the angle brackets, since it is compared with the element's
			// tag text.
			if ((element.getParent() == root) && elementName.equals(element.getText())) {
				int count = element.getChildrenCount();
				for (int i = 0; i < count; i++) {
					DocumentElement nameElement = element.getChild(i);

					// The break adds each element at most once, even if several servlet-name
					// children match.
					if ("<servlet-name>".equals(nameElement.getText()) && isNitroxDebugName(nameElement)) {
						list.add(element);
						break;
					}
				}
			}
		}

		return list;
	}

	/**
	 * Removes every matching direct child of the root and returns true if any was removed. Matches
	 * are collected first, so removal never runs during the document iteration.
	 */
	public static boolean cleanServletElement(Document document, String elementName) {

		List list = collectServletElements(document, elementName);
		Iterator removeIter = list.iterator();
		DocumentElement root = document.getContentRootTag();
		while (removeIter.hasNext()) {
			DocumentElement servlet = (DocumentElement) removeIter.next();
			root.removeChild(servlet);
		}

		return list.size() > 0;
	}

	public static boolean cleanServletMappings(Document document) {

		return cleanServletElement(document, "<servlet-mapping>");
	}

	public static boolean hasServletMappings(Document document) {

		return hasServletElement(document, "<servlet-mapping>");
	}

	/**
	 * True if any text child starts with either debugger prefix.
	 */
	public static boolean isNitroxDebugName(DocumentElement nameElement) {

		int count = nameElement.getChildrenCount();
		for (int i = 0; i < count; i++) {
			DocumentElement textElement = nameElement.getChild(i);
			// only text children carry the servlet name
			if (textElement.getType() == DocumentElement.TEXT) {
				if (textElement.getText().startsWith("nitrox-debugger-")) {
					return true;
				}
				if (textElement.getText().startsWith("wstudio-debugger-")) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean cleanServlets(Document document) {

		return cleanServletElement(document, "<servlet>");
	}

	public static boolean hasServlets(Document document) {

		return hasServletElement(document, "<servlet>");
	}

	public static boolean hasNitroxDebugElements(WebApp webApp) {

		// Only JavaWebApp configurations are inspected; any other app reports false.
		if ((Object) webApp instanceof JavaWebApp) {
			JavaWebApp javaWebApp = (JavaWebApp) (Object) webApp;
			URL url = javaWebApp.getAppConfig().getDocumentUrl();
			DocRetriever retriever = new DocRetriever(url, webApp);
			try {
				Document document = retriever.getDocument();
				DocumentElement root = document.getContentRootTag();
				// A document with no root is treated as having no debugger elements.
				if (root == null) {
					return false;
				}

				if (hasServlets(document) || hasServletMappings(document)) {
					return true;
				}
			} catch (DocumentException e) {
				mLog.debug(e);
			}
		}

		return false;
	}

	/**
	 * Compares the stamp file in dir with CONFIG_NAME + " " + LAST_MODIFIED. For example, "tc
	 * 123". On a mismatch it deletes dir, then recreates it and writes the new stamp. A missing
	 * LAST_MODIFIED is concatenated as "null".
	 */
	public static void deleteIfModified(ServerConfiguration serverConfig, File dir) {

		File lastModifiedFile = new File(dir, ".server_config_id.txt");
		String lastModified = (String) serverConfig.getProperty("LAST_MODIFIED");
		String configName = (String) serverConfig.getProperty("CONFIG_NAME", "");
		String configLastModified = configName + " " + lastModified;

		try {
			// With no stamp file, dir is not cleared; only the stamp is written.
			if (lastModifiedFile.isFile()) {
				String lastModifiedId = FileUtil.readTextFile(lastModifiedFile);
				// A null read leaves the directory as it is, but the stamp is still rewritten.
				if (lastModifiedId != null) {
					if (lastModifiedId.trim().equals(configLastModified)) {
						return;
					}

					// Delete directory staging area
					FileUtil.deleteFolder(dir);
				}
			}

			// Recreate directory staging area
			dir.mkdirs();
			// The mkdirs result is ignored; a write failure is only logged.
			FileUtil.writeTextFile(lastModifiedFile, configLastModified);
		} catch (IOException e) {
			mLog.debug(e);
		}
	}

	public static boolean isSimple(ServerConfiguration config) {

		// A non-Boolean value for SIMPLE throws ClassCastException.
		return (Boolean) config.getProperty("SIMPLE", Boolean.FALSE);
	}

	public static boolean isAvailable(ApplicationServer server) {

		return (Boolean) server.getProperty("AVAILABLE", Boolean.FALSE);
	}
}
