/*
 * Part of the platform stand-in: the data store. One embedded H2 database per run holds a table
 * per entity (fid and f<field>, f<field>id for references), per entry (fid of the parent row,
 * fentryid, fseq) and per multi-reference (fpkid, fid of the owner row, fbasedataid). Query
 * paths become SQL joins, QFilters become WHERE clauses with parameters; records are loaded
 * whole with their references as DynamicObjects, saved with their entries replaced, and deleted
 * with their child rows. The store also keeps the transaction stack of TX and takes the
 * snapshots that the example host compares to print what a run changed.
 */
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** references are loaded as records this many levels deep, deeper ones hold only their id */
    private static final int MAX_REF_DEPTH = 2;

    private static Connection conn;
    private static int txDepth;
    /** table name → the entity (or entity.entry) that it stores, for the printed changes */
    private static final Map<String, String> LABELS = new LinkedHashMap<>();

    private Store() {
    }

    // ==================== database ====================

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:standin-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            createTables();
        }
        return conn;
    }

    /** drops every table and makes them anew from the metadata, empty but for the entity objects */
    public static synchronized void reset() {
        connection();
        execute("DROP ALL OBJECTS");
        txDepth = 0;
        createTables();
    }

    public static synchronized void execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized void executeBatch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, toParam(row[i]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static List<Object[]> select(String sql, List<Object> params) {
        return select(sql, params, null);
    }

    /** the rows as values in column order; the column names go to columns when it is given */
    private static synchronized List<Object[]> select(String sql, List<Object> params, List<String> columns) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                for (int i = 1; columns != null && i <= n; i++) {
                    columns.add(md.getColumnName(i).toUpperCase());
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = fromDb(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static void createTables() {
        LABELS.clear();
        for (MainEntityType type : Meta.entities().values()) {
            createTable(type, null, type.getName());
        }
        if (Meta.entities().containsKey("bos_entityobject")) {
            for (MainEntityType type : Meta.entities().values()) {
                execute("INSERT INTO " + Meta.entity("bos_entityobject").getTable() + " (fid, fnumber, fname) VALUES (?, ?, ?)",
                        type.getName(), type.getName(), type.getDisplayName());
            }
        }
    }

    private static void createTable(DynamicObjectType type, String ownerIdType, String label) {
        LABELS.put(type.getTable().toUpperCase(), label);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(type.getTable()).append(" (");
        if (ownerIdType == null) {
            sql.append("fid ").append(type.isStringId() ? "VARCHAR" : "BIGINT").append(" PRIMARY KEY");
        } else if (type.isEntry()) {
            sql.append("fid ").append(ownerIdType).append(", fentryid BIGINT PRIMARY KEY, fseq INT DEFAULT 0");
        } else {
            sql.append("fpkid BIGINT PRIMARY KEY, fid ").append(ownerIdType).append(", fbasedataid ")
                    .append(sqlType(type.getProperty("fbasedataid")));
        }
        String ownIdType = type.isStringId() ? "VARCHAR" : "BIGINT";
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() == Kind.ENTRY || p.getKind() == Kind.MREF) {
                createTable(p.getItemType(), ownIdType, label + "." + p.getName());
            } else if (isOwnColumn(type, p)) {
                sql.append(", ").append(p.getColumn()).append(' ').append(sqlType(p));
            }
        }
        execute(sql.append(')').toString());
    }

    /** false for the key columns that every table of that kind has: id, seq, fbasedataid */
    private static boolean isOwnColumn(DynamicObjectType type, DynamicProperty p) {
        String name = p.getName();
        return !"id".equals(name) && !(type.isEntry() && "seq".equals(name)) && !"fbasedataid".equals(p.getColumn());
    }

    private static String column(DynamicObjectType type, DynamicProperty p) {
        if ("id".equals(p.getName())) {
            return type.getPkColumn();
        }
        return type.isEntry() && "seq".equals(p.getName()) ? "fseq" : p.getColumn();
    }

    private static String sqlType(DynamicProperty p) {
        if (p.getKind() == Kind.REF) {
            return targetType(p).isStringId() ? "VARCHAR" : "BIGINT";
        }
        switch (p.getValueType()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    public static DynamicObjectType targetType(DynamicProperty ref) {
        return Meta.type(ref.getTarget());
    }

    // ==================== transactions ====================

    /** opens a transaction, or a savepoint inside the one already open; the token goes to endTx */
    public static synchronized Object beginTx() {
        try {
            Connection c = connection();
            txDepth++;
            if (txDepth == 1) {
                c.setAutoCommit(false);
                return null;
            }
            return c.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void endTx(Object token, boolean rollback) {
        try {
            txDepth--;
            if (token == null) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } else if (rollback) {
                conn.rollback((Savepoint) token);
            } else {
                conn.releaseSavepoint((Savepoint) token);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ==================== queries ====================

    /** the rows of a query: one map per row, keyed by the select's aliases (or paths), plus "id" */
    public static List<Map<String, Object>> query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Sql q = new Sql(Meta.entity(entity));
        List<String> keys = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            keys.add(parts[parts.length - 1]);
            cols.add(q.resolve(parts[0]).expr);
        }
        if (!keys.contains("id")) {
            keys.add("id");
            cols.add("t0." + q.root.getPkColumn());
        }
        String sql = q.sql(String.join(", ", cols), filters, orderBy, top);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object[] row : select(sql, q.params)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < keys.size(); i++) {
                m.put(keys.get(i), row[i]);
            }
            result.add(m);
        }
        return result;
    }

    /** the distinct ids of the records that match, in order */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Sql q = new Sql(Meta.entity(entity));
        String sql = q.sql("t0." + q.root.getPkColumn(), filters, orderBy, -1);
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : select(sql, q.params)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    /** turns entity paths and QFilters into one SQL statement with its parameters */
    private static final class Sql {
        final MainEntityType root;
        final StringBuilder from;
        final Map<String, Ctx> joins = new HashMap<>();
        final List<String> defaultOrder = new ArrayList<>();
        final List<Object> params = new ArrayList<>();

        Sql(MainEntityType root) {
            this.root = root;
            this.from = new StringBuilder(root.getTable()).append(" t0");
            defaultOrder.add("t0." + root.getPkColumn());
        }

        String sql(String columns, QFilter[] filters, String orderBy, int top) {
            String where = where(filters);
            List<String> order = new ArrayList<>();
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                for (String item : orderBy.split(",")) {
                    String[] parts = item.trim().split("\\s+");
                    order.add(resolve(parts[0]).expr + (parts.length > 1 ? " " + parts[1] : ""));
                }
            }
            order.addAll(defaultOrder);
            return "SELECT " + columns + " FROM " + from + (where.isEmpty() ? "" : " WHERE " + where)
                    + " ORDER BY " + String.join(", ", order) + (top >= 0 ? " LIMIT " + top : "");
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add("(" + cond(f) + ")");
                    }
                }
            }
            return String.join(" AND ", parts);
        }

        String cond(QFilter f) {
            String s = atom(f);
            for (Object[] nest : f.getNests()) {
                s = "(" + s + ") " + nest[0] + " (" + cond((QFilter) nest[1]) + ")";
            }
            return s;
        }

        String atom(QFilter f) {
            String prop = f.getProperty().trim();
            Col col = prop.matches("-?\\d+") ? new Col(prop, "long") : resolve(prop);
            Object v = f.getValue();
            switch (f.getCP()) {
                case "is null":
                    return col.expr + " IS NULL";
                case "is not null":
                    return col.expr + " IS NOT NULL";
                case "in":
                case "not in":
                    Collection<?> values = toCollection(v);
                    if (values.isEmpty()) {
                        return "in".equals(f.getCP()) ? "1 = 0" : "1 = 1";
                    }
                    List<String> marks = new ArrayList<>();
                    for (Object o : values) {
                        params.add(col.coerce(o));
                        marks.add("?");
                    }
                    return col.expr + ("in".equals(f.getCP()) ? " IN (" : " NOT IN (") + String.join(", ", marks) + ")";
                case "like":
                case "not like":
                    params.add(col.coerce(v));
                    return col.expr + ("like".equals(f.getCP()) ? " LIKE ?" : " NOT LIKE ?");
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    if (v == null) {
                        return "=".equals(f.getCP()) ? col.expr + " IS NULL" : col.expr + " IS NOT NULL";
                    }
                    params.add(col.coerce(v));
                    return col.expr + " " + ("!=".equals(f.getCP()) ? "<>" : f.getCP()) + " ?";
                default:
                    throw new IllegalArgumentException("unsupported compare operator: " + f.getCP());
            }
        }

        Col resolve(String path) {
            String[] segs = path.split("\\.");
            Ctx cur = new Ctx("t0", root);
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                prefix.append(i == 0 ? "" : ".").append(seg);
                DynamicProperty p = cur.type.getProperty(seg);
                if (p == null && "fpkid".equals(cur.type.getPkColumn())) {
                    // a multi-reference row reached straight through to its base data
                    p = cur.type.getProperty("fbasedataid");
                    i--;
                    last = false;
                }
                if (p == null) {
                    throw new IllegalArgumentException("unknown field " + path + " of " + root.getName());
                }
                String col = cur.alias + "." + column(cur.type, p);
                switch (p.getKind()) {
                    case VALUE:
                        return new Col(col, "id".equals(p.getName()) && cur.type.isStringId() ? "string" : p.getValueType());
                    case REF:
                        DynamicObjectType target = targetType(p);
                        String kind = target.isStringId() ? "string" : "long";
                        if (last || (i + 2 == segs.length && "id".equals(segs[i + 1]))) {
                            return new Col(col, kind);
                        }
                        cur = join(prefix.toString(), target, target.getPkColumn(), col, false);
                        break;
                    default:
                        DynamicObjectType item = p.getItemType();
                        cur = join(prefix.toString(), item, "fid", cur.alias + "." + cur.type.getPkColumn(), true);
                        if (last) {
                            return p.getKind() == Kind.MREF
                                    ? new Col(cur.alias + ".fbasedataid", targetType(item.getProperty("fbasedataid")).isStringId() ? "string" : "long")
                                    : new Col(cur.alias + ".fentryid", "long");
                        }
                }
            }
            throw new IllegalArgumentException("path ends on a reference: " + path);
        }

        Ctx join(String key, DynamicObjectType type, String keyColumn, String on, boolean rows) {
            Ctx ctx = joins.get(key);
            if (ctx == null) {
                ctx = new Ctx("j" + (joins.size() + 1), type);
                joins.put(key, ctx);
                from.append(" LEFT JOIN ").append(type.getTable()).append(' ').append(ctx.alias)
                        .append(" ON ").append(ctx.alias).append('.').append(keyColumn).append(" = ").append(on);
                if (rows) {
                    if (type.isEntry()) {
                        defaultOrder.add(ctx.alias + ".fseq");
                    }
                    defaultOrder.add(ctx.alias + "." + type.getPkColumn());
                }
            }
            return ctx;
        }
    }

    private static final class Ctx {
        final String alias;
        final DynamicObjectType type;

        Ctx(String alias, DynamicObjectType type) {
            this.alias = alias;
            this.type = type;
        }
    }

    /** a column expression and the kind of value it holds, to give parameters the same kind */
    private static final class Col {
        final String expr;
        final String kind;

        Col(String expr, String kind) {
            this.expr = expr;
            this.kind = kind == null ? "string" : kind;
        }

        Object coerce(Object v) {
            v = toParam(v);
            if (v == null) {
                return null;
            }
            if (("long".equals(kind) || "int".equals(kind)) && v instanceof String && ((String) v).matches("-?\\d+")) {
                return Long.parseLong((String) v);
            }
            if ("string".equals(kind) && (v instanceof Number || v instanceof Boolean)) {
                return v.toString();
            }
            return v;
        }
    }

    private static Collection<?> toCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Collections.addAll(list, (Object[]) v);
            return list;
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return v == null ? Collections.emptyList() : Collections.singletonList(v);
    }

    static Object toParam(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static Object fromDb(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        }
        return v;
    }

    // ==================== loading ====================

    /** the records with these ids, whole, in the order of the ids; missing ids are left out */
    public static synchronized Map<Object, DynamicObject> load(MainEntityType type, Collection<?> ids) {
        List<Object[]> pending = new ArrayList<>();
        Map<Object, DynamicObject> rows = loadRows(type, ids, pending, true);
        resolveRefs(pending, 1);
        Map<Object, DynamicObject> ordered = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject o = rows.get(keyOf(type, id));
            if (o != null) {
                ordered.put(o.getPkValue(), o);
            }
        }
        return ordered;
    }

    /** turns a reference's raw values still held as ids into the records they point at */
    public static synchronized void loadReferences(DynamicObject obj) {
        List<Object[]> pending = new ArrayList<>();
        collectRawRefs(obj, pending);
        resolveRefs(pending, 1);
    }

    private static void collectRawRefs(DynamicObject obj, List<Object[]> pending) {
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p.getKind() == Kind.REF && v != null && !(v instanceof DynamicObject)) {
                pending.add(new Object[]{obj, p, v});
            } else if (p.getKind() == Kind.ENTRY || p.getKind() == Kind.MREF) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collectRawRefs(row, pending);
                }
            }
        }
    }

    private static Object keyOf(DynamicObjectType type, Object id) {
        if (id == null) {
            return null;
        }
        if (type.isStringId()) {
            return id.toString();
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
    }

    private static Map<Object, DynamicObject> loadRows(DynamicObjectType type, Collection<?> keys,
                                                       List<Object[]> pending, boolean children) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        List<Object> params = new ArrayList<>();
        for (Object k : keys) {
            params.add(keyOf(type, k));
        }
        if (params.isEmpty()) {
            return result;
        }
        String sql = "SELECT * FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " IN ("
                + String.join(", ", Collections.nCopies(params.size(), "?")) + ")";
        for (Map<String, Object> row : selectRows(sql, params)) {
            DynamicObject obj = toObject(type, row, pending);
            result.put(obj.getPkValue(), obj);
        }
        if (children) {
            loadChildren(type, result, pending);
        }
        return result;
    }

    private static void loadChildren(DynamicObjectType type, Map<Object, DynamicObject> owners, List<Object[]> pending) {
        if (owners.isEmpty()) {
            return;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() != Kind.ENTRY && p.getKind() != Kind.MREF) {
                continue;
            }
            DynamicObjectType item = p.getItemType();
            String sql = "SELECT * FROM " + item.getTable() + " WHERE fid IN ("
                    + String.join(", ", Collections.nCopies(owners.size(), "?")) + ") ORDER BY "
                    + (item.isEntry() ? "fseq, fentryid" : "fpkid");
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map<String, Object> row : selectRows(sql, new ArrayList<>(owners.keySet()))) {
                DynamicObject obj = toObject(item, row, pending);
                owners.get(row.get("FID")).getDynamicObjectCollection(p.getName()).add(obj);
                rows.put(obj.getPkValue(), obj);
            }
            if (p.getKind() == Kind.ENTRY) {
                loadChildren(item, rows, pending);
            }
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, List<Object[]> pending) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = row.get(column(type, p).toUpperCase());
            if (p.getKind() == Kind.VALUE) {
                obj.set(p.getName(), v);
            } else if (p.getKind() == Kind.REF) {
                obj.set(p.getName(), null);
                if (v != null) {
                    pending.add(new Object[]{obj, p, v});
                }
            }
        }
        return obj;
    }

    private static void resolveRefs(List<Object[]> pending, int depth) {
        Map<String, List<Object[]>> byTarget = new LinkedHashMap<>();
        for (Object[] ref : pending) {
            byTarget.computeIfAbsent(((DynamicProperty) ref[1]).getTarget(), k -> new ArrayList<>()).add(ref);
        }
        List<Object[]> next = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> e : byTarget.entrySet()) {
            DynamicObjectType target = Meta.type(e.getKey());
            Set<Object> ids = new LinkedHashSet<>();
            for (Object[] ref : e.getValue()) {
                ids.add(keyOf(target, ref[2]));
            }
            Map<Object, DynamicObject> loaded = depth <= MAX_REF_DEPTH ? loadRows(target, ids, next, false) : new HashMap<>();
            for (Object[] ref : e.getValue()) {
                Object key = keyOf(target, ref[2]);
                DynamicObject value = loaded.get(key);
                if (value == null && depth > MAX_REF_DEPTH) {
                    value = new DynamicObject(target);
                    value.set("id", key);
                }
                ((DynamicObject) ref[0]).set(((DynamicProperty) ref[1]).getName(), value);
            }
        }
        if (!next.isEmpty()) {
            resolveRefs(next, depth + 1);
        }
    }

    /** the rows as maps of upper-case column name to value */
    private static List<Map<String, Object>> selectRows(String sql, List<Object> params) {
        List<String> columns = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] values : select(sql, params, columns)) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < values.length; i++) {
                row.put(columns.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    // ==================== saving and deleting ====================

    /** inserts or updates each record; its entries and multi-references are replaced, new ids given */
    public static synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (!(type instanceof MainEntityType)) {
            throw new IllegalArgumentException("only entity records can be saved: " + type.getName());
        }
        Object id = obj.getPkValue();
        if (id == null || "".equals(id.toString().trim()) || "0".equals(id.toString())) {
            id = type.isStringId() ? ID.genStringId() : ID.genLongId();
        }
        id = keyOf(type, id);
        obj.set("id", id);
        if (((MainEntityType) type).getDefinition().path("tree").asBoolean()
                && (obj.getString("longnumber") == null || obj.getString("longnumber").trim().isEmpty())) {
            obj.set("longnumber", obj.getString("number"));
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if ((p.getKind() == Kind.VALUE || p.getKind() == Kind.REF) && isOwnColumn(type, p)) {
                cols.add(p.getColumn());
                values.add(toDb(p, obj.get(p.getName())));
            }
        }
        boolean exists = !select("SELECT 1 FROM " + type.getTable() + " WHERE fid = ?", Collections.singletonList(id)).isEmpty();
        if (exists) {
            if (!cols.isEmpty()) {
                values.add(id);
                execute("UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE fid = ?", values.toArray());
            }
            deleteChildren(type, Collections.singletonList(id));
        } else {
            cols.add(0, "fid");
            values.add(0, id);
            execute("INSERT INTO " + type.getTable() + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
        }
        insertChildren(type, id, obj);
    }

    public static synchronized void delete(MainEntityType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            keys.add(keyOf(type, id));
        }
        deleteChildren(type, keys);
        execute("DELETE FROM " + type.getTable() + " WHERE fid IN (" + String.join(", ", Collections.nCopies(keys.size(), "?")) + ")",
                keys.toArray());
    }

    private static void deleteChildren(DynamicObjectType type, List<Object> owners) {
        if (owners.isEmpty()) {
            return;
        }
        String in = " WHERE fid IN (" + String.join(", ", Collections.nCopies(owners.size(), "?")) + ")";
        for (DynamicProperty p : type.getProperties()) {
            DynamicObjectType item = p.getItemType();
            if (p.getKind() == Kind.ENTRY) {
                List<Object> children = new ArrayList<>();
                for (Object[] row : select("SELECT fentryid FROM " + item.getTable() + in, owners)) {
                    children.add(row[0]);
                }
                deleteChildren(item, children);
            }
            if (item != null) {
                execute("DELETE FROM " + item.getTable() + in, owners.toArray());
            }
        }
    }

    private static void insertChildren(DynamicObjectType type, Object ownerId, DynamicObject obj) {
        for (DynamicProperty p : type.getProperties()) {
            DynamicObjectType item = p.getItemType();
            if (item == null) {
                continue;
            }
            int index = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                index++;
                long rowId = row.getLong("id");
                if (rowId == 0) {
                    rowId = ID.genLongId();
                    row.set("id", rowId);
                }
                List<String> cols = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                cols.add("fid");
                values.add(ownerId);
                cols.add(item.getPkColumn());
                values.add(rowId);
                if (p.getKind() == Kind.ENTRY) {
                    int seq = row.getInt("seq");
                    if (seq == 0) {
                        seq = index;
                        row.set("seq", seq);
                    }
                    cols.add("fseq");
                    values.add(seq);
                } else {
                    cols.add("fbasedataid");
                    values.add(toDb(item.getProperty("fbasedataid"), row.get("fbasedataid")));
                }
                for (DynamicProperty c : item.getProperties()) {
                    if ((c.getKind() == Kind.VALUE || c.getKind() == Kind.REF) && isOwnColumn(item, c)) {
                        cols.add(c.getColumn());
                        values.add(toDb(c, row.get(c.getName())));
                    }
                }
                execute("INSERT INTO " + item.getTable() + " (" + String.join(", ", cols) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
                insertChildren(item, rowId, row);
            }
        }
    }

    /** the value as its column stores it */
    static Object toDb(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof DynamicObjectType) {
            v = ((DynamicObjectType) v).getName();
        }
        if (v == null) {
            return null;
        }
        if (p.getKind() == Kind.REF) {
            String s = v.toString().trim();
            if (s.isEmpty() || "0".equals(s)) {
                return null;
            }
            return targetType(p).isStringId() ? s : Long.valueOf(s);
        }
        String s = v.toString();
        switch (p.getValueType()) {
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : s.trim().isEmpty() ? null : Long.valueOf(s.trim());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : s.trim().isEmpty() ? null : Integer.valueOf(s.trim());
            case "decimal":
                return v instanceof BigDecimal ? v : s.trim().isEmpty() ? null : new BigDecimal(s.trim());
            case "date":
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
            case "boolean":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
            default:
                return s;
        }
    }

    // ==================== snapshots for the printed changes ====================

    /** every stored row, by table and key, as column → value text */
    public static synchronized Map<String, Map<String, Map<String, String>>> snapshot() {
        Map<String, Map<String, Map<String, String>>> tables = new LinkedHashMap<>();
        for (String table : LABELS.keySet()) {
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            for (Map<String, Object> stored : selectRows("SELECT * FROM " + table, Collections.emptyList())) {
                Map<String, String> row = new TreeMap<>();
                stored.forEach((col, v) -> row.put(col.toLowerCase(),
                        v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString()));
                rows.put(row.containsKey("fentryid") ? row.get("fentryid") : row.containsKey("fpkid") ? row.get("fpkid") : row.get("fid"), row);
            }
            tables.put(table, rows);
        }
        return tables;
    }

    /** one line per row created, changed or deleted between two snapshots */
    public static List<String> diff(Map<String, Map<String, Map<String, String>>> before,
                                    Map<String, Map<String, Map<String, String>>> after) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> t : after.entrySet()) {
            String label = LABELS.get(t.getKey());
            Map<String, Map<String, String>> old = before.getOrDefault(t.getKey(), Collections.emptyMap());
            for (Map.Entry<String, Map<String, String>> row : t.getValue().entrySet()) {
                Map<String, String> was = old.get(row.getKey());
                if (was == null) {
                    lines.add("created " + label + " " + row.getKey() + ": " + describe(row.getValue()));
                } else if (!was.equals(row.getValue())) {
                    List<String> changes = new ArrayList<>();
                    for (Map.Entry<String, String> c : row.getValue().entrySet()) {
                        if (!c.getValue().equals(was.get(c.getKey()))) {
                            changes.add(c.getKey() + " " + was.get(c.getKey()) + " -> " + c.getValue());
                        }
                    }
                    lines.add("changed " + label + " " + row.getKey() + ": " + String.join(", ", changes));
                }
            }
            for (Map.Entry<String, Map<String, String>> row : old.entrySet()) {
                if (!t.getValue().containsKey(row.getKey())) {
                    lines.add("deleted " + label + " " + row.getKey() + ": " + describe(row.getValue()));
                }
            }
        }
        return lines;
    }

    private static String describe(Map<String, String> row) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> c : row.entrySet()) {
            if (!c.getValue().isEmpty() && !"fcreatetime".equals(c.getKey()) && !"fmodifytime".equals(c.getKey())) {
                parts.add(c.getKey() + "=" + c.getValue());
            }
        }
        return String.join(", ", parts);
    }
}
