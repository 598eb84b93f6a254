/*
 * Stand-in for the ActiveAndroid library, written from this app's calls (BaseApplication, the
 * db.MessageEntity model and manager.MessageManager); it is not the library's code. It opens the
 * configured SQLite database with a plain SQLiteOpenHelper; a model's table is created from its
 * @Table/@Column annotations the first time the model is used on the open database.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteOpenHelper helper;

    /** Tables created (or found) in the open database. */
    private static final Set<String> tables = new HashSet<String>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        dispose();
        helper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        tables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * The table name of a model class, from its @Table. The table is created in the open database
     * the first time, with an "Id" row id column and one column per @Column field.
     */
    public static synchronized String getTableName(Class<? extends Model> type) {
        String name = type.getAnnotation(Table.class).name();
        if (!tables.contains(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : Model.columnFields(type)) {
                Class<?> t = f.getType();
                sql.append(", ").append(Model.columnName(f)).append(t == String.class ? " TEXT"
                        : t == byte[].class ? " BLOB" : " INTEGER");
            }
            getDatabase().execSQL(sql.append(")").toString());
            tables.add(name);
        }
        return name;
    }
}
