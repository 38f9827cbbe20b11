/*
 * Exercises BudgetBillEntrySyncHelper on material budget 6201, whose display entry entryentity_v
 * is tied to the backend entry entryentity through each display row's id, which holds the primary
 * key of its backend row. Display rows are filled by displayRow as a user would fill them, and
 * results are read by saving the data model and loading the bill again, so the checks see
 * persisted values. savedBackendRows renders each backend row as material id and quantity joined
 * by "|", so the sample's two rows read "951 50|952 100".
 */
package kd.pmc.pmpd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.SampleData;

class BudgetBillEntrySyncHelperTest {
    private DataModel model;

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
        model = new DataModel(BusinessDataServiceHelper.loadSingle(6201L, "pmpd_materialbudget"));
    }

    @Test
    void addBackendRowForDtlLinksANewBackendRowAndCopiesTheDisplayFields() {
        int dtl = displayRow(model, "materialid_v", 953L, "wbsid_v", 901L, "price_v", 7, "qty_v", 3);

        long pk = BudgetBillEntrySyncHelper.addBackendRowForDtl(model, dtl);

        assertEquals(pk, model.getEntryRowEntity("entryentity_v", dtl).getLong("id"));
        // The new backend row follows the sample's rows 951 and 952 and carries qty 3 from the
        // display row.
        assertEquals("951 50|952 100|953 3", savedBackendRows());
        assertEquals(pk, QueryServiceHelper.queryOne("pmpd_materialbudget", "entryentity.id id",
                new QFilter[]{new QFilter("entryentity.materialid", "=", 953L)}).getLong("id"));
    }

    @Test
    void syncFieldToBackendWritesTheLinkedRowOnly() {
        int linked = displayRow(model, "materialid_v", 953L);
        BudgetBillEntrySyncHelper.addBackendRowForDtl(model, linked);
        // This display row gets no backend row, so its qty 9 below is written nowhere.
        int unlinked = displayRow(model, "materialid_v", 952L);

        BudgetBillEntrySyncHelper.syncFieldToBackend(model, linked, "qty", new BigDecimal("4"));
        BudgetBillEntrySyncHelper.syncFieldToBackend(model, unlinked, "qty", new BigDecimal("9"));

        assertEquals("951 50|952 100|953 4", savedBackendRows());
    }

    @Test
    void deleteBackendRowsByPksDeletesTheRowsOfThoseIds() {
        long first = model.getEntryRowEntity("entryentity", 0).getLong("id");

        // Id 12345 matches no row and is ignored; only the first row, material 951, is removed.
        BudgetBillEntrySyncHelper.deleteBackendRowsByPks(model, Set.of(first, 12345L));

        assertEquals("952 100", savedBackendRows());
    }

    @Test
    void syncBackendPriceToDtlCopiesThePriceFieldOfEachBudgetModel() {
        assertPriceBackSync(model, "price", "materialid_v", 953L);
        assertPriceBackSync(new DataModel("pmpd_mfgcostbudget"), "rate", "costitemid_v", 971L);
    }

    private static void assertPriceBackSync(DataModel model, String price, String refField, long refId) {
        FormView view = new FormView(model, new FormShowParameter());
        // Two linked display rows; the backend row of dtl gets price 8 and amount 32 and the one
        // before it, belonging to other, gets price 5.
        int other = displayRow(model, refField, refId, price + "_v", 1);
        BudgetBillEntrySyncHelper.addBackendRowForDtl(model, other);
        int dtl = displayRow(model, refField, refId, price + "_v", 1);
        long pk = BudgetBillEntrySyncHelper.addBackendRowForDtl(model, dtl);
        int backend = BudgetBillEntrySyncHelper.getBackendIdx(model, pk);
        model.setValue(price, new BigDecimal("8"), backend);
        model.setValue("budgetamt", new BigDecimal("32"), backend);
        model.setValue(price, new BigDecimal("5"), backend - 1);

        // Only pk is passed, so the expected display rows read "1 null" for other and "8 32" for
        // dtl, and the view records updates of just dtl's two fields, price first.
        BudgetBillEntrySyncHelper.syncBackendPriceToDtl(view, Set.of(pk));

        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(),
                model.getDataEntityType().getName());
        assertEquals("1 null|8 32", saved.getDynamicObjectCollection("entryentity_v").stream()
                .map(r -> n(r.getBigDecimal(price + "_v")) + " " + n(r.getBigDecimal("budgetamt_v")))
                .collect(Collectors.joining("|")));
        assertEquals("[" + price + "_v#" + dtl + ", budgetamt_v#" + dtl + "]", view.updatedKeys.toString());
    }

    @Test
    void getCurrentWbsIdsReadsTheCachedIdList() {
        FormView view = new FormView(model, new FormShowParameter());
        // No cached value gives null; a cached JSON list with 901 twice gives a set of two ids.
        assertNull(BudgetBillEntrySyncHelper.getCurrentWbsIds(view));
        view.getPageCache().put("wbs_selected_ids", "[901,902,901]");
        assertEquals(Set.of(901L, 902L), BudgetBillEntrySyncHelper.getCurrentWbsIds(view));
    }

    /** a new display row as the user fills it in: field, value pairs */
    private static int displayRow(DataModel model, Object... fieldValues) {
        int row = model.createNewEntryRow("entryentity_v");
        for (int i = 0; i < fieldValues.length; i += 2) {
            Object v = fieldValues[i + 1];
            // Integer values become BigDecimal, so price 7 is stored as a decimal 7.
            model.setValue((String) fieldValues[i], v instanceof Integer ? new BigDecimal(v.toString()) : v, row);
        }
        return row;
    }

    private String savedBackendRows() {
        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        return BusinessDataServiceHelper.loadSingle(6201L, "pmpd_materialbudget").getDynamicObjectCollection("entryentity")
                .stream().map(r -> r.getLong("materialid") + " " + n(r.getBigDecimal("qty")))
                .collect(Collectors.joining("|"));
    }

    private static String n(BigDecimal v) {
        // Strips trailing zeros so a stored 50.00 renders as 50; a missing value renders as null.
        return v == null ? "null" : v.stripTrailingZeros().toPlainString();
    }
}
