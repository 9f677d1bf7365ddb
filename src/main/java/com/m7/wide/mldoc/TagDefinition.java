package com.m7.wide.mldoc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of a tag: its name and the attributes it declares.
 */
public class TagDefinition {

    /**
     * @param name the local tag name
     */
    public TagDefinition(String name) {
        mName = name;
    }

    /**
     * @return the local tag name
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name an attribute name
     * @return the declared attribute, or null
     */
    public TagAttribute getAttribute(String name) {
        return (TagAttribute) mAttributes.get(name);
    }

    /**
     * @param attribute an attribute to declare
     */
    public void addAttribute(TagAttribute attribute) {
        mAttributes.put(attribute.getName(), attribute);
    }

    /**
     * The scripting variables a use of the tag declares; a plain tag declares none.
     * @param tag a tag element using this definition
     * @return the {@link com.m7.wide.webapp.Variable}s
     */
    public List getVariables(DocumentElement tag) {
        return Collections.EMPTY_LIST;
    }

    /** The name. */
    private final String mName;
    /** The declared attributes by name. */
    private final Map mAttributes = new LinkedHashMap();
}
