/*
 * Stand-in for the platform's QueryServiceHelper: flat rows from the stand-in's store, one per
 * deepest entry row that the select or the filter names. A reference selected plainly gives its
 * id, a dotted path through it the referenced field; "a.b x" and "a.b as x" are aliases.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Rows come from Store.query; query gives its row type one value property per key of the first row
 * only, so with no rows the type has none; queryOne and exists ask for one row, and closing a
 * queryDataSet result empties its rows.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Map<String, Object>> rows = Store.query(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        if (!rows.isEmpty()) {
            for (String key : rows.get(0).keySet()) {
                type.addProperty(new DynamicProperty(key, DynamicProperty.Kind.VALUE, null, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.ids(entityName, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return Store.ids(entityName, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : Store.query(entityName, selectFields, filters, orderBys, -1)) {
            rows.add(row::get);
        }
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            @Override
            public void close() {
                rows.clear();
            }
        };
    }
}
