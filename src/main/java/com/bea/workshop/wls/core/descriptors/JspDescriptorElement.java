/*
 * Carries the three jsp-descriptor values between the WebLogicWebDescriptor and its callers.
 * getJspDescriptor fills a new instance from the document, and setJspDescriptor writes one back. A
 * change to an instance reaches the file only through setJspDescriptor and a later save.
 */
package com.bea.workshop.wls.core.descriptors;

/**
 * The settings of the jsp-descriptor element of weblogic.xml that the debugger needs: whether
 * JSPs are compiled with debug information, whether their generated Java sources are kept, and
 * where they are generated.
 */
public class JspDescriptorElement {
    /**
     * Missing or non-"true" debug text reads as false.
     */
    private boolean mDebug;
    private boolean mKeepGenerated;
    /**
     * Null makes setJspDescriptor leave any existing working-dir element untouched, rather than
     * removing it.
     */
    private String mWorkingDir;

    /**
     * Creates the settings of an empty jsp-descriptor: no debug, no kept sources, no working
     * directory.
     */
    public JspDescriptorElement() {
    }

    /**
     * @return the value of the debug element
     */
    public boolean isDebug() {
        return mDebug;
    }

    /**
     * @param debug the value of the debug element
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * @return the value of the keepgenerated element
     */
    public boolean isKeepGenerated() {
        return mKeepGenerated;
    }

    /**
     * @param keepGenerated the value of the keepgenerated element
     */
    public void setKeepGenerated(boolean keepGenerated) {
        mKeepGenerated = keepGenerated;
    }

    /**
     * @return the value of the working-dir element, or null when there is none
     */
    public String getWorkingDir() {
        return mWorkingDir;
    }

    /**
     * @param workingDir the value of the working-dir element
     */
    public void setWorkingDir(String workingDir) {
        mWorkingDir = workingDir;
    }
}
