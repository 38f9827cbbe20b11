/*
 * Tests ProjectResourceAllocationHelper on the sample data plus the teams in DATA. The first tests
 * cover how persons are scored against a team entry's required skills: the skill score, the idle
 * time and load ratios from team periods, and the key-resource parameter that narrows the
 * candidates. The push tests turn the remark users of team entries into resource allocation bills,
 * one per user, and then reconcile those bills after the remarks change. The last test covers the
 * lookup methods. bills() reduces every allocation bill to a sorted string, so one assertion
 * checks the whole store.
 */
package kd.pmc.pmpd.project.resource.allocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.SampleData;
import standin.DataFile;
import standin.Json;
import standin.Store;

class ProjectResourceAllocationHelperTest {
    /** audited team 2901: entry 2911 is being staffed (skills 701 and 702 at level 2), user 13 on it;
     * user 11 on 2912 twice, overlapping; unaudited team 2902 with user 12; team 2950 to push */
    private static final String DATA = """
            {"pmpd_projectteam": [
             {"id": 2901, "billno": "T901", "billstatus": "C", "org": 101, "pmpdproject": 1001, "entryentity": [
              {"id": 2911, "skillproentry": [{"skill": 701, "skillprociency": 7102}, {"skill": 702, "skillprociency": 7202}],
               "subentryentity": [{"enterprisehmresposys": 13, "addteamdata": "2027-03-01", "leaveteamdata": "2027-03-10"}]},
              {"id": 2912, "subentryentity": [{"enterprisehmresposys": 11, "addteamdata": "2027-03-01", "leaveteamdata": "2027-03-05"},
               {"enterprisehmresposys": 11, "addteamdata": "2027-03-04", "leaveteamdata": "2027-03-08"}]}]},
             {"id": 2902, "billno": "T902", "billstatus": "A", "org": 101, "entryentity": [{"id": 2921,
              "subentryentity": [{"enterprisehmresposys": 12, "addteamdata": "2027-03-01", "leaveteamdata": "2027-03-10"}]}]},
             {"id": 2950, "billno": "T950", "billstatus": "C", "org": 101, "pmpdproject": 1001, "entryentity": [
              {"id": 2951, "resourceremark": [11, 12]}, {"id": 2952, "resourceremark": [12, 13]}]}]}
            """;

    private final ProjectResourceAllocationHelper helper = new ProjectResourceAllocationHelper();

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
        // DATA is loaded on top of the sample data, adding teams 2901, 2902 and 2950 next to the
        // sample team 2001 that later tests use.
        DataFile.load(Json.MAPPER.readTree(DATA));
    }

    @Test
    void personMatchScoresEachPersonHoldingARequiredSkill() {
        Map<Long, BigDecimal> need = new HashMap<>();
        // The required skills are read from entry 2911 itself, giving skill id to required
        // proficiency: 2 for both 701 and 702.
        for (Map<String, Object> skill : helper.querySkillproentryByTeamEntryId(Set.of(2911L)).get(2911L)) {
            need.put((Long) skill.get("skillId"), (BigDecimal) skill.get("proficiency"));
        }
        // window(2911L) marks 2911 as the entry being staffed, over 2027-03-01 to 2027-03-10.
        Map<Long, Map<String, Object>> match = new ProjectResourceAllocationHelper().personMatchInfo(need, window(2911L));

        assertEquals(Set.of(801L, 802L, 803L), match.keySet());
        Map<String, Object> p801 = match.get(801L);
        // The expected comprehensive scores fit (skill + time) / 2: (0.75 + 0.2) / 2 = 0.475 here,
        // (0.25 + 1) / 2 = 0.625 for 802 and (0.5 + 1) / 2 = 0.75 for 803. The time and load match
        // the two overlapping 2912 ranges in the ratio test.
        dec("0.75", p801.get("skillqty"));
        dec("0.2", p801.get("timeqty"));
        dec("1", p801.get("resourceloadqty"));
        dec("0.4750", p801.get("comprehensiveqty"));
        assertEquals(Set.of(701L, 702L), p801.get("personSkillIdSet"));
        dec("0.6250", match.get(802L).get("comprehensiveqty")); // 0.25 and idle: its team is not audited
        dec("0.7500", match.get(803L).get("comprehensiveqty")); // 0.5 and idle: the staffed entry is left out
        // A null requirement gives an empty map.
        assertTrue(helper.personMatchInfo(null, window(2911L)).isEmpty());
    }

    @Test
    void skillScoreCapsAProficiencyAboveTheRequiredAtOneAndAMissingSkillAtZero() {
        // Each person lists skills under "entrys". Person 3 has one proficiency at level 5, which
        // the test name says the skill does not define, and one skill with no proficiency at all.
        Map<Long, Map<String, Object>> persons = Map.of(
                1L, Map.of("entrys", List.of(Map.of("skillId", 701L, "proficiency", level(3)))),
                2L, Map.of("entrys", List.of(Map.of("skillId", 701L, "proficiency", level(1)), Map.of("skillId", 702L, "proficiency", level(2)))),
                3L, Map.of("entrys", List.of(Map.of("skillId", 701L, "proficiency", level(5)), Map.of("skillId", 702L))));

        // Requires 701 at level 2 and 702 at level 1. Going by the expected values, the score is
        // the mean over the required skills of each capped ratio: person 1 gets (1 + 0) / 2 and
        // person 2 gets (0.5 + 1) / 2.
        Map<Long, BigDecimal> score = helper.personSkillMatch(Map.of(701L, level(2), 702L, level(1)), persons);

        dec("0.5", score.get(1L)); // 701: rank 3/3 over 2/3 capped at 1; 702 missing: 0
        dec("0.75", score.get(2L)); // 701: 1/3 over 2/3 = 0.5; 702: 2/2 over 1/2 capped at 1
        dec("0", score.get(3L)); // a level the skill does not define, and none: rank 0
    }

    @Test
    void daysInOverlappingRangesCountOnceForIdleAndTwiceForLoadAndRangesOutsideTheWindowNot() {
        // The ranges are out of date order, and the last two lie wholly outside the window.
        List<Map<String, Date>> ranges = new ArrayList<>(List.of(range("2027-03-04", "2027-03-08"),
                range("2027-03-01", "2027-03-05"), range("2027-04-01", "2027-04-10"), range("2027-02-01", "2027-02-10")));

        // The window 03-01 to 03-10 counts both ends, so it holds 10 days. Idle is 1 - 8/10 = 0.2,
        // and load is (5 + 5) / 10 = 1.
        Map<String, BigDecimal> ratios = ProjectResourceAllocationHelper.calculateRatios(day("2027-03-01"), day("2027-03-10"), ranges, "t");

        dec("0.2", ratios.get("uniqueDaysRatio")); // 8 of 10 days taken
        dec("1", ratios.get("duplicatedDaysRatio")); // 5 + 5 days
    }

    @Test
    void keyResourceParameterOnScoresOnlyPersonsNotKeyResources() throws Exception {
        // An application parameter row that turns key-resource management on.
        DataFile.load(Json.MAPPER.readTree("""
                {"bos_appparam": [{"id": 1, "app": "25UOO50T1AI2", "org": 100, "paramkey": "keyresmanage", "paramvalue": "true"}]}"""));

        assertEquals(true, helper.queryPmpdParam());
        // With the parameter on and no entry being staffed, only 801 is left for skill 701.
        assertEquals(Set.of(801L), helper.personMatchInfo(Map.of(701L, level(2)), window(0L)).keySet());
    }

    @Test
    void firstPushMakesOneBillPerRemarkUserWithTheTeamEntriesNamingHim() {
        // Entry 2951 names users 11 and 12 and entry 2952 names 12 and 13, so the push makes three
        // bills, each listing the entries that name its user. Their status is not set, so it reads
        // null.
        Map<String, Object> result = helper.projectTeamPushProjectResourceAllocation(Set.of(2950L));

        // "0000" is returned on success, next to the "0001" and "0002" outcomes checked in the
        // no-teams test.
        assertEquals("0000", result.get("code"));
        assertEquals(List.of("2950 11 null [2951]", "2950 12 null [2951, 2952]", "2950 13 null [2952]"), bills());
        Set<String> billnos = new TreeSet<>();
        for (DynamicObject bill : QueryServiceHelper.query("pmpd_resource_alloc", "billno,sourcebillno,org", null)) {
            billnos.add(bill.getString("billno"));
            assertEquals("T950", bill.getString("sourcebillno"));
            assertEquals(101L, bill.getLong("org"));
        }
        // Each bill gets its own number from the RA sequence.
        assertEquals(Set.of("RA-00001", "RA-00002", "RA-00003"), billnos);
        // pushInfo maps each team id to one report per bill created.
        assertEquals(3, ((Map<Long, List<?>>) result.get("pushInfo")).get(2950L).size());
    }

    @Test
    void secondPushReconcilesBillsNotAuditedWithTheChangedRemarkUsers() {
        helper.projectTeamPushProjectResourceAllocation(Set.of(2950L, 2001L)); // 2001: 2101 -> 12, 13; 2102 -> 13
        // The bill of manager 11 is saved as audited (C), so the second push has to leave it
        // untouched.
        DynamicObject audited = BusinessDataServiceHelper.loadSingle("pmpd_resource_alloc",
                new QFilter[]{new QFilter("resourcemanager", "=", 11L)});
        audited.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{audited});
        remark(2950L, 2951L, 13L); // 11 and 12 leave 2951, 13 joins it
        remark(2950L, 2952L, 13L, 14L); // 12 leaves team 2950, 14 joins 2952
        remark(2001L, 2101L, 13L); // 12 leaves 2101
        remark(2001L, 2102L, 12L); // ... for 2102, which 13 leaves

        // Turns on the store's query statistics, so the number of delete statements run on
        // t_pmpd_source_ent can be counted after the push.
        Store.execute("SET QUERY_STATISTICS TRUE");
        Map<String, Object> result = new ProjectResourceAllocationHelper().projectTeamPushProjectResourceAllocation(Set.of(2950L, 2001L));

        assertEquals(List.of("2001 12 null [2102]", // every entry replaced: the bill stays
                "2001 13 null [2101]", // 2102 deleted by SQL
                "2950 11 C [2951]", // audited, untouched
                "2950 13 null [2951, 2952]", // 2951 inserted by SQL
                "2950 14 null [2952]"), bills()); // new bill; 12's emptied bill deleted
        Map<Long, List<Object>> deleted = new TreeMap<>(); // one report and one SQL delete per removed entry
        ((Map<Long, List<Map<String, Object>>>) result.get("pushDeleteInfo")).forEach((team, reports) -> reports.forEach(
                report -> deleted.computeIfAbsent(team, k -> new ArrayList<>()).add(report.get("resourcemanager"))));
        deleted.values().forEach(managers -> managers.sort(null));
        // In 2950, user 12 loses both 2951 and 2952, so 12 appears twice. User 11's removal from
        // 2951 is not reported, because that bill is audited. Four removals in all give four SQL
        // deletes.
        assertEquals(Map.of(2001L, List.of(12L, 13L), 2950L, List.of(12L, 12L)), deleted);
        assertEquals(4, Store.select("select execution_count from information_schema.query_statistics"
                + " where sql_statement like 'delete from t_pmpd_source_ent%'", List.of()).get(0)[0]);
        // The update report is for 13's existing bill, which gains 2951, and the new-bill report
        // is for 14.
        assertEquals(13L, ((Map<Long, List<Map<String, Object>>>) result.get("pushUpdateInfo")).get(2950L).get(0).get("resourcemanager"));
        assertEquals(14L, ((Map<Long, List<Map<String, Object>>>) result.get("pushInfo")).get(2950L).get(0).get("resourcemanager"));
    }

    @Test
    void pushOfNoTeamsOrOfTeamsNotFoundMakesNoBill() {
        // An empty set gives "0001" and an unknown team id gives "0002", and in both cases no bill
        // is made.
        assertEquals("0001", helper.projectTeamPushProjectResourceAllocation(Set.of()).get("code"));
        assertEquals("0002", new ProjectResourceAllocationHelper().projectTeamPushProjectResourceAllocation(Set.of(9L)).get("code"));
        assertEquals(List.of(), bills());
    }

    @Test
    void lookUpsGiveTeamPeriodsTreeSkillsAndPersons() {
        Map<Long, List<Map<String, Object>>> work = helper.getWorkQuery(Set.of(12L)); // not the unaudited 2921
        assertEquals(1, work.get(12L).size());
        assertEquals(Map.of("entryId", 2102L, "project", 1001L, "start", day("2026-05-01"), "end", day("2026-08-31")), work.get(12L).get(0));

        // Each team map holds an "entryList" of entry maps, which getTeamSubEntryList and
        // findInnerMap search.
        List<Map<String, Object>> tree = helper.queryProjectTeamInfoByTeamId(Set.of(2001L));
        List<Object> members = new ArrayList<>();
        // Gives the member rows of entry 2101 of team 2001 in their stored order.
        for (Map<String, Object> sub : helper.getTeamSubEntryList(2001L, 2101L, tree)) {
            members.add(sub.get("enterprisehmresposys"));
        }
        assertEquals(List.of(11L, 13L, 14L), members);
        List<Map<String, Object>> entries = (List<Map<String, Object>>) helper.findInnerMap(2001L, "teamId", tree).get("entryList");
        assertEquals(2102L, helper.findInnerMap(2102L, "entryId", entries).get("entryId"));
        // An id that is not found gives an empty map, not null.
        assertTrue(helper.findInnerMap(2103L, "entryId", entries).isEmpty());

        // The second skill row of 2101 carries ids, the importance as a string and the proficiency
        // as a number.
        Map<String, Object> skill = helper.querySkillproentryByTeamEntryId(Set.of(2101L)).get(2101L).get(1);
        assertEquals(List.of(702L, 7202L, "2"), List.of(skill.get("skillId"), skill.get("skillProciencyId"), skill.get("skillImportantance")));
        dec("2", skill.get("proficiency"));

        // Maps each member user to their manufacturing person. Users who have none are dropped.
        Map<Long, DynamicObject> persons = helper.queryUserAndManuPersonDynMap(tree);
        assertEquals(Set.of(11L, 12L, 13L), persons.keySet()); // 14 is no manufacturing person
        assertEquals(802L, persons.get(12L).getPkValue());
        // Without the parameter row, the key-resource parameter reads false.
        assertEquals(false, helper.queryPmpdParam());
    }

    /**
     * Each bill becomes "source team, manager, status, entries". The status prints null when
     * unset, the TreeSet orders the entries by id, and the strings are sorted so the list does not
     * depend on load order.
     */
    private static List<String> bills() {
        List<String> out = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("pmpd_resource_alloc", "id", null)) {
            Set<Long> teamEntries = new TreeSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                teamEntries.add(row.getLong("pmpdprojectteamf7.id"));
            }
            out.add(bill.getLong("sourcebillid") + " " + bill.getLong("resourcemanager.id") + " " + bill.getString("billstatus") + " " + teamEntries);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Replaces the remark users of one entry with the given users and saves the whole team,
     * leaving its other entries as they were.
     */
    private static void remark(long teamId, long entryId, long... users) {
        DynamicObject team = BusinessDataServiceHelper.loadSingle(teamId, "pmpd_projectteam");
        for (DynamicObject entry : team.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("id") == entryId) {
                entry.getDynamicObjectCollection("resourceremark").clear();
                for (long user : users) {
                    entry.getDynamicObjectCollection("resourceremark").addNew().set("fbasedataid", user);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{team});
    }

    /**
     * The period the scoring tests use, plus the id of the entry being staffed (0 where there is
     * none).
     */
    private static Map<String, Object> window(Long staffedEntry) {
        Map<String, Object> param = new HashMap<>();
        param.put("startPeriod", day("2027-03-01"));
        param.put("endPeriod", day("2027-03-10"));
        param.put("pmpdprojectteamf7", staffedEntry);
        return param;
    }

    private static Map<String, Date> range(String start, String end) {
        return Map.of("start", day(start), "end", day(end));
    }

    private static Date day(String day) {
        // Midnight of the given day in the local time zone, as a plain java.util.Date.
        return new Date(java.sql.Date.valueOf(day).getTime());
    }

    /** a proficiency as the store gives it */
    private static BigDecimal level(int value) {
        // Scale 10 gives the form of a stored value, and the tests pass proficiencies in it.
        return BigDecimal.valueOf(value).setScale(10);
    }

    /**
     * Compares with compareTo, so scale is ignored, and the failure message shows both values.
     */
    private static void dec(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
