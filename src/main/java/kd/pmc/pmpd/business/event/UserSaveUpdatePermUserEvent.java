/*
 * Adds a saved user to the user group numbered Project_group_01 when that user carries user type
 * id 1. The first business key gives the user id. The group is found by its number, and the user
 * type is tested with an exists query. Only when the group exists, the user matches and is not yet
 * a member is an incremental assignment sent through the permission service. Failures of that
 * assignment are logged, not thrown.
 */
package kd.pmc.pmpd.business.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用户保存时，将职员类型的用户加入编码为Project_group_01的用户组
 *
 */
public class UserSaveUpdatePermUserEvent implements IEventServicePlugin {

	private static final Log logger = LogFactory.getLog(UserSaveUpdatePermUserEvent.class);

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			// Only the first saved user is handled. The remaining keys of a multi-user save are
			// ignored.
			String businesskey = businesskeys.get(0);
			//获取保存用户主键
			long userId = 0;
			try {
				userId = Long.parseLong(businesskey);
			} catch (Exception e) {
				throw  new KDBizException(e.getMessage());
			}
			//查询用户组编码为：Project_group_01的值
			QFilter qFilter = new QFilter("number", QCP.equals, "Project_group_01");
			DynamicObject groupDyn = QueryServiceHelper.queryOne("bos_usrgrp", "id",
					new QFilter[] { qFilter });
			// Matches users whose multi-value usertypes field contains id 1. Combined with qId
			// below, the query tests only this one user.
			QFilter qUserType = new QFilter("usertypes.fbasedataid.id", QCP.in, 1L);
			QFilter qId = new QFilter("id", QCP.equals, userId);
			boolean isStaff = QueryServiceHelper.exists("bos_user", new QFilter[] {qUserType,qId});
			// The group lookup and the type check must both succeed. A missing group or a user
			// without type 1 leaves membership untouched.
			if (groupDyn !=null && isStaff) {
				long groupId = groupDyn.getLong("id");
				// Current members are read first so that a user who already belongs triggers no
				// request, making repeated saves harmless.
				Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(groupId,(Set<Long>)null);
				if(!preUserIds.contains(userId)) {
					logger.info("项目数据全屏蔽用户组添加用户:{}",Long.toString(userId) );
					// The map is keyed by group id with the set of users to add, here just this
					// user. With ASSIGNMODE_INCREMENT those users are added without replacing the
					// group's existing members.
					Map<Long, Set<Long>> increGAndUMap = new HashMap<>(1);
					Set<Long> addUserSet = new HashSet<>();
					addUserSet.add(userId);
					increGAndUMap.put(groupId, addUserSet);
					List<UserGroupAssignUserReq> reqList = new ArrayList<>(1);
					String reason = ResManager.loadKDString("项目团队用户组同步", "UserSaveUpdatePermUserEvent_0","mmc-pmpd-business");
					reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT, GrpUsrFromTypeEnum.HAND_ADD, reason));
					PermLogReq permLogReq = new PermLogReq();
					// The request is made with permission log signing turned off.
					permLogReq.setSignPermLog(Boolean.FALSE);
					PermResult permResult = PermissionServiceHelper.userGroupsAssignUserWithPermLog(reqList, permLogReq);
					// A failed assignment is only logged with the service's message. The user save
					// itself is not blocked and no exception is raised.
					if(!permResult.isOk()) {
						logger.error("用户分配用户组:".concat(permResult.getMsg()));
					}
				}
			}
			
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}

}
