/*
 * Stand-in for the platform's ORM: id generation for an entity path.
 */
package kd.bos.orm;

import kd.bos.id.ID;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityPath, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
