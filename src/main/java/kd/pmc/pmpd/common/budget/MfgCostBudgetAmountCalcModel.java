/*
 * Amount model of the manufacturing cost budget (pmpd_mfgcostbudget): amount is rate times
 * standard hours.
 */
package kd.pmc.pmpd.common.budget;

/**
 * 制造费用预算金额计算模型
 */
public class MfgCostBudgetAmountCalcModel implements AmountCalcModel {

    @Override
    public String getPriceField() {
        return "rate";
    }

    @Override
    public String getAmountField() {
        return "budgetamt";
    }
}
