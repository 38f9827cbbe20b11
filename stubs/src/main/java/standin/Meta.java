/*
 * Part of the platform stand-in: the entity metadata. It reads the entity definitions (the
 * platform's own from stubs/, the project's from src/main/resources) and builds one
 * MainEntityType per entity, with entry and multi-reference row types below it.
 *
 * A definition: {"name": text, "app": id, "table": name, "idType": "string", "tree": true,
 * "fields": {field: "string" | "long" | "int" | "decimal" | "date" | "boolean" | "ref:<entity>"
 * | "ref:<entity>.<entry>" | "mref:<entity>" | {"table": name, "fields": {...}} for an entry}}.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class Meta {
    /** the definition files: the platform's entities, then the project's own */
    private static final String[] FILES = {"metadata/platform-entities.json", "metadata/pmpd-entities.json"};

    private static final Map<String, MainEntityType> ENTITIES = new LinkedHashMap<>();

    private Meta() {
    }

    public static synchronized Map<String, MainEntityType> entities() {
        if (ENTITIES.isEmpty()) {
            for (String file : FILES) {
                JsonNode root = readResource(file);
                Iterator<Map.Entry<String, JsonNode>> it = root.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    ENTITIES.put(e.getKey(), build(e.getKey(), e.getValue()));
                }
            }
        }
        return ENTITIES;
    }

    /** the entity's type, or an IllegalArgumentException for an unknown entity */
    public static MainEntityType entity(String number) {
        MainEntityType type = entities().get(number);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + number);
        }
        return type;
    }

    /** the type named by "entity" or "entity.entry[.subentry]" */
    public static DynamicObjectType type(String path) {
        String[] parts = path.split("\\.");
        DynamicObjectType type = entity(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            type = type.getProperty(parts[i]).getItemType();
        }
        return type;
    }

    public static JsonNode readResource(String name) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + name);
            }
            return Json.MAPPER.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    private static MainEntityType build(String number, JsonNode def) {
        MainEntityType type = new MainEntityType(number, def);
        type.setTable(def.path("table").asText("t_" + number));
        type.setStringId("string".equals(def.path("idType").asText()));
        type.addProperty(new DynamicProperty("id", DynamicProperty.Kind.VALUE, type.isStringId() ? "string" : "long", null));
        addFields(type, def.path("fields"));
        return type;
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            String name = f.getKey();
            JsonNode spec = f.getValue();
            if (spec.isObject()) {
                DynamicObjectType entry = new DynamicObjectType(name);
                entry.setParent(type);
                entry.setPkColumn("fentryid");
                entry.setTable(spec.path("table").asText(type.getTable() + "_" + name));
                entry.addProperty(new DynamicProperty("id", DynamicProperty.Kind.VALUE, "long", null));
                entry.addProperty(new DynamicProperty("seq", DynamicProperty.Kind.VALUE, "int", null));
                addFields(entry, spec.path("fields"));
                DynamicProperty p = new DynamicProperty(name, DynamicProperty.Kind.ENTRY, null, null);
                p.setItemType(entry);
                type.addProperty(p);
                continue;
            }
            String s = spec.asText();
            if (s.startsWith("ref:")) {
                type.addProperty(new DynamicProperty(name, DynamicProperty.Kind.REF, null, s.substring(4)));
            } else if (s.startsWith("mref:")) {
                DynamicObjectType row = new DynamicObjectType(name);
                row.setParent(type);
                row.setPkColumn("fpkid");
                row.setTable(type.getTable() + "_" + name);
                row.addProperty(new DynamicProperty("id", DynamicProperty.Kind.VALUE, "long", null));
                DynamicProperty base = new DynamicProperty("fbasedataid", DynamicProperty.Kind.REF, null, s.substring(5));
                base.setColumn("fbasedataid");
                row.addProperty(base);
                DynamicProperty p = new DynamicProperty(name, DynamicProperty.Kind.MREF, null, s.substring(5));
                p.setItemType(row);
                type.addProperty(p);
            } else {
                type.addProperty(new DynamicProperty(name, DynamicProperty.Kind.VALUE, s, null));
            }
        }
    }
}
