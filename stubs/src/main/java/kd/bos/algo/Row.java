/*
 * Stand-in for the platform's Row: one row of a DataSet, read by column alias. A missing number
 * reads as 0, as the platform's rows give it.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    default Long getLong(String field) {
        Object v = get(field);
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0L : Long.valueOf(v.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
