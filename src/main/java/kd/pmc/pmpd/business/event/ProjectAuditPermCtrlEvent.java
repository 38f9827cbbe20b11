/*
 * On an entity event, the first business key is parsed as a project id and passed to
 * ProjectPermHelper.auditOrUnAuditProject. Other event types go straight to the interface's
 * default return.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 项目审核时，启用版本权限FormId
 *
 */
public class ProjectAuditPermCtrlEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			// Keys after the first one are ignored.
			String businesskey = businesskeys.get(0);
			long projectId = 0;
			try {
				projectId = Long.parseLong(businesskey);
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}

			ProjectPermHelper.auditOrUnAuditProject(projectId);
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}
}
