/*
 * Stand-in for the platform's DynamicObjectType: the type of an entity header, an entry row, a
 * multi-reference row or a query row, with its properties and, for stored types, its table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;
    private final DynamicPropertyCollection properties = new DynamicPropertyCollection();
    private String table;
    private DynamicObjectType parent;
    private boolean stringId;
    private String pkColumn = "fid";

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /** the type that owns this entry or multi-reference row type; null for an entity header */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isStringId() {
        return stringId;
    }

    public void setStringId(boolean stringId) {
        this.stringId = stringId;
    }

    /** the key column of the type's table: fid for a header, fentryid for an entry, fpkid for a multi-reference row */
    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    /** true for the row type of an entry */
    public boolean isEntry() {
        return "fentryid".equals(pkColumn);
    }

    @Override
    public String toString() {
        return name;
    }
}
