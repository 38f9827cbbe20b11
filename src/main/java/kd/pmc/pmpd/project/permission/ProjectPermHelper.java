/*
 * Keeps platform permission objects (roles, user groups, data rules and the links between them) in
 * line with projects, project teams and the permission control schemes set per project type. Each
 * public entry point except deleteProjectPerm opens its own new transaction. On any exception it
 * marks that transaction for rollback and rethrows, and it always clears the permission cache in
 * finally. Team flows check that the project type is under control, create objects through the
 * role, user group and data rule helpers, and then link each team entry's role to rules and to its
 * user group. Project and scheme flows maintain a per-project "-admin" set and the shared
 * exclusion and EXC visibility rules.
 */
package kd.pmc.pmpd.project.permission;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 权限生成帮助类
 */
public class ProjectPermHelper {
    private static final Log logger = LogFactory.getLog(ProjectPermHelper.class);

    // 编码前缀
    private final static String EXCLUDEDATARULE_PRE = "projectdatarule_";
    // EXC 可见性数据规则编码前缀
    private final static String EXC_DATARULE_PRE = "projectdatarule_exc_";
    // 默认数字权限角色组编码
    private final static String DEFAULT_GROUP_NUMBER = "RG-101";

    /**
     * 确认生成的权限信息
     *
     * @param groupId 项目团队id
     * @return 项目类型参与权限控制时返回项目团队，否则返回null
     */
    private static DynamicObject getGenPermDyn(Long groupId) {
        // A missing team yields null, so callers skip all permission work. The project is read by
        // the team's pmpdproject_id, and only its pjtype is needed.
        DynamicObject team = BusinessDataServiceHelper.loadSingle("pmpd_projectteam", new QFilter[]{new QFilter("id", "=", groupId)});
        if (team == null) {
            return null;
        }
        long pmpdprojectId = team.getLong("pmpdproject_id");
        DynamicObject projectObj = QueryServiceHelper.queryOne("pmpd_project", "id,pjtype", new QFilter[]{new QFilter("id", "=", pmpdprojectId)});
        long pjtypeId = projectObj.getLong("pjtype");
        // 过滤权限控制的项目类型
        QFilter qFilter = new QFilter("ispermctrl", "=", "1");
        qFilter.and(new QFilter("pjtype.fbasedataid", "=", pjtypeId));
        boolean exists = QueryServiceHelper.exists("pmpd_projpermctrlsch", new QFilter[]{qFilter});
        if (exists) {
            return team;
        }
        return null;
    }

    /**
     * 按照用户组构建权限
     *
     * @param groupId 项目团队id
     */
    public static void createPermDataByUserTeam(Long groupId) {
        // requiresNew gives this work a transaction separate from the caller's, so a rollback here
        // does not undo the caller's own changes.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject teamDyn = getGenPermDyn(groupId);
                // A null result means the team is missing or its project type is not controlled.
                // The finally block still clears the permission cache on this early return.
                if (teamDyn == null) {
                    return;
                }
                // 项目
                DynamicObject projectDyn = BusinessDataServiceHelper.loadSingleFromCache(teamDyn.getLong("pmpdproject.id"), "pmpd_project");
                // 创建用户组角色组
                ProjectPermRoleHelper.getCommonRoleGroup(projectDyn);
                // 创建角色
                ProjectPermRoleHelper.getCommonRole(teamDyn);
                // 创建用户组
                ProjectPermUserGroupHelper.getUserTeam(teamDyn, projectDyn);
                // 项目类型的权限控制方案
                DynamicObject proPermDyn = BusinessDataServiceHelper.loadSingleFromCache("pmpd_projpermctrlsch", new QFilter[]{new QFilter("pjtype.fbasedataid", "=", projectDyn.getLong("pjtype.id"))});
                // 创建数据规则
                ProjectPermDataRuleHelper.getDataRuleByUserTeam(projectDyn, proPermDyn);
                // 构造角色关联的用户组、数据规则
                QFilter commonRoleQFilter = ProjectPermRoleHelper.getCommonRoleQFilter(teamDyn);
                // Roles are keyed by number. Collectors.toMap throws on a duplicate number, which
                // rolls back the whole team generation.
                DynamicObjectCollection commonRole = QueryServiceHelper.query("perm_role", "id, number", new QFilter[]{commonRoleQFilter});
                // 编码角色map
                Map<String, String> roleMap = commonRole.stream().collect(Collectors.toMap(x -> x.getString("number"), x1 -> x1.getString("id")));
                // 用户组
                QFilter userTeamQFilter = ProjectPermUserGroupHelper.getUserTeamQFilter(teamDyn);
                DynamicObjectCollection userGrpColl = QueryServiceHelper.query("bos_usrgrp", "id,number", new QFilter[]{userTeamQFilter});
                // User groups share the team-entry numbering used for roles, so the same key finds
                // both the role and the group of an entry.
                Map<String, Long> userGrpMap = userGrpColl.stream().collect(Collectors.toMap(x -> x.getString("number"), x1 -> x1.getLong("id")));
                // 数据规则
                QFilter dataFilter = new QFilter("number", "=", teamDyn.getString("pmpdproject.number"));
                // The project's data rules are all numbered with the project number, one per
                // entity. Each is enabled and saved before any role is linked to it.
                DynamicObject[] dataRules = BusinessDataServiceHelper.load("perm_datarule", "id, enable, entity", new QFilter[]{dataFilter});
                for (DynamicObject dynamicObject : dataRules) {
                    // 启用
                    dynamicObject.set("enable", "1");
                }
                // 保存启用状态
                SaveServiceHelper.save(dataRules);
                // 构造角色与用户组、数据规则之间的关联关系
                // 团队单据编号
                String teamNumber = teamDyn.getString("billno");
                DynamicObjectCollection teamEntryColl = teamDyn.getDynamicObjectCollection("entryentity");
                StringBuilder sb = new StringBuilder();
                for (DynamicObject dynamicObject : teamEntryColl) {
                    // The builder is reset for each entry because one instance is reused across
                    // the loop.
                    sb.setLength(0);
                    // 标准项目团队票据号拼接
                    // 团队编号+ - + 编号
                    sb.append(teamNumber).append('-');
                    int seq = dynamicObject.getInt("seq");
                    // Seq is padded to two digits. Billno "T001" with seq 3 gives "T001-03", and
                    // seq 12 gives "T001-12". The result must match how roles and user groups were
                    // numbered.
                    if (seq < 10) {
                        sb.append(0);
                    }
                    sb.append(seq);
                    String number = sb.toString();
                    // 角色id
                    String roleId = roleMap.get(number);
                    // 用户组id
                    Long userGroupId = userGrpMap.get(number);
                    // 可操作实体分布在分录行上
                    String entitystr = dynamicObject.getString("targettreeview_tag");
                    List<String> needAssignEntity = new ArrayList<>(10);
                    // The tag holds entity numbers separated by commas, with no trimming. "a,b"
                    // becomes [a, b], but "a, b" would not match "b". A blank tag leaves the list
                    // empty, so every rule is cancelled for this role.
                    if (StringUtils.isNotBlank(entitystr)) {
                        String[] entitys = entitystr.split(",");
                        needAssignEntity = Arrays.stream(entitys).collect(Collectors.toList());
                    }
                    // 默认可操作增加，不可操作取消
                    for (DynamicObject object : dataRules) {
                        // Each data rule is set explicitly on every run: INCREMENT if the entry
                        // lists its entity, otherwise CANCEL. Running this again therefore
                        // resynchronises the links after the entry's entity list changes.
                        AssignModEnum assignMode = AssignModEnum.ASSIGNMODE_CANCEL;
                        String entityNumber = object.getString("entity.number");
                        if (needAssignEntity.contains(entityNumber)) {
                            assignMode = AssignModEnum.ASSIGNMODE_INCREMENT;
                        }
                        roleAssignDataRule(roleId, entityNumber, object.getLong("id"), assignMode);
                    }
                    // 用户组分配角色
                    roleAssignUserGroup(roleId, userGroupId);
                    // 用户组分配用户
                    DynamicObjectCollection userColl = dynamicObject.getDynamicObjectCollection("subentryentity");
                    // 有效的员工信息
                    /**
                     * memberstatus
                     * A-有效
                     */
                    List<Object> userIdList = userColl.stream().filter(x -> StringUtils.equals(x.getString("memberstatus"), "A")).map(x -> x.get("enterprisehmresposys.id")).collect(Collectors.toList());
                    userGroupsAssignUser(userGroupId, userIdList);
                }
            } catch (Exception e) {
                // 自动生成权限错误时进行回滚
                h.markRollback();
                throw e;
            } finally {
                // 清除角色缓存
                PermissionServiceHelper.clearAllCache();
            }
        }

    }

    /**
     * 反审核时不启用角色关联权限
     *
     * @param groupId 项目团队id
     */
    public static void updatePermDataByUserTeamUnAudit(Long groupId) {
        // Only the data rules numbered with the project number are disabled. Roles, user groups,
        // memberships and links are left in place, so a later generation can enable them again.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject teamDyn = getGenPermDyn(groupId);
                if (teamDyn == null) {
                    return;
                }
                // 数据规则
                ProjectPermDataRuleHelper.unEnableRule(teamDyn.getString("pmpdproject.number"));
            } catch (Exception e) {
                // 自动生成权限错误时进行回滚
                h.markRollback();
                throw e;
            } finally {
                // 清除角色缓存
                PermissionServiceHelper.clearAllCache();
            }
        }

    }

    /**
     * 删除生成的用户组权限信息 提供接口
     *
     * @param teamNumber       团队编码
     * @param projectId        团队所属项目id
     */
    public static void deletePermDataByUserTeam(String teamNumber, Long projectId) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 项目
                DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project", "id,number,pjtype", new QFilter[]{new QFilter("id", "=", projectId)});
                long pjtypeId = projectDyn.getLong("pjtype");
                // 过滤权限控制的项目类型
                QFilter qFilter = new QFilter("ispermctrl", "=", "1");
                qFilter.and(new QFilter("pjtype.fbasedataid", "=", pjtypeId));
                boolean exists = QueryServiceHelper.exists("pmpd_projpermctrlsch", new QFilter[]{qFilter});
                if (!exists) {
                    return;
                }
                deleteUserTeamPermData(teamNumber, projectDyn.getString("number"));
            } catch (Exception e) {
                // 自动生成权限错误时进行回滚
                h.markRollback();
                throw e;
            } finally {
                // 清除角色缓存
                PermissionServiceHelper.clearAllCache();
            }
        }
    }

    /**
     * Teardown order: empty each group, cancel its inheritance, cancel every role-to-rule link,
     * then delete groups, roles and rules. The rules are selected by project number, so every rule
     * numbered with that project is deleted, not only those linked to this team.
     */
    private static void deleteUserTeamPermData(String teamNumber, String projectNumber) {
        // 构造角色关联的用户组、数据规则
        QFilter commonRoleQFilter = ProjectPermRoleHelper.getCommonRoleQFilter(teamNumber);
        DynamicObjectCollection commonRole = QueryServiceHelper.query("perm_role", "id, number", new QFilter[]{commonRoleQFilter});
        // 角色id列表
        List<String> roleIdList = commonRole.stream().map(x -> x.getString("id")).collect(Collectors.toList());
        // 用户组
        QFilter userTeamQFilter = ProjectPermUserGroupHelper.getUserTeamCommonQFilter(teamNumber);
        DynamicObjectCollection userGrpColl = QueryServiceHelper.query("bos_usrgrp", "id,number", new QFilter[]{userTeamQFilter});
        // 用户组id列表
        List<Long> userGroupList = userGrpColl.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // 数据规则
        QFilter dataFilter = new QFilter("number", "=", projectNumber);
        DynamicObjectCollection dataruleColl = QueryServiceHelper.query("perm_datarule", "id, entity.number entitynumber", new QFilter[]{dataFilter}, null, -1);
        // 编码数据规则映射
        Map<String, Long> dataRuleMap = dataruleColl.stream().collect(Collectors.toMap(x -> x.getString("entitynumber"), x1 -> x1.getLong("id")));
        // 用户组分配用户
        for (Long userGroupId : userGroupList) {
            // 清空用户组用户列表
            userGroupsAssignUser(userGroupId, new ArrayList<>(10));
            StringBuilder wrongMessage = new StringBuilder();
            // Passing a null list with CANCEL asks the user group service to cancel the group's
            // inheritance before the group is deleted.
            UserGroupService.userGroupInherit(userGroupId, (List<Long>) null, AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage);
        }
        // 取消角色关联的数据规则
        for (Map.Entry<String, Long> dataRuleEntry : dataRuleMap.entrySet()) {
            String entityNumber = dataRuleEntry.getKey();
            Long dataRuleId = dataRuleEntry.getValue();
            for (String roleId : roleIdList) {
                // Every role of the team is cancelled against every rule, whatever the role was
                // linked to before.
                roleAssignDataRule(roleId, entityNumber, dataRuleId, AssignModEnum.ASSIGNMODE_CANCEL);
            }
        }
        // 角色关联用户组
        for (String roleId : roleIdList) {
            for (Long userGroupId : userGroupList) {
                roleAssignUserGroup(roleId, userGroupId);
            }
        }
        // 删除用户组
        DeleteServiceHelper.delete("bos_usrgrp", new QFilter[]{new QFilter("id", "in", userGroupList)});
        // 删除角色
        DeleteServiceHelper.delete("perm_role", new QFilter[]{new QFilter("id", "in", roleIdList)});
        // 删除数据规则
        DeleteServiceHelper.delete("perm_datarule", new QFilter[]{new QFilter("id", "in", dataRuleMap.values())});
    }

    /**
     * 查看权限设置新增 （修改启用、反启用，保存）
     *
     * @param permId 权限控制方案id
     */
    public static void saveAndEnablePerm(Long permId) {
        // Shared default data is refreshed first, even when the scheme cannot be found. It reads
        // all enabled controlled schemes, so it reflects this scheme's saved state.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 构造默认系统权限数据
                updateDefaultSysPermData();
                // 加载最新的数据查看权限设置项
                DynamicObject permDyn = BusinessDataServiceHelper.loadSingleFromCache(permId, "pmpd_projpermctrlsch");
                if (permDyn == null) {
                    return;
                }
                // 状态
                String permStatus = permDyn.getString("enable");
                // 权限项目类型
                DynamicObjectCollection pjTypeColl = permDyn.getDynamicObjectCollection("pjtype");
                // The scheme's pjtype field holds several values, and each row carries the base
                // data id under fbasedataid.id.
                List<Long> pjTypeIdList = pjTypeColl.stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
                // 项目
                QFilter qFilter = new QFilter("pjtype", "in", pjTypeIdList);
                // 已审核项目才设置权限
                qFilter.and(new QFilter("status", "=", "C"));
                DynamicObjectCollection projectColl = QueryServiceHelper.query("pmpd_project", "id, number, name, status, creator, pjmanagersys", new QFilter[]{qFilter});
                // 未启用
                if (StringUtils.equals(permStatus, "0")) {
                    // 将关联的启用项设置为不启用
                    for (DynamicObject projectDyn : projectColl) {
                        ProjectPermDataRuleHelper.unEnableRule(projectDyn.getString("number").concat("-admin"));
                        ProjectPermDataRuleHelper.unEnableRule(projectDyn.getString("number"));
                    }
                } else {
                    // 给项目授权
                    for (DynamicObject projectDyn : projectColl) {
                        // 组装管理员相关的权限数据
                        updateSysPermDataByProjectAndPermDyn(permDyn, projectDyn);
                    }
                }
            } catch (Exception e) {
                // 自动生成权限错误时进行回滚
                h.markRollback();
                throw e;
            } finally {
                // 清除角色缓存
                PermissionServiceHelper.clearAllCache();
            }
        }

    }

    /**
     * 查看权限设置删除
     *
     * @param pjTypeIdList 删除的项目类型
     */
    public static void deleteProjectPerm(List<Long> pjTypeIdList) {
        // 构造默认系统权限数据
        updateDefaultSysPermData();
        QFilter qFilter = new QFilter("pjtype", "in", pjTypeIdList);
        // 已审核项目才设置权限
        qFilter.and(new QFilter("status", "=", "C"));
        // Only audited projects are found, so teams of unaudited projects of these types keep
        // their permission data.
        DynamicObjectCollection projectColl = QueryServiceHelper.query("pmpd_project", "id, number, name", new QFilter[]{qFilter});
        // 项目团队
        QFilter teamQFilter = new QFilter("pmpdproject", "in", projectColl.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection teamColl = QueryServiceHelper.query("pmpd_projectteam", "billno, pmpdproject.number projectNumber", new QFilter[]{teamQFilter});
        for (DynamicObject teamDyn : teamColl) {
            // Each team's objects are removed by the team billno plus the project number, the same
            // pair used by deletePermDataByUserTeam.
            deleteUserTeamPermData(teamDyn.getString("billno"), teamDyn.getString("projectNumber"));
        }
        // 删除项目管理员权限数据
        for (DynamicObject projectDyn : projectColl) {
            // Admin objects are removed after all team objects of the project.
            deleteAdminPermData(projectDyn);
        }
    }

    private static void deleteAdminPermData(DynamicObject projectDyn) {
        // 构造角色关联的用户组、数据规则
        String number = projectDyn.getString("number");
        // One filter, number equal to "<project number>-admin", is reused for roles, user groups
        // and data rules, because the admin set shares a single number. Project "P01" matches
        // "P01-admin".
        QFilter qFilter = new QFilter("number", "=", number.concat("-admin"));
        DynamicObjectCollection commonRole = QueryServiceHelper.query("perm_role", "id, number", new QFilter[]{qFilter});
        // 角色id列表
        List<String> roleIdList = commonRole.stream().map(x -> x.getString("id")).collect(Collectors.toList());
        // 用户组
        DynamicObjectCollection userGrpColl = QueryServiceHelper.query("bos_usrgrp", "id,number", new QFilter[]{qFilter});
        // 用户组id列表
        List<Long> userGroupList = userGrpColl.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // 数据规则
        DynamicObjectCollection dataruleColl = QueryServiceHelper.query("perm_datarule", "id, entity.number entitynumber", new QFilter[]{qFilter}, null, -1);
        // 编码数据规则映射
        Map<String, Long> dataRuleMap = dataruleColl.stream().collect(Collectors.toMap(x -> x.getString("entitynumber"), x1 -> x1.getLong("id")));
        // 用户组分配用户
        for (Long userGroupId : userGroupList) {
            // 清空用户组用户列表
            userGroupsAssignUser(userGroupId, new ArrayList<>(10));
            StringBuilder wrongMessage = new StringBuilder();
            UserGroupService.userGroupInherit(userGroupId, (List<Long>) null, AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage);
        }
        // 取消角色关联的数据规则
        for (Map.Entry<String, Long> dataRuleEntry : dataRuleMap.entrySet()) {
            String entityNumber = dataRuleEntry.getKey();
            Long dataRuleId = dataRuleEntry.getValue();
            for (String roleId : roleIdList) {
                roleAssignDataRule(roleId, entityNumber, dataRuleId, AssignModEnum.ASSIGNMODE_CANCEL);
            }
        }
        // 角色关联用户组
        for (String roleId : roleIdList) {
            for (Long userGroupId : userGroupList) {
                roleAssignUserGroup(roleId, userGroupId);
            }
        }
        // 删除用户组
        DeleteServiceHelper.delete("bos_usrgrp", new QFilter[]{new QFilter("id", "in", userGroupList)});
        // 删除角色
        DeleteServiceHelper.delete("perm_role", new QFilter[]{new QFilter("id", "in", roleIdList)});
        // 删除数据规则
        DeleteServiceHelper.delete("perm_datarule", new QFilter[]{new QFilter("id", "in", dataRuleMap.values())});
        // After the admin objects, the project's role group is deleted through the filter built by
        // the role helper.
        QFilter commonRoleGroupQFilter = ProjectPermRoleHelper.getCommonRoleGroupQFilter(projectDyn);
        DeleteServiceHelper.delete("perm_rolegroup", new QFilter[]{commonRoleGroupQFilter});
    }

    /**
     * 更新系统数据规则权限
     */
    private static void updateSysPermDataByProjectAndPermDyn(DynamicObject permDyn, DynamicObject projectDyn) {
        // 创建角色 - 管理员
        String adminCommonRole = ProjectPermRoleHelper.getAdminCommonRole(permDyn, projectDyn);
        // 用户组 - 系统管理员
        Long adminUserGroup = ProjectPermUserGroupHelper.getAdminUserGroup(permDyn, projectDyn);
        // 数据规则
        ProjectPermDataRuleHelper.getAdminDataRule(projectDyn, permDyn);
        // 用户组分配角色
        roleAssignUserGroup(adminCommonRole, adminUserGroup);
        // The admin group always gets the project creator. userGroupsAssignUser replaces the
        // membership, so anyone else added by hand is removed on each rebuild.
        List<Object> userIdList = new ArrayList<>(2);
        userIdList.add(projectDyn.get("creator"));
        long pjmanager = projectDyn.getLong("pjmanagersys");

        // 项目已审核且项目经理不为空时，项目经理加入管理员用户组
        if (StringUtils.equals(projectDyn.getString("status"), "C") && pjmanager != 0) {
            userIdList.add(pjmanager);
        }
        userGroupsAssignUser(adminUserGroup, userIdList);
        // The admin rules are those numbered "<project number>-admin", as created by
        // getAdminDataRule just above.
        QFilter dataFilter = new QFilter("number", "=", projectDyn.getString("number").concat("-admin"));
        DynamicObjectCollection dataRuleColl = QueryServiceHelper.query("perm_datarule", "id, entity.number entitynumber", new QFilter[]{dataFilter});
        // 配置涉及实体
        List<String> mainEntityList = permDyn.getDynamicObjectCollection("entryentity").stream().map(x -> x.getString("mainentity.number")).collect(Collectors.toList());
        // Rules for entities not listed in the scheme are collected here and deleted after their
        // link to the admin role is cancelled.
        List<Long> removeDataRuleList = new ArrayList<>(10);
        // 配置的实体可操作，未配置的不可操作
        for (DynamicObject object : dataRuleColl) {
            String entityNumber = object.getString("entitynumber");
            // Example: the scheme lists only pmpd_project, and rules exist for pmpd_project and X.
            // The pmpd_project rule is assigned to the admin role. The X rule is cancelled and
            // then deleted.
            if (mainEntityList.contains(entityNumber)) {
                roleAssignDataRule(adminCommonRole, entityNumber, object.getLong("id"), AssignModEnum.ASSIGNMODE_INCREMENT);
                continue;
            }
            // The cancel runs before the delete, so the role holds no link to a rule that no
            // longer exists.
            roleAssignDataRule(adminCommonRole, entityNumber, object.getLong("id"), AssignModEnum.ASSIGNMODE_CANCEL);
            // 未配置的实体不可操作，数据规则去除
            removeDataRuleList.add(object.getLong("id"));
        }
        // 删除数据规则
        DeleteServiceHelper.delete("perm_datarule", new QFilter[]{new QFilter("id", "in", removeDataRuleList)});
    }

    /**
     * 项目审核加权限数据
     *
     * @param projectId 项目id
     */
    public static void auditOrUnAuditProject(Long projectId) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 项目
                DynamicObject projectDyn = QueryServiceHelper.queryOne("pmpd_project", "id, number, name, creator, status, pjtype, pjmanagersys", new QFilter[]{new QFilter("id", "=", projectId)});
                long pjtypeId = projectDyn.getLong("pjtype");
                // 过滤权限控制的项目类型
                QFilter qFilter = new QFilter("ispermctrl", "=", "1");
                qFilter.and(new QFilter("pjtype.fbasedataid", "=", pjtypeId));
                // The scheme must be flagged ispermctrl and list the project's type. When none
                // exists, nothing is changed.
                DynamicObject permDyn = BusinessDataServiceHelper.loadSingleFromCache("pmpd_projpermctrlsch", new QFilter[]{qFilter});
                if (permDyn == null) {
                    return;
                }
                // Status "C" (audited) builds the admin data and refreshes the shared rules. Any
                // other status only disables the "-admin" rules, leaving roles and groups for a
                // later audit.
                if (StringUtils.equals("C", projectDyn.getString("status"))) {
                    auditProject(projectDyn, permDyn);
                } else {
                    ProjectPermDataRuleHelper.unEnableRule(projectDyn.getString("number").concat("-admin"));
                }
            } catch (Exception e) {
                // 自动生成权限错误时进行回滚
                h.markRollback();
                throw e;
            } finally {
                // 清除角色缓存
                PermissionServiceHelper.clearAllCache();
            }
        }
    }

    private static void auditProject(DynamicObject projectDyn, DynamicObject permDyn) {
        // The admin data is built first. The shared exclusion rules are then recomputed over every
        // enabled controlled scheme, because the newly audited project changes the project sets
        // those rules filter on.
        updateSysPermDataByProjectAndPermDyn(permDyn, projectDyn);
        // 启用并且权限控制的项目类型
        QFilter permCtrlFilter = new QFilter("enable", "=", "1");
        permCtrlFilter.and(new QFilter("ispermctrl", "=", "1"));
        DynamicObject[] permDyns = BusinessDataServiceHelper.load("pmpd_projpermctrlsch", "pjtype, mainentity, projectnum", new QFilter[]{permCtrlFilter});
        // 有权限控制的项目类型
        List<Long> projectTypeList = new ArrayList<>(10);
        // 有权限控制的实体
        Set<String> entityList = new HashSet<>(10);
        for (DynamicObject dynamicObject : permDyns) {
            // Types and main entities are merged across all enabled controlled schemes. The entity
            // set removes duplicates, while the type list may repeat, which is harmless inside the
            // "in" filter.
            List<Long> collect = dynamicObject.getDynamicObjectCollection("pjtype").stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
            projectTypeList.addAll(collect);
            List<String> entitys = dynamicObject.getDynamicObjectCollection("entryentity").stream().map(x -> x.getString("mainentity.number")).collect(Collectors.toList());
            entityList.addAll(entitys);
        }
        // 项目
        QFilter qFilter = new QFilter("pjtype", "in", projectTypeList);
        qFilter.and(new QFilter("status", "=", "C"));
        DynamicObjectCollection projectColl = QueryServiceHelper.query("pmpd_project", "id, number, pjtype", new QFilter[]{qFilter});
        // 项目类型项目映射
        Map<Long, List<DynamicObject>> pjTypeMap = projectColl.stream().collect(Collectors.groupingBy(x -> x.getLong("pjtype")));

        // 数据规则
        QFilter dataFilter = new QFilter("number", "like", EXCLUDEDATARULE_PRE.concat("%"));
        DynamicObject[] dataRules = BusinessDataServiceHelper.load("perm_datarule", "entity, rule,enable", new QFilter[]{dataFilter});
        Map<String, List<DynamicObject>> entityToDataRuleMap = Arrays.stream(dataRules).collect(Collectors.groupingBy(x -> x.getString("entity.number")));

        // 已经存在的数据规则更新规则内容
        entityList.addAll(entityToDataRuleMap.keySet());
        for (String entityNumber : entityList) {
            List<DynamicObject> dynamicObjects = entityToDataRuleMap.get(entityNumber);
            // Unlike updateDefaultSysPermData, this path never inserts a missing rule. Entities
            // without a rule are skipped, and only the first rule per entity is rewritten. The
            // enable flag is not touched.
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            String jsonString = null;
            DynamicObject dataRule = dynamicObjects.get(0);
            // Project entities (pmpd_project, bd_project) get a filter built from the schemes
            // alone. Other entities need the project map to build their filter.
            if (StringUtils.equals(entityNumber, "pmpd_project") || StringUtils.equals(entityNumber, "bd_project")) {
                jsonString = ProjectPermDataRuleHelper.buildProjectFilterStr(permDyns, entityNumber, "34");
            } else {
                jsonString = ProjectPermDataRuleHelper.buildOtherFilterStr(permDyns, pjTypeMap, entityNumber, "34");
            }
            dataRule.set("rule", jsonString);
        }
        // The save is skipped when no prefixed rules exist.
        if (dataRules.length > 0) {
            SaveServiceHelper.save(dataRules);
        }
        // entityList now holds the scheme entities plus the exclusion-rule entities.
        // updateExcPermData adds the EXC-rule entities to this same set.
        updateExcPermData(permDyns, pjTypeMap, entityList);
    }

    /**
     * 默认角色
     *
     */
    private static void updateDefaultSysPermData() {
        // 用户组分组
        ProjectPermUserGroupHelper.getDefaultUserTeamGroup();
        // 角色分组
        ProjectPermRoleHelper.getDefaultCommonRoleGroup();
        // 默认用户组
        Long defaultUserGroup = ProjectPermUserGroupHelper.getDefaultUserGroup();
        // 公共角色默认创建
        String commonRoleId = ProjectPermRoleHelper.getDefaultCommonRole();
        roleAssignUserGroup(commonRoleId, defaultUserGroup);
        // 用户组分配数据规则不包含的用户
        Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(defaultUserGroup, (Set<Long>) null);
        if (CollectionUtils.isEmpty(preUserIds)) {
            // 查出所有启用用户分配给用户组
            // 用户
            QFilter qFilter = new QFilter("enable", "=", "1");
            // The keys come back as List<Object>, and userGroupsAssignUser casts each one to Long.
            List<Object> userIdList = QueryServiceHelper.queryPrimaryKeys("bos_user", new QFilter[]{qFilter}, null, -1);
            userGroupsAssignUser(defaultUserGroup, userIdList);
        }
        // 查看参与权限控制项目类型，参与权限控制属性
        // 启用并且权限控制的项目类型
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("ispermctrl", "=", "1"));
        DynamicObject[] permDyns = BusinessDataServiceHelper.load("pmpd_projpermctrlsch", "pjtype, mainentity, projectnum", new QFilter[]{qFilter});
        // 有权限控制的项目类型
        List<Long> projectTypeList = new ArrayList<>(10);
        // 有权限控制的实体
        Set<String> entityList = new HashSet<>(10);
        for (DynamicObject dynamicObject : permDyns) {
            List<Long> collect = dynamicObject.getDynamicObjectCollection("pjtype").stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toList());
            projectTypeList.addAll(collect);
            List<String> entitys = dynamicObject.getDynamicObjectCollection("entryentity").stream().map(x -> x.getString("mainentity.number")).collect(Collectors.toList());
            entityList.addAll(entitys);
        }
        // 项目
        QFilter projectFilter = new QFilter("pjtype", "in", projectTypeList);
        projectFilter.and("status", "=", "C");
        DynamicObjectCollection query = QueryServiceHelper.query("pmpd_project", "id, number, pjtype", new QFilter[]{projectFilter});
        // 项目类型项目映射
        Map<Long, List<DynamicObject>> pjTypeMap = query.stream().collect(Collectors.groupingBy(x -> x.getLong("pjtype")));

        // 数据规则
        QFilter dataFilter = new QFilter("number", "like", EXCLUDEDATARULE_PRE.concat("%"));
        DynamicObject[] dataRules = BusinessDataServiceHelper.load("perm_datarule", "entity, rule,enable", new QFilter[]{dataFilter});
        Map<String, List<DynamicObject>> entityToDataRuleMap = Arrays.stream(dataRules).collect(Collectors.groupingBy(x -> x.getString("entity.number")));

        // 配置的实体数据规则添加修改, 已经存在的数据规则根据情况修改
        // 排除的实体获取原有实体的数据规则，没有的再新增
        entityList.addAll(entityToDataRuleMap.keySet());
        for (String entityNumber : entityList) {
            // When an entity has no prefixed rule yet, insertExcludeDataRule creates one and the
            // loop moves on. Existing rules are rebuilt below.
            List<DynamicObject> dynamicObjects = entityToDataRuleMap.get(entityNumber);
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                ProjectPermDataRuleHelper.insertExcludeDataRule(entityNumber, permDyns, pjTypeMap);
                continue;
            }
            String jsonString = null;
            DynamicObject dataRule = dynamicObjects.get(0);
            if (StringUtils.equals(entityNumber, "pmpd_project") || StringUtils.equals(entityNumber, "bd_project")) {
                jsonString = ProjectPermDataRuleHelper.buildProjectFilterStr(permDyns, entityNumber, "34");
            } else {
                jsonString = ProjectPermDataRuleHelper.buildOtherFilterStr(permDyns, pjTypeMap, entityNumber, "34");
            }
            String oldEnable = dataRule.getString("enable");
            String newEnable = "1";
            // A blank rebuilt filter disables the rule and leaves its old text in place, instead
            // of saving an empty rule.
            if (StringUtils.isNotBlank(jsonString)) {
                dataRule.set("rule", jsonString);
            } else {
                newEnable = "0";
            }
            dataRule.set("enable", newEnable);
            // The common role's link is changed only when the enable flag flips. Example: an old
            // "1" with a blank rule gives "0", so the link is cancelled. An old "0" with a
            // non-blank rule gives "1", so the link is added. An unchanged flag makes no call.
            if (!StringUtils.equals(oldEnable, newEnable)) {
                AssignModEnum assignMode = AssignModEnum.ASSIGNMODE_CANCEL;
                if (StringUtils.equals(newEnable, "1")) {
                    assignMode = AssignModEnum.ASSIGNMODE_INCREMENT;
                }
                roleAssignDataRule(commonRoleId, entityNumber, dataRule.getLong("id"), assignMode);
            }
        }
        // All loaded rules are saved at once, including those whose text and flag did not change.
        if (dataRules.length > 0) {
            SaveServiceHelper.save(dataRules);
        }
        updateExcPermData(permDyns, pjTypeMap, entityList);

    }

    /**
     * 更新 PM-role-EXC 角色下各实体的可见性数据规则
     *
     * 只管理 projectdatarule_exc_ 前缀的数据规则。
     *
     * @param permDyns         权限控制项目类型配置
     * @param pjTypeMap        项目类型项目映射
     * @param allEntities      有权限控制的实体号集合
     */
    private static void updateExcPermData(DynamicObject[] permDyns,
                                           Map<Long, List<DynamicObject>> pjTypeMap,
                                           Set<String> allEntities) {
        // A blank EXC role id logs a warning and skips the whole EXC step without failing the
        // caller's transaction.
        String excRole = ProjectPermRoleHelper.getExcCommonRole();
        if (StringUtils.isBlank(excRole)) {
            logger.warn("PM-role-EXC role not found, skipping EXC perm data update");
            return;
        }
        // The role group id is synced before any rule is inserted or linked.
        ProjectPermRoleHelper.syncExcRoleGroupId();
        // 只处理独立前缀，不与普通数据规则混用
        QFilter excFilter = new QFilter("number", "like", EXC_DATARULE_PRE.concat("%"));
        DynamicObject[] excDataRules = BusinessDataServiceHelper.load("perm_datarule", "entity, rule,enable", new QFilter[]{excFilter});

        Map<String, List<DynamicObject>> excEntityToDataRuleMap =
                Arrays.stream(excDataRules).collect(Collectors.groupingBy(x -> x.getString("entity.number")));

        // 并集：配置实体 + 已有 EXC 规则实体
        allEntities.addAll(excEntityToDataRuleMap.keySet());

        boolean needSave = false;
        for (String entityNumber : allEntities) {
            List<DynamicObject> dynamicObjects = excEntityToDataRuleMap.get(entityNumber);
            // An entity with no EXC rule yet gets a new visibility rule from
            // insertExcVisibleDataRule. Only existing rules go through the compare-and-update
            // below.
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                // 无独立前缀规则，新增
                logger.info("updateExcPermData entity={} action=INSERT (no existing rule)", entityNumber);
                ProjectPermDataRuleHelper.insertExcVisibleDataRule(entityNumber, permDyns, pjTypeMap);
                continue;
            }
            DynamicObject dataRule = dynamicObjects.get(0);
            String newJsonString;
            // Project entities get a status-only filter. Other entities get a filter on status
            // plus a non-empty project number field. The project map is used only when inserting a
            // rule.
            if (isProjectEntity(entityNumber)) {
                // 项目实体只判 status
                newJsonString = ProjectPermDataRuleHelper.buildStatusOnlyFilterStr();
            } else {
                // 其他实体判 status + projectnum is not null
                newJsonString = ProjectPermDataRuleHelper.buildProjectNotNullFilterStr(permDyns, entityNumber);
            }
            // 对比现有 rule，未变化则跳过，变化才 update
            String existingRule = dataRule.getString("rule");
            // The rule text is compared as a whole string. A match leaves the text alone, and only
            // a disabled rule is re-enabled and linked to the EXC role.
            if (StringUtils.equals(newJsonString, existingRule)) {
                logger.info("updateExcPermData entity={} action=SKIP (rule unchanged)", entityNumber);
                // rule 未变化但未启用时，启用并关联角色
                if (!StringUtils.equals(dataRule.getString("enable"), "1")) {
                    dataRule.set("enable", "1");
                    roleAssignDataRule(excRole, entityNumber, dataRule.getLong("id"), AssignModEnum.ASSIGNMODE_INCREMENT);
                    needSave = true;
                }
                continue;
            }

            logger.info("updateExcPermData entity={} action=UPDATE", entityNumber);
            logger.info("updateExcPermData newRule={}", newJsonString);
            logger.info("updateExcPermData oldRule={}", existingRule);
            // A changed rule is rewritten. If it was disabled, it is enabled and linked. This
            // method never disables an EXC rule or cancels its link.
            dataRule.set("rule", newJsonString);
            if (!StringUtils.equals(dataRule.getString("enable"), "1")) {
                dataRule.set("enable", "1");
                roleAssignDataRule(excRole, entityNumber, dataRule.getLong("id"), AssignModEnum.ASSIGNMODE_INCREMENT);
            }
            needSave = true;
        }

        // One save covers every loaded EXC rule, and it runs only when at least one was changed.
        if (needSave && excDataRules.length > 0) {
            SaveServiceHelper.save(excDataRules);
        }
    }

    /**
     * 判断是否为项目实体。
     *
     * @param entityNumber 实体编号
     * @return true 表示 pmpd_project 或 bd_project
     */
    private static boolean isProjectEntity(String entityNumber) {
        return StringUtils.equals(entityNumber, "pmpd_project") || StringUtils.equals(entityNumber, "bd_project");
    }

    /**
     * 用户组分配用户
     *
     * @param groupId 组id
     */
    private static void userGroupsAssignUser(Long groupId, List<Object> userList) {
        // 变更用户
        Map<Long, Set<Long>> cancelGAndUMap = new HashMap<>(8);
        // The requested list is turned into a difference against the current members. Example:
        // current {1,2,3} and requested [2,4] give cancel {1,3} and increment {4}, while member 2
        // is left untouched.
        Map<Long, Set<Long>> increGAndUMap = new HashMap<>(8);
        // 减少用户  用户组的用户，移除该用户列表
        Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(groupId, (Set<Long>) null);
        // 需要移除的
        List<Long> removeUList = ListUtils.removeAll(preUserIds, userList);
        if (CollectionUtils.isNotEmpty(removeUList)) {
            cancelGAndUMap.put(groupId, new HashSet<>(removeUList));
        }
        // Each requested id is cast to Long, so a non-Long element throws ClassCastException and
        // rolls back the calling transaction.
        Set<Long> addUList = userList.stream().map(x -> (Long) x).collect(Collectors.toSet());
        addUList.removeAll(preUserIds);
        if (CollectionUtils.isNotEmpty(addUList)) {
            increGAndUMap.put(groupId, new HashSet<>(addUList));
        }
        // When either side has changes, both requests are sent, and one of them may carry an empty
        // map. Nothing is sent when the membership already matches.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(cancelGAndUMap) || !kd.bos.orm.util.CollectionUtils.isEmpty(increGAndUMap)) {
            List<UserGroupAssignUserReq> reqList = new ArrayList<>(2);
            String reason = ResManager.loadKDString("项目团队用户组同步", "ProjectPermHelper_0", "mmc-pmpd-business");
            reqList.add(new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL, GrpUsrFromTypeEnum.HAND_ADD, reason));
            reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT, GrpUsrFromTypeEnum.HAND_ADD, reason));
            PermLogReq permLogReq = new PermLogReq();
            permLogReq.setSignPermLog(Boolean.FALSE);
            PermResult permResult = PermissionServiceHelper.userGroupsAssignUserWithPermLog(reqList, permLogReq);
            // A failed membership change is only logged and not thrown, so the surrounding
            // transaction still commits the other permission changes.
            if (!permResult.isOk()) {
                logger.error("用户分配用户组:".concat(permResult.getMsg()));
            }
        }
    }

    /**
     * 角色关联数据规则
     *
     * @param roleId         角色id
     * @param entityNumber   实体编号
     * @param dataRuleId     数据规则id
     * @param assignModEnum  分配方式
     */
    public static void roleAssignDataRule(String roleId, String entityNumber, Long dataRuleId, AssignModEnum assignModEnum) {
        Set<String> appList = new HashSet<>(10);
        // The rule is assigned under the app that owns the form plus every app the entity is
        // published to. The set collapses an owning app that is also listed as published.
        String appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        appList.add(appId);
        PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNumber);
        List<String> publishApps = pct.getPublishApps();
        if (CollectionUtils.isNotEmpty(publishApps)) {
            appList.addAll(publishApps);
        }
        List<NewDrPerm> permItemDataRules = new ArrayList<>(10);
        for (String publishApp : appList) {
            // One data rule permission item is built per app, all with the same fixed permission
            // item id and the same rule id.
            NewDrPerm newDrPerm = new NewDrPerm(publishApp, entityNumber, "47150e89000000ac", dataRuleId);
            permItemDataRules.add(newDrPerm);
        }
        // 分配
        PermResult permResult = DataRuleCache.roleAssignDataRule(roleId, permItemDataRules, assignModEnum);
        if (!permResult.isOk()) {
            // 分配失败不抛异常，仅记录 warn 日志
            logger.warn("roleAssignDataRule failed: roleId={} entity={} dataRuleId={} assignMode={} msg={}",
                    roleId, entityNumber, dataRuleId, assignModEnum.name(), permResult.getMsg());
        }
    }

    /**
     * 用户组关联角色
     *
     * @param roleId 角色id
     * @param groupId 用户组id
     */
    private static void roleAssignUserGroup(String roleId, Long groupId) {
        // A link is identified by group, role and root-org dimension. An existing link returns
        // early, which makes repeated calls idempotent.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        QFilter qFilter = new QFilter("usrgrpid", "=", groupId);
        qFilter.and(new QFilter("role", "=", roleId));
        qFilter.and(new QFilter("dimid", "=", rootOrgId));
        boolean exists = QueryServiceHelper.exists("perm_usrgrprole", new QFilter[]{qFilter});
        if (exists) {
            return;
        }
        // The link is a new perm_usrgrprole row with a generated string id. The current user is
        // recorded as creator and modifier.
        DynamicObject usrgrproleDyn = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
        usrgrproleDyn.set("id", ID.genStringId());
        long currUserId = RequestContext.get().getCurrUserId();
        usrgrproleDyn.set("creator", currUserId); // 创建人
        usrgrproleDyn.set("modifier", currUserId); // 修改人
        usrgrproleDyn.set("createtime", new Date()); // 创建时间
        usrgrproleDyn.set("modifytime", new Date()); // 修改时间
        usrgrproleDyn.set("usrgrpid", groupId); // 用户组
        usrgrproleDyn.set("role", roleId); // 角色
        // The dimension is the root organisation with includesub "1", so the role applies under
        // the root organisation and its subordinates.
        usrgrproleDyn.set("dimtype", "bos_org");
        usrgrproleDyn.set("dimid", rootOrgId);
        usrgrproleDyn.set("includesub", "1");
        try {
            // The end time is set far in the future so the link does not expire in practice.
            Date date = DateUtils.parseDate("2999-12-31  00:00:00", "yyyy-MM-dd HH:mm:ss");
            usrgrproleDyn.set("endtime", date);
        } catch (ParseException parseException) {
        }
        usrgrproleDyn.set("fromtypedesc", ResManager.loadKDString("项目权限生成", "ProjectPermHelper_1", "mmc-pmpd-business"));
        SaveServiceHelper.save(new DynamicObject[] {usrgrproleDyn});
    }

    /**
     * 团队用户组和角色的关系调整
     *
     * @param entryId 项目团队entryId
     *
     * @deprecated 逻辑已停用
     */
    @Deprecated
    public static void userGroupAdjust(Long entryId) {
    }


    /**
     * Re-links one team entry's role to the project's data rules after the entry's entity list
     * changes. User groups and members are not changed here.
     */
    public static void userGroupAssignPerm(Long entryId) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 依据当前用户组所在项目，配置的权限调整
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmpd_projectteam", "billno, pmpdproject, pmpdproject.number pronumber, entryentity.seq seq, entryentity.targettreeview_tag entitystr", new QFilter[]{new QFilter("entryentity.id", "=", entryId)});
                StringBuilder sb = new StringBuilder();
                String billno = dynamicObject.getString("billno");
                // 团队编码
                sb.append(billno);
                sb.append('-');
                // The same two-digit padding as in createPermDataByUserTeam, so billno "T001" with
                // seq 7 finds role "T001-07".
                int seq = dynamicObject.getInt("seq");
                if (seq < 10) {
                    sb.append(0);
                }
                sb.append(seq);
                List<Object> roleIdList = QueryServiceHelper.queryPrimaryKeys("perm_role", new QFilter[]{new QFilter("number", "=", sb.toString())}, null, 1);

                // No role means permissions were never generated for this entry, so the method
                // returns without creating anything.
                if (CollectionUtils.isEmpty(roleIdList)) {
                    return;
                }
                DynamicObject projectDyn = BusinessDataServiceHelper.loadSingle(dynamicObject.get("pmpdproject"), "pmpd_project");
                // Data rules are recreated first through the same helper as team generation, so
                // rules for newly configured entities exist before the links below are set.
                DynamicObject proPermDyn = BusinessDataServiceHelper.loadSingle("pmpd_projpermctrlsch", new QFilter[]{new QFilter("pjtype.fbasedataid", "=", projectDyn.getLong("pjtype.id"))});
                // 创建数据规则
                ProjectPermDataRuleHelper.getDataRuleByUserTeam(projectDyn, proPermDyn);
                // 可操作实体分布在分录行上
                String entitystr = dynamicObject.getString("entitystr");
                List<String> needAssignEntity = new ArrayList<>(10);
                if (StringUtils.isNotBlank(entitystr)) {
                    String[] entitys = entitystr.split(",");
                    needAssignEntity = Arrays.stream(entitys).collect(Collectors.toList());
                }
                // 数据规则
                QFilter dataFilter = new QFilter("number", "=", dynamicObject.getString("pronumber"));
                DynamicObjectCollection query = QueryServiceHelper.query("perm_datarule", "id, entity.number entitynumber", new QFilter[]{dataFilter});
                // 默认可操作增加，不可操作取消
                for (DynamicObject object : query) {
                    AssignModEnum assignMode = AssignModEnum.ASSIGNMODE_CANCEL;
                    String entityNumber = object.getString("entitynumber");
                    if (needAssignEntity.contains(entityNumber)) {
                        assignMode = AssignModEnum.ASSIGNMODE_INCREMENT;
                    }
                    // Every project rule gets an explicit INCREMENT or CANCEL for the single role
                    // found, with its primary key passed as a string.
                    roleAssignDataRule(roleIdList.get(0).toString(), entityNumber, object.getLong("id"), assignMode);
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            } finally {
                // 清除角色缓存
                PermissionServiceHelper.clearAllCache();
            }
        }
    }
}
