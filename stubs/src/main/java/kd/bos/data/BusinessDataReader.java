/*
 * Stand-in for the platform's BusinessDataReader: fills references still held as ids with the
 * records they point at.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object obj : dataEntities) {
            Store.loadReferences((DynamicObject) obj);
        }
    }
}
