/*
 * Stand-in for the platform's OrgUnitServiceHelper: the root organisation is the stored
 * organisation (bos_org) without a parent.
 */
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        List<Object> ids = Store.ids("bos_org", new QFilter[]{new QFilter("parent", "is null", null)}, null, 1);
        return ids.isEmpty() ? 0L : ((Number) ids.get(0)).longValue();
    }
}
