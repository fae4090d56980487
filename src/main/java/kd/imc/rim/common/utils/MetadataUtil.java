/*
 * Reads entity metadata from the platform metadata cache to build query field lists and to turn
 * stored field values into display text. getFields lists the top-level non-entry properties of an
 * entity. getComboItemName resolves one combo value by entity and field name. getRealValue
 * converts a value already in hand according to its property and its Java type.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;

/**
 * 实体元数据工具类
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * 实体的全部字段（不含分录），逗号分隔，用作查询的字段列表
     */
    public static String getFields(String entityId) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            // Entry (child table) properties are skipped, so the joined list, such as
            // "id,number,name", holds only header fields.
            if (!(property instanceof EntryProp)) {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }

    /**
     * 下拉字段值的显示文本，字段不是下拉或值不在选项中时为值本身
     */
    public static String getComboItemName(String entityId, String field, String value) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityId).getProperty(field);
        // A field that is missing or is not a combo falls through to the raw value, as does a
        // combo value with no matching item.
        String name = property instanceof ComboProp ? ((ComboProp) property).getItemByName(value) : null;
        return name == null ? value : name;
    }

    /**
     * 分录表格中字段值的显示值：下拉取选项文本，基础资料取名称，日期（无时间部分时只显示日期）格式化，是否取是/否
     */
    public static Object getRealValue(EntryGrid grid, IDataEntityProperty property, Object value) {
        if (value == null) {
            return null;
        }
        // The combo check runs before the type checks, so a combo stored as a string shows its
        // item text and not the raw code.
        if (property instanceof ComboProp) {
            String name = ((ComboProp) property).getItemByName(value.toString());
            return name == null ? value : name;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // Referenced base data shows its name when its type has a name property, and otherwise
            // its primary key.
            return ref.getDynamicObjectType().getProperty("name") != null ? ref.get("name") : ref.getPkValue();
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            // A date at midnight (zero time part) uses the day-only pattern; any other time adds
            // hours, minutes and seconds.
            return DateUtils.format(date, DateUtils.isTimeZero(date) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
        }
        if (value instanceof Boolean) {
            // Booleans become localized yes/no text loaded from the resource bundle under the keys
            // MetadataUtil_0 and MetadataUtil_1.
            return (Boolean) value ? ResManager.loadKDString("是", "MetadataUtil_0", "imc-rim-formplugin")
                    : ResManager.loadKDString("否", "MetadataUtil_1", "imc-rim-formplugin");
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so a value such as 1E+3 is shown as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        return value;
    }
}
