// Stand-in for the platform (host example): the one embedded H2 store behind the ORM, query and SQL helpers.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

/**
 * Entity {@code x} is table {@code t_x}, field {@code y} is column {@code fy}, the key {@code id} is {@code fid}.
 * A column that references another table's fid is a base-data field; a generated column is only an alias for
 * raw SQL, not a field. A table commented {@code entry:<entity>.<key>} holds an entry (fid = parent,
 * fentryid = row id, fseq = order); one commented {@code mulbasedata:<entity>.<key>-><entity>} holds a
 * multi-select reference (fid, fpkid, fbasedataid).
 * A column comment {@code caption|combo:v=text;v=text} gives combo captions; {@code caption|multilang} a
 * multi-language text.
 */
public final class Store {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final Pattern AS = Pattern.compile("(?is)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern AGG = Pattern.compile("(?i)^(count|sum|max|min|avg)\\s*\\((.*)\\)$");
    private static Connection conn;
    private static final Map<String, MainEntityType> ENTITIES = new HashMap<>();
    /** Entry rows deleted by id: saving a parent loaded before the delete does not bring them back. */
    private static final java.util.Set<Long> DELETED_ROWS = new java.util.HashSet<>();
    private static int txDepth;
    private static boolean txRollback;

    private Store() {
    }

    /** Starts a new empty store from the schema files (the previous one is dropped). */
    public static synchronized void start() {
        try {
            if (conn != null) {
                conn.close();
            }
            conn = DriverManager.getConnection("jdbc:h2:mem:kd" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE SEQUENCE kd_seq START WITH 1000000");
                st.execute("RUNSCRIPT FROM 'classpath:/bos-schema.sql' CHARSET 'UTF-8'");
                st.execute("RUNSCRIPT FROM 'classpath:/rim-schema.sql' CHARSET 'UTF-8'");
                // References are declared for the metadata but not enforced: a run seeds only what it needs.
                st.execute("SET REFERENTIAL_INTEGRITY FALSE");
            }
            ENTITIES.clear();
            DELETED_ROWS.clear();
            readMetadata();
            txDepth = 0;
            txRollback = false;
        } catch (SQLException e) {
            throw new IllegalStateException("store start failed: " + e.getMessage(), e);
        }
    }

    public static synchronized Connection connection() {
        if (conn == null) {
            start();
        }
        return conn;
    }

    public static synchronized long nextId() {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR kd_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- metadata

    public static synchronized MainEntityType entityOrNull(String entity) {
        connection();
        return ENTITIES.get(entity);
    }

    public static MainEntityType entity(String entity) {
        MainEntityType t = entityOrNull(entity);
        if (t == null) {
            throw new IllegalArgumentException("no table t_" + entity + " in the schema");
        }
        return t;
    }

    private static void readMetadata() throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        Map<String, String> remarks = new LinkedHashMap<>();
        try (ResultSet rs = md.getTables(null, "PUBLIC", "%", null)) {
            while (rs.next()) {
                remarks.put(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT), rs.getString("REMARKS"));
            }
        }
        Map<String, DynamicObjectType> children = new LinkedHashMap<>();
        for (Map.Entry<String, String> t : remarks.entrySet()) {
            String table = t.getKey();
            String remark = t.getValue() == null ? "" : t.getValue();
            if (remark.startsWith("entry:") || remark.startsWith("mulbasedata:")) {
                children.put(table, null);
            } else if (table.startsWith("t_")) {
                ENTITIES.put(table.substring(2), new MainEntityType(table.substring(2), table, false));
            }
        }
        for (Map.Entry<String, String> t : remarks.entrySet()) {
            String table = t.getKey();
            String remark = t.getValue() == null ? "" : t.getValue();
            DynamicObjectType type;
            if (children.containsKey(table)) {
                String spec = remark.substring(remark.indexOf(':') + 1);
                String parent = spec.substring(0, spec.indexOf('.'));
                String key = spec.substring(spec.indexOf('.') + 1);
                String ref = null;
                if (key.contains("->")) {
                    ref = key.substring(key.indexOf("->") + 2).trim();
                    key = key.substring(0, key.indexOf("->")).trim();
                }
                type = new DynamicObjectType(key, table, false);
                addColumns(md, type, table, true, ref);
                MainEntityType owner = ENTITIES.get(parent);
                if (owner == null) {
                    throw new IllegalStateException(table + " names a missing entity " + parent);
                }
                owner.addProperty(ref == null ? new EntryProp(key, type, null) : new MulBasedataProp(key, type, ref, null));
            } else if (ENTITIES.containsKey(table.length() > 2 ? table.substring(2) : table)) {
                addColumns(md, ENTITIES.get(table.substring(2)), table, false, null);
            }
        }
    }

    private static void addColumns(DatabaseMetaData md, DynamicObjectType type, String table, boolean child,
                                   String mulRef) throws SQLException {
        Map<String, String> fks = new HashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", table.toUpperCase(Locale.ROOT))) {
            while (rs.next()) {
                fks.put(rs.getString("FKCOLUMN_NAME").toLowerCase(Locale.ROOT),
                        rs.getString("PKTABLE_NAME").toLowerCase(Locale.ROOT).substring(2));
            }
        }
        try (ResultSet rs = md.getColumns(null, "PUBLIC", table.toUpperCase(Locale.ROOT), null)) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT);
                if ("YES".equals(rs.getString("IS_GENERATEDCOLUMN"))) {
                    continue;
                }
                String remark = rs.getString("REMARKS");
                String caption = remark == null ? null : remark.split("\\|", 2)[0];
                String extra = remark != null && remark.contains("|") ? remark.substring(remark.indexOf('|') + 1) : "";
                String name;
                if (child && "fid".equals(col)) {
                    continue;
                } else if (child && ("fentryid".equals(col) || "fpkid".equals(col))) {
                    name = "id";
                } else if (mulRef != null && "fbasedataid".equals(col)) {
                    type.addProperty(new BasedataProp("fbasedataid", col, mulRef, caption));
                    continue;
                } else {
                    name = col.startsWith("f") ? col.substring(1) : col;
                }
                String def = rs.getString("COLUMN_DEF");
                int before = type.getProperties().size();
                if (fks.containsKey(col)) {
                    type.addProperty(new BasedataProp(name, col, fks.get(col), caption));
                } else if (extra.startsWith("combo:")) {
                    Map<String, String> items = new LinkedHashMap<>();
                    for (String item : extra.substring(6).split(";")) {
                        int eq = item.indexOf('=');
                        if (eq > 0) {
                            items.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
                        }
                    }
                    type.addProperty(new ComboProp(name, col, items, caption));
                } else if (extra.startsWith("multilang")) {
                    type.addProperty(new MuliLangTextProp(name, col, caption));
                } else {
                    int sqlType = rs.getInt("DATA_TYPE");
                    switch (sqlType) {
                        case Types.BIGINT:
                            type.addProperty(new DynamicProperty(name, col, Long.class, caption));
                            break;
                        case Types.INTEGER:
                        case Types.SMALLINT:
                        case Types.TINYINT:
                            type.addProperty(new DynamicProperty(name, col, Integer.class, caption));
                            break;
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                        case Types.DOUBLE:
                            type.addProperty(new DynamicProperty(name, col, BigDecimal.class, caption));
                            break;
                        case Types.BOOLEAN:
                        case Types.BIT:
                            type.addProperty(new DynamicProperty(name, col, Boolean.class, caption));
                            break;
                        case Types.DATE:
                        case Types.TIMESTAMP:
                        case Types.TIMESTAMP_WITH_TIMEZONE:
                            type.addProperty(new DateTimeProp(name, col, caption));
                            break;
                        default:
                            type.addProperty(new DynamicProperty(name, col, String.class, caption));
                    }
                }
                if (def != null && type.getProperties().size() > before) {
                    DynamicProperty p = (DynamicProperty) type.getProperties().get(before);
                    String text = def.startsWith("'") ? def.substring(1, def.length() - 1) : def;
                    p.setDefaultValue(Values.convert(p, text));
                }
            }
        }
    }

    // ---------------------------------------------------------------- SQL building

    /** One SELECT being built: joins, parameters and aliases. */
    private static final class Sql {
        final List<Object> params = new ArrayList<>();
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> entryAliases = new HashMap<>();
        int aliases;

        String alias() {
            return "a" + (++aliases);
        }
    }

    /** A resolved field path: its SQL and the property it ends on. */
    private static final class Expr {
        final String sql;
        final DynamicProperty prop;

        Expr(String sql, DynamicProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    private static Expr expr(DynamicObjectType type, String alias, String path, Sql sql, boolean joinEntries) {
        path = path.trim();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty p = type.getProperty(head);
        if (p == null && head.endsWith("_id") && type.getProperty(head.substring(0, head.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(head.substring(0, head.length() - 3));
            rest = null;
        }
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field " + path);
        }
        if (p instanceof EntryProp) {
            if (rest == null) {
                throw new IllegalArgumentException("entry " + path + " needs a field");
            }
            DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            String ea = sql.entryAliases.get(head);
            if (ea == null) {
                if (!joinEntries) {
                    return null;
                }
                ea = sql.alias();
                sql.entryAliases.put(head, ea);
                sql.joins.append(" LEFT JOIN ").append(itemType.getAlias()).append(' ').append(ea)
                        .append(" ON ").append(ea).append(".fid = ").append(alias).append(".fid");
            }
            return expr(itemType, ea, rest, sql, joinEntries);
        }
        if (p instanceof BasedataProp && rest != null && !"id".equals(rest)) {
            MainEntityType ref = entity(((BasedataProp) p).getBaseEntityId());
            String ra = sql.alias();
            Expr inner = expr(ref, ra, rest, sql, false);
            if (inner == null) {
                throw new IllegalArgumentException("entry paths through " + path + " are not supported");
            }
            return new Expr("(SELECT " + inner.sql + " FROM " + ref.getAlias() + " " + ra + " WHERE " + ra + ".fid = "
                    + alias + "." + p.getAlias() + ")", inner.prop);
        }
        return new Expr(alias + "." + p.getAlias(), p);
    }

    private static String where(DynamicObjectType type, String alias, QFilter[] filters, Sql sql) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filter(type, alias, f, sql));
                }
            }
        }
        return sb.toString();
    }

    private static String filter(DynamicObjectType type, String alias, QFilter f, Sql sql) {
        String acc = condition(type, alias, f, sql);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            acc = "(" + acc + " " + nest.getOp() + " " + filter(type, alias, nest.getFilter(), sql) + ")";
        }
        return acc;
    }

    private static String condition(DynamicObjectType type, String alias, QFilter f, Sql sql) {
        String path = f.getProperty().trim();
        if (path.matches("\\d+")) {
            return compare(path, null, f.getCP(), f.getValue(), sql);
        }
        Expr e = expr(type, alias, path, sql, false);
        if (e == null) {
            String head = path.substring(0, path.indexOf('.'));
            EntryProp ep = (EntryProp) type.getProperty(head);
            DynamicObjectType itemType = ep.getDynamicCollectionItemPropertyType();
            String ea = sql.alias();
            Expr ie = expr(itemType, ea, path.substring(path.indexOf('.') + 1), sql, false);
            return "EXISTS (SELECT 1 FROM " + itemType.getAlias() + " " + ea + " WHERE " + ea + ".fid = " + alias
                    + ".fid AND " + compare(ie.sql, ie.prop, f.getCP(), f.getValue(), sql) + ")";
        }
        return compare(e.sql, e.prop, f.getCP(), f.getValue(), sql);
    }

    private static String compare(String col, DynamicProperty prop, String cp, Object value, Sql sql) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        if ("in".equals(op) || "not in".equals(op)) {
            List<Object> list = toList(value);
            if (list.isEmpty()) {
                return "in".equals(op) ? "1=0" : "1=1";
            }
            StringBuilder sb = new StringBuilder(col).append("in".equals(op) ? " IN (" : " NOT IN (");
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
                sql.params.add(param(prop, list.get(i)));
            }
            return sb.append(')').toString();
        }
        if ("is null".equals(op) || "is not null".equals(op)) {
            return col + " " + op.toUpperCase(Locale.ROOT);
        }
        if (value == null) {
            return col + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        }
        if ("like".equals(op) || "not like".equals(op)) {
            sql.params.add(value.toString());
            return col + " " + op.toUpperCase(Locale.ROOT) + " ?";
        }
        // Here ftlike is only a substring LIKE on the one column, with the value wrapped in % on
        // both sides, not the platform's full-text match.
        if ("ftlike".equals(op)) {
            sql.params.add("%" + value + "%");
            return col + " LIKE ?";
        }
        if ("<>".equals(op)) {
            op = "!=";
        }
        if (!Arrays.asList("=", "!=", ">", ">=", "<", "<=").contains(op)) {
            throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
        if (value instanceof Object[] || value instanceof Collection) {
            List<Object> list = toList(value);
            value = list.isEmpty() ? null : list.get(0);
        }
        sql.params.add(param(prop, value));
        return col + " " + op + " ?";
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    /** A filter value as a JDBC parameter of the column's type. */
    private static Object param(DynamicProperty prop, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            v = v.toString();
        }
        if (prop != null && v != null) {
            Class<?> t = prop instanceof BasedataProp ? Long.class : prop.getPropertyType();
            if (t == String.class && !(v instanceof String)) {
                v = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            } else if ((t == Long.class || t == Integer.class) && v instanceof String) {
                String s = ((String) v).trim();
                v = s.matches("-?\\d+") ? Long.valueOf(s) : s;
            } else if (t == Boolean.class && !(v instanceof Boolean)) {
                v = Values.toBoolean(v);
            } else if (t == Date.class && v instanceof String) {
                v = Values.toDate(v);
            }
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            v = new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /** One item of a select list. */
    private static final class Item {
        final String path;
        final String key;
        final String agg;

        Item(String path, String key, String agg) {
            this.path = path;
            this.key = key;
            this.agg = agg;
        }
    }

    private static List<Item> parseSelect(DynamicObjectType type, String fields) {
        List<Item> items = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    items.add(new Item(p.getName(), p.getName(), null));
                }
            }
            return items;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        List<String> parts = new ArrayList<>();
        for (char c : fields.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        for (String part : parts) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String key = s;
            Matcher m = AS.matcher(s);
            if (m.matches()) {
                s = m.group(1).trim();
                key = m.group(2).trim();
            }
            Matcher a = AGG.matcher(s);
            if (a.matches()) {
                items.add(new Item(a.group(2).trim(), key, a.group(1).toUpperCase(Locale.ROOT)));
            } else {
                items.add(new Item(s, key, null));
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- queries

    /** Flat rows: references as ids, one row per entry row when entry fields are selected. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
                                                             String orderBy, int start, int limit) {
        MainEntityType type = entity(entity);
        Sql sql = new Sql();
        List<Item> items = parseSelect(type, fields);
        List<String> cols = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity, null, false);
        boolean aggregate = false;
        for (Item item : items) {
            if (item.agg != null) {
                aggregate = true;
                String inner = item.path.matches("\\d+|\\*") ? item.path : expr(type, "t0", item.path, sql, true).sql;
                cols.add(item.agg + "(" + inner + ")");
                rowType.addProperty(new DynamicProperty(item.key, null,
                        "COUNT".equals(item.agg) ? Integer.class : BigDecimal.class, null));
            } else {
                Expr e = expr(type, "t0", item.path, sql, true);
                cols.add(e.sql);
                groups.add(e.sql);
                Class<?> t = e.prop instanceof BasedataProp ? Long.class : e.prop.getPropertyType();
                rowType.addProperty(new DynamicProperty(item.key, null, t, null));
            }
        }
        StringBuilder text = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(cols.get(i));
        }
        String order = orderBy(type, orderBy, sql);
        List<Object> selectParams = new ArrayList<>(sql.params);
        sql.params.clear();
        String where = where(type, "t0", filters, sql);
        text.append(" FROM ").append(type.getAlias()).append(" t0").append(sql.joins).append(where);
        if (aggregate && !groups.isEmpty()) {
            text.append(" GROUP BY ").append(String.join(", ", groups));
        }
        // grouped rows are ordered by their group columns
        text.append(!aggregate ? order : groups.isEmpty() ? "" : " ORDER BY " + String.join(", ", groups));
        if (limit > 0) {
            text.append(" LIMIT ").append(limit);
        }
        if (start > 0) {
            text.append(" OFFSET ").append(start);
        }
        List<Object> params = new ArrayList<>(selectParams);
        params.addAll(sql.params);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] raw : select(text.toString(), params)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < items.size(); i++) {
                Object v = raw[i];
                row.set(items.get(i).key, v == null ? row.get(items.get(i).key) : v);
            }
            rows.add(row);
        }
        return rows;
    }

    private static String orderBy(DynamicObjectType type, String orderBy, Sql sql) {
        String byId = type.getProperty("id") == null ? "" : "t0.fid";
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return byId.isEmpty() ? "" : " ORDER BY " + byId;
        }
        StringBuilder sb = new StringBuilder(" ORDER BY ");
        String[] parts = orderBy.split(",");
        for (int i = 0; i < parts.length; i++) {
            String[] words = parts[i].trim().split("\\s+");
            sb.append(i == 0 ? "" : ", ").append(expr(type, "t0", words[0], sql, true).sql);
            if (words.length > 1) {
                sb.append(' ').append("desc".equalsIgnoreCase(words[1]) ? "DESC" : "ASC");
            }
        }
        return byId.isEmpty() ? sb.toString() : sb.append(", ").append(byId).toString();
    }

    public static synchronized List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, 0, top)) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    /** Full objects with references loaded and entries filled. */
    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = entity(entity);
        Sql sql = new Sql();
        String text = "SELECT t0.fid FROM " + type.getAlias() + " t0" + where(type, "t0", filters, sql)
                + orderBy(type, orderBy, sql);
        List<Object> ids = new ArrayList<>();
        for (Object[] raw : select(text, sql.params)) {
            ids.add(raw[0]);
        }
        return loadByIds(type, ids);
    }

    public static synchronized DynamicObject[] loadByIds(DynamicObjectType type, List<Object> ids) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            List<DynamicObject> rows = readRows(type, type.getAlias() + " WHERE fid = ?", Values.toLong(id));
            if (!rows.isEmpty()) {
                objects.add(rows.get(0));
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** The referenced row of a base-data field, or null when it is absent. */
    public static synchronized DynamicObject loadReference(String entity, long id) {
        DynamicObject[] found = loadByIds(entity(entity), java.util.Collections.singletonList(id));
        return found.length == 0 ? null : found[0];
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String fromWhere, Object... params) {
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement("SELECT * FROM " + fromWhere)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        String col = md.getColumnLabel(c).toLowerCase(Locale.ROOT);
                        DynamicProperty p = propertyOfColumn(type, col);
                        Object v = jdbcValue(rs.getObject(c));
                        if (p != null && v != null) {
                            obj.set(p.getName(), v);
                        }
                    }
                    result.add(obj);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in SELECT * FROM " + fromWhere, e);
        }
        for (DynamicObject obj : result) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    String key = p instanceof MulBasedataProp ? "fpkid" : "fentryid";
                    String order = itemType.getProperty("seq") != null ? "fseq, " + key : key;
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    rows.clear();
                    rows.addAll(readRows(itemType, itemType.getAlias() + " WHERE fid = ? ORDER BY " + order,
                            obj.getPkValue()));
                }
            }
        }
        return result;
    }

    private static DynamicProperty propertyOfColumn(DynamicObjectType type, String col) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof EntryProp) && col.equals(((DynamicProperty) p).getAlias())) {
                return (DynamicProperty) p;
            }
        }
        return null;
    }

    private static List<Object[]> select(String text, List<Object> params) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(text)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int c = 0; c < n; c++) {
                        row[c] = jdbcValue(rs.getObject(c + 1));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + text, e);
        }
        return rows;
    }

    /** A value read from JDBC as the objects hold it: texts as strings, times as dates. */
    private static Object jdbcValue(Object v) throws SQLException {
        if (v instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v;
    }

    // ---------------------------------------------------------------- writes

    /** Inserts new objects (giving them ids) and updates existing ones, entries included. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objects) {
            DynamicObjectType type = obj.getDynamicObjectType();
            Object parentId = null;
            if (!(type instanceof MainEntityType)) {
                // An entry row saved on its own stays under the record it is stored in.
                parentId = select("SELECT fid FROM " + type.getAlias() + " WHERE fentryid = ?",
                        java.util.Collections.singletonList((Object) Values.toLong(obj.getPkValue()))).get(0)[0];
            }
            ids.add(saveRow(type, obj, parentId));
        }
        return ids.toArray();
    }

    private static Object saveRow(DynamicObjectType type, DynamicObject obj, Object parentId) {
        boolean child = parentId != null;
        String key = child ? (type.getProperty("fbasedataid") != null ? "fpkid" : "fentryid") : "fid";
        long id = Values.toLong(obj.getPkValue());
        boolean exists = false;
        if (id == 0L) {
            id = nextId();
            obj.set("id", id);
        } else {
            exists = !select("SELECT 1 FROM " + type.getAlias() + " WHERE " + key + " = ?",
                    java.util.Collections.singletonList((Object) id)).isEmpty();
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp || !(ip instanceof DynamicProperty) || "id".equals(ip.getName())) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) ip;
            Object v = obj.getValues().get(p.getName());
            cols.add(p.getAlias());
            vals.add(dbValue(p, v));
        }
        if (child) {
            cols.add("fid");
            vals.add(parentId);
        }
        StringBuilder text = new StringBuilder();
        if (exists) {
            text.append("UPDATE ").append(type.getAlias()).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                text.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            text.append(" WHERE ").append(key).append(" = ?");
        } else {
            text.append("INSERT INTO ").append(type.getAlias()).append(" (").append(key);
            for (String c : cols) {
                text.append(", ").append(c);
            }
            text.append(") VALUES (?");
            for (int i = 0; i < cols.size(); i++) {
                text.append(", ?");
            }
            text.append(')');
            vals.add(0, id);
        }
        if (exists) {
            vals.add(id);
        }
        update(text.toString(), vals);
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                Object rows = obj.getValues().get(ip.getName());
                update("DELETE FROM " + itemType.getAlias() + " WHERE fid = ?", java.util.Collections.singletonList((Object) id));
                if (rows instanceof DynamicObjectCollection) {
                    int seq = 0;
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        if (DELETED_ROWS.contains(Values.toLong(row.getPkValue()))) {
                            continue;
                        }
                        if (itemType.getProperty("seq") != null) {
                            row.set("seq", ++seq);
                        }
                        saveRow(itemType, row, id);
                    }
                }
            }
        }
        return id;
    }

    private static Object dbValue(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (p instanceof BasedataProp && v != null && Values.toLong(v) == 0L) {
            return null;
        }
        Object c = Values.convert(p, v);
        if (c instanceof Date) {
            return new Timestamp(((Date) c).getTime());
        }
        return c;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> ids = queryPrimaryKeys(entity, filters, null, 0);
        return delete(entity(entity), ids.toArray());
    }

    public static synchronized int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            List<Object> id = java.util.Collections.singletonList((Object) Values.toLong(pk));
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    update("DELETE FROM " + ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias() + " WHERE fid = ?", id);
                }
            }
            n += update("DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
        }
        return n;
    }

    /** Deletes entry rows (an entry's row type) by their row ids. */
    public static synchronized int deleteEntryRows(DynamicObjectType rowType, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            DELETED_ROWS.add(Values.toLong(pk));
            n += update("DELETE FROM " + rowType.getAlias() + " WHERE fentryid = ?",
                    java.util.Collections.singletonList((Object) Values.toLong(pk)));
        }
        return n;
    }

    /** Runs a raw SQL update or delete with parameters. */
    public static synchronized int update(String text, List<Object> params) {
        try (PreparedStatement ps = connection().prepareStatement(text)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, param(null, params.get(i)));
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + text, e);
        }
    }

    /** Runs raw SQL and returns rows keyed by the column labels as the database gives them (upper case). */
    public static synchronized List<Map<String, Object>> rawQuery(String text, List<Object> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(text)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, param(null, params.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c), jdbcValue(rs.getObject(c)));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + text, e);
        }
        return rows;
    }

    // ---------------------------------------------------------------- transactions

    public static synchronized void begin() {
        try {
            if (txDepth++ == 0) {
                connection().setAutoCommit(false);
                txRollback = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void markRollback() {
        txRollback = true;
    }

    public static synchronized void end() {
        try {
            if (txDepth > 0 && --txDepth == 0) {
                if (txRollback) {
                    conn.rollback();
                    Recorder.line("transaction rolled back");
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
