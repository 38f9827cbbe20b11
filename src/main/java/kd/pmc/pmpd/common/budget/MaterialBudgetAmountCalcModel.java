/*
 * Amount model of the material budget (pmpd_materialbudget): amount is price times quantity.
 */
package kd.pmc.pmpd.common.budget;

/**
 * 材料预算金额计算模型
 */
public class MaterialBudgetAmountCalcModel implements AmountCalcModel {

    @Override
    public String getPriceField() {
        return "price";
    }

    @Override
    public String getAmountField() {
        return "budgetamt";
    }
}
