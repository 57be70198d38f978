/*
 * Replacement for LitePal 1.x's org.litepal.crud.DataSupport (written from this app's callers):
 * the base class of the entities, with save(), saveAll, deleteAll, count, where and limit, on
 * Android's SQLite through LitePal.getDatabase(). Values go into the SQL as parameters only.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.util.Collection;

public class DataSupport {

    /** The row id once saved or found; 0 before. */
    long baseObjId;

    /** Inserts the entity, or updates its row once it has been saved or found. */
    public boolean save() {
        SQLiteDatabase db = LitePal.getDatabase();
        String table = TableMapping.table(getClass());
        ContentValues values = TableMapping.values(this);
        if (baseObjId > 0
                && db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) {
            return true;
        }
        long id = db.insert(table, null, values);
        if (id == -1) {
            return false;
        }
        TableMapping.setId(this, id);
        return true;
    }

    /** Saves every entity in one transaction. */
    public static void saveAll(Collection<? extends DataSupport> collection) {
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            for (DataSupport entity : collection) {
                entity.save();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows matching conditions[0], whose ? are bound to the rest of conditions; with
     * no conditions, every row. Returns the number of rows deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions != null && conditions.length > 0 ? conditions[0] : null;
        return LitePal.getDatabase().delete(TableMapping.table(modelClass), where, ClusterQuery.args(conditions));
    }

    public static int count(Class<?> modelClass) {
        return new ClusterQuery().count(modelClass);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery limit(int value) {
        return new ClusterQuery().limit(value);
    }
}
