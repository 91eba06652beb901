/*
 * Compares and canonicalizes file paths, deciding case sensitivity and drive-letter handling from
 * the absolute path of the current directory, which is computed once and cached. canonicalize asks
 * the JDK first and, only if that throws, builds the result by hand from getAbsolutePath,
 * splitting on the separator and removing "." and ".." steps. canonicalNamesEqual applies the same
 * drive-letter test to choose between case-insensitive and exact comparison.
 */
package com.zenvenix.filter.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/** convenience routines to process Files
**/
public class FilePath 
{
    private static String cwdAbsolute;

    /** compare two canonical names
    **/
    public static boolean canonicalNamesEqual(String id1, String id2)
    {
        String cwd = getCwdAbsolute();
        // A working directory such as "C:\work" (second char ':' and first not a separator) marks
        // a drive-letter file system, where names that differ only by case are treated as equal.
        if ((cwd.length() > 2) && 
            cwd.charAt(0)!=File.separatorChar &&
            cwd.charAt(1)==':') {
            return id1.equalsIgnoreCase(id2);
        }
        return id1.equals(id2);
    }

    /** @return the canonicalized representation of the pathname
    **/
    public static String canonicalize(File file)
    {
        try {
            // Use any JDK support possible.
            return file.getCanonicalPath();
        }
        catch (IOException ioe) {
        }

        // The JDK could not compute the canonical path, so
        // this file's canonical path needs to be explicitly computed.
        String path = getAbsolutePath(file);
        Vector pathElements = new Vector();

        // Passing true keeps each separator as its own token, so "/a/b" becomes "/", "a", "/", "b"
        // and the path can be rebuilt by plain concatenation.
        StringTokenizer st = new 
            StringTokenizer(path, File.separator, true);
        while (st.hasMoreElements()) {
            pathElements.addElement(st.nextToken());
        }

        boolean elementRemoved = true;
        while (elementRemoved) {
            elementRemoved = false;
            // After any removal the scan restarts from index 1, because indices shift; index 0 is
            // never examined.
            for(int i = 1; ((i < pathElements.size()) && !elementRemoved); i++) {
                String currentDir = (String)pathElements.elementAt(i);
                if (currentDir.equals(".")) {
                    pathElements.removeElementAt(i);
                    pathElements.removeElementAt(i - 1);
                    elementRemoved = true;
                } else if (currentDir.equals("..")) {
                    pathElements.removeElementAt(i);
                    pathElements.removeElementAt(i - 1);
                    if (i > 2) {
                        String parentDir = (String)pathElements.elementAt(i - 2);
                        if (!parentDir.equals(File.separator) &&
                            ((String)pathElements.elementAt(i - 3)).equals(File.separator)) {
                            // drop the parent directory and its separator
                            pathElements.removeElementAt(i - 2);
                            pathElements.removeElementAt(i - 3);
                        }
                    }
                    elementRemoved = true;
                }
            }
        }


        String cwd = getCwdAbsolute();
        // Adds the current drive prefix when the path starts with a single separator; a path
        // starting with a double separator gets none.
        if ((cwd.length() > 2) && 
            cwd.charAt(0)!=File.separatorChar &&
            cwd.charAt(1)==':' &&
            ((String)pathElements.elementAt(0)).equals(File.separator) &&
            ((pathElements.size()==1) || !((String)pathElements.elementAt(1)).equals(File.separator))){
            // Restore the drive letter to the path.
            pathElements.insertElementAt(cwd.substring(0,2),0);
        }

        if ((pathElements.size() > 0) &&
            ((String)pathElements.elementAt(pathElements.size() - 1)).equals(File.separator))
        {
                // directory should not end in a slash.
            pathElements.removeElementAt(pathElements.size() - 1);
        }

        StringBuffer result = new StringBuffer();
        for(int i = 0; i < pathElements.size(); i++) {
            result.append((String)pathElements.elementAt(i));
        }
        return result.toString();
    }

    /** @return the OS-dependent absolute pathname
    **/
    public static String getAbsolutePath(File f)
    {
        String path = f.getAbsolutePath();
        if (File.separatorChar=='/') {
            return path.replace('\\', '/');
        }
        return path.replace('/', '\\');
    }

    private static String getCwdAbsolute()
    {
        if (cwdAbsolute==null) {
            cwdAbsolute = getAbsolutePath(new File("."));
        }
        return cwdAbsolute;
    }
    
}
