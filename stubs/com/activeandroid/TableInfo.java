// Small stand-in for ActiveAndroid's table mapping, written for this project: table and column
// names from @Table/@Column (a class without @Table uses its simple name), an "Id" INTEGER PRIMARY
// KEY AUTOINCREMENT column, and the conversion of field values to and from SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    public static final String ID_NAME = "Id";

    private static final Map<Class<?>, List<Field>> sColumnFields = new ConcurrentHashMap<>();

    private TableInfo() {
    }

    public static String getTableName(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = sColumnFields.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            sColumnFields.put(type, fields);
        }
        return fields;
    }

    static String getColumnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class
                || t == Date.class || Model.class.isAssignableFrom(t)) {
            // A Model field becomes a plain INTEGER column here, whereas ActiveAndroid also adds a
            // REFERENCES clause that points at the target table's Id.
            return "INTEGER";
        }
        return "TEXT";
    }

    static List<String> createSql(Class<? extends Model> type) {
        String table = getTableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " ("
                + ID_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> indexes = new ArrayList<>();
        for (Field field : getColumnFields(type)) {
            String column = getColumnName(field);
            sql.append(", ").append(column).append(' ').append(sqlType(field.getType()));
            if (field.getAnnotation(Column.class).notNull()) {
                sql.append(" NOT NULL");
            }
            if (field.getAnnotation(Column.class).index()) {
                indexes.add("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column + " ON "
                        + table + " (" + column + ")");
            }
        }
        sql.append(")");
        List<String> result = new ArrayList<>();
        result.add(sql.toString());
        result.addAll(indexes);
        return result;
    }

    static ContentValues toContentValues(Model entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumnFields(entity.getClass())) {
                String column = getColumnName(field);
                Object value = field.get(entity);
                if (value instanceof Model) {
                    value = ((Model) value).getId();
                }
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, ((Boolean) value) ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /**
     * The cached object for the row under the cursor, created when absent, with its fields read
     * from the row (Model fields are loaded by their stored id).
     */
    @SuppressWarnings("unchecked")
    static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(ID_NAME));
        T entity = (T) Cache.get(type, id);
        try {
            if (entity == null) {
                java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                entity = constructor.newInstance();
                entity.mId = id;
                Cache.add(entity);
            }
            for (Field field : getColumnFields(type)) {
                int index = cursor.getColumnIndex(getColumnName(field));
                if (index < 0) {
                    continue;
                }
                field.set(entity, readValue(field.getType(), cursor, index));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    private static Object readValue(Class<?> t, Cursor cursor, int index) {
        if (cursor.isNull(index)) {
            if (t == boolean.class) {
                return false;
            } else if (t == int.class) {
                return 0;
            } else if (t == long.class) {
                return 0L;
            } else if (t == short.class) {
                return (short) 0;
            } else if (t == byte.class) {
                return (byte) 0;
            } else if (t == double.class) {
                return 0d;
            } else if (t == float.class) {
                return 0f;
            }
            return null;
        }
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getLong(index) != 0;
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (Model.class.isAssignableFrom(t)) {
            return Model.load((Class<? extends Model>) t, cursor.getLong(index));
        }
        return cursor.getString(index);
    }

    /**
     * Runs a query with its arguments bound as parameters: null as NULL, Boolean as 1/0, a Model
     * as its id, a Date as milliseconds, whole numbers as integers, anything else as a string.
     */
    static Cursor rawQuery(String sql, final Object[] args) {
        SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
                for (int i = 0; args != null && i < args.length; i++) {
                    Object arg = args[i];
                    if (arg instanceof Model) {
                        arg = ((Model) arg).getId();
                    }
                    if (arg == null) {
                        query.bindNull(i + 1);
                    } else if (arg instanceof Boolean) {
                        query.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
                    } else if (arg instanceof Date) {
                        query.bindLong(i + 1, ((Date) arg).getTime());
                    } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short
                            || arg instanceof Byte) {
                        // Whole numbers are bound as SQLite integers here, whereas ActiveAndroid
                        // turns every query argument into a string before it passes it to SQLite.
                        query.bindLong(i + 1, ((Number) arg).longValue());
                    } else {
                        query.bindString(i + 1, arg.toString());
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        };
        return ActiveAndroid.getDatabase().rawQueryWithFactory(factory, sql, null, null);
    }

    public static <T extends Model> List<T> select(Class<T> type, String sql, Object[] args) {
        List<T> result = new ArrayList<>();
        Cursor cursor = rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                result.add(fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public static int count(String sql, Object[] args) {
        Cursor cursor = rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the rows of type that the where clause selects and drops them from the cache.
     */
    public static void delete(Class<? extends Model> type, String where, Object[] args) {
        String table = getTableName(type);
        List<Long> ids = new ArrayList<>();
        Cursor cursor = rawQuery("SELECT " + ID_NAME + " FROM " + table + where, args);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        for (long id : ids) {
            db.delete(table, ID_NAME + " = ?", new String[]{String.valueOf(id)});
            Cache.remove(type, id);
        }
    }
}
