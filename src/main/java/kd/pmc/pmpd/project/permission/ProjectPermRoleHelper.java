/*
 * Finds or creates the permission role groups and roles used by project permission setup, in the
 * "perm_rolegroup" and "perm_role" entities. Each get method queries by a fixed or derived number
 * and falls back to a create method, so repeated calls reuse the existing record. Groups form a
 * chain: MMC001 at the top, XMZZ001 beneath it, then one "PM-" plus project number group per
 * project. The default others role sits in XMZZ001, while admin roles and team roles go into the
 * project's group. The shared private creators save each record at once, stamping the current user
 * and time.
 */
package kd.pmc.pmpd.project.permission;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 项目权限配置 角色帮助类
 */
public class ProjectPermRoleHelper {
    private static final Log logger = LogFactory.getLog(ProjectPermRoleHelper.class);
    /**
     * 默认的常规权限组号
     */
    private static final String DEFAULT_COMMONROLEGROUP_NUMBER = "MMC001";
    /**
     * 默认的项目制造权限组号（常规权限组的下级）
     */
    private static final String DEFAULT_PROJECTROLEGROUP_NUMBER = "XMZZ001";
    /**
     * 默认的常规角色号
     */
    private static final String DEFAULT_COMMONROLE_NUMBER = "PM-role-others";

    //权限分配已排除的角色
    private static final String EXC_ROLE_ID = "5UU6UY0HOEF3";

    /**
     * 默认的常规角色查询号
     */
    private static final String DEFAULT_COMMONROLE_FILTER = "PM-role-others";

    /**
     * 查询或者新建默认的常规权限组
     *
     * @return 系统默认的常规权限组
     */
    public static Object getDefaultCommonRoleGroup() {


        // 查询常规权限组是否存在
        QFilter qFilter = new QFilter("number", QCP.equals, DEFAULT_PROJECTROLEGROUP_NUMBER);
        // Only XMZZ001 is looked up; when it is missing the whole MMC001 and XMZZ001 chain is
        // created, and null comes back only if that creation yields no object.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("perm_rolegroup", "id", new QFilter[]{qFilter});

        // 如果不存在则新建默认的常规权限组
        if (dynamicObject == null) {
            DynamicObject defaultCommonRoleGroup = createDefaultCommonRoleGroup();
            if (defaultCommonRoleGroup != null) {
                return defaultCommonRoleGroup.get("id");
            }
            return null;
        }

        // 返回默认的常规权限组
        return dynamicObject.get("id");
    }

    /**
     * 新建默认的常规权限组
     *
     * @return 系统默认的常规权限组
     */
    public static DynamicObject createDefaultCommonRoleGroup() {

        // MMC001 is created first with an empty parent, then XMZZ001 with MMC001's new id as
        // parent; the order matters because the child needs that id and its long number is built
        // from the parent's. No existence check is made here; the find-or-create check lives in
        // getDefaultCommonRoleGroup.
        DynamicObject mmcGroup = createCommonRoleGroup(DEFAULT_COMMONROLEGROUP_NUMBER, ResManager.loadKDString("制造云", "ProjectPermRoleHelper_0", "mmc-pmpd-business"), "", "");
        DynamicObject xmzzGroup = createCommonRoleGroup(DEFAULT_PROJECTROLEGROUP_NUMBER, ResManager.loadKDString("项目制造", "ProjectPermRoleHelper_1", "mmc-pmpd-business"), "", mmcGroup.get("id"));

        return xmzzGroup;
    }


    /**
     * 查询或者新建默认的常规角色
     *
     * @return 系统默认的常规角色
     */
    public static String getDefaultCommonRole() {
        // 查询常规角色是否存在
        QFilter qFilter = new QFilter("number", QCP.equals, DEFAULT_COMMONROLE_NUMBER);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("perm_role", "id", new QFilter[]{qFilter});

        // 如果不存在则新建默认的常规角色
        if (dynamicObject == null) {
            // The sync runs in both branches, so every call also moves the excluded role into
            // whichever group the others role uses; here it must follow creation, since the sync
            // looks the others role up again by number.
            String roleId = createDefaultCommonRole();
            syncExcRoleGroupId();
            return roleId;
        }
        syncExcRoleGroupId();
        // 返回默认的常规角色
        return dynamicObject.getString("id");
    }

    /**
     * 新建默认的常规角色
     *
     * @return 系统默认的常规角色
     */
    public static String createDefaultCommonRole() {
        // Resolving the group first makes XMZZ001 exist before the new role points at it.
        Object defaultCommonRoleGroup = getDefaultCommonRoleGroup();

        String name = ResManager.loadKDString("项目外人员", "ProjectPermRoleHelper_2", "mmc-pmpd-business");
        // Role type "5" is shared with the admin role, while team roles use "1".
        DynamicObject otherRole = createCommonRole(DEFAULT_COMMONROLE_NUMBER, name, defaultCommonRoleGroup, ResManager.loadKDString("项目无关成员。", "ProjectPermRoleHelper_3", "mmc-pmpd-business"), "5");
        return otherRole.getString("id");
    }

    /**
     * Returns the fixed id without any lookup, so the role it names is not checked to exist.
     */
    public static String getExcCommonRole() {
        return EXC_ROLE_ID;
    }

    /**
     * 将 PM-role-others 的 group_id 同步到 PM-role-EXC
     */
    public static void syncExcRoleGroupId() {
        QFilter othersFilter = new QFilter("number", QCP.equals, DEFAULT_COMMONROLE_NUMBER);
        // A query is enough for reading the group id here, whereas the excluded role below is
        // loaded with loadSingle because that object is saved back. Each missing piece ends the
        // method with an info log rather than an error.
        DynamicObject othersRole = QueryServiceHelper.queryOne("perm_role", "id,group_id", new QFilter[]{othersFilter});
        if (othersRole == null) {
            logger.info("syncExcRoleGroupId: PM-role-others not found, skip");
            return;
        }
        Object othersGroupId = othersRole.get("group_id");
        if (othersGroupId == null) {
            logger.info("syncExcRoleGroupId: PM-role-others group_id is null, skip");
            return;
        }

        DynamicObject excRole = BusinessDataServiceHelper.loadSingle(EXC_ROLE_ID, "perm_role", "id,group_id");
        if (excRole == null) {
            logger.info("syncExcRoleGroupId: PM-role-EXC not found, skip");
            return;
        }
        Object excGroupId = excRole.get("group_id");

        // Skipping the save when both already share the group makes repeated calls write nothing;
        // a null group on the excluded role compares unequal, so it gets set.
        if (othersGroupId.equals(excGroupId)) {
            return;
        }

        excRole.set("group_id", othersGroupId);
        SaveServiceHelper.save(new DynamicObject[]{excRole});
        logger.info("syncExcRoleGroupId: updated PM-role-EXC group_id to {}", othersGroupId);
    }

    public static String getAdminCommonRole(DynamicObject permDyn, DynamicObject projectDyn) {
        String number = projectDyn.getString("number");
        // The admin role number is the project number plus "-admin", e.g. project P001 gives
        // P001-admin; createAdminCommonRole uses the same number, so a later call finds the role
        // instead of creating another.
        QFilter qFilter = new QFilter("number", QCP.equals, number.concat("-admin"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("perm_role", "id", new QFilter[]{qFilter});

        // 如果不存在则新建项目管理人员角色
        if (dynamicObject == null) {
            return createAdminCommonRole(permDyn, projectDyn);
        }
        // 返回项目管理人员角色
        return dynamicObject.getString("id");
    }


    /**
     * 新建默认的项目管理人员角色
     *
     * @return 系统默认的项目管理人员角色
     */
    public static String createAdminCommonRole(DynamicObject permDyn, DynamicObject projectDyn) {
        // The admin role goes into the project's own group, which is created on demand when
        // absent.
        Object commonRoleGroup = getCommonRoleGroup(projectDyn);
        String number = projectDyn.getString("number");
        String name = ResManager.loadKDString("项目管理人员", "ProjectPermRoleHelper_4", "mmc-pmpd-business");
        String desc = ResManager.loadKDString("%s管理人员", "ProjectPermRoleHelper_5", "mmc-pmpd-business", new Object[]{number});
        DynamicObject otherRole = createCommonRole(number.concat("-admin"), name, commonRoleGroup, desc, "5");
        return otherRole.getString("id");
    }

    /**
     * 查询并根据项目生成项目角色组
     *
     * @param projectDyn 项目
     * @return 项目角色组id
     */
    public static Object getCommonRoleGroup(DynamicObject projectDyn) {
        // 查询
        QFilter commonRoleGroupQFilter = getCommonRoleGroupQFilter(projectDyn);
        DynamicObject commonRoleGroup = QueryServiceHelper.queryOne("perm_rolegroup", "id", new QFilter[]{commonRoleGroupQFilter});
        if (commonRoleGroup != null) {
            return commonRoleGroup.get("id");
        }
        // 新建
        String pjnumber = projectDyn.getString("number");
        // The new group's number is read back from the lookup filter, so lookup and creation
        // always agree on "PM-" plus project number, e.g. PM-P001 for project P001.
        String groupNumber = (String) commonRoleGroupQFilter.getValue();
        String groupName = ResManager.loadKDString("项目%s", "ProjectPermRoleHelper_6", "mmc-pmpd-business", new Object[]{pjnumber});
        String groupDescription = ResManager.loadKDString("“%1$s”项目角色。", "ProjectPermRoleHelper_7", "mmc-pmpd-business", new Object[]{pjnumber});
        // The parent is XMZZ001, looked up by number only, so it has to exist already, as it does
        // once getDefaultCommonRoleGroup has run.
        DynamicObject supGroup = QueryServiceHelper.queryOne("perm_rolegroup", "id,number",
                new QFilter[]{new QFilter("number", QCP.equals, DEFAULT_PROJECTROLEGROUP_NUMBER)});
        Object supGroupId = supGroup.get("id");
        DynamicObject roleGroup = createCommonRoleGroup(groupNumber, groupName, groupDescription, supGroupId);
        return roleGroup.get("id");
    }


    /**
     * 新建项目角色组
     *
     * @param groupNumber     角色组编号
     * @param groupName       角色组名称
     * @param groupDescription 角色组说明
     * @param supGroupId      上级角色组ID
     * @return 角色组对象
     */
    private static DynamicObject createCommonRoleGroup(
            String groupNumber,
            String groupName,
            String groupDescription,
            Object supGroupId) {
        // The group gets a new string id that also serves as masterid, is marked enabled, status C
        // and leaf, and is saved before its long number is computed.
        DynamicObject roleGroup = BusinessDataServiceHelper.newDynamicObject("perm_rolegroup");
        roleGroup.set("id", ID.genStringId());
        roleGroup.set("masterid", roleGroup.get("id"));
        roleGroup.set("number", groupNumber);
        roleGroup.set("name", groupName);
        roleGroup.set("description", groupDescription);
        roleGroup.set("enable", '1');
        roleGroup.set("status", 'C');
        long currUserId = RequestContext.get().getCurrUserId();
        roleGroup.set("creator", currUserId);
        roleGroup.set("modifier", currUserId);
        roleGroup.set("parent", supGroupId);
        roleGroup.set("createtime", new Date());
        roleGroup.set("modifytime", new Date());
        roleGroup.set("isleaf", '1');
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{roleGroup});

        // 按上级角色组的长编码更新长编码
        String pkId = roleGroup.getString("id");
        // Reloading after the save returns "parent" as a referenced object whose id can be read.
        // The long number becomes the parent's long number, a dot, then this group's number: a
        // parent long number MMC001 and number XMZZ001 give MMC001.XMZZ001, which needs a second
        // save. Groups without a parent keep the long number the first save left.
        DynamicObject dObj = BusinessDataServiceHelper.loadSingle(pkId, "perm_rolegroup", "parent,number,longnumber");

        DynamicObject parentObj = dObj.getDynamicObject("parent");
        String number = dObj.getString("number");
        if (parentObj != null) {
            String parentId = parentObj.getString("id");
            if (StringUtils.isNotEmpty(parentId)) {
                DynamicObject qParentObj = QueryServiceHelper.queryOne("perm_rolegroup", "longnumber", new QFilter[]{new QFilter("id", QCP.equals, parentId)});
                String parentLongNum = qParentObj.getString("longnumber");
                String newLongNum = parentLongNum + '.' + number;
                dObj.set("longnumber", newLongNum);
                SaveServiceHelper.save(new DynamicObject[]{dObj});
            }

        }

        return roleGroup;
    }

    /**
     * 查询并根据项目团队生成项目角色
     *
     * @param groupDyn 项目团队
     */
    public static void getCommonRole(DynamicObject groupDyn) {
        // 角色查询条件（项目团队编号 "like" 规则）
        QFilter commonRoleQFilter = getCommonRoleQFilter(groupDyn);
        // 查询项目团队下的所有角色的编号
        DynamicObjectCollection commonRole = QueryServiceHelper.query("perm_role", "number", new QFilter[]{commonRoleQFilter});
        // The filter matches every role whose number starts with the team's billno; the numbers
        // are kept in a list for the contains checks below.
        List<String> roleNumberList = commonRole.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        // 遍历成员，新增
        DynamicObjectCollection entryentity = groupDyn.getDynamicObjectCollection("entryentity");
        String teamNumber = groupDyn.getString("billno");
        DynamicObject project = (DynamicObject) groupDyn.get("pmpdproject");
        String pjnumber = project.getString("number");
        // The project's PM- group from getCommonRoleGroup, created there when absent.
        Object roleGroupId = getCommonRoleGroup(project);
        String groupDescription = ResManager.loadKDString("“%1$s”项目中的角色。", "ProjectPermRoleHelper_8", "mmc-pmpd-business", new Object[]{pjnumber});
        for (int i = 0; i < entryentity.size(); i++) {
            // 角色code
            StringBuilder roleNumber = new StringBuilder();
            roleNumber.append(teamNumber);
            roleNumber.append('-');
            // The role number is billno, a dash, then seq padded to two digits: team T01 with seq
            // 3 gives T01-03, seq 12 gives T01-12, and seq 100 gives T01-100 since only values
            // under 10 are padded.
            int seq = entryentity.get(i).getInt("seq");
            if (seq < 10) {
                roleNumber.append(0);
            }
            roleNumber.append(seq);
            // Existing numbers are skipped, so a rerun creates roles only for new rows, and a
            // changed teamname does not alter an existing role.
            if (!roleNumberList.contains(roleNumber.toString())) { // 如果不存在，则新增一条角色记录
                String roleName = entryentity.get(i).getString("teamname");
                createCommonRole(String.valueOf(roleNumber), roleName, roleGroupId, groupDescription, "1");
            }
        }
    }

    /**
     * 新建项目角色
     *
     * @param roleNumber      角色编号
     * @param roleName        角色名称
     * @param groupId          角色组ID
     * @param roleDescription 角色描述
     * @param roletype        角色类型
     * @return 角色对象
     */
    private static DynamicObject createCommonRole(
            String roleNumber,
            String roleName,
            Object groupId,
            String roleDescription,
            String roletype) {
        // The role gets a new string id reused as masterid, is enabled with status C, open to all
        // apps, and is saved at once; the caller reads its id from the returned object.
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("perm_role");
        role.set("id", ID.genStringId());
        role.set("masterid", role.get("id"));
        role.set("number", roleNumber);
        role.set("name", roleName);
        role.set("bizdomain", null);
        role.set("remark", roleDescription);
        role.set("group_id", groupId);
        role.set("enable", "1");
        role.set("status", 'C');
        role.set("appmanagetype", "all");
        role.set("appusetype", "all");
        role.set("roletype", roletype);
        role.set("usescope", 2);
        long currUserId = RequestContext.get().getCurrUserId();
        role.set("creator", currUserId);
        role.set("modifier", currUserId);
        role.set("createtime", new Date());
        role.set("modifytime", new Date());
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{role});

        return role;
    }

    /**
     * getCommonRoleGroup reads this filter's value as the new group's number, so it has to stay a
     * plain equals on "PM-" plus the project number.
     */
    public static QFilter getCommonRoleGroupQFilter(DynamicObject projectDyn) {
        String number = projectDyn.getString("number");
        StringBuilder userNumber = new StringBuilder();
        userNumber.append("PM-");
        userNumber.append(number);
        return new QFilter("number", QCP.equals, String.valueOf(userNumber));

    }

    public static QFilter getCommonRoleQFilter(DynamicObject groupDyn) {
        String groupNo = groupDyn.getString("billno");
        return getCommonRoleQFilter(groupNo);

    }

    public static QFilter getCommonRoleQFilter(String groupNo) {

        // Prefix match on the team number with no separator appended.
        return new QFilter("number", QCP.like, groupNo + '%');

    }
}
