/*
 * Stand-in for the platform's kd.bos.orm.util.CollectionUtils.
 */
package kd.bos.orm.util;

import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
