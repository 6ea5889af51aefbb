package in.torvenor.licenser.utils.date;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one SimpleDateFormat per pattern per thread, because a single instance is not safe for
 * concurrent parse or format.
 */
public class SimpleDateFormatFactory {
    /** Maps the dateFormat pattern to thread local SimpleDateFormat objects **/
    private ConcurrentMap<String, ThreadLocal<SimpleDateFormat>> dateFormatters = Maps.newConcurrentMap();

    /**
     * Returns a SimpleDateFormat object with <b>pattern</b> for the current calling
     * thread. Instances are cached per pattern in thread-local storage, so each
     * thread reuses its own SimpleDateFormat for the same pattern.
     *
     * @param pattern
     *            the date format pattern
     * @return the SimpleDateFormat for this pattern and thread
     */
    public SimpleDateFormat get(String pattern) {

        ThreadLocal<SimpleDateFormat> threadLocal = dateFormatters.get(pattern);
        if (null == threadLocal) {
            threadLocal = new ThreadLocal<>();
            dateFormatters.put(pattern, threadLocal);
        }

        // Each thread holds its own value in the ThreadLocal, so threads never
        // share a SimpleDateFormat instance.

        SimpleDateFormat simpleDateFormat = threadLocal.get();
        // Later callers on this thread reuse the instance, so changing its time zone or leniency
        // affects them too.
        if (null == simpleDateFormat) {
            simpleDateFormat = new SimpleDateFormat(pattern);
            threadLocal.set(simpleDateFormat);
        }

        return simpleDateFormat;
    }
}
