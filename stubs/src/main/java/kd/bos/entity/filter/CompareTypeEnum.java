/*
 * Stand-in for the platform's CompareTypeEnum: compare types of filter rows by id.
 */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    ISNOTNULL("7");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
