/*
 * Name-to-value property store shared by the debugger elements, where storing null deletes the
 * entry.
 */
package com.m7.wide.appserver;

import java.util.HashMap;
import java.util.Map;

public class AbstractDebuggerElement implements DebuggerElement {

    protected Map mPropertyMap = new HashMap(10);

    public Object getProperty(Object name) {
        return mPropertyMap.get(name);
    }

    /**
     * The default is returned whenever the name has no entry, since null values are never stored.
     */
    public Object getProperty(Object name, Object defaultValue) {
        Object value = mPropertyMap.get(name);

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    public void setProperty(Object name, Object value) {
        // Checked only when assertions are enabled; otherwise a null name becomes a HashMap key.
        assert name != null;

        if (value == null) {
            mPropertyMap.remove(name);
        } else {
            mPropertyMap.put(name, value);
        }
    }
}
