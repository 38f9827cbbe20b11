/*
 * Checks the CommonUtils helpers against the sample records that SampleData.load() puts back
 * before each test: the id list built from query rows, the offer plan filter of a business bill,
 * and the filter of business bills seen by the current user. Each filter is run through
 * QueryServiceHelper.query on its entity and compared by id, so the tests check which records
 * match and in what order. Users are switched with RequestContext.create, and one test deletes the
 * org structure rows of the ProjectManageSchemeDefault view to see the bill filter match nothing.
 */
package kd.pmc.pmps.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmc.SampleData;

class CommonUtilsTest {

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    /**
     * Queries only the id column of the entity through the filter and reduces the rows with
     * CommonUtils.getIDs, the helper the first test checks on its own.
     */
    private static List<Long> ids(String entity, QFilter filter) {
        return CommonUtils.getIDs(QueryServiceHelper.query(entity, "id", filter.toArray()));
    }

    @Test
    void getIDsKeepsFirstSeenOrderWithoutRepeats() {
        // Selecting boteam.memberid joins the team entries, so a bill appears once per team row;
        // two bills give three rows here, and getIDs must drop the repeat while keeping 4005
        // before 4006.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmps_bismanage", "id,boteam.memberid",
                new QFilter("id", "in", List.of(4005L, 4006L)).toArray());
        assertEquals(3, rows.size());
        assertEquals(List.of(4005L, 4006L), CommonUtils.getIDs(rows));
    }

    @Test
    void offerPlansOfABusinessBill() {
        assertEquals(List.of(4101L, 4102L), ids("pmps_businessofferplan",
                CommonUtils.getOffPlan(BusinessDataServiceHelper.loadSingle(4001L, "pmps_bismanage"))));
        // Bill 4003 has no offer plan in the sample data, so its filter matches nothing.
        assertEquals(List.of(), ids("pmps_businessofferplan",
                CommonUtils.getOffPlan(BusinessDataServiceHelper.loadSingle(4003L, "pmps_bismanage"))));
        // A null bill must still give a filter instead of throwing, and that filter matches
        // nothing.
        assertEquals(List.of(), ids("pmps_businessofferplan", CommonUtils.getOffPlan(null)));
    }

    @Test
    void businessBillsOfTheCurrentUserAsManagerOrTeamMember() {
        // The context left by SampleData.load() sees bills 4005 and 4006, while user 12 sees only
        // 4006.
        assertEquals(List.of(4005L, 4006L), ids("pmps_bismanage", CommonUtils.getBusinessNoData()));
        RequestContext.create(12L);
        assertEquals(List.of(4006L), ids("pmps_bismanage", CommonUtils.getBusinessNoData()));
    }

    @Test
    void noBillForAUserOnNoBillOrWithoutProjectOrganisations() {
        RequestContext.create(13L);
        assertEquals(List.of(), ids("pmps_bismanage", CommonUtils.getBusinessNoData()));
        RequestContext.create(10L);
        // With the default view's structure rows deleted, user 10 has no project organisation and
        // the filter must match no bill.
        DeleteServiceHelper.delete("bos_org_structure", new QFilter("view.number", "=", "ProjectManageSchemeDefault").toArray());
        assertEquals(List.of(), ids("pmps_bismanage", CommonUtils.getBusinessNoData()));
    }
}
