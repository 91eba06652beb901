/*
 * Writes a one-entry zip in a temporary folder. It checks that FilePath.canonicalize resolves the
 * ".." and "." steps to the same path that File.getCanonicalPath gives. It also checks that
 * ZipFileRegistry returns the same open ZipFile for a second open and for a lookup by path.
 */
package com.zenvenix.filter.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void canonicalizeAndOpenZip() throws Exception {
        File dir = tmp.newFolder("a");
        File zip = new File(dir, "t.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("x.txt"));
            out.write('x');
        }
        String canon = FilePath.canonicalize(new File(dir, "../a/./t.zip"));
        assertEquals(zip.getCanonicalPath(), canon);
        assertTrue(FilePath.canonicalNamesEqual(canon, zip.getCanonicalPath()));

        ZipFile z = ZipFileRegistry.openZipFile(zip);
        assertNotNull(z.getEntry("x.txt"));
        // A second open of the same file returns the ZipFile already open rather than a new one.
        assertSame(z, ZipFileRegistry.openZipFile(zip));
        assertSame(z, ZipFileRegistry.getZipFile(zip.getPath()));
    }
}
