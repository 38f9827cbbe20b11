/*
 * Checks that an approval delete event resets selfstatus to "0" on the pmps_bismanage records tied
 * to the approvals named in its keys, 3001 and 3002, and leaves "1" on a record under another
 * source bill type or named only by another approval.
 */
package kd.pmc.pmpd.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.SampleData;

class ApprovalDeleteSynchBusiManagEventTest {

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    @Test
    void resetsOnlyTheNamedBusinessBillsOfThatSourceType() {
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(Arrays.asList("3001", "3002"));

        new ApprovalDeleteSynchBusiManagEvent().handleEvent(event);

        assertEquals("0", selfstatus(4001L));
        assertEquals("0", selfstatus(4002L));
        assertEquals("1", selfstatus(4003L), "named under another source bill type");
        assertEquals("1", selfstatus(4004L), "named only by an approval not in the event");
        assertEquals("0", selfstatus(4005L));
    }

    /**
     * Loads the record by id each time, so each assertion reads what the handler saved.
     */
    private static String selfstatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmps_bismanage").getString("selfstatus");
    }
}
