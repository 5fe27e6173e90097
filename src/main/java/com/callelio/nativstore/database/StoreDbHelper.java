package com.callelio.nativstore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callelio.nativstore.database.schema.Schema;

/**
 * Opens the store database (store.db) and creates its tables from {@link Schema}. One helper per
 * process: get(Context) keeps the first one, so every StoreDatabase shares one connection.
 */
public class StoreDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "store.db";
    private static final int DATABASE_VERSION = 1;

    private static StoreDbHelper instance;

    private final Context context;

    private StoreDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** A new application object (as each Robolectric test makes) gets its own helper. */
    public static synchronized StoreDbHelper get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new StoreDbHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Schema table : Schema.values()) {
            db.execSQL(table.getCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Schema table : Schema.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + table.getName());
        }
        onCreate(db);
    }
}
