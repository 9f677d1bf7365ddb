/*
 * All work happens in the constructor. It finds each expression opened by "${" or "#{" that has no
 * backslash just before it. Inside each expression it records every prefix:name identifier
 * followed, after optional whitespace, by '(' as a function invocation. Iteration then simply
 * walks the finished list. A malformed expression makes the constructor throw, so no partly built
 * iterator is ever returned.
 */
package com.m7.wide.jsp.el.assist;

import com.m7.wide.jsp.el.parser.ELTextFragment;
import com.m7.wide.jsp.el.parser.llparser.ParseException;
import com.m7.wide.mldoc.DocumentElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates the function invocations ({@link ELTextFragment.FunctionInvocationOffset}) of the
 * expression-language expressions in a text, in text order. Text outside "${...}" and "#{...}"
 * is skipped; string literals inside expressions are skipped.
 */
public class ELIterator implements Iterator {

    /**
     * Parses the expressions of a text.
     * @param element the element the text belongs to (the text is usually its own)
     * @param text the text
     * @throws ParseException when an expression is not closed or has unbalanced parentheses
     */
    public ELIterator(DocumentElement element, String text) throws ParseException {
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            // Only the single preceding character is checked, so "\${x}" is treated as plain text
            // and skipped.
            if ((c == '$' || c == '#') && i + 1 < n && text.charAt(i + 1) == '{'
                    && (i == 0 || text.charAt(i - 1) != '\\')) {
                // Scanning resumes after the expression's closing brace, so nothing inside it is
                // rescanned as plain text.
                i = parseExpression(text, i + 2);
            } else {
                i++;
            }
        }
    }

    /** Parses one expression body from start; returns the offset after its '}'. */
    private int parseExpression(String text, int start) throws ParseException {
        int n = text.length();
        int parens = 0;
        int i = start;
        while (i < n) {
            char c = text.charAt(i);
            // A quoted literal is skipped whole, so parentheses, braces and colons inside it are
            // ignored. A backslash skips the following character, which keeps 'a\'b' a single
            // literal.
            if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < n && text.charAt(j) != c) {
                    if (text.charAt(j) == '\\') {
                        j++;
                    }
                    j++;
                }
                if (j >= n) {
                    throw new ParseException("Unterminated string in " + text);
                }
                i = j + 1;
            } else if (c == '(') {
                parens++;
                i++;
            } else if (c == ')') {
                // A ')' that has no open '(' to match fails at once.
                if (--parens < 0) {
                    throw new ParseException("Unbalanced ')' in " + text);
                }
                i++;
            } else if (c == '}') {
                // A brace outside string literals ends the expression only when the parentheses
                // balance, so "${fn:f(x}" throws.
                if (parens != 0) {
                    throw new ParseException("Unbalanced '(' in " + text);
                }
                return i + 1;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                while (j < n && Character.isJavaIdentifierPart(text.charAt(j))) {
                    j++;
                }
                int k = j;
                if (k < n && text.charAt(k) == ':' && k + 1 < n
                        && Character.isJavaIdentifierStart(text.charAt(k + 1))) {
                    int m = k + 1;
                    while (m < n && Character.isJavaIdentifierPart(text.charAt(m))) {
                        m++;
                    }
                    int p = m;
                    while (p < n && Character.isWhitespace(text.charAt(p))) {
                        p++;
                    }
                    if (p < n && text.charAt(p) == '(') {
                        mFragments.add(new ELTextFragment.FunctionInvocationOffset(
                            text.substring(i, k), text.substring(k + 1, m)));
                    }
                    j = m;
                }
                i = j;
            } else {
                i++;
            }
        }
        // The text ended before any closing brace of the expression.
        throw new ParseException("Unterminated expression in " + text);
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        return mIndex < mFragments.size();
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() {
        return mFragments.get(mIndex++);
    }

    /**
     * Not supported.
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        // The list is fixed once the constructor finishes, so removal is refused.
        throw new UnsupportedOperationException();
    }

    /** The function invocations found. */
    private final List mFragments = new ArrayList();
    /** The index of the next one. */
    private int mIndex;
}
