/*
 * Stand-in for the platform's FilterCondition: the rows of a data-rule filter, stored as JSON.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
