package com.m7.wide.mldoc;

/**
 * Helpers for documents.
 */
public class DocumentUtil {

    private DocumentUtil() {
    }

    /**
     * Makes a text element; the characters '&amp;' and '&lt;' are written as entities.
     * @param document the document
     * @param text the text
     * @return the element (type 5, or 6 for white space), not part of the tree
     */
    public static DocumentElement createTextElem(Document document, String text) {
        String escaped = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
        int type = escaped.trim().length() == 0 ? DocumentElement.WHITE_SPACE : DocumentElement.TEXT;
        return new DocumentElement(document, type, escaped);
    }

    /**
     * @param document a document
     * @param prefix a tag prefix
     * @return the binding of the prefix to a tag library, or null when the prefix is not bound
     */
    public static TagLibBinding getTagLibBinding(Document document, String prefix) {
        return document.getTagLibBinding(prefix);
    }

    /** Decodes the predefined character entities and character references. */
    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i) {
                String entity = s.substring(i + 1, semi);
                String value = null;
                if (entity.equals("amp")) {
                    value = "&";
                } else if (entity.equals("lt")) {
                    value = "<";
                } else if (entity.equals("gt")) {
                    value = ">";
                } else if (entity.equals("quot")) {
                    value = "\"";
                } else if (entity.equals("apos")) {
                    value = "'";
                } else if (entity.startsWith("#x")) {
                    value = String.valueOf((char) Integer.parseInt(entity.substring(2), 16));
                } else if (entity.startsWith("#")) {
                    value = String.valueOf((char) Integer.parseInt(entity.substring(1)));
                }
                if (value != null) {
                    out.append(value);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
