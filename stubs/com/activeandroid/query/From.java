// Small stand-in for ActiveAndroid's From, written for this project: chained where clauses are
// joined with AND, and their arguments are bound as SQL parameters.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final List<String> mWhere = new ArrayList<>();
    private final List<Object> mArguments = new ArrayList<>();
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere.add("(" + clause + ")");
        if (args != null) {
            mArguments.addAll(Arrays.asList(args));
        } else {
            mArguments.add(null);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    private String whereSql() {
        return mWhere.isEmpty() ? "" : " WHERE " + String.join(" AND ", mWhere);
    }

    /**
     * Rows as objects, or, for a Delete, deletes the rows and returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            TableInfo.delete(mType, whereSql(), mArguments.toArray());
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM " + TableInfo.getTableName(mType) + whereSql()
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "")
                + (mLimit != null ? " LIMIT " + mLimit : "");
        return (List<T>) TableInfo.select(mType, sql, mArguments.toArray());
    }

    /**
     * The first row, or null when there is none.
     */
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        mLimit = 1;
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        return TableInfo.count("SELECT COUNT(*) FROM " + TableInfo.getTableName(mType) + whereSql(),
                mArguments.toArray());
    }
}
