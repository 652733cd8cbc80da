package com.ralnonor.xml.io;

import java.util.HashMap;

/**
 * The contents of entities that do not come from files (network, bundles) by absolute URL. They
 * do not change while the plugin runs, so each is fetched once instead of on every validation.
 */
public class DocumentCache
{
    private static DocumentCache cache;

    private HashMap contents = new HashMap();

    public static synchronized DocumentCache getCache()
    {
        if (cache == null)
            cache = new DocumentCache();
        return cache;
    }

    public synchronized char[] get(String url)
    {
        return (char[])contents.get(url);
    }

    /** Keeps every URL but a file: one. */
    public synchronized void put(String url, char[] chars)
    {
        if (!url.startsWith("file:"))
            contents.put(url, chars);
    }
}
