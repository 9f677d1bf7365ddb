package com.m7.wide.appserver;

/**
 * Represents information about java methods
 */
public class MethodFilterAttribute {
    /**
     * Any field may be null. The one-argument constructor leaves all but the type name null.
     */
    private final String mSignature;

    private final String mMethodName;

    private final String mTypeName;
    
    private final String mJspFileName;

    /**
     * Constructs a representation of a MethodFilterAttribute.
     *
     * @param typeName the Java type name such as com.newobjects.SomeClass.
     * @param method the java method name
     * @param signature the method signature of a method.
     * @param jspFileName the filename of the JSP hosting this hook
     */
    public MethodFilterAttribute(String typeName, String method, String signature, String jspFileName) {
        mTypeName = typeName;
        mMethodName = method;
        mSignature = signature;
        mJspFileName = jspFileName;
    }
    
    /**
     * Equality covers all four fields, so a type-only instance never equals one that also names a
     * method, even of the same type.
     */
    public MethodFilterAttribute(String typeName) {
        this(typeName,null,null,null);
    }

    public String getMethodName() {
        return mMethodName;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getTypeName() {
        return mTypeName;
    }
    
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
            
        if (!(obj instanceof MethodFilterAttribute))
            return false;

        MethodFilterAttribute mfd = (MethodFilterAttribute) obj;
        
        if (mTypeName != null) {
            if (!mTypeName.equals(mfd.mTypeName))
                return false;
        }
        else {
            if (mfd.mTypeName != null)
                return false;
        }

        if (mMethodName != null) {
            if (!mMethodName.equals(mfd.mMethodName))
                return false;
        }
        else {
            if (mfd.mMethodName != null)
                return false;
        }
        
        if ( mSignature != null ) {
            if (!mSignature.equals(mfd.mSignature))
                return false;
        }
        else {
            if (mfd.mSignature != null)
                return false;
        }

        // The JSP file name takes part in equality, so one method hooked from two JSPs gives two
        // distinct attributes.
        if ( mJspFileName != null ) {
            if ( !mJspFileName.equals( mfd.mJspFileName ) ) {
                return false;
            }
        } else {
            if ( mfd.mJspFileName != null ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adding the hashes stays consistent with equals, which compares the same four fields with
     * null matching only null.
     */
    public int hashCode() {
        // Null fields contribute nothing to the hash.
        return (mTypeName == null ? 0 : mTypeName.hashCode()) +
               (mMethodName == null ? 0 : mMethodName.hashCode()) +
               (mSignature == null ? 0 : mSignature.hashCode()) +
               (mJspFileName == null ? 0 : mJspFileName.hashCode() );
    }
    
    public String getJspFileName() {
        return mJspFileName;
    }
}
