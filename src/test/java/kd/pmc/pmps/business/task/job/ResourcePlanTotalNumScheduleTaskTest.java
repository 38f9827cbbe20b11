/*
 * Runs ResourcePlanTotalNumScheduleTask once with the current context and an empty parameter map,
 * then reads entertotalnumber back from three sample resource plans. Only entry rows dated before
 * today are counted, so a row dated 2099 is left out and a stored total that is too high gets
 * overwritten.
 */
package kd.pmc.pmps.business.task.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.SampleData;

class ResourcePlanTotalNumScheduleTaskTest {

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    @Test
    void countsTheRowsEnteredByToday() {
        new ResourcePlanTotalNumScheduleTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(2, entered(5001L), "two rows before today, one in 2099");
        assertEquals(0, entered(5002L), "all rows lie in the future");
        assertEquals(1, entered(5003L), "a stale total is corrected downwards");
    }

    private static int entered(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmpd_resourceplan").getInt("entertotalnumber");
    }
}
