/*
 * Keeps the entered total of every resource plan bill (pmpd_resourceplan) current: entertotalnumber
 * is the number of entry rows whose enter date is on or before today, so it grows as the days pass
 * and is recounted by ResourcePlanTotalNumScheduleTask. Only bills whose count changed are saved,
 * all in one call.
 */
package kd.pmc.pmps.business.standplan;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源计划单帮助类
 */
public class ResourcePlanHelper {

    /**
     * 更新资源计划单的已进场总数：进场日期不晚于今天的分录行数
     */
    public static void updateEnterTotalNumber() {
        // 明天零点之前进场的都算已进场
        Date tomorrow = Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObject[] plans = BusinessDataServiceHelper.load("pmpd_resourceplan", "entertotalnumber,entryentity.enterdate", new QFilter[0]);
        List<DynamicObject> changed = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            int entered = 0;
            for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
                Date enterDate = row.getDate("enterdate");
                if (enterDate != null && enterDate.before(tomorrow)) {
                    entered++;
                }
            }
            if (plan.getInt("entertotalnumber") != entered) {
                plan.set("entertotalnumber", entered);
                changed.add(plan);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
