/*
 * Stand-in for the planning module's GanttDataUtils: the main data model type that the gantt list
 * put in its page cache (key "mainDataModelType").
 */
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.PageCache;

public class GanttDataUtils {

    public static String getMainDataModelType(PageCache pageCache) {
        return pageCache.get("mainDataModelType");
    }
}
