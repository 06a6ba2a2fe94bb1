/*
 * Opens the app's SQLite file of subscriptions and single editions that are still pending, and
 * creates both tables on first use. removeAll empties both tables and leaves their structure in
 * place.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The subscriptions database: store subscriptions not yet verified, and single editions not yet
 * posted to the subscription API.
 */
public class PS_SubSQLHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "subscriptions.db";
    /**
     * onCreate runs only when the file does not exist yet, and onUpgrade is empty, so a new
     * version number would leave existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public PS_SubSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Store subscriptions are kept with their product, token, publication GUID, user and
        // expiry.
        database.execSQL("CREATE TABLE tblsubscriptions (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, google_token TEXT, pub_guid TEXT, name TEXT, user_id TEXT, expiry TEXT)");
        // Single editions are kept with their product, edition GUID, user and token.
        database.execSQL("CREATE TABLE tblsingleeditions (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, edition_guid TEXT, user_id TEXT, google_token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Deleting rows keeps the tables, and AUTOINCREMENT ids continue after the highest id used so
     * far rather than starting again at 1.
     */
    public void removeAll(SQLiteDatabase database) {
        database.delete("tblsubscriptions", null, null);
        database.delete("tblsingleeditions", null, null);
    }

}
