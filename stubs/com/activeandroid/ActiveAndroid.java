// Small stand-in for ActiveAndroid, written for this project: opens the database over Android's
// own SQLiteOpenHelper, creates the tables of the registered model classes and runs transactions
// (nested calls are counted; the outermost one commits only when every level was marked
// successful).
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    private static SQLiteOpenHelper sHelper;
    private static List<Class<? extends Model>> sModelClasses = new ArrayList<>();

    private static final class TransactionState {
        final ArrayDeque<Boolean> levels = new ArrayDeque<>();
        boolean failed;
    }

    private static final ThreadLocal<TransactionState> sTransactions = new ThreadLocal<TransactionState>() {
        @Override
        protected TransactionState initialValue() {
            return new TransactionState();
        }
    };

    private ActiveAndroid() {
    }

    /**
     * Opens (and creates) the database. Calling it again, as a new Application does, closes the
     * previous database and clears the object cache.
     */
    public static synchronized void initialize(Configuration configuration) {
        // Calling initialize again closes and reopens the database and empties the cache here,
        // whereas ActiveAndroid ignores a second call once it is initialized.
        if (sHelper != null) {
            sHelper.close();
        }
        Cache.clear();
        sTransactions.remove();
        sModelClasses = configuration.modelClasses;
        sHelper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                if (!db.isReadOnly()) {
                    createTables(db);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade here only creates the missing tables and indexes, whereas
                // ActiveAndroid also runs the SQL migration scripts it finds in the app's assets.
                createTables(db);
            }
        };
        sHelper.getWritableDatabase();
    }

    private static void createTables(SQLiteDatabase db) {
        for (Class<? extends Model> type : sModelClasses) {
            for (String sql : TableInfo.createSql(type)) {
                db.execSQL(sql);
            }
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        TransactionState state = sTransactions.get();
        if (state.levels.isEmpty()) {
            getDatabase().beginTransaction();
            state.failed = false;
        }
        state.levels.push(Boolean.FALSE);
    }

    public static void setTransactionSuccessful() {
        TransactionState state = sTransactions.get();
        if (!state.levels.isEmpty()) {
            state.levels.pop();
            state.levels.push(Boolean.TRUE);
        }
    }

    public static void endTransaction() {
        TransactionState state = sTransactions.get();
        if (state.levels.isEmpty()) {
            return;
        }
        if (!state.levels.pop()) {
            state.failed = true;
        }
        if (state.levels.isEmpty()) {
            SQLiteDatabase db = getDatabase();
            if (!state.failed) {
                db.setTransactionSuccessful();
            }
            state.failed = false;
            db.endTransaction();
        }
    }
}
