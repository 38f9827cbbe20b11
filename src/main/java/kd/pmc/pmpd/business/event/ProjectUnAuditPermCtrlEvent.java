/*
 * Parses the first business key as a project id and calls ProjectPermHelper.auditOrUnAuditProject,
 * the same helper the audit and save handlers call.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 项目反审核时，禁用
 *
 */
public class ProjectUnAuditPermCtrlEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			// Any keys after the first are ignored.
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
