/*
 * Drives the project permission event plug-ins through fire, which wraps business keys and a
 * variables string in an EntityEvent, then reads back the permission records they leave: role
 * groups, roles, user groups, group members, data rules and the links between roles and rules.
 * Records are found by number, so members, linked and grouped turn a group or role number into the
 * set of values to compare. The static helpers at the end are shared with
 * ProjectTeamPermEventsTest through static imports. Each test reloads the sample data first, so no
 * state carries from one test to the next.
 */
package kd.pmc.pmpd.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.SampleData;
import standin.DataFile;
import standin.Json;

/** Scheme, project and user jobs of the project permissions; the team jobs use the helpers below. */
class ProjectPermissionEventsTest {
    /**
     * The entities whose permissions scheme 601 controls in the sample data; the defaults, the
     * admin sets and the exclusion links of a saved scheme are all expected to cover exactly this
     * set.
     */
    static final Set<Object> SCHEME_ENTITIES = set("pmpd_project", "pmpd_projectteam", "pmpd_hourestimate");

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    @Test
    void savedSchemeMakesTheDefaultsOnceAndTheAdminSetOfItsAuditedProject() {
        // Save and then enable run on the same scheme; the loop below expects each default number
        // to exist exactly once, so the second handler must reuse what the first one made.
        fire(new ProjectPermissionSaveEvent(), null, "601");
        fire(new ProjectPermissionEnableEvent(), null, "601");

        for (String[] made : new String[][]{{"perm_rolegroup", "MMC001"}, {"perm_rolegroup", "XMZZ001"}, {"perm_role", "PM-role-others"},
                {"perm_usergroupstandard", "Project_group"}, {"bos_usrgrp", "Project_group_01"}}) {
            assertEquals(1, values(made[0], "id", num(made[1])).size(), made[1]);
        }
        // XMZZ001 sits under MMC001, so its longnumber joins both numbers with a dot.
        assertEquals(set("MMC001.XMZZ001"), values("perm_rolegroup", "longnumber", num("XMZZ001")));
        assertEquals(values("perm_rolegroup", "id", num("XMZZ001")), values("perm_role", "group_id", num("PM-role-others")));
        assertEquals(set(10L, 11L, 12L, 13L, 14L), members("Project_group_01"), "every enabled user");
        assertTrue(grouped("PM-role-others", "Project_group_01"));
        // numbers builds the expected rule numbers, the prefix plus each scheme entity, one set
        // for PM-role-others and one for PM-role-EXC.
        assertEquals(numbers("projectdatarule_"), linked("PM-role-others", "datarule.number"));
        assertEquals(numbers("projectdatarule_exc_"), linked("PM-role-EXC", "datarule.number"));
        // The rule is checked as raw JSON text for a condition on the status field.
        assertTrue(rule("projectdatarule_pmpd_project").contains("\"compareType\":\"67\",\"fieldName\":\"status\""), "status equals C");
        assertEquals(SCHEME_ENTITIES, linked("PM-role-others", "entity"));
        assertEquals(SCHEME_ENTITIES, linked("PM-role-EXC", "entity"));

        // Audited project P001 gets its own set: role P001-admin inside role group PM-P001, and
        // user group P001-admin under user-P001.
        assertEquals(values("perm_rolegroup", "id", num("PM-P001")), values("perm_role", "group_id", num("P001-admin")));
        assertEquals(values("bos_usrgrp", "id", num("user-P001")), values("bos_usrgrp", "parent", num("P001-admin")));
        assertEquals(set(11L, 12L), members("P001-admin"), "creator and project manager");
        assertTrue(grouped("P001-admin", "P001-admin"));
        assertEquals(SCHEME_ENTITIES, values("perm_datarule", "entity", num("P001-admin")), "only the scheme's entities");
        assertEquals(SCHEME_ENTITIES, linked("P001-admin", "entity"));
        // P002 is not audited, so the same save makes no admin role for it.
        assertFalse(exists("perm_role", "P002-admin"), "P002 is not audited");
    }

    @Test
    void disabledSchemeDisablesTheAdminAndTeamRulesOfItsProjects() {
        // The scheme is saved and team 2001 audited so that both the P001-admin rules and the P001
        // team rules exist; the scheme's enable flag is then set to "0" before the disable event
        // fires.
        fire(new ProjectPermissionSaveEvent(), null, "601");
        fire(new ProjectTeamAuditEvent(), null, "2001");
        set("pmpd_projpermctrlsch", 601L, "enable", "0");

        fire(new ProjectPermissionDisableEvent(), null, "601");

        // Both rule sets end with enable "0", while the roles themselves are kept.
        assertEquals(set("0"), values("perm_datarule", "enable", num("P001-admin")));
        assertEquals(set("0"), values("perm_datarule", "enable", num("P001")));
        assertTrue(exists("perm_role", "P001-admin"), "roles stay");
    }

    @Test
    void auditedProjectGetsItsAdminSetAndJoinsTheExclusionRules() {
        // The helper leaves P001 audited but with no admin set, so the audit event alone has to
        // create it; the team exclusion rule does not mention P001 yet.
        schemeSavedBeforeP001IsAudited();
        assertFalse(rule("projectdatarule_pmpd_projectteam").contains("P001"));

        fire(new ProjectAuditPermCtrlEvent(), null, "1001");

        assertEquals(set(11L, 12L), members("P001-admin"));
        assertEquals(SCHEME_ENTITIES, linked("P001-admin", "entity"));
        // After the audit P001 appears in the text of the team exclusion rule.
        assertTrue(rule("projectdatarule_pmpd_projectteam").contains("P001"));

        // Project 1003 (P003) is of a type no controlled scheme lists, so saving it creates
        // neither a role nor a user group.
        fire(new ProjectSavePermCtrlEvent(), null, "1003");
        assertFalse(exists("perm_role", "P003-admin"), "no controlled scheme lists its type");
        assertFalse(exists("bos_usrgrp", "user-P003"));
    }

    @Test
    void unauditedProjectOnlyDisablesItsAdminRules() {
        // Project 1001 is put back to status "A" before the unaudit fires; only the P001-admin
        // rules are disabled, while the scheme's own rules stay enabled and the members stay.
        fire(new ProjectPermissionSaveEvent(), null, "601");
        set("pmpd_project", 1001L, "status", "A");

        fire(new ProjectUnAuditPermCtrlEvent(), null, "1001");

        assertEquals(set("0"), values("perm_datarule", "enable", num("P001-admin")));
        assertEquals(set("1"), values("perm_datarule", "enable", num("projectdatarule_pmpd_project")));
        assertEquals(set(11L, 12L), members("P001-admin"));
    }

    @Test
    void changeBillAuditsTheProjectOfItsNumber() {
        schemeSavedBeforeP001IsAudited();

        // Change bill 1101 leads to project P001 through its number, so the result matches a
        // direct audit of P001.
        fire(new ChangeProjectAuditPermEvent(), null, "1101");

        assertEquals(set(11L, 12L), members("P001-admin"));
        assertEquals(SCHEME_ENTITIES, linked("P001-admin", "entity"));
    }

    @Test
    void deletedSchemeRemovesTheTeamAndAdminSetsOfItsTypesOnlyWhenPermissionControlled() {
        fire(new ProjectPermissionSaveEvent(), null, "601");
        fire(new ProjectTeamAuditEvent(), null, "2001");
        // The variables name project type 501 in pjTypeIdList; with ispermctrl "0" nothing is
        // removed, with "true" every team, admin and project set numbered in sets goes from all
        // four entities, while the default role PM-role-others remains.
        String types = "\"pjTypeIdList\":\"[501]\"}";

        fire(new ProjectPermissionDeleteEvent(), "{\"ispermctrl\":\"0\"," + types);
        assertTrue(exists("perm_role", "P001-admin"));

        fire(new ProjectPermissionDeleteEvent(), "{\"ispermctrl\":\"true\"," + types);
        QFilter sets = new QFilter("number", "in", Arrays.asList("P001-admin", "P001", "T001-01", "T001-02", "PM-P001"));
        for (String e : new String[]{"perm_role", "bos_usrgrp", "perm_datarule", "perm_rolegroup"}) {
            assertEquals(set(), values(e, "number", sets), e);
        }
        assertTrue(exists("perm_role", "PM-role-others"));
    }

    @Test
    void savedUserOfTypeOneJoinsTheDefaultGroupOnce() throws Exception {
        // Before any scheme is saved Project_group_01 does not exist, so this first call creates
        // nothing.
        fire(new UserSaveUpdatePermUserEvent(), null, "15");
        assertFalse(exists("bos_usrgrp", "Project_group_01"), "no group, nothing to do");
        fire(new ProjectPermissionSaveEvent(), null, "601");
        // User 16 is added with user type 2, so the later event for it must not join the group.
        DataFile.load(Json.MAPPER.readTree("{\"bos_user\": [{\"id\": 16, \"enable\": \"1\", \"usertypes\": [2]}]}"));

        // User 15 is fired twice; the membership check below expects a single perm_usrgrpuser row
        // for it, so a repeat must not add a second one.
        for (String user : new String[]{"15", "15", "16"}) {
            fire(new UserSaveUpdatePermUserEvent(), null, user);
        }

        assertEquals(set(10L, 11L, 12L, 13L, 14L, 15L), members("Project_group_01"));
        assertEquals(1, values("perm_usrgrpuser", "id", new QFilter("user", "=", 15L)).size());
    }

    @Test
    void nonNumericKeyIsABusinessError() {
        // Each listed plug-in, given the key "P001" instead of a numeric id, must throw
        // KDBizException rather than another error.
        List<IEventServicePlugin> plugins = Arrays.asList(new ProjectPermissionSaveEvent(), new ProjectPermissionEnableEvent(),
                new ProjectPermissionDisableEvent(), new ProjectAuditPermCtrlEvent(), new ProjectSavePermCtrlEvent(),
                new ProjectUnAuditPermCtrlEvent(), new ChangeProjectAuditPermEvent(), new ProjectTeamChangeEvent(),
                new UserSaveUpdatePermUserEvent());
        for (IEventServicePlugin p : plugins) {
            assertThrows(KDBizException.class, () -> fire(p, null, "P001"), p.getClass().getSimpleName());
        }
    }

    @Test
    void exclusionRuleAndItsLinkFollowWhetherAnEnabledSchemeListsItsEntity() {
        fire(new ProjectPermissionSaveEvent(), null, "601");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(601L, "pmpd_projpermctrlsch");
        // Removes entry row 2 of scheme 601, which the assertions show is the pmpd_hourestimate
        // row, and saves the scheme without it.
        DynamicObject hourRow = scheme.getDynamicObjectCollection("entryentity").remove(2);
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        fire(new ProjectPermissionSaveEvent(), null, "601");
        // Its exclusion rule is kept but disabled, and its link to PM-role-others is dropped;
        // putting the row back and saving again re-enables the rule and restores the link.
        assertEquals(set("0"), values("perm_datarule", "enable", num("projectdatarule_pmpd_hourestimate")));
        assertEquals(set("pmpd_project", "pmpd_projectteam"), linked("PM-role-others", "entity"));

        scheme.getDynamicObjectCollection("entryentity").add(hourRow);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        fire(new ProjectPermissionSaveEvent(), null, "601");
        assertEquals(set("1"), values("perm_datarule", "enable", num("projectdatarule_pmpd_hourestimate")));
        assertEquals(SCHEME_ENTITIES, linked("PM-role-others", "entity"));
    }

    /**
     * Saves the scheme while P001 has status "A", so no admin set is made, then restores status
     * "C" so the next event meets an audited project with nothing generated for it yet.
     */
    private static void schemeSavedBeforeP001IsAudited() {
        set("pmpd_project", 1001L, "status", "A");
        fire(new ProjectPermissionSaveEvent(), null, "601");
        assertFalse(exists("perm_role", "P001-admin"));
        set("pmpd_project", 1001L, "status", "C");
    }

    private static String rule(String number) {
        return QueryServiceHelper.queryOne("perm_datarule", "rule", new QFilter[]{num(number)}).getString("rule");
    }

    /**
     * For the prefix "projectdatarule_" this yields projectdatarule_pmpd_project,
     * projectdatarule_pmpd_projectteam and projectdatarule_pmpd_hourestimate.
     */
    private static Set<Object> numbers(String prefix) {
        Set<Object> all = new HashSet<>();
        SCHEME_ENTITIES.forEach(e -> all.add(prefix + e));
        return all;
    }

    // ---- shared with ProjectTeamPermEventsTest ----

    static void fire(IEventServicePlugin plugin, String vars, String... keys) {
        // The plug-in runs at once on the calling thread, so callers assert straight after; vars
        // may be null and keys may be empty.
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(Arrays.asList(keys));
        event.setVariables(vars);
        plugin.handleEvent(event);
    }

    static QFilter num(String number) {
        return new QFilter("number", "=", number);
    }

    static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    static Set<Object> values(String entity, String field, QFilter filter) {
        Set<Object> result = new HashSet<>();
        // Selects the field under the alias v, so dotted paths such as datarule.number work too;
        // the result is a set, so duplicates collapse and size() counts distinct values.
        QueryServiceHelper.query(entity, field + " v", new QFilter[]{filter}).forEach(r -> result.add(r.get("v")));
        return result;
    }

    static boolean exists(String entity, String number) {
        return QueryServiceHelper.exists(entity, new QFilter[]{num(number)});
    }

    /** the users of the group with that number */
    static Set<Object> members(String group) {
        return values("perm_usrgrpuser", "user", new QFilter("usrgrp.number", "=", group));
    }

    /** a field of the data-rule permissions of the role with that number */
    static Set<Object> linked(String role, String field) {
        return values("perm_roledatarule", field, new QFilter("role.number", "=", role));
    }

    /** the role is linked to the group on the root organisation */
    static boolean grouped(String role, String group) {
        // All three conditions must hold on the same perm_usrgrprole row.
        return QueryServiceHelper.exists("perm_usrgrprole", new QFilter[]{new QFilter("role.number", "=", role)
                .and("usrgrpid.number", "=", group).and("dimid", "=", 100L)});
    }

    static void set(String entity, long id, String field, Object value) {
        // Loads, changes and saves one record, so a test alters the sample data through the same
        // save path the handlers read from.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
