/*
 * Saves and loads search keywords through the shared helper. Writing runs inside a helper-managed
 * transaction, optionally async, and stamps every keyword of one call with the same time. Reading
 * returns keywords newest first, up to a limit, and is marked for a worker thread.
 */
package com.jalrera.jiejie.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.WorkerThread;

import com.jalrera.library.db.SQLiteTransactionCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryControl {
    /**
     * 写入搜索记录，保存的操作在事务中完成
     *
     * @param keyList  关键字列表
     * @param append   是否追加至之前的历史记录。false，先删除之前的记录，再写入
     * @param async    是否使用异步的方式写入数据库
     */
    public static void writeSearchHistory(final List<String> keyList, final boolean append, boolean async) {
        final JieJieDBHelper helper = JieJieDBHelper.getInstance();
        helper.executeTranaction(new SQLiteTransactionCallback() {
            @Override
            public boolean beforeTransaction(SQLiteDatabase db) {
                return false;
            }

            @Override
            public boolean performTransaction(SQLiteDatabase db) {
                // One timestamp for the whole batch, so keywords written together share last_time
                // and are trimmed together by the table trigger.
                long time = System.currentTimeMillis();
                if (!append) {
                    // Replace mode empties the table inside the same transaction, before the
                    // inserts.
                    db.execSQL("delete from " + SearchHistoryColumn.TABLE);
                }

                SQLiteStatement statement = helper.createInsertStatement(SearchHistoryColumn.TABLE, SearchHistoryColumn.values(), null);
                for (String key : keyList) {
                    // SQLite parameters are 1-based, so ordinal()+1 gives keyword 1 and last_time
                    // 2, matching the column order passed as values().
                    statement.bindString(SearchHistoryColumn.keyword.ordinal() + 1, key);
                    statement.bindLong(SearchHistoryColumn.last_time.ordinal() + 1, time);
                    statement.executeInsert();
                }
                statement.close();
                return true;
            }
        }, async);
    }

    /**
     * 从数据库中读取搜索记录，按时间倒序排列。
     *
     * @param max 读取的最大记录数
     * @return List<String> 查询结果集
     */
    @WorkerThread
    public static List<String> readSearchHistory(final int max) {
        final List<String> result = new ArrayList<>();

        final String table = SearchHistoryColumn.TABLE;
        final String[] columns = new String[SearchHistoryColumn.values().length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = SearchHistoryColumn.values()[i].name();
        }
        final String having = null;
        final String groupBy = null;
        final String selection = null;
        final String[] selectionArgs = null;
        final String orderBy = SearchHistoryColumn.last_time.name() + " DESC";
        // max becomes the LIMIT text, e.g. 20 gives "20".
        final String limit = "" + max;
        final SQLiteDatabase db = JieJieDBHelper.getInstance().getReadableDatabase();
        // Distinct query over all columns, so only rows equal in both keyword and time are merged.
        // An empty table yields an empty list.
        final Cursor cursor = db.query(true, table, null, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int columnIndex = cursor.getColumnIndex(SearchHistoryColumn.keyword.name());
                    String key = cursor.getString(columnIndex);
                    result.add(key);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }
}
