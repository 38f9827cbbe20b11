/*
 * Stand-in for the platform's QFilter: a condition on a field path (=, !=, <>, >, >=, <, <=, in,
 * not in, like, is null, is not null) with further conditions joined by and/or, which change the
 * filter in place and return it. The stand-in's store turns it into SQL with the values as
 * parameters.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;

import standin.Json;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** the joined filters in order, each as {"AND" | "OR", QFilter} */
    public List<Object[]> getNests() {
        return nests;
    }

    public String toSerializedString() {
        try {
            return Json.MAPPER.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** rebuilds a filter from the text of toSerializedString */
    @SuppressWarnings("unchecked")
    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(Json.MAPPER.readValue(text, Map.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("property", property);
        m.put("cp", cp);
        m.put("value", value);
        List<Object> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new Object[]{nest[0], ((QFilter) nest[1]).toMap()});
        }
        m.put("nests", list);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> m) {
        QFilter f = new QFilter((String) m.get("property"), (String) m.get("cp"), m.get("value"));
        for (Object o : (List<Object>) m.get("nests")) {
            List<Object> nest = (List<Object>) o;
            f.nests.add(new Object[]{nest.get(0), fromMap((Map<String, Object>) nest.get(1))});
        }
        return f;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
