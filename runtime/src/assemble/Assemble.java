/*
 * Build step of the runtime module (not part of the plug-in): lays out an Eclipse 3.3 install folder.
 *
 *   java Assemble.java <deps dir> <workbench-app jar> <test classes dir> <test bundle dir> <out dir>
 *
 * <deps dir> holds the jars Maven copied (the Europa bundles, the stubs bundle, the plug-in, icu4j, xercesImpl,
 * junit, hamcrest). Each OSGi bundle goes to <out>/plugins/<symbolic name>_<version>.jar; the plug-in
 * com.m7.nitrox.debugger is unpacked as a folder (it reads its lib/ folder through FileLocator). icu4j and
 * xercesImpl carry no OSGi headers on Maven Central: they are given the manifests of the bundles com.ibm.icu and
 * org.apache.xerces that the WTP bundles require. The in-platform test bundle is laid out as a folder from the
 * test classes, <test bundle dir> (MANIFEST.MF, plugin.xml) and junit/hamcrest under lib/. Ant's jars are laid out
 * as the folder bundle org.apache.ant (lib/ant.jar, lib/ant-launcher.jar), where Eclipse keeps Ant. jre-library/
 * gets the Java SE 8 API as class files, from the .sig files of the running JDK's lib/ct.sym: the system library
 * JDT 3.3 reads for the running Java (com.m7.nitrox.runtime.ide.ApiLibraryVMType).
 * It checks that every bundle's non-optional Require-Bundle and Fragment-Host is among the bundles, then writes
 * configuration/config.ini (the start) and configuration-tests/config.ini (the same plus the test bundle); both
 * name the preference defaults (eclipse.pluginCustomization) of the plugin_customization.ini that it copies out
 * of the workbench-app jar as a file (a jar: URL of the entry was not read).
 */

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.zip.*;

/**
 * Everything here is static: main makes one pass over the inputs, and each helper below lays out
 * or writes one part of the install folder under out.
 */
public class Assemble {

    /** Bundle started by the framework at the given start level; the rest start lazily. */
    static final Map<String, String> START = new LinkedHashMap<>();
    static {
        // The value is appended to the bundle's entry in osgi.bundles. "@2:start" installs the
        // bundle at start level 2, below the default level 4 that writeConfig sets, and starts it.
        // A bundle that is not in this map gets no suffix, so the framework does not start it.
        START.put("org.eclipse.equinox.common", "@2:start");
        // "@start" starts the bundle at the default start level.
        START.put("org.eclipse.core.runtime", "@start");
    }

    /**
     * This bundle is the only one unpacked as a folder; every other bundle is copied as a jar.
     */
    static final String PLUGIN = "com.m7.nitrox.debugger";
    /**
     * writeConfig names TESTS + ".application" as the application of
     * configuration-tests/config.ini.
     */
    static final String TESTS = "com.m7.nitrox.runtime.tests";

    /** The preference defaults of the runtime, from the workbench-app jar to the install folder. */
    static final String CUSTOMIZATION = "plugin_customization.ini";

    /** A bundle in plugins/: its file name, symbolic name and manifest. */
    static class Bundle {
        /**
         * file is the name under plugins/: it ends in ".jar" for jar bundles and has no suffix for
         * folder bundles. bsn has directives such as ";singleton:=true" stripped.
         */
        String file, bsn;
        /**
         * These are the main attributes, which checkClosure reads for Require-Bundle and
         * Fragment-Host.
         */
        Attributes mf;
    }

    public static void main(String[] args) throws Exception {
        Path deps = Paths.get(args[0]), appJar = Paths.get(args[1]), testClasses = Paths.get(args[2]),
            testBundle = Paths.get(args[3]), out = Paths.get(args[4]);
        Path plugins = out.resolve("plugins");
        // The out folder is emptied first. Files.copy below runs without REPLACE_EXISTING, so a
        // file left from an earlier run would make it throw.
        deleteTree(out);
        Files.createDirectories(plugins);

        List<Bundle> bundles = new ArrayList<>();
        List<Path> testLibs = new ArrayList<>();
        List<Path> antJars = new ArrayList<>();
        List<Path> jars = new ArrayList<>();
        // Only jars directly in the deps folder are taken, not jars in its subfolders.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(deps, "*.jar")) {
            for (Path p : ds) jars.add(p);
        }
        jars.add(appJar);
        // Sorting by path gives plugins/ and osgi.bundles the same order on every run. It also
        // puts org.apache.ant.ant-V.jar before org.apache.ant.ant-launcher-V.jar, because a digit
        // sorts before 'l'.
        Collections.sort(jars);
        for (Path jar : jars) {
            String name = jar.getFileName().toString();
            Attributes mf = manifest(jar);
            // A jar with no manifest, or with no Bundle-SymbolicName in it, is not an OSGi bundle
            // and goes through the name checks below.
            String bsn = mf == null ? null : mf.getValue("Bundle-SymbolicName");
            if (bsn == null) {
                // icu4j and xercesImpl are matched by the version in their file name, and wrap is
                // given that same version.
                if (name.contains("icu4j-3.6.1")) {
                    bundles.add(wrap(jar, plugins, "com.ibm.icu", "3.6.1"));
                } else if (name.contains("xercesImpl-2.8.1")) {
                    bundles.add(wrap(jar, plugins, "org.apache.xerces", "2.8.1"));
                } else if (name.contains("junit-") || name.contains("hamcrest-core-")) {
                    testLibs.add(jar);
                } else if (name.startsWith("org.apache.ant.ant-")) {
                    antJars.add(jar);
                } else {
                    // An unknown plain jar is only reported and skipped; it does not fail the
                    // build.
                    System.out.println("[assemble] not a bundle, left out: " + name);
                }
                continue;
            }
            Bundle b = new Bundle();
            // The header's first clause, without directives: "org.eclipse.core.runtime;
            // singleton:=true" gives "org.eclipse.core.runtime".
            b.bsn = bsn.split(";")[0].trim();
            b.mf = mf;
            // Every OSGi jar here must carry Bundle-Version, because the file name is bsn_version.
            b.file = b.bsn + "_" + mf.getValue("Bundle-Version").trim();
            if (b.bsn.equals(PLUGIN)) {
                // The plug-in becomes plugins/<bsn>_<version>/, a folder with no .jar suffix.
                unzip(jar, plugins.resolve(b.file));
            } else {
                b.file += ".jar";
                Files.copy(jar, plugins.resolve(b.file));
            }
            bundles.add(b);
        }
        // The Ant folder bundle is made only when at least one Ant jar was found, because
        // antBundle reads its version from the first jar.
        if (!antJars.isEmpty()) bundles.add(antBundle(antJars, plugins));
        try (ZipFile z = new ZipFile(appJar.toFile())) {
            // The customization file must be an entry at the root of the workbench-app jar. It is
            // copied to out/, where writeConfig points eclipse.pluginCustomization.
            Files.copy(z.getInputStream(z.getEntry(CUSTOMIZATION)), out.resolve(CUSTOMIZATION));
        }
        // On a Java with no ct.sym, apiJar writes nothing and the build goes on.
        apiJar("8", out.resolve("jre-library/java-se-api.jar"));

        // the in-platform test bundle, as a folder
        Bundle tests = new Bundle();
        // The test bundle's own manifest gives its bsn and version, just as a jar bundle's does.
        tests.mf = new Manifest(Files.newInputStream(testBundle.resolve("META-INF/MANIFEST.MF"))).getMainAttributes();
        tests.bsn = tests.mf.getValue("Bundle-SymbolicName").split(";")[0].trim();
        tests.file = tests.bsn + "_" + tests.mf.getValue("Bundle-Version").trim();
        Path tdir = plugins.resolve(tests.file);
        // The test classes are copied first. testBundle is copied over them, so its MANIFEST.MF
        // and plugin.xml win over any files of the same name.
        copyTree(testClasses, tdir);
        copyTree(testBundle, tdir);
        // lib/ is made even when no junit or hamcrest jar was found.
        Files.createDirectories(tdir.resolve("lib"));
        for (Path lib : testLibs) {
            String n = lib.getFileName().toString();
            // The names are fixed, so they don't depend on the versions in the Maven file names:
            // junit-* becomes lib/junit.jar and hamcrest-core-* becomes lib/hamcrest-core.jar. Two
            // jars that map to the same name make the second Files.copy throw.
            Files.copy(lib, tdir.resolve("lib/" + (n.contains("junit-") ? "junit.jar" : "hamcrest-core.jar")));
        }

        // The test bundle stays out of bundles, so configuration/config.ini does not list it. It
        // is still checked here, so its own requirements count.
        List<Bundle> all = new ArrayList<>(bundles);
        all.add(tests);
        // Every unmet requirement is printed before the exit with code 1, so one run shows all of
        // them.
        int missing = checkClosure(all);
        if (missing > 0) {
            System.err.println("[assemble] " + missing + " required bundle(s) missing");
            System.exit(1);
        }

        String osgi = null;
        // This is the framework's file name, which writeConfig leaves out of osgi.bundles.
        for (Bundle b : bundles) if (b.bsn.equals("org.eclipse.osgi")) osgi = b.file;
        // The normal start: every bundle but the test bundle, running the IDE application.
        writeConfig(out.resolve("configuration/config.ini"), bundles, null, "com.m7.nitrox.runtime.ide.application");
        // The same list with the test bundle appended last, running the test application.
        writeConfig(out.resolve("configuration-tests/config.ini"), bundles, tests, TESTS + ".application");
        // out/osgi.jar.name records the framework jar, the one that Start.java must be given on
        // its class path.
        Files.write(out.resolve("osgi.jar.name"), osgi.getBytes("UTF-8"));
        System.out.println("[assemble] " + bundles.size() + " bundles in " + plugins + " (framework " + osgi + ")");
    }

    /** Writes a config.ini listing every bundle but the framework, with start levels. */
    static void writeConfig(Path ini, List<Bundle> bundles, Bundle extra, String app) throws IOException {
        List<String> entries = new ArrayList<>();
        for (Bundle b : bundles) {
            // The framework is left out: it is the jar that Start runs from, not a bundle to
            // install.
            if (b.bsn.equals("org.eclipse.osgi")) continue;
            String start = START.get(b.bsn);
            // Example: org.eclipse.equinox.common_V.jar@2:start; bundles not in START stay bare.
            entries.add(b.file + (start == null ? "" : start));
        }
        // The extra bundle is listed last, with no start suffix.
        if (extra != null) entries.add(extra.file);
        StringBuilder s = new StringBuilder("# written by runtime/src/assemble/Assemble.java\n");
        // The entries are joined with a backslash and a newline, so each bundle is a continuation
        // line of one properties value.
        s.append("osgi.bundles=").append(String.join(",\\\n  ", entries)).append('\n');
        s.append("osgi.bundles.defaultStartLevel=4\n");
        s.append("eclipse.application=").append(app).append('\n');
        s.append("osgi.configuration.cascaded=false\n");
        // ini's parent is configuration/ or configuration-tests/, and resolveSibling gives
        // out/plugin_customization.ini for both. Backslashes are doubled because the properties
        // format reads a single one as an escape.
        s.append("eclipse.pluginCustomization=").append(ini.getParent().resolveSibling(CUSTOMIZATION).toAbsolutePath().toString().replace("\\", "\\\\")).append('\n');
        Files.createDirectories(ini.getParent());
        // ISO-8859-1 is the encoding in which a properties file is read.
        Files.write(ini, s.toString().getBytes("ISO-8859-1"));
    }

    /** Prints each non-optional Require-Bundle / Fragment-Host that no bundle provides; returns their count. */
    static int checkClosure(List<Bundle> bundles) {
        Set<String> have = new HashSet<>();
        for (Bundle b : bundles) have.add(b.bsn);
        // "system.bundle" is the OSGi alias of the framework, so a requirement on it always counts
        // as met.
        have.add("system.bundle");
        int missing = 0;
        for (Bundle b : bundles) {
            List<String> reqs = new ArrayList<>(clauses(b.mf.getValue("Require-Bundle")));
            String host = b.mf.getValue("Fragment-Host");
            // Fragment-Host has a single clause, so it is added whole rather than split.
            if (host != null) reqs.add(host);
            for (String r : reqs) {
                // Only the name is compared; a bundle-version range is not checked. Optional is
                // found by a substring anywhere in the clause.
                String n = r.split(";")[0].trim();
                if (!have.contains(n) && !r.contains("resolution:=optional")) {
                    System.err.println("[assemble] " + b.bsn + " requires " + n + ": not in the runtime");
                    missing++;
                }
            }
        }
        return missing;
    }

    /** Splits a manifest header into clauses at the commas outside quotes. */
    static List<String> clauses(String header) {
        List<String> out = new ArrayList<>();
        // A missing header gives an empty list, so the bundle has no requirements.
        if (header == null) return out;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : header.toCharArray()) {
            // A quote toggles the state, so a comma inside a version range stays in its clause.
            // For example, a;bundle-version="[1.0,2.0)",b splits into a;bundle-version="[1.0,2.0)"
            // and b.
            if (c == '"') quoted = !quoted;
            if (c == ',' && !quoted) { out.add(cur.toString().trim()); cur.setLength(0); }
            else cur.append(c);
        }
        // The last clause has no comma after it, so it is added here; a blank tail is dropped.
        if (cur.toString().trim().length() > 0) out.add(cur.toString().trim());
        return out;
    }

    /** Copies a plain jar as a bundle that exports each of its packages. */
    static Bundle wrap(Path jar, Path plugins, String bsn, String version) throws IOException {
        Set<String> pkgs = new TreeSet<>();
        try (ZipFile z = new ZipFile(jar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
                String n = e.nextElement().getName();
                // A class's folder becomes a package: com/ibm/icu/text/X.class gives
                // com.ibm.icu.text. indexOf > 0 skips classes at the root. The TreeSet keeps each
                // package once, in sorted order.
                if (n.endsWith(".class") && n.indexOf('/') > 0) pkgs.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.'));
            }
            Manifest m = new Manifest();
            Attributes a = m.getMainAttributes();
            a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            a.putValue("Bundle-ManifestVersion", "2");
            a.putValue("Bundle-SymbolicName", bsn);
            a.putValue("Bundle-Version", version);
            a.putValue("Bundle-Name", bsn + " (" + jar.getFileName() + " from Maven Central)");
            List<String> ex = new ArrayList<>();
            // Each package is exported with the bundle's version, for example
            // com.ibm.icu.text;version="3.6.1".
            for (String p : pkgs) ex.add(p + ";version=\"" + version + "\"");
            a.putValue("Export-Package", String.join(",", ex));
            Bundle b = new Bundle();
            b.bsn = bsn;
            // The generated attributes are kept so that checkClosure sees the new headers.
            b.mf = a;
            b.file = bsn + "_" + version + ".jar";
            // Given the manifest, JarOutputStream writes it as the first entry.
            try (JarOutputStream jo = new JarOutputStream(Files.newOutputStream(plugins.resolve(b.file)), m)) {
                byte[] buf = new byte[65536];
                for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
                    ZipEntry ze = e.nextElement();
                    // The source's own manifest is dropped so only the generated one is written.
                    // Directory entries are dropped because file paths alone are enough.
                    if (ze.getName().equalsIgnoreCase("META-INF/MANIFEST.MF") || ze.isDirectory()) continue;
                    // A fresh entry carrying only the name means the sizes are computed anew when
                    // it is deflated, rather than taken from the source.
                    jo.putNextEntry(new ZipEntry(ze.getName()));
                    try (InputStream in = z.getInputStream(ze)) {
                        for (int r; (r = in.read(buf)) > 0;) jo.write(buf, 0, r);
                    }
                    jo.closeEntry();
                }
            }
            return b;
        }
    }

    /** Lays out Ant's jars (org.apache.ant.ant[-launcher]-VERSION.jar) as the folder bundle org.apache.ant. */
    static Bundle antBundle(List<Path> jars, Path plugins) throws IOException {
        // Both Ant jars are taken to share one version, which is read from the first jar after
        // sorting.
        String n = jars.get(0).getFileName().toString();
        Bundle b = new Bundle();
        b.bsn = "org.apache.ant";
        // org.apache.ant.ant-launcher-V.jar gives V: the text after the last '-', without ".jar".
        String version = n.substring(n.lastIndexOf('-') + 1, n.length() - ".jar".length());
        b.file = b.bsn + "_" + version;
        Path lib = Files.createDirectories(plugins.resolve(b.file + "/lib"));
        List<String> classPath = new ArrayList<>();
        for (Path jar : jars) {
            n = jar.getFileName().toString();
            // The group prefix and the version are dropped: org.apache.ant.ant-launcher-V.jar
            // becomes ant-launcher.jar.
            String jarName = n.substring("org.apache.ant.".length(), n.lastIndexOf('-')) + ".jar";
            Files.copy(jar, lib.resolve(jarName));
            classPath.add("lib/" + jarName);
        }
        Manifest m = new Manifest();
        // b.mf is m's main attributes, so the headers set below go out with m.write.
        b.mf = m.getMainAttributes();
        b.mf.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        b.mf.putValue("Bundle-ManifestVersion", "2");
        b.mf.putValue("Bundle-SymbolicName", b.bsn);
        b.mf.putValue("Bundle-Version", version);
        b.mf.putValue("Bundle-Name", "Apache Ant (org.apache.ant:ant and ant-launcher from Maven Central)");
        // Bundle-ClassPath makes the folder bundle load its classes from the jars copied into
        // lib/.
        b.mf.putValue("Bundle-ClassPath", String.join(",", classPath));
        Files.createDirectories(plugins.resolve(b.file + "/META-INF"));
        try (OutputStream o = Files.newOutputStream(plugins.resolve(b.file + "/META-INF/MANIFEST.MF"))) {
            m.write(o);
        }
        return b;
    }

    /**
     * Writes the Java SE API of one release (7 or 8) as class files: the .sig files of the JDK's lib/ct.sym,
     * stored as RELEASES/MODULE/PACKAGE/CLASS.sig, RELEASES naming each release that has the file (7, 8, 9, A
     * for 10, ...). Nothing is written when the running Java has no ct.sym (a JRE).
     */
    static void apiJar(String release, Path jar) throws IOException {
        // ct.sym is looked up in the home of the Java that runs this build.
        Path ctSym = Paths.get(System.getProperty("java.home"), "lib", "ct.sym");
        if (!Files.isRegularFile(ctSym)) {
            System.out.println("[assemble] no " + ctSym + ": the runtime has no JRE library for JDT");
            return;
        }
        Files.createDirectories(jar.getParent());
        int classes = 0;
        try (ZipFile z = new ZipFile(ctSym.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
                ZipEntry ze = e.nextElement();
                // The limit of 3 keeps PACKAGE/CLASS.sig whole in path[2], after RELEASES and
                // MODULE.
                String[] path = ze.getName().split("/", 3);
                // An entry is kept when its RELEASES field holds the release's character.
                if (path.length < 3 || !path[0].contains(release) || !path[2].endsWith(".sig")) continue;
                // RELEASES and MODULE are dropped and .sig becomes .class:
                // <releases>/java.base/java/lang/Object.sig is written as java/lang/Object.class.
                out.putNextEntry(new ZipEntry(path[2].substring(0, path[2].length() - ".sig".length()) + ".class"));
                // The signature bytes are copied unchanged (transferTo needs Java 9 or later).
                try (InputStream in = z.getInputStream(ze)) { in.transferTo(out); }
                out.closeEntry();
                classes++;
            }
        }
        System.out.println("[assemble] " + jar + ": the Java SE " + release + " API, " + classes + " classes");
    }

    /**
     * Returns null when the jar has no manifest; main then treats the jar as plain.
     */
    static Attributes manifest(Path jar) throws IOException {
        try (JarFile j = new JarFile(jar.toFile())) {
            Manifest m = j.getManifest();
            return m == null ? null : m.getMainAttributes();
        }
    }

    static void unzip(Path jar, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(jar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
                ZipEntry ze = e.nextElement();
                // Entry names resolve under dir, with "." and ".." parts folded by normalize.
                Path t = dir.resolve(ze.getName()).normalize();
                if (ze.isDirectory()) { Files.createDirectories(t); continue; }
                // Parents are made for each file, because a jar may list a file without its
                // directory entries.
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(ze)) { Files.copy(in, t); }
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder copies nothing, so an absent test classes folder is allowed.
        if (!Files.isDirectory(from)) return;
        try (java.util.stream.Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // The relative path goes through toString so it can resolve against a folder on
                // another file system.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
            List<Path> l = new ArrayList<>();
            s.forEach(l::add);
            // walk lists a folder before its contents. Reversing the list deletes the contents
            // first, because Files.delete fails on a folder that is not empty.
            Collections.reverse(l);
            for (Path p : l) Files.delete(p);
        }
    }
}
