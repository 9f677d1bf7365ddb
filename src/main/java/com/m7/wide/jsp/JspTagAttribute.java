/*
 * A tag-library attribute name paired with a fixed flag saying whether it is a JSP fragment;
 * TldTagLibrary builds these from descriptor elements and tag-file attribute directives.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.TagAttribute;

/**
 * An attribute of a JSP custom tag, as a tag library descriptor or a tag file declares it.
 */
public class JspTagAttribute extends TagAttribute {

    /**
     * @param name the attribute name
     * @param fragment true when the attribute is a JSP fragment
     */
    public JspTagAttribute(String name, boolean fragment) {
        super(name);
        // The flag is fixed at construction and cannot change afterwards.
        mFragment = fragment;
    }

    /**
     * @return true when the attribute is a JSP fragment (declared with fragment="true")
     */
    public boolean isFragment() {
        return mFragment;
    }

    /** True for fragment attributes. */
    private final boolean mFragment;
}
