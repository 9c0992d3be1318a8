/*
 * Stores reminders in two SQLite tables through ReminderModelHelper. The reminders table gives
 * each reminder_id a row _id, which cancel_where uses as its alarm's request code, and
 * reminder_details holds the time, time zone and message. The database opened here stays open
 * until close.
 */
package mobi.lordarel.worldster.recyclingPerks.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import mobi.lordarel.worldster.recyclingPerks.AlarmReceiver;

/**
 * The reminders kept on the device, each with the alarm that LocalNotification sets for it.
 */
public class ReminderModel {
    private Context context;
    private ReminderModelHelper helper;
    private SQLiteDatabase db;

    public ReminderModel(Context context, String action) {
        this.context = context;
        helper = new ReminderModelHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Runs in one transaction: if any insert throws, setTransactionSuccessful is skipped and
     * endTransaction rolls every row back. The same ContentValues first carries only reminder_id
     * into reminders, then all four values into reminder_details; a missing map key stores null.
     */
    public void add_all(List<Map<String, String>> reminders) {
        db.beginTransaction();
        try {
            for (Map<String, String> reminder : reminders) {
                ContentValues row = new ContentValues();
                row.put("reminder_id", reminder.get("reminder_id"));
                db.insertOrThrow("reminders", null, row);
                row.put("timestamp", reminder.get("timestamp"));
                row.put("timezone_nm", reminder.get("timezone_nm"));
                row.put("message", reminder.get("message"));
                db.insertOrThrow("reminder_details", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int get_id(String reminder_id) {
        // DESC makes the newest row win when a reminder_id occurs twice; an unknown id throws
        // IllegalArgumentException.
        Cursor cursor = db.rawQuery("SELECT _id FROM reminders WHERE reminder_id = ? ORDER BY _id DESC",
                new String[] { reminder_id });
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalArgumentException("no reminder " + reminder_id);
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public void cancel(String reminder_id) {
        cancel_where("reminder_id = ?", reminder_id);
    }

    public void cancel_by_type(String type) {
        // A prefix match on one value bound twice: the type paper matches paper1 and paper2 but
        // not glass1.
        cancel_where("substr(reminder_id, 1, length(?1)) = ?1", type);
    }

    public void cancel_all() {
        // A null where matches every row, both in the query and in the delete.
        cancel_where(null);
    }

    private void cancel_where(String where, String... args) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Cursor cursor = db.query("reminders", new String[] { "_id", "reminder_id" }, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // The lookup uses request code _id and an AlarmReceiver intent. Extras are not
                // compared, so this finds an alarm set under that code even without the reminder's
                // extras.
                PendingIntent sender = PendingIntent.getBroadcast(context, cursor.getInt(0),
                        new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                manager.cancel(sender);
                sender.cancel();
                db.delete("reminder_details", "reminder_id = ?", new String[] { cursor.getString(1) });
            }
        } finally {
            cursor.close();
        }
        // The reminders rows are deleted last because the cursor above reads them.
        db.delete("reminders", where, args);
    }

    /**
     * Closing the helper closes db, so the model cannot be used afterwards.
     */
    public void close() {
        helper.close();
    }
}
