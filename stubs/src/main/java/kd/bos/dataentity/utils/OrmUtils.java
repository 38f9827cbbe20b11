/*
 * Stand-in for the platform's OrmUtils: a deep copy of a record, its entries and multi-references
 * copied row by row; referenced records are shared, as they are read-only here.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (DynamicProperty p : source.getDynamicObjectType().getProperties()) {
            Object v = source.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(p.getName()))) {
                copy.set(p.getName(), v);
            }
        }
        return copy;
    }
}
