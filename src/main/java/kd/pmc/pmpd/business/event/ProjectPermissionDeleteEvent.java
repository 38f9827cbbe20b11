/*
 * Deletes project permissions for a list of project type ids carried in the event's JSON
 * variables, but only when those variables turn permission control on. Business keys are not read.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;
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
public class ProjectPermissionDeleteEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			String variables = entityevent.getVariables();
			// Blank variables leave nothing to act on, so the event passes through unchanged.
			if (StringUtils.isNotBlank(variables)) {
				Map<String,String> varMap = SerializationUtils.fromJsonString(variables, Map.class);
				String isPermCtrl = varMap.get("ispermctrl");
				String pjTypeIdStr = varMap.get("pjTypeIdList");
				// The flag counts as on when it is "1" or "true". Any other flag value, or a
				// missing or blank pjTypeIdList, skips the delete. Example:
				// {"ispermctrl":"true","pjTypeIdList":"[1,2]"} deletes for types 1 and 2.
				if ((StringUtils.equals(isPermCtrl, "1") || StringUtils.equals(isPermCtrl, "true"))
						&& StringUtils.isNotBlank(pjTypeIdStr)) {
					// pjTypeIdList is itself a JSON string nested inside the variables map, so it
					// is parsed a second time.
					List<Long> pjTypeIdList = SerializationUtils.fromJsonString(pjTypeIdStr, List.class);
					ProjectPermHelper.deleteProjectPerm(pjTypeIdList);
				}
			}
			
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}

}
