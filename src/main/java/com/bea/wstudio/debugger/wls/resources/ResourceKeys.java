/*
 * Supplies the resource-bundle base name for this package and the keys looked up in that bundle.
 */
package com.bea.wstudio.debugger.wls.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys {
    private static String mBaseName;
    
    private static final String RSRC_FILE_NAME = "resources"; //$NON-NLS-1$
    
    /**
     * Computed on first call and cached; a class in package a.b would give "a.b.resources".
     */
    public static String baseName() {
        if (mBaseName == null) {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) + "." + RSRC_FILE_NAME; //$NON-NLS-1$    
        }
        
        return mBaseName;
    }
    
    /**
     * Class handed to bundle lookups alongside baseName, so they can load resources through this
     * class.
     */
    public static Class baseClass() {
        return ResourceKeys.class;
    }
  
    public final static String UPDATE_WEB_XML_NAME = "updateWebXmlName"; //$NON-NLS-1$

    public final static String UPDATE_WEB_XML_DESC = "updateWebXmlDescription"; //$NON-NLS-1$
    
    public final static String UPDATE_WEBLOGIC_XML_NAME = "updateWeblogicXmlName"; //$NON-NLS-1$    
    
    public final static String UPDATE_WEBLOGIC_XML_DESC = "updateWeblogicXmlDescription"; //$NON-NLS-1$    
  
}
