/*
 * Stand-in for the platform's DynamicProperty: one field of an entity, entry or query-row type. Its
 * kind tells a plain value from a reference, a multi-reference (rows holding fbasedataid) and an
 * entry (child rows); the stand-in's store reads kind, value type and target to build tables and
 * joins.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    public enum Kind { VALUE, REF, MREF, ENTRY }

    private final String name;
    private final Kind kind;
    /** string, long, int, decimal, date or boolean for values */
    private final String valueType;
    /** the referenced entity number, or entity.entry for a reference to entry rows */
    private final String target;
    /** the row type of an entry or a multi-reference */
    private DynamicObjectType itemType;
    private String column;

    public DynamicProperty(String name, Kind kind, String valueType, String target) {
        this.name = name;
        this.kind = kind;
        this.valueType = valueType;
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getValueType() {
        return valueType;
    }

    public String getTarget() {
        return target;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** the column of this field in its table: f + name, and f + name + id for a reference */
    public String getColumn() {
        if (column != null) {
            return column;
        }
        return kind == Kind.REF ? "f" + name + "id" : "f" + name;
    }
}
