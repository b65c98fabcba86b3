/*
 * Sends both database creation and upgrade into one onUpdateDatabase call, with oldVersion 0 for a
 * new file. A subclass can therefore call createTable for every table and let each table's VERSION
 * decide whether it is built. Table, column and index SQL are built by string concatenation from a
 * Column enum and its ColumnDesc values. Inserts compile into statements bound by position.
 * Transactions run through a callback, either inline or on one shared background thread.
 */
package com.jalrera.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DBHelper extends SQLiteOpenHelper {
    /**
     * Shared by every DBHelper, so async transactions run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** Creates or upgrades the schema; oldVersion is 0 for a new database. */
    protected abstract void onUpdateDatabase(SQLiteDatabase db, int oldVersion);

    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpdateDatabase(db, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpdateDatabase(db, oldVersion);
    }

    /**
     * Creates the table of the columns' enum (named by its static TABLE, with an index for each
     * indexed column) when oldVersion is below the enum's static VERSION.
     */
    protected void createTable(SQLiteDatabase db, Column[] columns, int oldVersion) {
        // An enum constant with a body is an anonymous subclass, so getDeclaringClass is needed to
        // reach the enum class that holds TABLE and VERSION.
        Class<?> cls = columns[0] instanceof Enum ? ((Enum<?>) columns[0]).getDeclaringClass() : columns[0].getClass();
        // The null default makes a missing TABLE throw IllegalArgumentException instead of falling
        // back.
        String table = (String) staticField(cls, "TABLE", null);
        int version = (Integer) staticField(cls, "VERSION", 1);
        // Example: VERSION 3 with oldVersion 2 creates the table, while oldVersion 3 skips it.
        // With no VERSION the default of 1 applies, so only a new database (oldVersion 0) creates
        // it.
        if (oldVersion >= version) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        List<String> indexed = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            ColumnDesc desc = columns[i].getDesc();
            sql.append(i == 0 ? "" : ", ").append(columns[i].name()).append(' ').append(desc.mType);
            if (desc.mPrimaryKey) {
                sql.append(" PRIMARY KEY");
            }
            if (desc.mIndexed) {
                indexed.add(columns[i].name());
            }
        }
        db.execSQL(sql.append(')').toString());
        for (String column : indexed) {
            // Index names join table and column with an underscore, e.g. user_name for column name
            // of table user.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + column + " ON " + table + " (" + column + ")");
        }
    }

    private static Object staticField(Class<?> cls, String name, Object defaultValue) {
        try {
            Field field = cls.getField(name);
            // getField finds only public fields, so a non-public TABLE or VERSION counts as
            // missing.
            return field.get(null);
        } catch (NoSuchFieldException e) {
            if (defaultValue == null) {
                throw new IllegalArgumentException(cls + " declares no " + name, e);
            }
            return defaultValue;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** INSERT OR conflict (REPLACE when null); column i binds at index i + 1. */
    public SQLiteStatement createInsertStatement(String table, Column[] columns, @Nullable String conflict) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            names.append(i == 0 ? "" : ", ").append(columns[i].name());
            // Example: three columns a, b, c give the names "a, b, c" and the marks "?, ?, ?".
            marks.append(i == 0 ? "?" : ", ?");
        }
        String sql = "INSERT OR " + (conflict != null ? conflict : "REPLACE") + " INTO " + table
                + " (" + names + ") VALUES (" + marks + ")";
        // Opens the writable database on the calling thread; the caller binds and executes the
        // statement.
        return getWritableDatabase().compileStatement(sql);
    }

    /** Runs callback in a transaction, on a background thread when async. */
    public void executeTranaction(final SQLiteTransactionCallback callback, boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getWritableDatabase();
                if (callback.beforeTransaction(db)) {
                    return;
                }
                db.beginTransaction();
                try {
                    if (callback.performTransaction(db)) {
                        // Without this mark endTransaction rolls back, so a false result discards
                        // every change made in performTransaction.
                        db.setTransactionSuccessful();
                    }
                } finally {
                    // In finally so the transaction also ends when performTransaction throws; the
                    // exception still propagates, on the executor thread when async.
                    db.endTransaction();
                }
            }
        };
        if (async) {
            EXECUTOR.execute(runnable);
        } else {
            runnable.run();
        }
    }
}
