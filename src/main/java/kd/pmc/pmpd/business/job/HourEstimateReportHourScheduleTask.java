/*
 * A schedule-framework task: each run calls WorkHourHelper.updateReportWorkHour once, ignoring
 * both the request context and the params map that the scheduler passes to execute.
 */
package kd.pmc.pmpd.business.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmpd.business.workhour.WorkHourHelper;

public class HourEstimateReportHourScheduleTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        WorkHourHelper.updateReportWorkHour();

    }
}
