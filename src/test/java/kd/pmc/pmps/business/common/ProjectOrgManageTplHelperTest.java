/*
 * Checks the ProjectOrgManageTplHelper lookups of organisations in the ProjectManageSchemeDefault
 * view against the sample data that SampleData.load() restores before each test. The manage-org
 * list and the filter built by getAllManageOrgFilter must agree, which orgs() checks by querying
 * bos_org primary keys through that filter. Once the view's structure rows are deleted, the list
 * methods give empty lists while the two set methods give null.
 */
package kd.pmc.pmps.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmc.SampleData;

class ProjectOrgManageTplHelperTest {

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    private static List<Object> orgs(QFilter filter) {
        return QueryServiceHelper.queryPrimaryKeys("bos_org", filter.toArray(), null, -1);
    }

    @Test
    void organisationsOfTheDefaultProjectManagementView() {
        assertEquals(List.of(100L, 101L, 103L), ProjectOrgManageTplHelper.getAllManageOrg());
        assertEquals(List.of(100L, 101L, 103L), orgs(ProjectOrgManageTplHelper.getAllManageOrgFilter()));
        // Of the three manage orgs, only 100 is a view unit org and only 101 a view org when false
        // is passed; 103 is in neither set.
        assertEquals(Set.of(100L), ProjectOrgManageTplHelper.getAllProjectViewUnitOrg());
        assertEquals(Set.of(101L), ProjectOrgManageTplHelper.getAllProjectViewOrg(false));
    }

    @Test
    void aViewWithNoMatchingOrganisation() {
        DeleteServiceHelper.delete("bos_org_structure", new QFilter("view.number", "=", "ProjectManageSchemeDefault").toArray());
        assertEquals(List.of(), ProjectOrgManageTplHelper.getAllManageOrg());
        assertEquals(List.of(), orgs(ProjectOrgManageTplHelper.getAllManageOrgFilter()));
        // The set methods return null rather than an empty set when nothing matches, unlike the
        // list methods above, so callers need a null check.
        assertNull(ProjectOrgManageTplHelper.getAllProjectViewUnitOrg());
        assertNull(ProjectOrgManageTplHelper.getAllProjectViewOrg(false));
    }
}
