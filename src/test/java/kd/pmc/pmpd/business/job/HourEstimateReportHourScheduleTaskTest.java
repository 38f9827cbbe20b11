/*
 * Runs the scheduled task once on the sample data and checks that each hour estimate's reporthour
 * becomes the total hours of the audited reports of its project, leaving out unaudited reports and
 * falling back to zero where there are none.
 */
package kd.pmc.pmpd.business.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.SampleData;

class HourEstimateReportHourScheduleTaskTest {

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    @Test
    void sumsTheAuditedReportsOfEachProject() {
        new HourEstimateReportHourScheduleTask().execute(RequestContext.get(), new HashMap<>());

        // Uses compareTo instead of equals, so a stored scale such as 12.50 still matches 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(reportHour(5101L)), "8 + 4.5, the unaudited 100 left out");
        assertEquals(0, BigDecimal.ZERO.compareTo(reportHour(5102L)), "its project has only an unaudited report");
        assertEquals(0, BigDecimal.ZERO.compareTo(reportHour(5103L)), "no reports: back to zero");
    }

    private static BigDecimal reportHour(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmpd_hourestimate").getBigDecimal("reporthour");
    }
}
