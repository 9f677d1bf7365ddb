/*
 * Part of the start of the runtime, not of the plug-in: JDT 3.3's standard VM type finds no system
 * library in a Java 9 or later home (no rt.jar, no sun.boot.class.path), so it refuses the running
 * Java 17 ("Target is not a JDK root") and JDT has no default JRE. This type takes such a home with the
 * Java SE API jar that the runtime's assembly makes from the JDK's lib/ct.sym (class files JDT 3.3's
 * compiler reads) as its system library. JDT registers the running Java with it as the default JRE
 * of a workspace that has none.
 */
package com.m7.nitrox.runtime.ide;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.internal.launching.StandardVMType;
import org.eclipse.jdt.launching.LibraryLocation;

/**
 * The standard VM type, with the runtime's Java SE API jar as the system library of a home in
 * which the standard type finds none. Launches run the home's own bin/java with no boot class path.
 */
public class ApiLibraryVMType extends StandardVMType {

    /** The API jar, relative to the runtime's install folder (runtime/src/assemble/Assemble.java). */
    public static final String API_JAR = "jre-library/java-se-api.jar";

    /**
     * @return the name shown in Preferences &gt; Java &gt; Installed JREs
     */
    public String getName() {
        // This is the label of the VM type; JDT shows it wherever the type is listed.
        return "Java 9 or later VM (Java SE API library of the runtime)";
    }

    /**
     * The standard type's libraries; where it finds none, the runtime's Java SE API jar.
     * 
     * @param installLocation the Java home
     * @return the system libraries
     */
    public LibraryLocation[] getDefaultLibraryLocations(File installLocation) {
        // The standard type's search finds nothing in a Java 9 or later home, which has no rt.jar.
        LibraryLocation[] libraries = super.getDefaultLibraryLocations(installLocation);
        // The install location is a file URL, and getFile takes its path to locate
        // jre-library/java-se-api.jar.
        File api = new File(Platform.getInstallLocation().getURL().getFile(), API_JAR);
        // The standard libraries are kept whenever the standard type found any, or when the
        // assembly wrote no API jar because the Java was a JRE.
        if (libraries.length > 0 || !api.isFile()) {
            return libraries;
        }
        // A single system library: the API jar, with empty source attachment and source root
        // paths.
        return new LibraryLocation[] { new LibraryLocation(new Path(api.getAbsolutePath()), Path.EMPTY, Path.EMPTY) };
    }
}
