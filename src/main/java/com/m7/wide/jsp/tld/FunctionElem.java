/*
 * Models a <function> start tag of a tag library descriptor and reads its declaration from the
 * tags it holds: the name, the declaring class and the Java signature, each looked up by child tag
 * name through ElementUtil.
 */
package com.m7.wide.jsp.tld;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

/**
 * A &lt;function&gt; declaration of a tag library descriptor.
 */
public class FunctionElem extends TagElem {

    /**
     * @param document the descriptor
     * @param prefix the tag prefix, or null
     * @param text the tag text
     */
    public FunctionElem(Document document, String prefix, String text) {
        // The tag type is always START_TAG and the local name always "function"; only the prefix
        // and the text vary.
        super(document, START_TAG, prefix, "function", text);
    }

    /**
     * @return the function name (&lt;name&gt;), or null
     */
    public String getFunctionName() {
        // TldDocument.getFunction compares requested names against this value, exactly and
        // case-sensitively.
        return ElementUtil.getTagText("name", this);
    }

    /**
     * @return the class declaring the function (&lt;function-class&gt;), or null
     */
    public String getFunctionClass() {
        return ElementUtil.getTagText("function-class", this);
    }

    /**
     * @return the Java signature of the function (&lt;function-signature&gt;), for example
     *         "java.lang.String trim(java.lang.String)", or null
     */
    public String getFunctionSignature() {
        return ElementUtil.getTagText("function-signature", this);
    }
}
