/*
 * Part of the platform stand-in: loads a data file into the store, as the platform's data would
 * already be there. The file is JSON: {"<entity>": [record, ...], ...}; a record holds its "id",
 * plain values (dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", converted by the store), references by id,
 * multi-references as arrays of ids and entries as arrays of rows (with their own entries).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DataFile {

    private DataFile() {
    }

    public static void load(File file) throws IOException {
        load(Json.MAPPER.readTree(file));
    }

    public static void load(InputStream in) throws IOException {
        load(Json.MAPPER.readTree(in));
    }

    public static void load(JsonNode root) {
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getKey().startsWith("//")) {
                continue;
            }
            for (JsonNode record : e.getValue()) {
                Store.save(toObject(Meta.entity(e.getKey()), record));
            }
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, JsonNode record) {
        DynamicObject obj = new DynamicObject(type);
        Iterator<Map.Entry<String, JsonNode>> it = record.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            DynamicProperty p = type.getProperty(f.getKey());
            if (p == null) {
                throw new IllegalArgumentException("unknown field " + f.getKey() + " of " + type.getName());
            }
            JsonNode v = f.getValue();
            switch (p.getKind()) {
                case ENTRY:
                    for (JsonNode row : v) {
                        obj.getDynamicObjectCollection(p.getName()).add(toObject(p.getItemType(), row));
                    }
                    break;
                case MREF:
                    for (JsonNode id : v) {
                        obj.getDynamicObjectCollection(p.getName()).addNew().set("fbasedataid", scalar(id));
                    }
                    break;
                default:
                    obj.set(p.getName(), scalar(v));
            }
        }
        return obj;
    }

    /** the JSON value as it is: whole numbers as Long, others as BigDecimal; the store converts it to its column */
    private static Object scalar(JsonNode v) {
        if (v.isNull()) {
            return null;
        }
        if (v.isNumber()) {
            return v.isIntegralNumber() ? (Object) v.asLong() : v.decimalValue();
        }
        return v.isBoolean() ? (Object) v.asBoolean() : v.asText();
    }
}
