/*
 * Checks what the team permission plug-ins and ProjectPermHelper.userGroupAssignPerm build for
 * project teams, with scheme 601 saved before every test so that P001's type is controlled. An
 * audited team gets a data rule set numbered after its project, and one role and one user group
 * per entry, numbered from the team number as T001-01 and T001-02, placed in the project's role
 * group and under its user group. Tests then edit the team record, fire change, unaudit or delete
 * events, and compare roles, groups, members and rule links read back through the helpers shared
 * from ProjectPermissionEventsTest.
 */
package kd.pmc.pmpd.business.event;

import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.SCHEME_ENTITIES;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.exists;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.fire;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.grouped;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.linked;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.members;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.num;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.set;
import static kd.pmc.pmpd.business.event.ProjectPermissionEventsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.project.permission.ProjectPermHelper;
import kd.pmc.SampleData;

/** Team jobs of the project permissions, on a saved scheme 601 (project P001 controlled, P003 not). */
class ProjectTeamPermEventsTest {
    /**
     * Matches every role and user group generated for an entry of team T001.
     */
    private static final QFilter T001 = new QFilter("number", "like", "T001-%");

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
        fire(new ProjectPermissionSaveEvent(), null, "601");
    }

    @Test
    void auditedTeamGetsARoleAndAGroupPerEntryLinkedToTheProjectRules() {
        // Teams 2001 and 2002 are audited together; only 2001 belongs to a project of a controlled
        // type, so team T002 gets nothing.
        fire(new ProjectTeamAuditEvent(), null, "2001", "2002");

        // The P001 rules cover these six entities, more than the scheme's three.
        Set<Object> rules = set("pmpd_project", "bd_project", "pmpd_changeproject", "pmpd_pchangelog", "pmpd_projectteam", "pmpd_hourestimate");
        assertEquals(rules, values("perm_datarule", "entity", num("P001")));
        assertEquals(set("1"), values("perm_datarule", "enable", num("P001")));
        assertEquals(values("perm_rolegroup", "id", num("PM-P001")), values("perm_role", "group_id", T001));
        assertEquals(values("bos_usrgrp", "id", num("user-P001")), values("bos_usrgrp", "parent", T001));
        assertEquals(set("pmpd_project", "pmpd_projectteam"), linked("T001-01", "entity"));
        assertEquals(set("pmpd_hourestimate"), linked("T001-02", "entity"));
        assertEquals(set(11L, 13L), members("T001-01"), "member 14 is not active");
        assertEquals(set(12L), members("T001-02"));
        assertTrue(grouped("T001-01", "T001-01"));
        assertTrue(grouped("T001-02", "T001-02"));
        assertFalse(exists("perm_role", "T002-01"), "P003's type is not controlled");
        assertFalse(exists("bos_usrgrp", "T002-01"));
    }

    @Test
    void teamRolesGoIntoTheirProjectsGroupNotAnotherEndingInItsNumber() {
        set("pmpd_project", 1001L, "number", "001");

        // With P001 renumbered to "001", the team roles must land in PM-001 even though MMC001 and
        // XMZZ001 also end in 001.
        fire(new ProjectTeamAuditEvent(), null, "2001");

        assertEquals(1, values("perm_rolegroup", "id", num("PM-001")).size());
        assertEquals(values("perm_rolegroup", "id", num("PM-001")), values("perm_role", "group_id", T001), "not MMC001 or XMZZ001");
    }

    @Test
    void changeBillRegeneratesItsTeam() {
        fire(new ProjectTeamAuditEvent(), null, "2001");
        DynamicObject team = BusinessDataServiceHelper.loadSingle(2001L, "pmpd_projectteam");
        // Sets the second member of the first entry to status "B"; change bill 2301 then
        // regenerates the team and drops user 13 from T001-01.
        team.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(1).set("memberstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{team});

        fire(new ProjectTeamChangeEvent(), null, "2301");
        assertEquals(set(11L), members("T001-01"), "13 left the entry");

        // Key 9999 names no change bill, so the team's roles stay as they were.
        fire(new ProjectTeamChangeEvent(), null, "9999");
        assertEquals(set("T001-01", "T001-02"), values("perm_role", "number", T001));
    }

    @Test
    void unauditedTeamOnlyDisablesTheProjectRules() {
        fire(new ProjectTeamAuditEvent(), null, "2001");

        // Unaudit disables only the P001 team rules; the admin rules, the members and the role
        // links are untouched.
        fire(new ProjectTeamUnAuditEvent(), null, "2001");

        assertEquals(set("0"), values("perm_datarule", "enable", num("P001")));
        assertEquals(set("1"), values("perm_datarule", "enable", num("P001-admin")));
        assertEquals(set(11L, 13L), members("T001-01"));
        assertEquals(set("pmpd_hourestimate"), linked("T001-02", "entity"));
    }

    @Test
    void deletedTeamLosesItsGroupsRolesMembersAndTheProjectRules() {
        fire(new ProjectTeamAuditEvent(), null, "2001");
        // The ids are captured before the delete because afterwards the T001 numbers no longer
        // find them.
        Set<Object> groups = values("bos_usrgrp", "id", T001);
        Set<Object> roles = values("perm_role", "id", T001);

        // The delete event carries the team number and project id in its variables, with no keys;
        // P001-admin must survive with its members and links.
        fire(new ProjectTeamDeleteEvent(), "{\"billno\": \"T001\", \"projectid\": \"1001\"}");

        assertEquals(set(), values("bos_usrgrp", "id", T001));
        assertEquals(set(), values("perm_role", "id", T001));
        assertEquals(set(), values("perm_datarule", "id", num("P001")));
        assertEquals(set(), values("perm_usrgrpuser", "id", new QFilter("usrgrp", "in", groups)));
        assertEquals(set(), values("perm_roledatarule", "id", new QFilter("role", "in", roles)));
        assertEquals(set(11L, 12L), members("P001-admin"));
        assertEquals(SCHEME_ENTITIES, linked("P001-admin", "entity"));
    }

    @Test
    void reLinkedEntryFollowsItsNewEntityList() {
        fire(new ProjectTeamAuditEvent(), null, "2001");
        DynamicObject team = BusinessDataServiceHelper.loadSingle(2001L, "pmpd_projectteam");
        // targettreeview_tag holds the comma-separated entity keys the second entry's role is
        // linked to.
        team.getDynamicObjectCollection("entryentity").get(1).set("targettreeview_tag", "pmpd_project,bd_project");
        SaveServiceHelper.save(new DynamicObject[]{team});

        // userGroupAssignPerm works on one entry by id; it relinks T001-02 to the new list and
        // leaves T001-01 as it was.
        ProjectPermHelper.userGroupAssignPerm(2102L);

        assertEquals(set("pmpd_project", "bd_project"), linked("T001-02", "entity"));
        assertEquals(set("pmpd", "bd"), linked("T001-02", "app"), "bd_project's own app and its publish app");
        assertEquals(set("pmpd_project", "pmpd_projectteam"), linked("T001-01", "entity"));

        // Running it for entry 2103 of the uncontrolled team T002 must leave the link ids
        // unchanged and add no P003 rule besides the sample's rule 7703.
        Set<Object> links = values("perm_roledatarule", "id", null);
        ProjectPermHelper.userGroupAssignPerm(2103L);
        assertEquals(links, values("perm_roledatarule", "id", null), "T002's entry never had permissions");
        assertEquals(set(7703L), values("perm_datarule", "id", num("P003")), "only the sample's own P003 rule");
    }

    @Test
    void failedTeamGenerationLeavesNothingBehind() {
        DynamicObject team = BusinessDataServiceHelper.loadSingle(2001L, "pmpd_projectteam");
        // Giving the second entry seq 1 makes the audit throw IllegalStateException; the checks
        // after it require that no role, group or P001 rule from the partial run remains.
        team.getDynamicObjectCollection("entryentity").get(1).set("seq", 1);
        SaveServiceHelper.save(new DynamicObject[]{team});

        assertThrows(IllegalStateException.class, () -> fire(new ProjectTeamAuditEvent(), null, "2001"));

        assertEquals(set(), values("perm_role", "id", T001));
        assertEquals(set(), values("bos_usrgrp", "id", T001));
        assertEquals(set(), values("perm_datarule", "id", num("P001")));
    }
}
