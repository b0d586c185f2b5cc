// Small stand-in for ActiveAndroid's Model, written for this project: save/delete/getId, and
// static load/delete by id. Loaded rows come from a cache, so one row is one Java object.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

public abstract class Model {
    Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row on the first call and updates it afterwards; returns the row id.
     */
    public final Long save() {
        ContentValues values = TableInfo.toContentValues(this);
        String table = TableInfo.getTableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
            Cache.add(this);
        } else {
            ActiveAndroid.getDatabase().update(table, values, TableInfo.ID_NAME + " = ?",
                    new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        ActiveAndroid.getDatabase().delete(TableInfo.getTableName(getClass()),
                TableInfo.ID_NAME + " = ?", new String[]{String.valueOf(mId)});
        Cache.remove(getClass(), mId);
    }

    /**
     * The row with this id (the cached object, refreshed from the database), or null when absent.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.ID_NAME + " = ?", id).executeSingle();
    }

    public static void delete(Class<? extends Model> type, long id) {
        new Delete().from(type).where(TableInfo.ID_NAME + " = ?", id).execute();
    }
}
