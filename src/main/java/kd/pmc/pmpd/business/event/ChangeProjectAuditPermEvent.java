/*
 * Maps a project change bill to its project and refreshes that project's permissions through
 * ProjectPermHelper.auditOrUnAuditProject. Only the first business key is read. The change bill's
 * pnumber is fetched, then the project whose number equals it.
 */
package kd.pmc.pmpd.business.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;

/**
 * 变更改变项目时，进行权限验证
 *
 */
public class ChangeProjectAuditPermEvent implements IEventServicePlugin  {

	@Override
	public Object handleEvent(KDBizEvent evt) {
		if (evt instanceof EntityEvent) {
			EntityEvent entityevent = (EntityEvent) evt;
			List<String> businesskeys = entityevent.getBusinesskeys();
			// Only the first key is handled. An empty key list fails here, outside the try block.
			String businesskey = businesskeys.get(0);
			long projectId = 0;
			try {
				DynamicObject query = QueryServiceHelper.queryOne("pmpd_changeproject", "id,pnumber", new QFilter[] {new QFilter("id","=",Long.parseLong(businesskey))});
				String pnumber = query.getString("pnumber");
				DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "id",new QFilter[] {new QFilter("number","=",pnumber)});
				projectId = project.getLong("id");				
			}catch(Exception e){
				throw  new KDBizException(e.getMessage());
			}

			ProjectPermHelper.auditOrUnAuditProject(projectId);
		}
		return IEventServicePlugin.super.handleEvent(evt);
	}

}
