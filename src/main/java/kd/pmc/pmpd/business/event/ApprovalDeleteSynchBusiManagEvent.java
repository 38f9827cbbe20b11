/*
 * Resets business-management bills to selfstatus "0" when approval bills created from them are
 * deleted. The event's business keys are approval ids. Their entry rows whose source bill type is
 * pmps_bismanage give source bill numbers. Those numbers are matched against pmps_bismanage
 * billno, and every matched bill whose selfstatus is not already "0" is set to "0" and saved in
 * one batch.
 */
package kd.pmc.pmpd.business.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预审批删除事件
 * 如果是新建的单据删除——更改业务管理的状态变为初始状态
 */
public class ApprovalDeleteSynchBusiManagEvent implements IEventServicePlugin {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		EntityEvent entityevent = (EntityEvent)evt;
		// A non-numeric key makes Long.parseLong throw NumberFormatException, which ends the
		// handler before any query runs.
		List<Long> pkIds = entityevent.getBusinesskeys().stream().map(e -> Long.parseLong(e)).collect(Collectors.toList());
		QFilter qf = new QFilter("id","in",pkIds).and("entryentity1.sourcebilltype","=","pmps_bismanage");
		DynamicObjectCollection approvals = QueryServiceHelper.query("pmpd_approval","entryentity1.sourcebill as sourcebill",new QFilter[]{qf});
		// A set is used so that several entry rows pointing at the same source bill yield one bill
		// number.
		Set<String> busiMangsBills = new HashSet<>(2);
		if (CollectionUtils.isNotEmpty(approvals)){
			approvals.forEach(t -> busiMangsBills.add(t.getString("sourcebill")));
		}
		if(busiMangsBills.size() > 0){
			// Bills already at "0" are filtered out, so a repeated event loads nothing and saves
			// nothing.
			DynamicObject[] busiMangObjs = BusinessDataServiceHelper.load("pmps_bismanage", "id,selfstatus", new QFilter[]{new QFilter("billno","in",busiMangsBills).and("selfstatus","!=","0")});
			if(busiMangObjs != null && busiMangObjs.length > 0){
				for (DynamicObject busiMangObj : busiMangObjs) {
					busiMangObj.set("selfstatus","0");
				}
				SaveServiceHelper.save(busiMangObjs);
			}
		}
		return null;
	}
	
	
}
