/*
 * Checks how WebAppFolderMapper, built from an application name and MappingInfo pairs of URI
 * prefix and folder, turns web URIs into file URLs and back. When several mappings match,
 * resolveUri picks the longest mapping whose folder holds the file, and falls back to the longest
 * mapping when no folder holds it. Relative include URIs resolve against the including page's
 * folder, and makeAbsoluteUri returns null for a file under no mapping. Each test builds its
 * folders on disk first, since existing files steer the choice.
 */
package com.m7.wide.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules by which a web application's URIs resolve to source files and back.
 */
public class WebAppFolderMapperTest {

    /**
     * JUnit gives each test a fresh temporary root and deletes it afterwards, so both tests can
     * create their own WebContent folder.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void uriResolvesThroughTheLongestMappingHoldingTheFile() throws Exception {
        File webRoot = mTemp.newFolder("WebContent");
        File images = mTemp.newFolder("art");
        // logo.gif exists only under the web root and banner.gif only under art, so the two
        // lookups below differ just by where the file exists.
        new File(webRoot, "images").mkdirs();
        new File(webRoot, "images/logo.gif").createNewFile();
        new File(images, "banner.gif").createNewFile();
        WebAppFolderMapper mapper = new WebAppFolderMapper("shop", new WebAppFolderMapper.MappingInfo[] {
            new WebAppFolderMapper.MappingInfo("/", webRoot),
            new WebAppFolderMapper.MappingInfo("/images", images) });

        // No leading slash is needed: images/banner.gif matches the /images mapping, and art holds
        // banner.gif, so art/banner.gif wins over the shorter / mapping.
        assertEquals(new File(images, "banner.gif").getAbsolutePath(),
                     mapper.resolveUri("images/banner.gif").getPath());
        // not under the longer mapping: the web root holds it
        assertEquals(new File(webRoot, "images/logo.gif").getAbsolutePath(),
                     mapper.resolveUri("/images/logo.gif").getPath());
        // in no folder yet: the longest mapping gives the file to create
        assertEquals(new File(images, "new.gif").getAbsolutePath(),
                     mapper.resolveUri("/images/new.gif").getPath());
    }

    @Test
    public void includeUriResolvesAgainstThePageFolder() throws Exception {
        File webRoot = mTemp.newFolder("WebContent");
        WebAppFolderMapper mapper = new WebAppFolderMapper("shop", new WebAppFolderMapper.MappingInfo[] {
            new WebAppFolderMapper.MappingInfo("/", webRoot) });
        // Nothing was created under admin; the page URL still resolves into the web root, as a
        // missing file does under the single mapping.
        URL page = mapper.resolveUri("/admin/users/list.jsp");

        // From the page folder admin/users, ../header.jsp climbs one level, giving
        // admin/header.jsp under the web root.
        assertEquals(new File(webRoot, "admin/header.jsp").getAbsolutePath(),
                     mapper.resolveUri(page, "../header.jsp").getPath());
        // An absolute include URI ignores the page folder, and converting its file back yields the
        // same URI, so the two conversions are inverses here.
        assertEquals("/admin/header.jsp",
                     mapper.makeAbsoluteUri(mapper.resolveUri(page, "/admin/header.jsp")));
        // other.jsp lies in the temporary root but outside WebContent, so no mapping holds it and
        // no URI is returned.
        assertNull(mapper.makeAbsoluteUri(new File(mTemp.getRoot(), "other.jsp").toURI().toURL()));
    }
}
