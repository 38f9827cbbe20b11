/*
 * Stand-in for the platform's ServiceFactory. It serves IOrgService, whose getAllOrg gives the
 * enabled organisations of a view from the stored organisation structure (bos_org_structure).
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        if (type == IOrgService.class) {
            return (IOrgService) viewNumber -> {
                List<Long> orgs = new ArrayList<>();
                for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[]{
                        new QFilter("view.number", "=", viewNumber).and("org.enable", "=", Boolean.TRUE)})) {
                    if (!orgs.contains(row.getLong("org"))) {
                        orgs.add(row.getLong("org"));
                    }
                }
                return orgs;
            };
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}
