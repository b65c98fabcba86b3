/*
 * Describes the search history table as an enum whose constants are its columns, keyword then
 * last_time, each holding its SQL type description. It also creates a trigger that keeps only the
 * rows with the 50 newest timestamps.
 */
package com.jalrera.jiejie.db;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.jalrera.library.db.Column;
import com.jalrera.library.db.ColumnDesc;

public enum SearchHistoryColumn implements Column {
    keyword(new ColumnDesc("TEXT COLLATE UNICODE", true, false)),
    last_time(new ColumnDesc("LONG", false, true)),
    ;

    public static final String TABLE = "SEARCH_HISTORY";

    public static final int VERSION = 1;

    final ColumnDesc desc;

    SearchHistoryColumn(@NonNull ColumnDesc columnDesc) {
        desc = columnDesc;
    }

    @NonNull
    @Override
    public ColumnDesc getDesc() {
        return desc;
    }

    private static final String TRIGGER_DELETE = "DELETE_OVERFLOW_SEARCH_HISTORY_TRIGGER";

    private static final int MAX_COUNT = 50;

    public static void createTriggers(SQLiteDatabase db, int oldVersion) {
        // Runs only when the old version is below 1, so a later upgrade does not create the
        // trigger a second time.
        if (oldVersion < VERSION) {
            String tableName = TABLE;
            String time = last_time.name();
            // After any insert that leaves more than 50 rows, this deletes every row whose
            // last_time is not among the 50 largest. With 51 rows at distinct times the oldest row
            // goes; rows sharing one time are kept or dropped together.
            String triggerSql = "CREATE TRIGGER " + TRIGGER_DELETE
                    + " AFTER INSERT ON " + tableName + " WHEN ( SELECT count(*) FROM " + tableName + " ) > " + MAX_COUNT
                    + " BEGIN DELETE FROM " + tableName + " WHERE ( " + time + " NOT IN ( SELECT " + time + " FROM " + tableName
                    + " ORDER BY " + time + " DESC LIMIT " + MAX_COUNT + ")); END";

            db.execSQL(triggerSql);
        }
    }

}
