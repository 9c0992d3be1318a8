/*
 * Opens the SQLite file reminders.db at schema version 3 through SQLiteOpenHelper. On creation,
 * each of the two reminder tables is made only if it is missing. On upgrade, the constants table
 * is removed and the same create step runs again.
 */
package mobi.lordarel.worldster.recyclingPerks.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReminderModelHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "reminders.db";
    /**
     * When the file's stored version is lower than this, SQLiteOpenHelper calls onUpgrade.
     */
    private static final int    DATABASE_VERSION = 3;

    public ReminderModelHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each query returns a row only if the named table exists, so a count of 0 means it is
        // absent.
        Cursor cursorA = db.rawQuery("SELECT name FROM " +
                "sqlite_master WHERE type='table' AND name='reminders'", null);
        Cursor cursorB = db.rawQuery("SELECT name FROM " +
                "sqlite_master WHERE type='table' AND name='reminder_details'", null);
        try {
            if (0 == cursorA.getCount()) {
                String sql = "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, reminder_id TEXT);";
                db.execSQL(sql);
            }

            if (0 == cursorB.getCount()) {
                String sql = "CREATE TABLE reminder_details (_id INTEGER PRIMARY KEY AUTOINCREMENT, reminder_id TEXT KEY, timestamp TEXT, timezone_nm TEXT, message TEXT);";
                db.execSQL(sql);
            }
        } finally {
            cursorA.close();
            cursorB.close();
        }
    }

    private String getNullColumnHack() {
        return "hack";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // Tables that already exist are skipped by onCreate, so their rows stay.
        db.execSQL("DROP TABLE IF EXISTS constants");
        onCreate(db);
    }
}
