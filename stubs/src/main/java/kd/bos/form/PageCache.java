/*
 * Stand-in for the platform's page cache of a form: text values by key.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {
    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
