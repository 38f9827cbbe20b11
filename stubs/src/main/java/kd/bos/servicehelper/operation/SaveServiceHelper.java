/*
 * Stand-in for the platform's SaveServiceHelper: inserts or updates records in the stand-in's
 * store, entries replaced, new ids given where the id is 0.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }
}
