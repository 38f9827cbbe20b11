/*
 * Tests OperationHelper against a DataModel and a FormView built around budget bill 6101. It
 * covers the busy-tip wrapper, the choice showOperationResult makes between a short success
 * notification and the full result display, and how mergeOperationResultError carries errors made
 * by the two error-info builders. The FormView records its loading flag, tips, notifications and
 * shown results in plain fields and lists, and the assertions read those.
 */
package kd.pmc.pmpd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.SampleData;

class OperationHelperTest {
    private DataModel model;
    private FormView view;

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
        // The model wraps bill 6101, so error infos built from it carry that id and the bill
        // number BB001.
        model = new DataModel(BusinessDataServiceHelper.loadSingle(6101L, "pmpd_budgetbill"));
        view = new FormView(model, new FormShowParameter());
    }

    @Test
    void executeOperateWithBusyTipHidesTheTipAlsoWhenTheActionThrows() {
        List<Boolean> seen = new ArrayList<>();
        // The action records view.loading while it runs, which shows that the tip is already on
        // during the action and is off after it.
        OperationHelper.executeOperateWithBusyTip(view, () -> seen.add(view.loading));
        assertEquals(List.of(true), seen);
        assertFalse(view.loading);

        // The action throws here, and loading is still false afterwards, so the tip is hidden even
        // when the action fails. The tip text appears once for each of the two calls.
        assertThrows(IllegalStateException.class, () -> OperationHelper.executeOperateWithBusyTip(view, () -> {
            throw new IllegalStateException();
        }));
        assertFalse(view.loading);
        assertEquals(List.of("正在执行...", "正在执行..."), view.loadingTips);
    }

    @Test
    void showOperationResultShowsTheSuccessMessageOnlyOnACleanSuccess() {
        // A save has its own success message, while other operations such as audit get a generic
        // message that quotes the operation name.
        OperationHelper.showOperationResult(view, new OperationResult(), "pmpd_budgetbill", "save");
        OperationHelper.showOperationResult(view, new OperationResult(), "pmpd_budgetbill", "audit");
        assertEquals(List.of("预算已保存。", "“审核”成功。"), view.successNotifications);

        OperationResult withMessage = new OperationResult();
        // A result that carries a message is not a plain success. It goes to the result display
        // with the operation's display name, and the success notification count stays at 2.
        withMessage.setMessage("1 of 2 saved");
        OperationHelper.showOperationResult(view, withMessage, "pmpd_budgetbill", "save");
        assertSame(withMessage, view.operationResults.get(0)[0]);
        assertEquals("保存", view.operationResults.get(0)[1]);
        assertEquals(2, view.successNotifications.size());
    }

    @Test
    void mergeOperationResultErrorCarriesTheBillErrorsOver() {
        // Data entity index 0 and row index 2, which come back in both error infos below.
        ExtendedDataEntity bill = new ExtendedDataEntity(model.getDataEntity(), 0, 2);
        OperationResult source = new OperationResult();
        // A single error keeps its message as it is and has no title.
        source.getAllErrorInfo().add(OperationHelper.buildSingleErrorInfo(bill, "版本为空"));
        ValidateResult amounts = new ValidateResult();
        // A multi error has a title, and its message is prefixed with the bill number.
        amounts.addErrorInfo(OperationHelper.buildMultiErrorInfo(bill, "金额校验", "合计不平"));
        source.getValidateResult().addValidateError("amountcheck", amounts);
        OperationResult target = new OperationResult();
        // This success id must be cleared by the merge, because the source carries errors.
        target.getSuccessPkIds().add(6101L);

        // After the merge, the target has no success ids, it has the source's validator key, and
        // its errors are in order: single, then multi. Showing it therefore gives the result
        // display, not a notification.
        OperationHelper.mergeOperationResultError(target, source);
        OperationHelper.showOperationResult(view, target, "pmpd_budgetbill", "save");

        assertTrue(target.getSuccessPkIds().isEmpty());
        assertEquals("amountcheck", target.getValidateResult().getValidateErrors().get(0).getValidatorKey());
        ValidationErrorInfo single = (ValidationErrorInfo) target.getAllErrorOrValidateInfo().get(0);
        ValidationErrorInfo multi = (ValidationErrorInfo) target.getAllErrorOrValidateInfo().get(1);
        assertEquals("版本为空 null 6101 0 2 pmpd_budgetbill Error", describe(single));
        assertEquals("BB001：  合计不平 金额校验 6101 0 2 pmpd_budgetbill Error", describe(multi));
        assertSame(target, view.operationResults.get(0)[0]);
        assertTrue(view.successNotifications.isEmpty());
    }

    /**
     * Order: message, title, pk, data entity index, row index, error code (the entity number) and
     * level.
     */
    private static String describe(ValidationErrorInfo e) {
        return e.getMessage() + " " + e.getTitle() + " " + e.getPkValue() + " " + e.getDataEntityIndex() + " "
                + e.getRowIndex() + " " + e.getErrorCode() + " " + e.getLevel();
    }
}
