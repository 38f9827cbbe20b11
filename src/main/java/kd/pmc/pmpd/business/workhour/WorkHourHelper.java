/*
 * Keeps the reported hours of every hour estimate bill (pmpd_hourestimate) current: reporthour is
 * the sum of workhour over the audited (billstatus "C") work-hour reports (pmpd_workhourreport) of
 * the same project, zero when there are none. HourEstimateReportHourScheduleTask runs it; only
 * bills whose value changed are saved, all in one call.
 */
package kd.pmc.pmpd.business.workhour;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工时帮助类
 */
public class WorkHourHelper {

    /**
     * 按项目汇总已审核工时填报单的工时，回写工时预估单的已填报工时
     */
    public static void updateReportWorkHour() {
        Map<Long, BigDecimal> projectHours = new HashMap<>(16);
        for (DynamicObject report : QueryServiceHelper.query("pmpd_workhourreport", "pmpdproject, workhour",
                new QFilter[]{new QFilter("billstatus", "=", "C")})) {
            BigDecimal workHour = report.getBigDecimal("workhour");
            projectHours.merge(report.getLong("pmpdproject"), workHour == null ? BigDecimal.ZERO : workHour, BigDecimal::add);
        }
        DynamicObject[] estimates = BusinessDataServiceHelper.load("pmpd_hourestimate", "pmpdproject, reporthour", new QFilter[0]);
        List<DynamicObject> changed = new ArrayList<>(estimates.length);
        for (DynamicObject estimate : estimates) {
            BigDecimal reportHour = projectHours.getOrDefault(estimate.getLong("pmpdproject.id"), BigDecimal.ZERO);
            BigDecimal oldHour = estimate.getBigDecimal("reporthour");
            if (oldHour == null || oldHour.compareTo(reportHour) != 0) {
                estimate.set("reporthour", reportHour);
                changed.add(estimate);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
