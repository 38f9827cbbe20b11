/*
 * Stand-in for the platform's ExtendedDataEntity: a record under validation, with its position in
 * the operation's records and its bill number.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
