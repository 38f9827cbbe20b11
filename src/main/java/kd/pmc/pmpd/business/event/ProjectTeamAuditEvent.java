/*
 * Calls ProjectPermHelper.createPermDataByUserTeam once for each business key, passing the key as
 * a long.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.utils.StringUtils;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 项目审核时候，启用项目权限
 *
 */
public class ProjectTeamAuditEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			for (String businesskey : businesskeys) {
				// An empty key is passed on as 0 rather than skipped. A non-empty, non-numeric key
				// throws NumberFormatException here, uncaught.
				long curBusinessKey = StringUtils.isEmpty(businesskey)? 0 : Long.parseLong(businesskey) ;
				ProjectPermHelper.createPermDataByUserTeam(curBusinessKey);
			}
			
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}
}
