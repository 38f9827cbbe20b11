/*
 * Removes permission data for a deleted project team. The bill number and project id come from the
 * event's JSON variables, because the business keys are not read.
 */
package kd.pmc.pmpd.business.event;

import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 审核项目权限后执行项目数据权限
 *
 */
public class ProjectTeamDeleteEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			String variables = entityevent.getVariables();
			if (StringUtils.isNotBlank(variables)) {
				Map<String,String> varMap = SerializationUtils.fromJsonString(variables, Map.class);
				String billNo = varMap.get("billno");
				String projectIdStr = varMap.get("projectid");
				// Both billno and projectid must be non-blank, otherwise nothing is deleted.
				if (StringUtils.isNotBlank(billNo) && StringUtils.isNotBlank(projectIdStr)) {
					// projectid must be numeric text. This parse is not wrapped, so a bad value
					// surfaces as NumberFormatException.
					ProjectPermHelper.deletePermDataByUserTeam(billNo, Long.parseLong(projectIdStr));
				}
			}
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}

}
