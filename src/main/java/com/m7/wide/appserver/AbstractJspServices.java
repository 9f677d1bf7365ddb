/*
 * Default JSP services: the constructor seeds the names of the generated page's context variable,
 * its _jspService entry method with its JVM descriptor, and the doTag tag entry. One-argument path
 * conversions pass a null second argument, and the custom-tag hooks return empty strings and trap
 * every tag.
 */
package com.m7.wide.appserver;

public abstract class AbstractJspServices
    extends AbstractDebuggerElement implements JspServices {

    public AbstractJspServices() {
        setProperty("PAGE_CONTEXT_VARIABLE_NAME", "pageContext");
        setProperty("PAGE_ENTRY_METHOD_NAME", "_jspService");
        // JVM descriptor for a method taking HttpServletRequest and HttpServletResponse and
        // returning void.
        setProperty("PAGE_EMTRY_METHOD_SIGNATURE",
                    "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
        setProperty("TAG_ENTRY_METHOD_NAME", "doTag");
        setProperty("TAG_ENTRY_METHOD_SIGNATURE", "()V");
        setProperty("GENERATE_CLASSES_IN_SAME_PACKAGE",
                    Boolean.FALSE);
    }

    /**
     * Passes null as the second argument of the two-argument form that the interface declares.
     */
    public String toJavaFilePath(String jspFilePath) {
        return toJavaFilePath(jspFilePath, null);
    }

    public String toJspFilePath(String javaFilePath) {
        return toJspFilePath(javaFilePath, null);
    }

    public String getCustomTagMethodName(String tagName, int index, int indexInGroup) {
    	return ""; //$NON-NLS-1$
    }
    
    public String getCustomTagMethodParamSignature(String parentTag) {
    	return ""; //$NON-NLS-1$
    }
	
    /**
     * By default every tag gets a method trap.
     */
    public boolean shouldGenerateMethodTrapForTag(String tagClassName,
			int index) {
		return true;
	}
    
}
