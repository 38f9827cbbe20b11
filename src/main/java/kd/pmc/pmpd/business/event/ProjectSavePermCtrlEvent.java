/*
 * Parses the first business key of an entity event as a project id and passes it to
 * ProjectPermHelper.auditOrUnAuditProject. Non-entity events fall through to the interface
 * default.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 项目保存时，启用版本权限FormId
 *
 */
public class ProjectSavePermCtrlEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			// Only the first key is used, even when the event carries several.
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
