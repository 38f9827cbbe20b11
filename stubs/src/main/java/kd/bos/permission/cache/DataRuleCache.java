/*
 * Stand-in for the platform's DataRuleCache: a role's data-rule permissions (app, entity,
 * permission item, data rule), kept as perm_roledatarule records in the stand-in's store.
 */
package kd.bos.permission.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each permission is matched on role, app, entity, permission item and data rule together; CANCEL
 * deletes the matching rows, and INCREMENT saves a row only when none matches, so a repeated
 * permission adds no duplicate.
 */
public class DataRuleCache {

    /** INCREMENT adds the permissions the role lacks, CANCEL removes them; not ok for an unknown role */
    public static PermResult roleAssignDataRule(String roleId, List<NewDrPerm> perms, AssignModEnum mode) {
        if (roleId == null || !QueryServiceHelper.exists("perm_role", new QFilter[]{new QFilter("id", "=", roleId)})) {
            return new PermResult(false, "role " + roleId + " does not exist");
        }
        for (NewDrPerm perm : perms) {
            QFilter same = new QFilter("role", "=", roleId).and("app", "=", perm.getAppId())
                    .and("entity", "=", perm.getEntityNum()).and("permitem", "=", perm.getPermItemId())
                    .and("datarule", "=", perm.getDataRuleId());
            if (mode == AssignModEnum.ASSIGNMODE_CANCEL) {
                DeleteServiceHelper.delete("perm_roledatarule", new QFilter[]{same});
            } else if (!QueryServiceHelper.exists("perm_roledatarule", new QFilter[]{same})) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_roledatarule");
                row.set("role", roleId);
                row.set("app", perm.getAppId());
                row.set("entity", perm.getEntityNum());
                row.set("permitem", perm.getPermItemId());
                row.set("datarule", perm.getDataRuleId());
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        return PermResult.ok();
    }
}
