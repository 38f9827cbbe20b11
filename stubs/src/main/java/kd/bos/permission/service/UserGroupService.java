/*
 * Stand-in for the platform's UserGroupService: members, parents and inheritance of user groups,
 * kept as records in the stand-in's store (perm_usrgrpuser rows; bos_usrgrp parent and isinherit).
 */
package kd.bos.permission.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserGroupService {

    /** the group's members; with a filter, only those of its users */
    public static Set<Long> getUsersIdByUsrGrpId(Long groupId, Set<Long> filter) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_usrgrpuser", "user",
                new QFilter[]{new QFilter("usrgrp", "=", groupId)})) {
            long user = row.getLong("user");
            if (filter == null || filter.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }

    public static void userGroupsResetParentGroup(List<Long> groupIds, Long parentId) {
        DynamicObject[] groups = BusinessDataServiceHelper.load("bos_usrgrp", "parent", new QFilter[]{new QFilter("id", "in", groupIds)});
        for (DynamicObject group : groups) {
            group.set("parent", parentId);
        }
        SaveServiceHelper.save(groups);
    }

    /** CANCEL stops the group inheriting from its parent, INCREMENT starts it again; false for an unknown group */
    public static boolean userGroupInherit(Long groupId, List<Long> parentIds, AssignModEnum mode, StringBuilder msg) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "bos_usrgrp");
        if (group == null) {
            msg.append("user group ").append(groupId).append(" does not exist");
            return false;
        }
        group.set("isinherit", mode == AssignModEnum.ASSIGNMODE_CANCEL ? "0" : "1");
        SaveServiceHelper.save(new DynamicObject[]{group});
        return true;
    }
}
