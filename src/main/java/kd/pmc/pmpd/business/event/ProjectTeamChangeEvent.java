/*
 * Resolves a team change bill to the team it changes and rebuilds permission data for that team.
 * The first business key is the change bill id. Its teamid is read from pmpd_projectteam_change
 * and handed to ProjectPermHelper.createPermDataByUserTeam.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 项目审核时候，启用项目权限
 *
 */
public class ProjectTeamChangeEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			// Only the first key is handled; any further change bills in the same event are
			// ignored.
			String businesskey = businesskeys.get(0);
			long pkValue = 0;
			try {
				pkValue = Long.parseLong(businesskey);
			} catch (Exception e) {
				throw  new KDBizException(e.getMessage());
			}
			
			DynamicObject teamDyn = QueryServiceHelper.queryOne("pmpd_projectteam_change", "teamid",
					new QFilter[] { new QFilter("id", QCP.equals, pkValue) });
			// When no change bill matches the id, nothing is rebuilt and the event passes through
			// without error.
			if (teamDyn != null) {
				long teamId = teamDyn.getLong("teamid");
				ProjectPermHelper.createPermDataByUserTeam(teamId);
			}
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}
}
