/*
 * Owns the app's one SQLite database, jiejie.db at version 1, as a lazily built shared instance.
 * On create or upgrade it builds the search history table from the SearchHistoryColumn enum and
 * then adds that table's trim trigger, passing the old version to both steps.
 */
package com.jalrera.jiejie.db;

import android.database.sqlite.SQLiteDatabase;

import com.jalrera.library.RootApplication;
import com.jalrera.library.db.DBHelper;

public class JieJieDBHelper extends DBHelper {

    private static final String NAME = "jiejie.db";

    private static final int VERSION = 1;

    private static volatile JieJieDBHelper sInstance;

    public static JieJieDBHelper getInstance() {
        // Double-checked locking: the volatile field and the second null check inside the lock
        // stop racing first callers from building two instances.
        if (sInstance == null) {
            synchronized (JieJieDBHelper.class) {
                if (sInstance == null) {
                    sInstance = new JieJieDBHelper();
                }
            }
        }
        return sInstance;
    }

    private JieJieDBHelper() {
        super(RootApplication.getInstance(), NAME, null, VERSION);
    }

    @Override
    protected void onUpdateDatabase(SQLiteDatabase db, int oldVersion) {
        // Table first, trigger second, because the trigger refers to the table and its last_time
        // column.
        createTable(db, SearchHistoryColumn.values(), oldVersion);
        SearchHistoryColumn.createTriggers(db, oldVersion);
    }
}
