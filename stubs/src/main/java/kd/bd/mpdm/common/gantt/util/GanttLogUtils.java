/*
 * Stand-in for the planning module's GanttLogUtils: stores an operation log record (mpdm_gantt_log).
 */
package kd.bd.mpdm.common.gantt.util;

import java.util.Date;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GanttLogUtils {

    public static void saveLog(GanttLogModel model) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mpdm_gantt_log");
        log.set("entitynumber", model.getEntityNumber());
        log.set("billno", model.getBillNo());
        log.set("billformid", model.getBillFormId());
        log.set("opnumber", model.getNumber());
        log.set("opname", model.getName());
        log.set("result", model.getResult());
        log.set("failcause", model.getFailCause());
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
