/*
 * Scheduled job whose whole run is one call to ResourcePlanHelper.updateEnterTotalNumber.
 */
package kd.pmc.pmps.business.task.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmps.business.standplan.ResourcePlanHelper;

/**
 * @Description: 资源计划单:总数更新调度任务
 */
public class ResourcePlanTotalNumScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The context and parameter map go unused, and any exception from the helper propagates to
        // the scheduler.
        ResourcePlanHelper.updateEnterTotalNumber();
    }
}
