/*
 * The price and amount field keys of a budget form's backend entry, by which
 * BudgetBillEntrySyncHelper copies price and amount back to the display entry.
 */
package kd.pmc.pmpd.common.budget;

/**
 * 预算金额计算模型：单价、金额字段标识
 */
public interface AmountCalcModel {

    /** 单价字段标识 */
    String getPriceField();

    /** 金额字段标识 */
    String getAmountField();
}
