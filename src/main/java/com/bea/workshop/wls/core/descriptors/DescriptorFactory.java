/*
 * Entry point for opening WebLogic descriptors. Version names the namespace a new weblogic.xml is
 * created in, and getExternalWebDescriptor passes the file and version to
 * WebLogicWebDescriptor.open.
 */
package com.bea.workshop.wls.core.descriptors;

import java.io.File;

/**
 * Opens WebLogic deployment descriptors.
 */
public final class DescriptorFactory {

    /**
     * A schema version of weblogic.xml: the namespace a new descriptor is written in.
     */
    public static final class Version {
        /** WebLogic Server 9.x weblogic.xml. */
        public static final Version VERSION_9_2 = new Version("http://www.bea.com/ns/weblogic/90");

        /**
         * Used only when the file does not exist, as the namespace of the new root element.
         */
        private String mNamespace;

        /**
         * Private, so the listed constants are the only versions and can be compared by identity.
         */
        private Version(String namespace) {
            mNamespace = namespace;
        }

        /**
         * @return the namespace of the weblogic-web-app root element
         */
        public String getNamespace() {
            return mNamespace;
        }
    }

    /**
     * Only static members are used.
     */
    private DescriptorFactory() {
    }

    /**
     * Opens a weblogic.xml anywhere on disk. A file that does not exist yet stands for an empty
     * weblogic-web-app of the given version; it is written on the first save.
     *
     * @param file the weblogic.xml
     * @param version the version of a new descriptor
     * @return the descriptor, or null when the file cannot be read or is not a weblogic.xml
     */
    public static IWebLogicWebDescriptor getExternalWebDescriptor(File file, Version version) {
        // Delegates the parsing, the creation of a new document and the error logging.
        return WebLogicWebDescriptor.open(file, version);
    }
}
