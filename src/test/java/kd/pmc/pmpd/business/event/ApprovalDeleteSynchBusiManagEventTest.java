package kd.pmc.pmpd.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataFile;
import standin.Store;

class ApprovalDeleteSynchBusiManagEventTest {

    @BeforeEach
    void load() throws Exception {
        Store.reset();
        DataFile.load(new File("example/sample-data.json"));
        RequestContext.create(10L);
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

    private static String selfstatus(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmps_bismanage").getString("selfstatus");
    }
}
