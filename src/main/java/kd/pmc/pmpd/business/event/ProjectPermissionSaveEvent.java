/*
 * Every business key of the event is treated as a project id and handed to
 * ProjectPermHelper.saveAndEnablePerm, one call per key.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDBizException;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 审核项目权限后执行项目数据权限
 *
 */
public class ProjectPermissionSaveEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			for (String businesskey : businesskeys) {
				long projectId = 0;
				try {
					// Parsing failure is rethrown as KDBizException. The loop stops there, after
					// earlier keys were already processed.
					projectId = Long.parseLong(businesskey);
				} catch (Exception e) {
					throw new KDBizException(e.getMessage());
				}

				ProjectPermHelper.saveAndEnablePerm(projectId);
			}
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}

}
