/*
 * Turns a fired reminder alarm into a notification: it reads the alarm_message and reminder_id
 * extras, titles the notification with the app name and makes a tap open LordaRel.
 */
package mobi.lordarel.worldster.recyclingPerks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.ixbebex.worldster.pack.R;

/**
 * Shows a reminder whose alarm LocalNotification.setReminder has set.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("alarm_message");
		String reminder_id = intent.getStringExtra("reminder_id");

		Intent myIntent = new Intent(context, LordaRel.class);
		// CLEAR_TOP with SINGLE_TOP brings a running LordaRel to the front instead of stacking a
		// second one.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, myIntent, 0);

		Notification.Builder mBuilder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reminder id is the tag, so each reminder gets its own notification, and a reminder
		// that fires again replaces its earlier notification.
		mNotificationManager.notify(reminder_id, 0, mBuilder.build());
	}
}
