// Stands in for the ActiveAndroid ORM (com.activeandroid), which no registry serves: a small working replacement
// over android.database.sqlite with only the members the app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one model class, read from its {@link Table} and {@link Column} annotations. Column fields may be
 * String, int or long (the types the app's models use).
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> infos = new HashMap<Class<?>, TableInfo>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final List<Field> fields = new ArrayList<Field>();
    private final List<Column> columns = new ArrayList<Column>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        this.type = type;
        tableName = table.name();
        idName = table.id();
        // Superclass columns first, then the class's own.
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                // Only String, int and long pass here and any other type throws when the table is
                // first read; ActiveAndroid itself also maps boolean, double, float and other
                // field types to columns.
                if (fieldType != String.class && fieldType != int.class && fieldType != long.class) {
                    throw new IllegalArgumentException("Unsupported column type " + fieldType.getName()
                            + " of " + type.getName() + "." + field.getName());
                }
                field.setAccessible(true);
                fields.add(field);
                columns.add(column);
            }
        }
    }

    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = infos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            infos.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(", ").append(quote(columnName(i)))
                    .append(fields.get(i).getType() == String.class ? " TEXT" : " INTEGER");
            if (columns.get(i).notNull()) {
                sql.append(" NOT NULL");
            }
        }
        return sql.append(")").toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                String name = columnName(i);
                if (field.getType() == String.class) {
                    values.put(name, (String) field.get(model));
                } else if (field.getType() == int.class) {
                    values.put(name, field.getInt(model));
                } else {
                    values.put(name, field.getLong(model));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Builds a model from the cursor's current row; SQL NULL leaves a number field at its default.
     */
    public <T extends Model> T fromCursor(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            @SuppressWarnings("unchecked")
            T model = (T) constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(idName)));
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                int index = cursor.getColumnIndex(columnName(i));
                if (index < 0) {
                    continue;
                }
                if (field.getType() == String.class) {
                    field.set(model, cursor.isNull(index) ? null : cursor.getString(index));
                } else if (!cursor.isNull(index)) {
                    if (field.getType() == int.class) {
                        field.setInt(model, cursor.getInt(index));
                    } else {
                        field.setLong(model, cursor.getLong(index));
                    }
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName() + " from a row", e);
        }
    }

    private String columnName(int i) {
        String name = columns.get(i).name();
        return name.length() > 0 ? name : fields.get(i).getName();
    }

    /** Quotes a table or column name (never a value). */
    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
