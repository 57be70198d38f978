/*
 * Part of the LitePal replacement (written from this app's callers): how an entity class maps to
 * its table. Table = lower-case simple class name; columns = the class's non-static fields
 * (String -> TEXT, int/long/Integer/Long/boolean -> INTEGER, double/float -> REAL), plus
 * id INTEGER PRIMARY KEY AUTOINCREMENT, which also fills a field named "id" if the class has one.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableMapping {

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private TableMapping() {
    }

    public static String table(Class<?> entity) {
        return entity.getSimpleName().toLowerCase();
    }

    /** Column name to SQL type, in field order, without the id column. */
    public static Map<String, String> columnTypes(Class<?> entity) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (Field field : fields(entity)) {
            columns.put(field.getName(), sqlType(field.getType()));
        }
        return columns;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        // Any other field type, such as java.util.Date, short or char, gives null here, so
        // fields() skips that field and it gets no column and is neither saved nor read. LitePal
        // itself stores Date fields, so an entity that relies on one keeps that value only in
        // memory with this stub.
        return null;
    }

    private static boolean isId(Field field) {
        return "id".equalsIgnoreCase(field.getName());
    }

    /** The mapped fields of the class and its superclasses below DataSupport, id excluded. */
    static synchronized List<Field> fields(Class<?> entity) {
        List<Field> fields = FIELDS.get(entity);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = entity; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || isId(field)
                            || sqlType(field.getType()) == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(entity, fields);
        }
        return fields;
    }

    static ContentValues values(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(entity.getClass())) {
                Object value = field.get(entity);
                String column = field.getName();
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else if (value instanceof Float) {
                    values.put(column, (Float) value);
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return values;
    }

    /** Sets the entity's own id field, if it has one, and its saved row id. */
    static void setId(DataSupport entity, long id) {
        entity.baseObjId = id;
        for (Class<?> c = entity.getClass(); c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !isId(field)) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Class<?> type = field.getType();
                    if (type == long.class || type == Long.class) {
                        field.set(entity, id);
                    } else if (type == int.class || type == Integer.class) {
                        field.set(entity, (int) id);
                    }
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
                return;
            }
        }
    }

    /** A new entity filled from the cursor's current row. */
    static <T> T read(Cursor cursor, Class<T> entityClass) {
        try {
            Constructor<T> constructor = entityClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Field field : fields(entityClass)) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(entity, null);
                    }
                } else if (type == String.class) {
                    field.set(entity, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(entity, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(entity, cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(entity, cursor.getInt(index) != 0);
                } else if (type == double.class || type == Double.class) {
                    field.set(entity, cursor.getDouble(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(entity, cursor.getFloat(index));
                }
            }
            if (entity instanceof DataSupport) {
                setId((DataSupport) entity, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            }
            return entity;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot read " + entityClass.getName(), ex);
        }
    }
}
