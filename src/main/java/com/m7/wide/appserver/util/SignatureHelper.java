/*
 * Converts Java source-notation type names and method headers into JVM descriptors.
 * getMethodSignature splits a header at its first '(' and last ')', takes the return type from the
 * word before the method name, and passes each parameter through parameterType and then
 * getSignature. getSignature removes white space, turns each trailing "[]" into a leading '[' and
 * hands the bare name to primitiveCode. No state is kept, so the methods may be called in any
 * order.
 */
package com.m7.wide.appserver.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds JVM type and method descriptors, as JDI reports them, from Java source notation.
 * For example "java.lang.String" gives "Ljava/lang/String;" and
 * "private boolean m(javax.servlet.jsp.PageContext pageContext)" gives
 * "(Ljavax/servlet/jsp/PageContext;)Z".
 */
public final class SignatureHelper {

    /**
     * No instances; all members are static.
     */
    private SignatureHelper() {
    }

    /**
     * Returns the descriptor of a type written in Java source notation. Primitive types and
     * void give their one-letter code, each trailing "[]" adds a leading "[", and any other
     * name is taken as a fully qualified class name: "int[]" gives "[I" and "java.util.List"
     * gives "Ljava/util/List;". White space in the name is ignored.
     *
     * @param typeName the type as written in source, e.g. "java.lang.String[]"
     * @return the JVM descriptor of the type
     */
    public static String getSignature(String typeName) {
        // White space goes first, so "int [ ]" still ends with "[]" and "java.lang. String"
        // becomes a single class name.
        String type = removeWhitespace(typeName);
        StringBuffer dims = new StringBuffer();
        // Each pass strips one "[]" from the end: "int[][]" leaves dims "[[" and type "int",
        // giving "[[I".
        while (type.endsWith("[]")) {
            dims.append('[');
            type = type.substring(0, type.length() - 2);
        }
        return dims.append(primitiveCode(type)).toString();
    }

    /**
     * Returns the descriptor of a method from its declaration as written in generated source,
     * e.g. "private boolean _jspx_meth_c_out_0(javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0,
     * javax.servlet.jsp.PageContext pageContext)" gives
     * "(Ljavax/servlet/jsp/tagext/JspTag;Ljavax/servlet/jsp/PageContext;)Z". The word before the
     * method name is the return type; modifiers and parameter names are dropped, and
     * "final" before a parameter type is skipped.
     *
     * @param declaration the method header, from its modifiers to the closing parenthesis of the
     *        parameter list
     * @return the JVM descriptor of the method
     */
    public static String getMethodSignature(String declaration) {
        int open = declaration.indexOf('(');
        int close = declaration.lastIndexOf(')');
        // The words before '(' are the modifiers, the return type and the name: "private boolean
        // m" gives {"private","boolean","m"}, and head[1] is "boolean". A header with only a name
        // gets "void".
        String[] head = declaration.substring(0, open).trim().split("\\s+");
        // head ends with the return type and the method name
        String returnType = head.length > 1 ? head[head.length - 2] : "void";

        StringBuffer signature = new StringBuffer("(");
        // An empty or blank parameter list leaves the parentheses empty, so "void run()" gives
        // "()V".
        String params = declaration.substring(open + 1, close).trim();
        if (params.length() > 0) {
            // Parameters are separated at every comma, and each piece is one parameter
            // declaration.
            String[] parts = params.split(",");
            for (int i = 0; i < parts.length; i++) {
                signature.append(getSignature(parameterType(parts[i])));
            }
        }
        // The return type follows ')', as the descriptor format requires.
        signature.append(')').append(getSignature(returnType));
        return signature.toString();
    }

    /**
     * Returns the type of one parameter declaration such as "final int[] counts" or
     * "int counts[]": the words before the name, without "final", with any "[]" written after
     * the name moved to the type.
     *
     * @param parameter one parameter of a parameter list
     * @return the parameter type in source notation
     */
    private static String parameterType(String parameter) {
        // The last word is the parameter name, and every earlier word except "final" belongs to
        // the type. For example, "final int[] counts" gives the words {"final","int[]","counts"}
        // and the type "int[]".
        String[] words = parameter.trim().split("\\s+");
        List typeWords = new ArrayList();
        for (int i = 0; i < words.length - 1; i++) {
            if (!"final".equals(words[i])) {
                typeWords.add(words[i]);
            }
        }
        StringBuffer type = new StringBuffer();
        // Type words are joined with no separator, so "int []" and "int[]" both give "int[]".
        for (int i = 0; i < typeWords.size(); i++) {
            type.append((String) typeWords.get(i));
        }
        String name = words[words.length - 1];
        // In "int counts[]" the name "counts[]" has '[' at index 6, so "[]" is appended and the
        // type becomes "int[]".
        int bracket = name.indexOf('[');
        if (bracket >= 0) {
            type.append(removeWhitespace(name.substring(bracket)));
        }
        return type.toString();
    }

    /**
     * Returns the descriptor of a type without array dimensions: the code of a primitive type
     * or void, or "L" + the class name with '/' for '.' + ";".
     *
     * @param type a type name without "[]"
     * @return its descriptor
     */
    private static String primitiveCode(String type) {
        if ("boolean".equals(type)) return "Z";
        if ("byte".equals(type)) return "B";
        if ("char".equals(type)) return "C";
        if ("short".equals(type)) return "S";
        if ("int".equals(type)) return "I";
        if ("long".equals(type)) return "J";
        if ("float".equals(type)) return "F";
        if ("double".equals(type)) return "D";
        if ("void".equals(type)) return "V";
        // Any name not matched above is treated as a class name, so "java.util.List" becomes
        // "Ljava/util/List;" and an unqualified "String" becomes "LString;".
        return "L" + type.replace('.', '/') + ";";
    }

    /**
     * Removes all white space from a string.
     *
     * @param text the text
     * @return the text without white space
     */
    private static String removeWhitespace(String text) {
        // Character.isWhitespace decides what to drop, so tabs and line breaks in a wrapped header
        // are removed too.
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
