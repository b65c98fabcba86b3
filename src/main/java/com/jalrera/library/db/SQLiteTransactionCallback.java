package com.jalrera.library.db;

import android.database.sqlite.SQLiteDatabase;

public interface SQLiteTransactionCallback {
    /** Runs before the transaction begins; true means it is handled and no transaction runs. */
    boolean beforeTransaction(SQLiteDatabase db);

    /** Runs inside the transaction; true commits it. */
    boolean performTransaction(SQLiteDatabase db);
}
