/*
 * Parses a JSP page into the markup document model by hooking the parse callbacks of the base
 * Document. createParsedElement picks element classes, findTagDefinition and getTagLibBinding
 * resolve tag prefixes, and elementParsed reacts as each element completes. It binds taglib
 * prefixes and parses included files in place through parseSource. Three maps live across one
 * parse: prefix bindings, cached standard-action definitions and the chain of files being parsed,
 * which stops recursive includes. Tag libraries are found by tagdir, by a resolvable path, by
 * web.xml taglib entries, or by scanning loose .tld files and then jar entries under the WEB-INF
 * folders.
 */
package com.m7.wide.jsp;

import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.jsp.scripting.ELExpressionElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A JSP page or tag file. Besides markup it holds directives, scripts, expression-language
 * expressions, standard actions ("jsp:" tags) and custom tags, whose definitions come from the
 * tag libraries the taglib directives bind. The document model shows included files inline: the
 * elements of a file named by an include directive follow the directive; those of a page
 * included at request time (jsp:include, or a tag such as c:import naming a page of the web
 * application) follow the including tag and are implied. The model offsets count these
 * elements, while {@link #getText()} gives the page's own text.
 */
public class JspDocument extends Document {

    /**
     * @param documentUrl the URL of the page
     * @param webApp the web application of the page
     */
    public JspDocument(URL documentUrl, WebApp webApp) {
        super(documentUrl, webApp);
    }

    /**
     * @see com.m7.wide.mldoc.Document#parse(java.lang.String)
     */
    public void parse(String text) throws DocumentException {
        // Bindings from the previous parse are dropped, so a removed taglib directive no longer
        // resolves its prefix.
        mBindings.clear();
        mIncludeChain.clear();
        // The chain starts with the page itself, so a page that includes itself is skipped.
        // String.valueOf also handles a null URL.
        mIncludeChain.add(String.valueOf(getDocumentUrl()));
        // Bindings fill in during the parse, so a custom tag that appears before its taglib
        // directive finds no definition.
        super.parse(text);
    }

    /**
     * @see com.m7.wide.mldoc.Document#isJspSyntax()
     */
    public boolean isJspSyntax() {
        return true;
    }

    /**
     * Expression-language text becomes an {@link ELExpressionElem}.
     * @see com.m7.wide.mldoc.Document#createScriptElement(java.lang.String)
     */
    public DocumentElement createScriptElement(String text) {
        // Both "${" and "#{" expressions become expression elements; any other script text goes to
        // the base class.
        if (text.startsWith("${") || text.startsWith("#{")) {
            return new ELExpressionElem(this, text);
        }
        return super.createScriptElement(text);
    }

    /**
     * A value written as "${...}" gives an {@link ELExpressionElem}, one written as
     * "&lt;%= ... %&gt;" a {@link ServerScriptElem}, placed at the value's model offset.
     * @see com.m7.wide.mldoc.Document#createValueElement(java.lang.String, int)
     */
    protected DocumentElement createValueElement(String value, int modelOffset) {
        DocumentElement element = null;
        // Both ends must match: "${a}" becomes an element of model length 4, while "${a} b" gives
        // null and stays plain text.
        if ((value.startsWith("${") || value.startsWith("#{")) && value.endsWith("}")) {
            element = new ELExpressionElem(this, value);
        } else if (value.startsWith("<%") && value.endsWith("%>")) {
            element = new ServerScriptElem(this, value);
        }
        if (element != null) {
            element.setModelOffset(modelOffset);
            element.setModelLength(value.length());
        }
        return element;
    }

    /**
     * @see com.m7.wide.mldoc.Document#findTagDefinition(java.lang.String, java.lang.String)
     */
    protected TagDefinition findTagDefinition(String prefix, String name) {
        // Unprefixed tags such as HTML have no definition.
        if (prefix == null) {
            return null;
        }
        if (prefix.equals("jsp")) {
            return getStandardAction(name);
        }
        // A prefix without a binding gives null, and the base class treats the tag as unknown.
        TagLibBinding binding = getTagLibBinding(prefix);
        return binding == null ? null : binding.getTagLibrary().getTagDefinition(name);
    }

    /**
     * @see com.m7.wide.mldoc.Document#getTagLibBinding(java.lang.String)
     */
    protected TagLibBinding getTagLibBinding(String prefix) {
        return (TagLibBinding) mBindings.get(prefix);
    }

    /**
     * Makes directives, jsp:useBean, include tags and expressions their own element kinds.
     * @see com.m7.wide.mldoc.Document#createParsedElement(com.m7.wide.mldoc.parser.Scanner.Token, java.lang.String, java.net.URL)
     */
    protected DocumentElement createParsedElement(Scanner.Token token, String text, URL url) {
        // Only "include" and "taglib" directives get their own classes; any other directive name
        // becomes a PageDirectiveElem.
        if (token.mDirective) {
            if ("include".equals(token.mName)) {
                return new IncludeDirectiveElem(this, text, url);
            }
            if ("taglib".equals(token.mName)) {
                return new TagLibDirectiveElem(this, token.mName, text);
            }
            return new PageDirectiveElem(this, token.mName, text);
        }
        if (token.mType == DocumentElement.EL_EXPRESSION) {
            return new ELExpressionElem(this, text);
        }
        // jsp:useBean is handled before the definition lookup so that it gets its own element
        // class.
        if (token.mType == DocumentElement.START_TAG && token.mPrefix != null) {
            if (token.mPrefix.equals("jsp") && token.mName.equals("useBean")) {
                return new UseBeanElem(this, text);
            }
            // A library tag named "import" that has a "url" attribute and does not come from a tag
            // file becomes an include whose page is named by "url", as with c:import url="/a.jsp".
            // The prefix itself is not checked.
            TagDefinition definition = findTagDefinition(token.mPrefix, token.mName);
            if (definition instanceof JspTagDefinition && !(definition instanceof TagFileDefinition)
                    && definition.getName().equals("import")
                    && definition.getAttribute("url") != null) {
                return new IncludeElem(this, token.mPrefix, token.mName, text, url, "url");
            }
        }
        return super.createParsedElement(token, text, url);
    }

    /**
     * Binds taglib prefixes and places the elements of included files.
     * @see com.m7.wide.mldoc.Document#elementParsed(com.m7.wide.mldoc.DocumentElement, java.net.URL, boolean)
     */
    protected void elementParsed(DocumentElement e, URL url, boolean implied) {
        // The first directive for a prefix wins. If its library fails to load, the prefix stays
        // unbound and a later directive with the same prefix gets another try.
        if (e instanceof TagLibDirectiveElem) {
            AttributeValue prefix = e.getAttributeValue("prefix");
            if (prefix != null && !mBindings.containsKey(prefix.getString())) {
                TagLibrary library = loadLibrary((TagLibDirectiveElem) e, url);
                if (library != null) {
                    mBindings.put(prefix.getString(), new TagLibBinding(library));
                }
            }
        } else if (e instanceof IncludeDirectiveElem) {
            // The included elements follow the directive. The implied flag is passed on, so a
            // directive inside implied content yields implied elements.
            includeSource(((IncludeDirectiveElem) e).getIncludeUrl(), implied);
        } else if (e.getType() == DocumentElement.START_TAG && ((TagElem) e).isSelfEnded()) {
            includeDynamic((TagElem) e);
        } else if (e.getType() == DocumentElement.END_TAG) {
            // An end tag with no matching start tag includes nothing.
            DocumentElement start = ElementUtil.getStartTag(e);
            if (start != null) {
                includeDynamic((TagElem) start);
            }
        }
    }

    /**
     * HTML elements that have no end tag.
     * @see com.m7.wide.mldoc.Document#isEmptyTag(java.lang.String, java.lang.String)
     */
    protected boolean isEmptyTag(String prefix, String name) {
        // Only unprefixed names count, compared in lower case, so "BR" and "br" both have no end
        // tag.
        return prefix == null && EMPTY_HTML_TAGS.contains(name.toLowerCase());
    }

    /** Places the page a jsp:include or an include tag names, after it, as implied elements. */
    private void includeDynamic(TagElem tag) {
        WebApp webApp = getWebApp();
        // Dynamic includes are resolved through the web application, so without one nothing is
        // included.
        if (webApp == null) {
            return;
        }
        if ("jsp".equals(tag.getTagPrefix()) && "include".equals(tag.getTagName())) {
            AttributeValue page = tag.getAttributeValue("page");
            if (page != null) {
                includeSource(webApp.getFolderMapper().resolveUri(page.getString()), true);
            }
        } else if (tag instanceof IncludeElem) {
            IncludeElem include = (IncludeElem) tag;
            String uri = include.getIncludeUri();
            // Only pages under the web application's root are parsed; an import of an outside URL
            // is skipped.
            if (uri != null && UrlUtil.isParentUrl(webApp.getRootUrl(), include.getIncludeUrl())) {
                includeSource(webApp.getFolderMapper().resolveUri(uri), true);
            }
        }
    }

    /** Parses an included file into the tree; unreadable and recursive includes are skipped. */
    private void includeSource(URL url, boolean implied) {
        // A file already in the chain is an ancestor being parsed, so a.jsp including b.jsp
        // including a.jsp stops at the second a.jsp. A null URL is skipped.
        if (url == null || mIncludeChain.contains(url.toString())) {
            return;
        }
        String text;
        try {
            text = new UrlReader(url).readTextContent();
        } catch (IOException e) {
            // An unreadable file is skipped silently; the including element stays in the tree.
            return;
        }
        // Added before parsing so nested includes see it, and removed afterwards so a sibling
        // include of the same file is parsed again.
        mIncludeChain.add(url.toString());
        parseSource(text, url, implied, true);
        mIncludeChain.remove(url.toString());
    }

    /** The definition of a standard action. */
    private TagDefinition getStandardAction(String name) {
        // One definition per action name is created for each document and reused on later lookups.
        TagDefinition definition = (TagDefinition) mStandardActions.get(name);
        if (definition == null) {
            if (name.equals("useBean")) {
                // useBean declares a variable named by id, typed by "type", else "class", else
                // java.lang.Object. For example, id="cart" class="shop.Cart" gives cart of type
                // shop.Cart; without id it declares nothing.
                definition = new JspTagDefinition(name, null) {
                    public List getVariables(DocumentElement tag) {
                        AttributeValue id = tag.getAttributeValue("id");
                        if (id == null) {
                            return Collections.EMPTY_LIST;
                        }
                        AttributeValue type = tag.getAttributeValue("type");
                        if (type == null) {
                            type = tag.getAttributeValue("class");
                        }
                        String typeName = type == null ? "java.lang.Object" : type.getString();
                        List variables = new ArrayList();
                        variables.add(new Variable(id.getString(), new DataType(typeName)));
                        return variables;
                    }
                };
            } else {
                // Every other action gets a bare definition with only its name.
                definition = new JspTagDefinition(name, null);
            }
            mStandardActions.put(name, definition);
        }
        return definition;
    }

    /**
     * Finds the library of a taglib directive: the tag files of its tagdir, or the descriptor its
     * uri names (a path in the web application, a jar holding META-INF/taglib.tld, or a URI that
     * web.xml maps or that a descriptor under WEB-INF or in a jar of WEB-INF/lib declares).
     */
    private TagLibrary loadLibrary(TagLibDirectiveElem directive, URL sourceUrl) {
        WebApp webApp = getWebApp();
        AttributeValue tagdir = directive.getAttributeValue("tagdir");
        // tagdir takes precedence over uri; its library is built from the tag files of that
        // folder.
        if (tagdir != null) {
            return new TldTagLibrary(tagdir.getString(), webApp);
        }
        AttributeValue uriValue = directive.getAttributeValue("uri");
        if (uriValue == null || webApp == null) {
            return null;
        }
        String uri = uriValue.getString();
        TldDocument tld = null;
        // A URI without ':' is a path resolved against the including file. It is read as a
        // descriptor, or for a ".jar" path from the jar's META-INF/taglib.tld. A URI with ':' goes
        // straight to the search.
        if (uri.indexOf(':') < 0) {
            URL url = webApp.getFolderMapper().resolveUri(sourceUrl, uri);
            if (url != null && uri.endsWith(".jar")) {
                tld = readJarTld(WebAppFolderMapper.toFile(url), "META-INF/taglib.tld");
            } else if (url != null) {
                tld = readTld(url);
            }
        }
        // A path that does not resolve or read as a descriptor still falls back to a search by
        // declared URI.
        if (tld == null) {
            tld = findTld(uri);
        }
        return tld == null ? null : new TldTagLibrary(tld, webApp);
    }

    /** Finds the descriptor of an absolute taglib URI. */
    private TldDocument findTld(String uri) {
        // Search order is web.xml taglib entries first, then loose .tld files, then descriptors
        // inside jars; the first match wins.
        WebAppFolderMapper mapper = getWebApp().getFolderMapper();
        URL webXml = mapper.resolveUri("/WEB-INF/web.xml");
        // web.xml is parsed only when it exists as a file on disk.
        if (webXml != null && WebAppFolderMapper.toFile(webXml).isFile()) {
            try {
                Document document = DocumentFactory.createDocument(webXml, getWebApp());
                ElementIterator taglibs = ElementIteratorUtil.getTagIterator(document, "taglib", null);
                while (taglibs.hasNext()) {
                    TagElem taglib = (TagElem) taglibs.nextElement();
                    String location = ElementUtil.getTagText("taglib-location", taglib);
                    // Entries without a taglib-location are passed over; the URI must match
                    // taglib-uri exactly.
                    if (uri.equals(ElementUtil.getTagText("taglib-uri", taglib)) && location != null) {
                        URL url = mapper.resolveUri(webXml, location);
                        if (url != null) {
                            return location.endsWith(".jar")
                                ? readJarTld(WebAppFolderMapper.toFile(url), "META-INF/taglib.tld")
                                : readTld(url);
                        }
                    }
                }
            } catch (DocumentException e) {
                // no usable web.xml
            }
        }
        // The folders are the root's /WEB-INF plus those the mapper lists; a folder already listed
        // is not added twice, since File compares by path.
        List folders = new ArrayList();
        URL webInf = mapper.resolveUri("/WEB-INF");
        if (webInf != null) {
            folders.add(WebAppFolderMapper.toFile(webInf));
        }
        URL[] webInfs = mapper.getWebInfUrls(true);
        for (int i = 0; i < webInfs.length; i++) {
            File folder = WebAppFolderMapper.toFile(webInfs[i]);
            if (!folders.contains(folder)) {
                folders.add(folder);
            }
        }
        // All loose descriptors are checked before any jar, so a loose .tld wins over a jar
        // declaring the same URI.
        List tldFiles = new ArrayList();
        List jarFiles = new ArrayList();
        for (int i = 0; i < folders.size(); i++) {
            listFiles((File) folders.get(i), tldFiles, jarFiles);
        }
        for (int i = 0; i < tldFiles.size(); i++) {
            File file = (File) tldFiles.get(i);
            TldDocument tld = readTld(WebAppFolderMapper.toUrl(file, false));
            if (tld != null && declaresUri(tld, uri)) {
                return tld;
            }
        }
        for (int i = 0; i < jarFiles.size(); i++) {
            File jar = (File) jarFiles.get(i);
            try {
                JarFile jarFile = new JarFile(jar);
                try {
                    for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
                        JarEntry entry = (JarEntry) entries.nextElement();
                        // Only entries under META-INF/ ending in ".tld" are read, at any depth
                        // below it.
                        if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(".tld")) {
                            TldDocument tld = readJarTld(jar, entry.getName());
                            if (tld != null && declaresUri(tld, uri)) {
                                return tld;
                            }
                        }
                    }
                } finally {
                    // The jar is closed in the finally block, including when a match returns from
                    // inside the loop.
                    jarFile.close();
                }
            } catch (IOException e) {
                // not a readable jar
            }
        }
        return null;
    }

    /** Adds the .tld files and the .jar files of a folder tree. */
    private static void listFiles(File folder, List tldFiles, List jarFiles) {
        // listFiles returns null for a non-folder or on an I/O error; nothing is added then.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Lower-casing lets ".TLD" and ".JAR" names match too.
            String name = files[i].getName().toLowerCase();
            if (files[i].isDirectory()) {
                // Subfolders are searched depth-first, so their files come before files later in
                // the parent folder.
                listFiles(files[i], tldFiles, jarFiles);
            } else if (name.endsWith(".tld")) {
                tldFiles.add(files[i]);
            } else if (name.endsWith(".jar")) {
                jarFiles.add(files[i]);
            }
        }
    }

    /** True when a descriptor's &lt;uri&gt; is uri. */
    private static boolean declaresUri(TldDocument tld, String uri) {
        TagElem root = tld.getContentRootTag();
        // The text of the root tag's uri child must equal the URI exactly; a descriptor without a
        // root tag never matches.
        return root != null && uri.equals(ElementUtil.getTagText("uri", root));
    }

    /** Reads a descriptor, or null. */
    private TldDocument readTld(URL url) {
        try {
            Document document = DocumentFactory.createDocument(url, getWebApp());
            // The factory can return another document type for the URL; then no descriptor is
            // returned.
            return document instanceof TldDocument ? (TldDocument) document : null;
        } catch (DocumentException e) {
            return null;
        }
    }

    /** Reads a descriptor from a jar, or null. */
    private TldDocument readJarTld(File jar, String entryName) {
        try {
            JarFile jarFile = new JarFile(jar);
            try {
                JarEntry entry = jarFile.getJarEntry(entryName);
                // A jar without that entry gives no descriptor.
                if (entry == null) {
                    return null;
                }
                InputStream in = jarFile.getInputStream(entry);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the whole entry into memory until read reports no more bytes.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                // A jar URL such as "jar:file:/lib/x.jar!/META-INF/taglib.tld" lets the descriptor
                // resolve its own paths inside the jar.
                URL url = new URL("jar:" + jar.toURI().toURL() + "!/" + entryName);
                TldDocument tld = new TldDocument(url, getWebApp());
                // The bytes are always decoded as UTF-8.
                tld.parse(bytes.toString("UTF-8"));
                return tld;
            } finally {
                // Closing the jar is safe here because the content was already copied into memory
                // and parsed.
                jarFile.close();
            }
        } catch (IOException e) {
            return null;
        } catch (DocumentException e) {
            return null;
        }
    }

    /** HTML elements without end tags. */
    private static final Set EMPTY_HTML_TAGS = new HashSet(java.util.Arrays.asList(new String[] {
        "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex", "link",
        "meta", "param"}));

    /** The tag library bindings by prefix. */
    private final Map mBindings = new HashMap();
    /** The standard action definitions by name. */
    private final Map mStandardActions = new HashMap();
    /** The URLs of the files being parsed, outermost first. */
    private final List mIncludeChain = new ArrayList();
}
