/*
 * Each business key is parsed as a project id and passed to ProjectPermHelper.saveAndEnablePerm,
 * one project at a time, in key order.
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
public class ProjectPermissionDisableEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			for (String businesskey : businesskeys) {
				long projectId = 0;
				try {
					// A non-numeric key throws KDBizException and stops the loop. Projects earlier
					// in the list have already been passed to the helper by then.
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
