/*
 * Stand-in for ActiveAndroid's Model, written from this app's calls (db.MessageEntity save()/getId(),
 * manager.MessageManager loading rows); it is not the library's code. The row id is kept in the "Id"
 * column; the @Column fields of the class and its superclasses are the other columns.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    private static final String TAG = "ActiveAndroid";

    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row when it has no id yet (and takes the new row id), else updates row Id.
     */
    public final Long save() {
        String table = ActiveAndroid.getTableName(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : columnFields(getClass())) {
                Object v = f.get(this);
                String name = columnName(f);
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof String) {
                    values.put(name, (String) v);
                } else if (v instanceof byte[]) {
                    values.put(name, (byte[]) v);
                } else {
                    values.put(name, ((Number) v).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            long id = ActiveAndroid.getDatabase().insert(table, null, values);
            if (id != -1) {
                mId = id;
            } else {
                Log.e(TAG, "insert into " + table + " failed");
            }
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[] { String.valueOf(mId) });
        }
        return mId;
    }

    /**
     * Fills the id and the @Column fields from the cursor's current row (columns absent from the
     * cursor are left as they are).
     */
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Field f : columnFields(getClass())) {
                int i = cursor.getColumnIndex(columnName(f));
                if (i < 0) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(this, cursor.getString(i));
                } else if (t == byte[].class) {
                    f.set(this, cursor.getBlob(i));
                } else if (t == long.class) {
                    f.setLong(this, cursor.getLong(i));
                } else {
                    f.setInt(this, cursor.getInt(i));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    static String columnName(Field f) {
        String name = f.getAnnotation(Column.class).name();
        return name.isEmpty() ? f.getName() : name;
    }
}
