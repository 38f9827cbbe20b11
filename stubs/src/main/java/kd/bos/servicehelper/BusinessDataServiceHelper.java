/*
 * Stand-in for the platform's BusinessDataServiceHelper: whole records from the stand-in's store,
 * of which any row matches the filters, with references as records of the referenced entity and
 * entries as collections. The select list is not needed, since records always come whole.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

/**
 * Each lookup gets the matching ids from Store.ids and whole records from Store.load; the cache
 * variants read the store just as the plain loads do, selectProperties is ignored, a null key
 * gives null, and a filtered loadSingle takes the first matching id.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return loadByIds(entityName, Store.ids(entityName, filters, orderBy, -1)).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        return loadByIds(entityName, Collections.singletonList(pk)).values().stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<Object> ids = Store.ids(entityName, filters, null, 1);
        return ids.isEmpty() ? null : loadSingle(ids.get(0), entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadByIds(entityName, Arrays.asList(pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadByIds(entityName, Store.ids(entityName, filters, null, -1));
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entity(entityName));
    }

    private static Map<Object, DynamicObject> loadByIds(String entityName, Collection<?> ids) {
        return Store.load(Meta.entity(entityName), ids);
    }
}
