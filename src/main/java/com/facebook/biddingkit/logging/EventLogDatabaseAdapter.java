/*
 * Saves event logs to SQLite. insertEntry turns the log's JSON into one text column, opens a
 * helper bound to the library's app context, inserts a single row, and then either logs the
 * failure or hands the new row id back to the EventLog. The table is created on the first open
 * with an autoincrement id.
 */
package com.facebook.biddingkit.logging;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.biddingkit.bridge.BiddingKit;

/**
 * Keeps each saved {@link EventLog} as one row of JSON in a SQLite database of the app.
 */
class EventLogDatabaseAdapter extends SQLiteOpenHelper {
    private static final String TAG = "EventLogDatabaseAdapter";
    static final String DATABASE_NAME = "biddingkit_event_log.db";
    static final String TABLE_NAME = "event_log";
    static final String JSON_DATA = "json_data";

    /**
     * Needs BiddingKit's app context to be set before the first insert, because the helper is
     * bound to it here.
     */
    private EventLogDatabaseAdapter() {
        super(BiddingKit.getAppContext(), DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + EventLog.ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON_DATA + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static void insertEntry(EventLog eventLog) {
        ContentValues values = new ContentValues();
        values.put(JSON_DATA, eventLog.getJsonData().toString());
        // A new helper is made for each insert and closed in the finally below, so no connection
        // stays open between inserts, even when getWritableDatabase or insert throws.
        EventLogDatabaseAdapter adapter = new EventLogDatabaseAdapter();
        try {
            long id = adapter.getWritableDatabase().insert(TABLE_NAME, null, values);
            // SQLiteDatabase.insert reports a row it could not write by returning -1 rather than
            // by throwing.
            if (id == -1) {
                BkLog.e(TAG, "Failed to save the event log of auction " + eventLog.getAuctionId());
            } else {
                // The row id goes back as a string, so id 7 becomes "7".
                eventLog.addDatabaseId(Long.toString(id));
            }
        } finally {
            adapter.close();
        }
    }
}
