/*
 * Passes each business key, as a long, to ProjectPermHelper.updatePermDataByUserTeamUnAudit, one
 * call per key.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.utils.StringUtils;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 项目反审核，禁用项目权限
 *
 */
public class ProjectTeamUnAuditEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			for (String businesskey : businesskeys) {
				// An empty key is sent as 0 instead of being skipped. A non-numeric key throws
				// NumberFormatException uncaught and stops the remaining keys.
				long curBusinessKey = StringUtils.isEmpty(businesskey)? 0 : Long.parseLong(businesskey) ;
				ProjectPermHelper.updatePermDataByUserTeamUnAudit(curBusinessKey);
			}
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}
}
