/*
 * Stand-in for the planning module's GanttCacheUtils: a value that the gantt list cached for a
 * data model type, under "<type>.<key>" in the page cache.
 */
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.PageCache;

public class GanttCacheUtils {

    public static Object getCacheBigObjectWithDataModel(PageCache pageCache, String dataModelType, String key) {
        return pageCache.get(dataModelType + "." + key);
    }
}
