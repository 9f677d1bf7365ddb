/*
 * Reads plugin.xml and META-INF/MANIFEST.MF relative to the folder where the class loader finds
 * plugin.xml, and checks them against the classes that load from the test class path. Files are
 * resolved against mRoot by both exists and parse, so only the folder or jar holding that
 * plugin.xml is searched, not the whole class path. The first test checks class and file
 * attributes of every element; the second checks the manifest's id, activator and class path
 * entries.
 */
package com.m7.wide.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks the plug-in's declarations against what the jar carries: every class plugin.xml names
 * exists (in the plug-in or the bundles it requires, all on the test class path), every file it
 * names is packed, and the manifest names the plug-in id and activator the code uses.
 */
public class PluginDeclarationsTest
{
    /** Attributes whose value is a class name. */
    private static final String[] CLASS_ATTRIBUTES = { "class", "delegate", "delegateClass", "behaviourClass" };

    /** Attributes whose value is a file in the plug-in. */
    private static final String[] FILE_ATTRIBUTES = { "icon", "definitionfile" };

    /**
     * Loads the declared classes and locates plugin.xml; getResource returns the first plugin.xml
     * on the class path.
     */
    private final ClassLoader mLoader = PluginDeclarationsTest.class.getClassLoader();

    /** The plug-in's root (where plugin.xml is), so files are looked up in the plug-in only. */
    private final URL mRoot = mLoader.getResource("plugin.xml");

    /**
     * Every class named by plugin.xml loads, and every file it names is in the plug-in.
     */
    @Test
    public void everyDeclaredClassAndFileExists() throws Exception
    {
        // getElementsByTagName("*") returns every element in document order, so attributes at any
        // depth are checked.
        Document doc = parse("plugin.xml");
        NodeList elements = doc.getElementsByTagName("*");
        List missing = new ArrayList();
        int classes = 0;
        for (int i = 0; i < elements.getLength(); i++)
        {
            Element element = (Element) elements.item(i);
            for (int j = 0; j < CLASS_ATTRIBUTES.length; j++)
            {
                String name = element.getAttribute(CLASS_ATTRIBUTES[j]);
                // A DOM getAttribute returns an empty string for an absent attribute, so an empty
                // value means the element lacks it.
                if (name.length() == 0)
                    continue;
                // Counted so that a plugin.xml with no class attribute at all fails instead of
                // passing with nothing checked.
                classes++;
                try
                {
                    // With initialize false, the class loads without running its static
                    // initializers. Any Throwable, such as a NoClassDefFoundError from a missing
                    // dependency, is recorded rather than ending the loop, so one run lists every
                    // missing class.
                    Class.forName(name, false, mLoader);
                }
                catch (Throwable e)
                {
                    missing.add(name + " (" + e + ")");
                }
            }
            for (int j = 0; j < FILE_ATTRIBUTES.length; j++)
            {
                String path = element.getAttribute(FILE_ATTRIBUTES[j]);
                if (path.length() > 0 && !exists(path))
                    missing.add(path);
            }
        }
        assertTrue("no class declared", classes > 0);
        assertEquals("declared but missing: " + missing, 0, missing.size());
    }

    /**
     * The manifest names the id the code looks itself up by, an activator that loads, and only
     * class path jars the plug-in carries.
     */
    @Test
    public void manifestMatchesThePlugin() throws Exception
    {
        InputStream in = new URL(mRoot, "META-INF/MANIFEST.MF").openStream();
        Manifest manifest;
        try
        {
            manifest = new Manifest(in);
        }
        finally
        {
            in.close();
        }
        String symbolicName = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
        // Bundle-SymbolicName may carry directives after a semicolon, as in "id; singleton:=true";
        // only the trimmed part before the first semicolon is compared.
        assertEquals(DebuggerPlugin.DEBUGGER_PLUGIN_ID, symbolicName.split(";")[0].trim());
        Class activator = Class.forName(manifest.getMainAttributes().getValue("Bundle-Activator"), false, mLoader);
        assertEquals(DebuggerPlugin.class, activator);
        // Entries are comma-separated and trimmed. "." stands for the bundle root itself, so only
        // the other entries must exist as packed files.
        String[] classPath = manifest.getMainAttributes().getValue("Bundle-ClassPath").split(",");
        for (int i = 0; i < classPath.length; i++)
        {
            String entry = classPath[i].trim();
            if (!entry.equals("."))
                assertTrue("Bundle-ClassPath entry not packed: " + entry, exists(entry));
        }
    }

    private boolean exists(String path)
    {
        try
        {
            // A leading slash is dropped, so "/icons/x.gif" becomes "icons/x.gif" and resolves
            // beside plugin.xml, not at the root of the URL. Opening the stream and closing it at
            // once is the existence check; any IOException counts as absent.
            new URL(mRoot, path.replaceFirst("^/", "")).openStream().close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private Document parse(String resource) throws Exception
    {
        // The stream is closed in finally, even when parsing throws.
        InputStream in = new URL(mRoot, resource).openStream();
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        finally
        {
            in.close();
        }
    }
}
