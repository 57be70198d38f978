/*
 * Part of the LitePal replacement (written from this app's callers): the query built by
 * DataSupport.where / limit, with order, offset, find and count. conditions[0] is the WHERE
 * clause and the rest of conditions are bound to its ? placeholders.
 */
package org.litepal.crud;

import android.database.Cursor;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClusterQuery {

    private String[] conditions;
    private String orderBy;
    private int limit = -1;
    private int offset = -1;

    ClusterQuery() {
    }

    /**
     * This stub does not check that the count of ? in conditions[0] matches the values after it,
     * unlike LitePal, which throws a DataSupportException on a mismatch.
     */
    public ClusterQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    public ClusterQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        this.limit = value;
        return this;
    }

    public ClusterQuery offset(int value) {
        this.offset = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableMapping.table(modelClass));
        appendWhere(sql);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0 || offset > 0) {
            sql.append(" LIMIT ").append(limit >= 0 ? limit : -1);
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset);
            }
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = LitePal.getDatabase().rawQuery(sql.toString(), args(conditions));
        try {
            while (cursor.moveToNext()) {
                result.add(TableMapping.read(cursor, modelClass));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public int count(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(TableMapping.table(modelClass));
        appendWhere(sql);
        Cursor cursor = LitePal.getDatabase().rawQuery(sql.toString(), args(conditions));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void appendWhere(StringBuilder sql) {
        if (conditions != null && conditions.length > 0 && conditions[0] != null
                && !conditions[0].trim().isEmpty()) {
            sql.append(" WHERE ").append(conditions[0]);
        }
    }

    /** The values bound to the ? of conditions[0]; null when there are none. */
    static String[] args(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
