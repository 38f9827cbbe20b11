/*
 * Checks how BudgetCmpService compares two budget bills loaded from the sample data.
 * compareSummary gives one row per budget category plus a total row, each with base, compared,
 * change and rate. compareEntries matches the rows of one inner bill by key and labels each row
 * with a change type. getVersionLabels names the two sides. The summary and entries helpers
 * flatten each result into one "|"-joined string, so a single assertEquals checks both the order
 * and the amounts.
 */
package kd.pmc.pmpd.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmc.pmpd.business.helper.BudgetCmpService.CategoryCmpResult;
import kd.pmc.pmpd.business.helper.BudgetCmpService.EntryCmpResult;
import kd.pmc.SampleData;
import standin.DataFile;
import standin.Json;

class BudgetCmpServiceTest {
    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own service.
     */
    private final BudgetCmpService service = new BudgetCmpService();

    @BeforeEach
    void load() throws Exception {
        // Runs before every test, so each comparison reads bills 6101 to 6103 as the sample data
        // loads them.
        SampleData.load();
    }

    @Test
    void comparesTheFourTotalsOfTwoVersions() {
        // The rate is change over base: material 200 / 1000 = 0.2 and project expense -200 / 200 =
        // -1. The total row sums the categories on each side: 1000 + 500 + 200 = 1700 against 1200
        // + 500 + 0 = 1700.
        List<CategoryCmpResult> rows = service.compareSummary(6101L, 6102L);

        assertEquals("pmpd_materialbudget 1000 1200 200 0.2|pmpd_mfgcostbudget 500 500 0 0|"
                + "pmpd_projexpbudget 200 0 -200 -1|total 1700 1700 0 0", summary(rows));
    }

    @Test
    void missingBillGivesEmptySummaryAndZeroBaseGivesRateOneOrZero() {
        // An unknown compared id such as 9999 gives no rows at all, not rows of zeros.
        assertTrue(service.compareSummary(6101L, 9999L).isEmpty());
        // BB003 has no totals: a change from a zero base is rate 1, no change rate 0
        assertEquals("pmpd_materialbudget 0 1000 1000 1|pmpd_mfgcostbudget 0 500 500 1|"
                + "pmpd_projexpbudget 0 200 200 1|total 0 1700 1700 1", summary(service.compareSummary(6103L, 6101L)));
        // A bill compared with itself has a change of 0, so its rate is 0 even where the base is
        // zero.
        assertTrue(service.compareSummary(6103L, 6103L).stream().allMatch(r -> r.changeRate.signum() == 0));
    }

    @Test
    void comparesTheInnerBillsRowsByKey() {
        // The key joins material id and WBS id. For 951, 500 becomes 600, so the rate is 100 / 500
        // = 0.2. A key found only in the base is a delete at rate -1, and a key found only in the
        // compared bill is an add at rate 1.
        assertEquals("951_901 modify 钢板 商机设计 500 600 100 0.2|952_901 delete 螺栓 商机设计 500 0 -500 -1|"
                        + "953_901 add 电机 商机设计 0 600 600 1",
                entries(service.compareEntries(6101L, 6102L, "pmpd_materialbudget")));
        // Manufacturing cost rows are keyed on three ids, and an unchanged row is still returned,
        // with change type none.
        EntryCmpResult cost = service.compareEntries(6101L, 6102L, "pmpd_mfgcostbudget").get(0);
        assertEquals("971_101_901 none 人工费 制造一部", cost.matchKey + " " + cost.changeType + " "
                + cost.costItemName + " " + cost.deptName);
    }

    @Test
    void rowsOfAVersionWithoutInnerBillAreAddsAtRate1() {
        // BB003 has no scope rows, so its side is empty: base 0 and rate 1
        assertEquals("951_901 add 钢板 商机设计 0 500 500 1|952_901 add 螺栓 商机设计 0 500 500 1",
                entries(service.compareEntries(6103L, 6101L, "pmpd_materialbudget")));
    }

    @Test
    void lastOfTwoRowsSharingAKeyWins() throws Exception {
        // Adds material budget 6203, whose two rows share the key 951_901, and bill 6104, which
        // points at 6203 through its scope entry.
        DataFile.load(Json.MAPPER.readTree("{\"pmpd_materialbudget\": [{\"id\": 6203, \"entryentity\": ["
                + "{\"wbsid\": 901, \"materialid\": 951, \"budgetamt\": 100},"
                + "{\"wbsid\": 901, \"materialid\": 951, \"budgetamt\": 300}]}],"
                + "\"pmpd_budgetbill\": [{\"id\": 6104, \"billno\": \"BB004\", \"scopeentryentity\": ["
                + "{\"scopebudgeteneityid\": \"pmpd_materialbudget\", \"scopesubbillid\": 6203}]}]}"));

        // Only the 300 row is kept as the base, so the difference is 500 - 300 = 200 and the rate
        // is 200 / 300, shown to four places as 0.6667.
        assertEquals("951_901 modify 钢板 商机设计 300 500 200 0.6667|952_901 add 螺栓 商机设计 0 500 500 1",
                entries(service.compareEntries(6104L, 6101L, "pmpd_materialbudget")));
    }

    @Test
    void labelsAreTheVersionNamesOrTheBillNumber() {
        // Bill 6101 is labelled by its version name, and 6103 falls back to its bill number.
        assertArrayEquals(new String[]{"V1.0", "BB003"}, service.getVersionLabels(6101L, 6103L));
    }

    /**
     * Writes each row as its type followed by the four amounts in a fixed order.
     */
    private static String summary(List<CategoryCmpResult> rows) {
        return rows.stream().map(r -> r.budgetType + " " + n(r.baseAmt) + " " + n(r.compAmt) + " "
                + n(r.changeAmt) + " " + n(r.changeRate)).collect(Collectors.joining("|"));
    }

    private static String entries(List<EntryCmpResult> rows) {
        return rows.stream().map(r -> r.matchKey + " " + r.changeType + " " + r.costItemName + " " + r.wbsName + " "
                + n(r.baseAmt) + " " + n(r.compAmt) + " " + n(r.diffAmt) + " " + n(r.diffRate))
                .collect(Collectors.joining("|"));
    }

    /**
     * Zero prints as "0" whatever its scale. Other values lose trailing zeros and exponent
     * notation, so 0.2000 prints as 0.2.
     */
    private static String n(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }
}
