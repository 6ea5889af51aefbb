package com.torvenor.offlinesign.utils;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 * SimpleDateFormat is not thread-safe. Creating a ThreadLocal class, which
 * will have a SimpleDateFormat object for each thread requesting it.
 *
 */
public class SimpleDateFormatFactory {
    private ConcurrentMap<String, ThreadLocal<SimpleDateFormat>> dateFormatters = new ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>>();

    /**
     * Each thread gets its own formatter per pattern, so a returned formatter must not be handed
     * to another thread. The map keeps one entry per distinct pattern and never shrinks.
     */
    public SimpleDateFormat get(String pattern) {
        ThreadLocal<SimpleDateFormat> threadLocal = dateFormatters.get(pattern);
        if (null == threadLocal) {
            threadLocal = new ThreadLocal<SimpleDateFormat>();
            dateFormatters.put(pattern, threadLocal);
        }
        SimpleDateFormat dateFormat = threadLocal.get();
        if (null == dateFormat) {
            dateFormat = new SimpleDateFormat(pattern);
            threadLocal.set(dateFormat);
        }
        return dateFormat;
    }
}
