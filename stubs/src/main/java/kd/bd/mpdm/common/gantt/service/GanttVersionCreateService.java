/*
 * Stand-in for the planning module's GanttVersionCreateService: fills a new gantt version
 * (mpdm_gantt_version) from the map that the version create form returns (number, name,
 * versiontype id, description) and saves it.
 */
package kd.bd.mpdm.common.gantt.service;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GanttVersionCreateService {

    public static void setVersion(Map<String, Object> returnData, DynamicObject version) {
        version.set("number", returnData.get("number"));
        version.set("name", returnData.get("name"));
        version.set("versiontype", returnData.get("versiontype"));
        version.set("description", returnData.get("description"));
        version.set("createtime", new Date());
    }

    public void createVersion(DynamicObject version, IFormView view) {
        version.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{version});
    }
}
