/*
 * Builds a cache of tag definitions, keyed by tag name, for one tag library in either of two ways.
 * From a descriptor, the constructor eagerly walks every tag element and every tag-file element.
 * For a tagdir folder the map starts empty and getTagDefinition fills it lazily by probing for
 * name.tag and then name.tagx. Both routes build tag-file definitions through
 * createTagFileDefinition, which reads the tag file and scans its attribute and variable
 * directives.
 */
package com.m7.wide.jsp;

import com.m7.util.UrlReader;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.StringPos;
import com.m7.wide.webapp.WebApp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * A JSP tag library: the tags, tag files and functions a tag library descriptor declares, or the
 * tag files of a folder (a taglib directive with tagdir).
 */
public class TldTagLibrary implements TagLibrary {

    /**
     * Reads the tags of a tag library descriptor.
     * @param tldDocument the descriptor
     * @param webApp the web application, or null
     */
    public TldTagLibrary(TldDocument tldDocument, WebApp webApp) {
        mTldDocument = tldDocument;
        mWebApp = webApp;
        // This constructor leaves mTagDir null, so getTagDefinition never probes folders for a
        // descriptor-based library.
        ElementIterator tags = ElementIteratorUtil.getTagIterator(tldDocument, "tag", null);
        while (tags.hasNext()) {
            TagElem tag = (TagElem) tags.nextElement();
            String name = ElementUtil.getTagText("name", tag);
            String className = ElementUtil.getTagText("tag-class", tag);
            // The tag-class element is preferred, and tagclass is tried only when it is missing;
            // the class may still end up null.
            if (className == null) {
                className = ElementUtil.getTagText("tagclass", tag);
            }
            // A tag without a name cannot be looked up, so it is skipped entirely.
            if (name == null) {
                continue;
            }
            JspTagDefinition definition = new JspTagDefinition(name, className);
            for (int i = 0; i < tag.getChildrenCount(); i++) {
                DocumentElement child = tag.getChild(i);
                // Only direct children that are start tags are examined; text, comments and end
                // tags are passed over.
                if (!(child instanceof TagElem) || child.getType() != DocumentElement.START_TAG) {
                    continue;
                }
                TagElem childTag = (TagElem) child;
                if ("attribute".equals(childTag.getTagName())) {
                    String attributeName = ElementUtil.getTagText("name", childTag);
                    if (attributeName != null) {
                        // The fragment flag is set only when the element text equals exactly
                        // "true".
                        definition.addAttribute(new JspTagAttribute(attributeName,
                            "true".equals(ElementUtil.getTagText("fragment", childTag))));
                    }
                } else if ("variable".equals(childTag.getTagName())) {
                    definition.addVariable(ElementUtil.getTagText("name-given", childTag),
                                           ElementUtil.getTagText("name-from-attribute", childTag),
                                           ElementUtil.getTagText("variable-class", childTag));
                }
            }
            // A later tag with the same name replaces an earlier one. Tag files are put after all
            // tags, so a tag file named like a tag wins.
            mDefinitions.put(name, definition);
        }
        ElementIterator tagFiles = ElementIteratorUtil.getTagIterator(tldDocument, "tag-file", null);
        while (tagFiles.hasNext()) {
            TagElem tagFile = (TagElem) tagFiles.nextElement();
            String name = ElementUtil.getTagText("name", tagFile);
            String path = ElementUtil.getTagText("path", tagFile);
            if (name != null && path != null) {
                mDefinitions.put(name, createTagFileDefinition(name, path));
            }
        }
        // Only whether at least one function element exists is recorded; the functions themselves
        // are not read.
        mHasFunctions = ElementIteratorUtil.getTagIterator(tldDocument, "function", null).hasNext();
    }

    /**
     * A library of the tag files in a folder.
     * @param tagDir the web application path of the folder, for example "/WEB-INF/tags"
     * @param webApp the web application
     */
    public TldTagLibrary(String tagDir, WebApp webApp) {
        mTldDocument = null;
        mWebApp = webApp;
        // tagDir must not be null. The trailing slash lets names be appended directly:
        // "/WEB-INF/tags" plus "box" plus ".tag" gives "/WEB-INF/tags/box.tag".
        mTagDir = tagDir.endsWith("/") ? tagDir : tagDir + "/";
        mHasFunctions = false;
    }

    /**
     * @see com.m7.wide.mldoc.TagLibrary#getTagDefinition(java.lang.String)
     */
    public TagDefinition getTagDefinition(String name) {
        TagDefinition definition = (TagDefinition) mDefinitions.get(name);
        // Only folder libraries with a web application probe for files. Hits are cached so a tag
        // file is scanned once, but misses are not, so unknown names are probed again on every
        // call.
        if (definition == null && mTagDir != null && mWebApp != null) {
            String[] extensions = {".tag", ".tagx"};
            // The .tag file is tried first, so when both box.tag and box.tagx exist the .tag one
            // is used.
            for (int i = 0; i < extensions.length && definition == null; i++) {
                String path = mTagDir + name + extensions[i];
                URL url = mWebApp.getFolderMapper().resolveUri(path);
                // The resolved URL must lead to an existing regular file; a folder or a missing
                // file is not a hit.
                if (url != null && com.m7.wide.webapp.WebAppFolderMapper.toFile(url).isFile()) {
                    definition = createTagFileDefinition(name, path);
                    mDefinitions.put(name, definition);
                }
            }
        }
        return definition;
    }

    /**
     * @return true when the descriptor declares functions
     */
    public boolean hasFunctions() {
        return mHasFunctions;
    }

    /**
     * @return the descriptor; null for a folder of tag files
     */
    public TldDocument getTldDocument() {
        return mTldDocument;
    }

    /** Makes the definition of a tag file, with the attributes and variables it declares. */
    private TagFileDefinition createTagFileDefinition(String name, String path) {
        // A single leading slash is dropped from the stored path, so "/WEB-INF/tags/box.tag" is
        // kept as "WEB-INF/tags/box.tag". Resolution below still uses the path as given.
        TagFileDefinition definition = new TagFileDefinition(name,
            path.startsWith("/") ? path.substring(1) : path);
        URL url = null;
        // The web application's mapper takes precedence. Without it, the path is resolved against
        // the descriptor's own URL, and a malformed result counts as unresolved.
        if (mWebApp != null) {
            url = mWebApp.getFolderMapper().resolveUri(path);
        } else if (mTldDocument != null) {
            try {
                url = new URL(mTldDocument.getDocumentUrl(), path);
            } catch (MalformedURLException e) {
                url = null;
            }
        }
        // An unresolvable or unreadable tag file still yields a definition, known by name but with
        // no attributes or variables.
        if (url == null) {
            return definition;
        }
        String text;
        try {
            text = new UrlReader(url).readTextContent();
        } catch (IOException e) {
            return definition;
        }
        // Only directive tokens matter here; each is rescanned as a tag to get its attributes, and
        // its token name tells attribute from variable.
        List tokens = Scanner.scan(text, true);
        for (int i = 0; i < tokens.size(); i++) {
            Scanner.Token token = (Scanner.Token) tokens.get(i);
            if (!token.mDirective) {
                continue;
            }
            ScannerTagInfo info = Scanner.scanTag(text.substring(token.mStart, token.mEnd), null);
            Map values = new HashMap();
            SortedMap attributes = info.getPosAttributes();
            for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                StringPos value = (StringPos) entry.getValue();
                if (value != null) {
                    String s = value.getString();
                    // One pair of surrounding quotes is stripped when the value starts with a
                    // quote, so "item" in quotes becomes item. A value shorter than two characters
                    // is kept as it is.
                    if (s.length() >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'')) {
                        s = s.substring(1, s.length() - 1);
                    }
                    // If a directive repeats an attribute name, the later value replaces the
                    // earlier one.
                    values.put(((StringPos) entry.getKey()).getString(), s);
                }
            }
            // An attribute directive needs a name to be added. A variable directive is always
            // added, and getVariables later drops it if no name resolves.
            if ("attribute".equals(token.mName) && values.get("name") != null) {
                definition.addAttribute(new JspTagAttribute((String) values.get("name"),
                                                            "true".equals(values.get("fragment"))));
            } else if ("variable".equals(token.mName)) {
                definition.addVariable((String) values.get("name-given"),
                                       (String) values.get("name-from-attribute"),
                                       (String) values.get("variable-class"));
            }
        }
        return definition;
    }

    /** The descriptor, or null for a tag folder. */
    private final TldDocument mTldDocument;
    /** The web application. */
    private final WebApp mWebApp;
    /** The tag folder path ending with '/', or null. */
    private String mTagDir;
    /** True when the descriptor declares functions. */
    private final boolean mHasFunctions;
    /** The definitions by tag name. */
    private final Map mDefinitions = new HashMap();
}
