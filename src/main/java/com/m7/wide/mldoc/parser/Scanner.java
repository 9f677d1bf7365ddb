/*
 * Tokenizes markup text using only offset arithmetic, with no state kept between calls. scan cuts
 * a whole text into Token records that cover it without gaps, and scanTag classifies the single
 * construct at the start of a text and reads its attributes into a position-ordered map of
 * StringPos keys. Both rely on constructEnd to find where a '<' construct closes, which delegates
 * to tagEnd, quotedEnd and elEnd so that scripts and expressions nested inside a tag are jumped
 * over whole. endsInsideTag reuses the same end-finding to tell whether a text stops inside an
 * open tag.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Scans markup text: splits a whole text into tokens (tags, end tags, text, white space,
 * comments, declarations and, in JSP syntax, scripts, directives and expression-language
 * expressions) and reads a single tag's name and attributes with their positions. In JSP syntax
 * a script or expression inside a tag or an attribute value is skipped as a whole, so quotes in
 * it do not end the value.
 */
public class Scanner {

    private Scanner() {
    }

    /**
     * One token of a scanned text.
     */
    public static class Token {
        /** The element type the token becomes (3 start tag or directive, 4 end tag, 5 text, ...). */
        public int mType;
        /** The start offset in the scanned text. */
        public int mStart;
        /** The offset after the token. */
        public int mEnd;
        /** The tag prefix, or null. */
        public String mPrefix;
        /** The tag name, or the directive name. */
        public String mName;
        /** True for a JSP directive. */
        public boolean mDirective;
    }

    /**
     * Reads what a text starts with.
     * @param text the text, starting with the construct
     * @param document the document the text belongs to; it tells whether JSP syntax applies
     * @return the tag information
     */
    public static ScannerTagInfo scanTag(String text, Document document) {
        // A null document counts as JSP syntax, so without a document, scripts and expressions are
        // still recognised.
        boolean jsp = document == null || document.isJspSyntax();
        // The directive test must come before the general "<%" test, which would otherwise claim
        // it; "<%@ page import="x" %>" gives the name "page", and its attributes are read from
        // after the name until "%>".
        if (jsp && text.startsWith("<%@")) {
            int p = skipName(text, skipSpace(text, 3));
            String name = text.substring(skipSpace(text, 3), p);
            return new ScannerTagInfo(ScannerTagInfo.SCRIPTING, null, name,
                                      scanAttributes(text, p, true), ScriptHandler.SERVER_SCRIPT);
        }
        if (jsp && text.startsWith("<%")) {
            return new ScannerTagInfo(ScannerTagInfo.SCRIPTING, null, null, null,
                                      ScriptHandler.SERVER_SCRIPT);
        }
        if (jsp && (text.startsWith("${") || text.startsWith("#{"))) {
            return new ScannerTagInfo(ScannerTagInfo.SCRIPTING, null, null, null,
                                      ScriptHandler.EXPRESSION_LANGUAGE);
        }
        if (text.startsWith("<!--")) {
            return new ScannerTagInfo(ScannerTagInfo.COMMENT, null, null, null, null);
        }
        if (text.startsWith("<!") || text.startsWith("<?")) {
            return new ScannerTagInfo(ScannerTagInfo.DECLARATION, null, null, null, null);
        }
        boolean endTag = text.startsWith("</");
        int nameStart = endTag ? 2 : 1;
        // The name must start with a letter or '_', so "< p" or "<1" is not markup and falls
        // through to NONE.
        if (text.startsWith("<") && text.length() > nameStart && isNameStart(text.charAt(nameStart))) {
            int p = skipName(text, nameStart);
            String qname = text.substring(nameStart, p);
            // The qname is split at the first colon: "c:out" gives prefix "c" and name "out"; with
            // no colon, substring(0) keeps the whole qname as the name.
            int colon = qname.indexOf(':');
            String prefix = colon < 0 ? null : qname.substring(0, colon);
            String name = qname.substring(colon + 1);
            if (endTag) {
                return new ScannerTagInfo(ScannerTagInfo.END_TAG, prefix, name, null, null);
            }
            return new ScannerTagInfo(ScannerTagInfo.START_TAG, prefix, name,
                                      scanAttributes(text, p, jsp), null);
        }
        return new ScannerTagInfo(ScannerTagInfo.NONE, null, null, null, null);
    }

    /**
     * Splits a text into tokens. The content of "script" and "style" elements is text up to their
     * end tag.
     * @param text the text
     * @param jsp true for JSP syntax
     * @return the tokens in text order, covering the whole text
     */
    public static List scan(String text, boolean jsp) {
        List tokens = new ArrayList();
        int n = text.length();
        int i = 0;
        // textStart marks where the pending text run began; that run is flushed as a text token
        // whenever a construct is found and at the end.
        int textStart = 0;
        // When set, rawEnd holds "</script" or "</style": inside such an element only that end
        // tag, or in JSP a server script, interrupts the raw text.
        String rawEnd = null;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '<') {
                // Inside raw content, a '<' that starts neither the matching end tag (compared
                // ignoring case) nor a JSP script is treated as plain text.
                if (rawEnd != null && !(jsp && text.startsWith("<%", i))
                        && !text.regionMatches(true, i, rawEnd, 0, rawEnd.length())) {
                    i++;
                    continue;
                }
                int end = constructEnd(text, i, jsp);
                // An unclosed or non-markup '<' stays inside the text run, so "a < b" yields a
                // single text token.
                if (end < 0) {
                    i++;
                    continue;
                }
                addText(tokens, text, textStart, i);
                Token token = new Token();
                token.mStart = i;
                token.mEnd = end;
                // Order matters: the directive test comes before the script test, and the comment
                // and CDATA tests come before the general "<!" declaration test. Resulting types
                // are 3 for a start tag or directive, 9 for a script, 7 for a comment, 8 for
                // CDATA, 11 for a declaration and 4 for an end tag.
                if (jsp && text.startsWith("<%@", i)) {
                    token.mType = 3;
                    token.mDirective = true;
                    int p = skipSpace(text, i + 3);
                    token.mName = text.substring(p, skipName(text, p));
                } else if (jsp && text.startsWith("<%", i)) {
                    token.mType = 9;
                } else if (text.startsWith("<!--", i)) {
                    token.mType = 7;
                } else if (text.startsWith("<![CDATA[", i)) {
                    token.mType = 8;
                } else if (text.startsWith("<!", i) || text.startsWith("<?", i)) {
                    token.mType = 11;
                } else {
                    boolean endTag = text.charAt(i + 1) == '/';
                    int p = i + (endTag ? 2 : 1);
                    String qname = text.substring(p, skipName(text, p));
                    int colon = qname.indexOf(':');
                    token.mPrefix = colon < 0 ? null : qname.substring(0, colon);
                    token.mName = qname.substring(colon + 1);
                    token.mType = endTag ? 4 : 3;
                    if (endTag) {
                        rawEnd = null;
                    } else if (token.mPrefix == null && !text.startsWith("/>", end - 2)
                            && ("script".equalsIgnoreCase(token.mName)
                                || "style".equalsIgnoreCase(token.mName))) {
                        rawEnd = "</" + token.mName;
                    }
                }
                tokens.add(token);
                i = end;
                textStart = i;
            } else if (jsp && (c == '$' || c == '#') && i + 1 < n && text.charAt(i + 1) == '{'
                       && (i == 0 || text.charAt(i - 1) != '\\')) {
                int end = elEnd(text, i);
                if (end < 0) {
                    i++;
                    continue;
                }
                addText(tokens, text, textStart, i);
                Token token = new Token();
                token.mType = 10;
                token.mStart = i;
                token.mEnd = end;
                tokens.add(token);
                i = end;
                textStart = i;
            } else {
                i++;
            }
        }
        addText(tokens, text, textStart, n);
        return tokens;
    }

    /**
     * Tells whether a scan of the text stops inside a tag that is not closed.
     * @param text the text
     * @return true when the text ends inside an open tag
     */
    static boolean endsInsideTag(String text) {
        int n = text.length();
        int i = 0;
        while (i < n) {
            if (text.charAt(i) == '<' && i + 1 < n) {
                char next = text.charAt(i + 1);
                boolean tag = isNameStart(next) || next == '/';
                // Scanning always uses JSP syntax here. A '<' followed by a letter, '_' or '/'
                // that never closes means the text ends inside an open tag, so "<p class="x"
                // returns true, whereas an unclosed "<!--" only advances by one character and
                // scanning continues.
                int end = constructEnd(text, i, true);
                if (end < 0 && tag) {
                    return true;
                }
                // A closed construct is skipped whole, so a '<' inside it, for example in a
                // comment, is never tested.
                i = end < 0 ? i + 1 : end;
            } else {
                i++;
            }
        }
        return false;
    }

    /**
     * @return the offset after the construct that starts at i with '&lt;', or -1 when it is not
     *         closed or not a construct
     */
    static int constructEnd(String text, int i, boolean jsp) {
        int n = text.length();
        if (i + 1 >= n) {
            return -1;
        }
        // The most specific prefixes are tested first; a JSP comment must end at "--%>", so a "%>"
        // inside it does not close it.
        if (jsp && text.startsWith("<%--", i)) {
            return after(text, "--%>", i + 4);
        }
        if (jsp && text.startsWith("<%", i)) {
            return after(text, "%>", i + 2);
        }
        if (text.startsWith("<!--", i)) {
            return after(text, "-->", i + 4);
        }
        if (text.startsWith("<![CDATA[", i)) {
            return after(text, "]]>", i + 9);
        }
        if (text.startsWith("<?", i)) {
            return after(text, "?>", i + 2);
        }
        if (text.startsWith("<!", i)) {
            // A declaration closes at the first '>' outside square brackets, so "<!DOCTYPE x
            // [<!ENTITY a "b">]>" ends at its last '>'.
            int depth = 0;
            for (int j = i + 2; j < n; j++) {
                char c = text.charAt(j);
                if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                } else if (c == '>' && depth <= 0) {
                    return j + 1;
                }
            }
            return -1;
        }
        // An end tag needs a name start after "</" and ends at the next '>', with no quote
        // handling.
        if (text.charAt(i + 1) == '/') {
            if (i + 2 >= n || !isNameStart(text.charAt(i + 2))) {
                return -1;
            }
            return after(text, ">", i + 2);
        }
        if (!isNameStart(text.charAt(i + 1))) {
            return -1;
        }
        return tagEnd(text, skipName(text, i + 1), jsp);
    }

    /** The offset after the '>' that closes a tag whose attributes start at j, or -1. */
    private static int tagEnd(String text, int j, boolean jsp) {
        int n = text.length();
        while (j < n) {
            char c = text.charAt(j);
            // A quoted value is jumped whole, so a '>' inside it does not close the tag; an
            // unclosed quote makes the whole tag unclosed.
            if (c == '"' || c == '\'') {
                j = quotedEnd(text, j, jsp);
                if (j < 0) {
                    return -1;
                }
            } else if (jsp && (c == '<' || c == '$' || c == '#') && embeddedStart(text, j)) {
                int end = c == '<' ? constructEnd(text, j, jsp) : elEnd(text, j);
                if (end < 0) {
                    return -1;
                }
                j = end;
            } else if (c == '>') {
                return j + 1;
            } else {
                j++;
            }
        }
        return -1;
    }

    /** The offset after the quoted value that starts at j, or -1. */
    private static int quotedEnd(String text, int j, boolean jsp) {
        char quote = text.charAt(j);
        int n = text.length();
        j++;
        while (j < n) {
            char c = text.charAt(j);
            // In JSP, a script or expression inside the value is skipped whole, so value="<%=
            // m.get("k") %>" does not end at the inner quote.
            if (jsp && c == '<' && text.startsWith("<%", j)) {
                j = after(text, "%>", j + 2);
                if (j < 0) {
                    return -1;
                }
            } else if (jsp && (c == '$' || c == '#') && j + 1 < n && text.charAt(j + 1) == '{') {
                int end = elEnd(text, j);
                if (end < 0) {
                    return -1;
                }
                j = end;
            } else if (c == quote) {
                return j + 1;
            } else {
                j++;
            }
        }
        return -1;
    }

    /** True when a script, an expression or a nested tag starts at j inside a tag. */
    private static boolean embeddedStart(String text, int j) {
        // A following character is required. After '<' it accepts a script, an end tag or a name
        // start; after '$' or '#' it accepts only '{'.
        if (j + 1 >= text.length()) {
            return false;
        }
        char c = text.charAt(j);
        char next = text.charAt(j + 1);
        if (c == '<') {
            return next == '%' || next == '/' || isNameStart(next);
        }
        return next == '{';
    }

    /** The offset after the '}' that closes the expression starting at i, or -1. */
    static int elEnd(String text, int i) {
        int n = text.length();
        // Scanning starts after the opening two characters. depth counts nested braces and quote
        // tracks an open string, inside which braces are ignored and a backslash skips the next
        // character; "${m['}']}" therefore ends after its final '}'.
        int depth = 0;
        char quote = 0;
        for (int j = i + 2; j < n; j++) {
            char c = text.charAt(j);
            if (quote != 0) {
                if (c == '\\') {
                    j++;
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0) {
                    return j + 1;
                }
                depth--;
            }
        }
        return -1;
    }

    /** Reads the attributes of a tag or directive from offset p. */
    private static SortedMap scanAttributes(String text, int p, boolean jsp) {
        // Keys are StringPos values ordered by start offset, so attributes come out in text order,
        // and a name repeated at another offset is kept as a separate entry.
        SortedMap attributes = new TreeMap();
        int n = text.length();
        while (true) {
            p = skipSpace(text, p);
            // The scan stops at the tag's '>', at "/>" or, for a directive, at "%>"; a '>' inside
            // a quoted value never reaches this test, because values are skipped whole.
            if (p >= n || text.charAt(p) == '>' || text.startsWith("/>", p)
                    || text.startsWith("%>", p)) {
                break;
            }
            char c = text.charAt(p);
            // A construct written without a name, such as "<%= extra %>" inside a tag, is stored
            // as a key with a null value; if it is unclosed, it runs to the end of the text.
            if (jsp && (c == '<' || c == '$' || c == '#') && embeddedStart(text, p)) {
                int end = c == '<' ? constructEnd(text, p, jsp) : elEnd(text, p);
                if (end < 0) {
                    end = n;
                }
                attributes.put(new StringPos(text.substring(p, end), p), null);
                p = end;
                continue;
            }
            int q = p;
            while (q < n && "=>/<\"' \t\r\n".indexOf(text.charAt(q)) < 0) {
                q++;
            }
            // A character that cannot start a name, such as a stray '/' or '=', is skipped so that
            // the loop always advances.
            if (q == p) {
                p++;
                continue;
            }
            StringPos key = new StringPos(text.substring(p, q), p);
            StringPos value = null;
            int e = skipSpace(text, q);
            if (e < n && text.charAt(e) == '=') {
                int v = skipSpace(text, e + 1);
                int vend;
                // A quoted value keeps its quotes in the stored string, and its position points at
                // the opening quote; an unclosed quote runs to the end of the text.
                if (v < n && (text.charAt(v) == '"' || text.charAt(v) == '\'')) {
                    vend = quotedEnd(text, v, jsp);
                    if (vend < 0) {
                        vend = n;
                    }
                } else {
                    // An unquoted value runs to white space, '>' or "/>", so "a=1/>" gives the
                    // value "1".
                    vend = v;
                    while (vend < n && " \t\r\n>".indexOf(text.charAt(vend)) < 0
                           && !text.startsWith("/>", vend)) {
                        vend++;
                    }
                }
                value = new StringPos(text.substring(v, vend), v);
                q = vend;
            }
            attributes.put(key, value);
            p = q;
        }
        return attributes;
    }

    /** Adds a text or white-space token for [start, end) when it is not empty. */
    private static void addText(List tokens, String text, int start, int end) {
        if (end > start) {
            Token token = new Token();
            // A run made only of white space becomes type 6; any other run becomes type 5.
            token.mType = text.substring(start, end).trim().length() == 0 ? 6 : 5;
            token.mStart = start;
            token.mEnd = end;
            tokens.add(token);
        }
    }

    /** The offset after the first occurrence of s at or after from, or -1. */
    private static int after(String text, String s, int from) {
        int index = text.indexOf(s, from);
        return index < 0 ? -1 : index + s.length();
    }

    private static int skipSpace(String text, int p) {
        while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
            p++;
        }
        return p;
    }

    /**
     * A name may hold letters, digits, '_', '-', '.' and ':', so a prefix stays inside the qname
     * and is split off by the caller.
     */
    private static int skipName(String text, int p) {
        while (p < text.length() && isNameChar(text.charAt(p))) {
            p++;
        }
        return p;
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
    }
}
