/*
 * Stand-in for the platform's DeleteServiceHelper: deletes the matching records with their rows.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = Store.ids(entityName, filters, null, -1);
        Store.delete(Meta.entity(entityName), ids);
        return ids.size();
    }
}
