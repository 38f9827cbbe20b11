/*
 * Finds or creates the user groups used by project permission setup. All groups belong to one
 * standard, "Project_group" in "perm_usergroupstandard", found or created by
 * getDefaultUserTeamGroup. Per project, a top-level "user-" plus project number group is made, and
 * the admin group and one group per team row are placed under it. A separate "Project_group_01"
 * group sits under the standard with no parent. Every create path ends in createUserTeam, which
 * saves the group and then sets its parent through UserGroupService.
 */
package kd.pmc.pmpd.project.permission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectPermUserGroupHelper {

    /**
     * 默认用户组标准
     */
    private static final String DEFAULT_USERTEAMGROUP_NUMBER = "Project_group";
    /**
     * 默认用户组
     */
    private static final String DEFAULT_USERGROUP_NUMBER = "Project_group_01";


    /**
     * 获取默认用户组标准
     * 如果不存在则创建“项目制造权限用户组”
     */
    public static Long getDefaultUserTeamGroup() {
        QFilter qFilter = new QFilter("number", QCP.equals, DEFAULT_USERTEAMGROUP_NUMBER);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("perm_usergroupstandard", "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            // createDefaultUserTeamGroup always returns the saved object, so the new id is
            // returned straight after creation.
            DynamicObject defaultUserTeamGroup = createDefaultUserTeamGroup();
            if (defaultUserTeamGroup != null) {
                return defaultUserTeamGroup.getLong("id");
            }
        }

        return dynamicObject.getLong("id");
    }

    /**
     * 创建默认用户组标准“项目制造权限用户组”
     */
    private static DynamicObject createDefaultUserTeamGroup() {
        // A new long id also serves as masterid; the standard is saved enabled with status C.
        DynamicObject userGroupDyn = BusinessDataServiceHelper.newDynamicObject("perm_usergroupstandard");
        userGroupDyn.set("id", ID.genLongId());
        userGroupDyn.set("masterid", userGroupDyn.get("id"));
        long currUserId = RequestContext.get().getCurrUserId();
        userGroupDyn.set("creator", currUserId);
        userGroupDyn.set("modifier", currUserId);
        userGroupDyn.set("createtime", new Date());
        userGroupDyn.set("modifytime", new Date());
        userGroupDyn.set("status", "C");
        userGroupDyn.set("enable", "1");
        userGroupDyn.set("number", DEFAULT_USERTEAMGROUP_NUMBER);
        userGroupDyn.set("name", ResManager.loadKDString("项目制造权限用户组", "ProjectPermUserGroupHelper_0", "mmc-pmpd-business"));
        userGroupDyn.set("description", ResManager.loadKDString("用于项目制造人员分类", "ProjectPermUserGroupHelper_1", "mmc-pmpd-business"));
        SaveServiceHelper.save(new DynamicObject[]{userGroupDyn});

        return userGroupDyn;
    }

    /**
     * 获取默认用户组，不存在则创建
     */

    public static Long getDefaultUserGroup() {
        QFilter qFilter = new QFilter("number", QCP.equals, DEFAULT_USERGROUP_NUMBER);
        // The group lives in "bos_usrgrp", unlike the standard it belongs to.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_usrgrp", "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {

            // createDefaultUserGroup does not create the standard, so this returns null unless the
            // standard already exists, e.g. after getDefaultUserTeamGroup has run.
            DynamicObject defaultUserGroup = createDefaultUserGroup();
            if (defaultUserGroup != null) {
                return defaultUserGroup.getLong("id");
            }
            return null;
        }

        return dynamicObject.getLong("id");

    }

    /**
     * 创建默认用户组--项目数据全屏蔽用户组
     * 默认用户组标准不存在时返回null
     */
    private static DynamicObject createDefaultUserGroup() {
        QFilter qFilter = new QFilter("number", QCP.equals, DEFAULT_USERTEAMGROUP_NUMBER);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("perm_usergroupstandard", "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return null;
        }

        // No parent id is passed, so the group is not placed under any other group.
        return createUserTeam(DEFAULT_USERGROUP_NUMBER, ResManager.loadKDString("项目数据全屏蔽用户组", "ProjectPermUserGroupHelper_2", "mmc-pmpd-business"), ResManager.loadKDString("按项目类型设置的业务对象清单进行数据屏蔽。", "ProjectPermUserGroupHelper_3", "mmc-pmpd-business"), dynamicObject.getLong("id"), null);
    }

    public static Long getAdminUserGroup(DynamicObject permDyn, DynamicObject projectDyn) {
        String number = projectDyn.getString("number");
        // The number is the project number plus "-admin", e.g. P001-admin, the same text used for
        // the project's admin role but in the user group entity.
        QFilter qFilter = new QFilter("number", QCP.equals, number.concat("-admin"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_usrgrp", "id", new QFilter[]{qFilter});

        // 如果不存在则新建默认的项目管理用户
        if (dynamicObject == null) {
            dynamicObject = createAdminUserGroup(permDyn, projectDyn);
        }
        // 返回默认的项目管理用户
        return dynamicObject.getLong("id");
    }

    /**
     * 创建管理人员用户组
     */
    public static DynamicObject createAdminUserGroup(DynamicObject permDyn, DynamicObject projectDyn) {
        String number = projectDyn.getString("number");
        // The standard is resolved first because both the parent lookup and the new group need its
        // id; the parent is the project's "user-" group, created if needed.
        Long defaultUserTeamGroup = getDefaultUserTeamGroup();
        Long supUserTeam = getSupUserTeam(projectDyn, defaultUserTeamGroup);
        String name = ResManager.loadKDString("%s负责人", "ProjectPermUserGroupHelper_4", "mmc-pmpd-business", new Object[]{number});
        String desc = ResManager.loadKDString("%s管理人员", "ProjectPermUserGroupHelper_5", "mmc-pmpd-business", new Object[]{number});
        return createUserTeam(number.concat("-admin"), name, desc, defaultUserTeamGroup, supUserTeam);
    }


    /**
     * 创建项目团队对应用户组
     */
    public static void getUserTeam(DynamicObject groupDyn, DynamicObject projectDyn) {
        Long defaultUserTeamGroup = getDefaultUserTeamGroup();
        // 用户组查询条件（项目团队编号 "like" 规则）
        QFilter userTeamQFilter = getUserTeamQFilter(groupDyn);
        // 查询项目团队对应用户组下的所有用户组的编号
        DynamicObjectCollection userGrpColl = QueryServiceHelper.query("bos_usrgrp", "id,number", new QFilter[]{userTeamQFilter});
        // Keys are group numbers; Collectors.toMap throws IllegalStateException if two matched
        // groups share a number. The project's "user-" group is in the map too, since the filter
        // includes it.
        Map<String, Long> userGrpMap = userGrpColl.stream().collect(Collectors.toMap(x -> x.getString("number"), x -> x.getLong("id")));
        // 找到或创建项目下的人员用户组
        Long supId = getSupUserTeam(projectDyn, defaultUserTeamGroup);
        // 遍历成员，新增
        DynamicObjectCollection entryentity = groupDyn.getDynamicObjectCollection("entryentity");
        String teamNumber = groupDyn.getString("billno");
        for (int i = 0; i < entryentity.size(); i++) {
            // 项目团队用户组编号 = 项目团队编号 + 序号
            StringBuilder subGroupNumber = new StringBuilder();
            subGroupNumber.append(teamNumber);
            subGroupNumber.append('-');
            // Numbers follow billno, a dash and seq padded to two digits: team T01 with seq 3
            // gives T01-03, seq 12 gives T01-12. Existing numbers are skipped, so reruns add
            // groups only for new rows.
            int seq = entryentity.get(i).getInt("seq");
            if (seq < 10) {
                subGroupNumber.append(0);
            }
            subGroupNumber.append(seq);
            if (!userGrpMap.containsKey(subGroupNumber.toString())) { // 如果不存在，则新增一条用户组记录
                // 项目团队用户组名称
                String teamname = entryentity.get(i).getString("teamname");
                createUserTeam(String.valueOf(subGroupNumber), teamname, "", defaultUserTeamGroup, supId);
            }
        }

    }

    /**
     * 获取项目人员用户组，没有则创建
     */
    private static Long getSupUserTeam(DynamicObject projectDyn, Long defaultUserTeamGroup) {
        // 找到或创建项目下的人员用户组
        String projectNumber = projectDyn.getString("number");
        // For project P001 the number is user-P001; a new one is created with a null parent, so it
        // stays at the top level.
        String supNumber = "user-";
        supNumber = supNumber.concat(projectNumber);
        QFilter qFilter = new QFilter("number", QCP.equals, supNumber);
        DynamicObject userGrpDyn = QueryServiceHelper.queryOne("bos_usrgrp", "id", new QFilter[]{qFilter});
        if (userGrpDyn == null) {
            String supName = ResManager.loadKDString("%s项目人员", "ProjectPermUserGroupHelper_6", "mmc-pmpd-business", new Object[]{projectNumber});
            String supDescription = ResManager.loadKDString("项目%s团队", "ProjectPermUserGroupHelper_7", "mmc-pmpd-business", new Object[]{projectNumber});
            Long supParentId = null;
            userGrpDyn = createUserTeam(supNumber, supName, supDescription, defaultUserTeamGroup, supParentId);
        }
        return userGrpDyn.getLong("id");
    }


    /**
     * 新建项目团队用户组，有上级用户组时挂到上级下
     */
    private static DynamicObject createUserTeam(
            String number,
            String name,
            String description,
            Long usrgrpstd,
            Long parentId) {
        // A new long id also serves as masterid; the group type id is a fixed value set on every
        // group made here.
        DynamicObject userGroup = BusinessDataServiceHelper.newDynamicObject("bos_usrgrp");
        userGroup.set("id", ID.genLongId());
        userGroup.set("masterid", userGroup.get("id"));
        userGroup.set("number", number);
        userGroup.set("name", name);
        userGroup.set("description", description);
        userGroup.set("enable", '1');
        long currUserId = RequestContext.get().getCurrUserId();
        userGroup.set("creator", currUserId);
        userGroup.set("modifier", currUserId);
        userGroup.set("usrgrpstd", usrgrpstd);
        userGroup.set("createtime", new Date());
        userGroup.set("modifytime", new Date());
        userGroup.set("usergrouptypeid", 1153540503615065088L);
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{userGroup});

        // The parent is set after the save because UserGroupService takes ids of saved groups;
        // with a null parentId this step is skipped.
        if (parentId != null) {
            List<Long> ids = new ArrayList<>();
            ids.add(userGroup.getLong("id"));
            UserGroupService.userGroupsResetParentGroup(ids, parentId);
        }
        return userGroup;
    }

    /**
     * 项目团队用户组过滤条件
     *
     * @param groupDyn 项目团队
     */
    public static QFilter getUserTeamQFilter(DynamicObject groupDyn) {
        DynamicObject project = (DynamicObject) groupDyn.get("pmpdproject");
        String number = project.getString("number");
        StringBuilder userNumber = new StringBuilder();
        userNumber.append("user-");
        userNumber.append(number);
        // Matches the project's group, e.g. user-P001, or any team group such as T01-03 for team
        // T01.
        QFilter qFilter = new QFilter("number", QCP.equals, userNumber.toString());
        qFilter.or(getUserTeamCommonQFilter(groupDyn.getString("billno")));
        return qFilter;
    }

    /**
     * 项目团队用户组过滤条件
     *
     * @param groupNo 项目团队编号
     */
    public static QFilter getUserTeamCommonQFilter(String groupNo) {
        // The dash in the pattern keeps team T1 matching T1-01 but not T10-01.
        return new QFilter("number", QCP.like, groupNo.concat("-%"));
    }


}
