/*
 * Stand-in for the platform's PermissionServiceHelper: user-group membership changes and
 * permission checks on the records of the stand-in's store (perm_usrgrpuser, perm_userperm).
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    /** true when a stored grant (perm_userperm) gives the user that permission item */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_userperm", new QFilter[]{new QFilter("user", "=", userId)
                .and("app", "=", appId).and("entity", "=", entityNum).and("permitem", "=", permItemId)});
    }

    /** the stand-in keeps no cache */
    public static void clearAllCache() {
    }

    /** each request adds (INCREMENT) or removes (CANCEL) the given users of each group; not ok for an unknown group */
    public static PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqs, PermLogReq logReq) {
        for (UserGroupAssignUserReq req : reqs) {
            for (Long groupId : req.getGroupUsers().keySet()) {
                if (!QueryServiceHelper.exists("bos_usrgrp", new QFilter[]{new QFilter("id", "=", groupId)})) {
                    return new PermResult(false, "user group " + groupId + " does not exist");
                }
            }
        }
        for (UserGroupAssignUserReq req : reqs) {
            for (Map.Entry<Long, Set<Long>> e : req.getGroupUsers().entrySet()) {
                for (Long userId : e.getValue()) {
                    QFilter same = new QFilter("usrgrp", "=", e.getKey()).and("user", "=", userId);
                    if (req.getMode() == AssignModEnum.ASSIGNMODE_CANCEL) {
                        DeleteServiceHelper.delete("perm_usrgrpuser", new QFilter[]{same});
                    } else if (!QueryServiceHelper.exists("perm_usrgrpuser", new QFilter[]{same})) {
                        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpuser");
                        row.set("usrgrp", e.getKey());
                        row.set("user", userId);
                        SaveServiceHelper.save(new DynamicObject[]{row});
                    }
                }
            }
        }
        return PermResult.ok();
    }
}
