package com.ralnonor.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URL and path helpers.
 */
public class Misc
{
    /**
     * Resolves a relative location against base, for example "a.xsd" against file:/d/doc.xml gives
     * file:/d/a.xsd. An absolute location and a null base give rel back.
     */
    public static String getAbsUrl(String base, String rel)
    {
        if (base == null || rel == null || isAbsolute(rel))
            return rel;
        try {
            return new URL(new URL(base), rel).toExternalForm();
        }
        catch (IOException e) {
            return rel;
        }
    }

    /** True when the location carries a URL scheme (a drive letter is no scheme). */
    public static boolean isAbsolute(String url)
    {
        int colon = url.indexOf(':');
        if (colon < 2)
            return false;
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.'))
                return false;
        }
        return Character.isLetter(url.charAt(0));
    }

    /** An absolute file system path as a file: URL. */
    public static String absPathToUrl(String osPath)
    {
        return new File(osPath).toURI().toString();
    }

    /** The inverse of absPathToUrl: a file: URL as a file system path, %xx decoded. */
    public static String fileUrlToPath(String fileUrl)
    {
        try {
            return new File(new URI(fileUrl)).getPath();
        }
        catch (URISyntaxException | IllegalArgumentException e) {
            String path = fileUrl.startsWith("file:") ? fileUrl.substring(5) : fileUrl;
            while (path.startsWith("//"))
                path = path.substring(1);
            return new File(path).getPath();
        }
    }

    /** The last path segment of a URL. */
    public static String getName(String url)
    {
        int i = url.lastIndexOf('/');
        return i < 0 ? url : url.substring(i + 1);
    }

    /** Reads the whole reader. */
    public static String read(Reader r) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        char[] chars = new char[8192];
        int n;
        while ((n = r.read(chars)) >= 0)
            buf.append(chars, 0, n);
        return buf.toString();
    }
}
