/*
 * Reads the platform log after the other tests and fails when it holds error entries belonging to
 * the plug-in. The log is cut into entries at each "!ENTRY " line; collect judges each finished
 * entry and appends the ones that count to one error text, which must end empty. A missing log
 * file passes.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;

/**
 * After the other tests, the workspace log (.metadata/.log) holds no error of the plug-in: no ERROR
 * entry logged by its bundle, nor one that names its classes (a view or page that failed to load).
 */
public class WorkspaceLogTest {

    @Test
    public void workspaceLogHasNoErrorFromThePlugin() throws IOException {
        File log = Platform.getLogFileLocation().toFile();
        StringBuffer errors = new StringBuffer();
        if (log.isFile()) {
            BufferedReader in = new BufferedReader(new FileReader(log));
            StringBuffer entry = null;
            // Lines before the first header have no entry and are dropped; each new header flushes
            // the previous entry, and the call after the loop flushes the last one.
            for (String line; (line = in.readLine()) != null;) {
                if (line.startsWith("!ENTRY ")) {
                    collect(entry, errors);
                    entry = new StringBuffer();
                }
                if (entry != null) {
                    entry.append(line).append('\n');
                }
            }
            collect(entry, errors);
            in.close();
        }
        assertEquals("errors in " + log, "", errors.toString());
    }

    private static void collect(StringBuffer entry, StringBuffer errors) {
        if (entry == null) {
            return;
        }
        // The header "!ENTRY <bundle> <severity> ..." splits into at most four tokens, so head[1]
        // is the bundle and head[2] the severity, where 4 is IStatus.ERROR.
        String[] head = entry.toString().split("\\s+", 4);
        boolean error = head.length > 2 && head[2].equals("4");
        String text = entry.toString();
        // The report stops growing once it passes 20000 characters, and each entry is cut at 3000,
        // keeping the failure message bounded.
        if (error && (head[1].startsWith(PluginBundleTest.PLUGIN) || text.indexOf("com.m7.") >= 0)
            && errors.length() < 20000) {
            errors.append(text.length() > 3000 ? text.substring(0, 3000) + "...\n" : text);
        }
    }
}
