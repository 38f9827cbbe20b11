/*
 * Stand-in for the platform's property collection of a type: the properties in declaration order,
 * looked up by name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicPropertyCollection implements Iterable<DynamicProperty> {
    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    public void add(DynamicProperty property) {
        byName.put(property.getName(), property);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public DynamicProperty get(String name) {
        return byName.get(name);
    }

    public int size() {
        return byName.size();
    }

    @Override
    public Iterator<DynamicProperty> iterator() {
        return byName.values().iterator();
    }
}
