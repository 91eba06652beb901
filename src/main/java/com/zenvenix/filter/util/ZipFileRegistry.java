/*
 * Keeps one shared, process-wide table of opened zip files so that each path is opened once and
 * the same ZipFile is returned on later requests.
 */
package com.zenvenix.filter.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipFile;

/** Registry of opened zip files, keyed by path
**/
public class ZipFileRegistry
{
    private static Hashtable zipFileMap = new Hashtable(11);

    public static ZipFile getZipFile(String id)
    {
        return (ZipFile)zipFileMap.get(id);
    }

    public static ZipFile openZipFile(File file)
        throws FileNotFoundException, IOException
    {
        ZipFile result = (ZipFile)zipFileMap.get(file.getPath());
        if (result == null) {
            result = new ZipFile(file);
            // Stored under the ZipFile's own name, which is the key getZipFile callers must use.
            zipFileMap.put(result.getName(), result);
        }
        return result;
    }

    public static Enumeration zipFiles()
    {
        return zipFileMap.elements();
    }
}
