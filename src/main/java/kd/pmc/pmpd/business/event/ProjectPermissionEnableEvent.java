/*
 * Runs ProjectPermHelper.saveAndEnablePerm for every business key, each parsed as a project id, in
 * the order the event lists them.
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
public class ProjectPermissionEnableEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			for (String businesskey : businesskeys) {
				long projectId = 0;
				try {
					// A bad key aborts the remaining keys with a KDBizException. Keys handled
					// before it keep their effect.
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
