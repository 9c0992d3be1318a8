/*
 * Handles GCM intents on a background worker thread. A registration intent whose registration_id
 * ServerUtilities accepts ends processing there. Any other intent is read as a news message, with
 * extras m, n and i giving its text, title and news id. A message with a non-empty id becomes a
 * notification that opens LordaRel, and it is then either forwarded to the live web view or stored
 * for later. The intent is always passed to MyGCMBroadcastReceiver.completeWakefulIntent at the
 * end.
 */
package mobi.lordarel.pushNotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mobi.lordarel.worldster.recyclingPerks.LordaRel;
import mobi.ixbebex.worldster.pack.R;

import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent Reached");
		try {	
			if (!checkDeviceRegistration(intent)) {
				Bundle extras = intent.getExtras();

				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					Log.d(TAG, String.format("%s %s (%s)", key, value.toString(),
							value.getClass().getName()));
				}

				String msg = intent.getExtras().getString("m");
				final String title = intent.getExtras().getString("n");
				final String newsId = intent.getExtras().getString("i");

				// Messages with an empty id raise no notification and are dropped.
				if (newsId.length() != 0) {
					NotificationManager mNotificationManager = (NotificationManager) this
							.getSystemService(Context.NOTIFICATION_SERVICE);

					Intent myIntent = new Intent(this, LordaRel.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					PendingIntent contentIntent = PendingIntent.getActivity(
							this, 0, myIntent, 0);

					Notification.Builder mBuilder = new Notification.Builder(
							getApplicationContext())
							.setSmallIcon(R.drawable.icon)
							.setContentTitle(title).setContentText(msg);
					mBuilder.setContentIntent(contentIntent);
					// The notification id is fixed at 0, so each new message replaces the previous
					// notification instead of stacking.
					mNotificationManager.notify(0, mBuilder.build());

					// When LordaRel.lordaRel is set, the news is pushed into the page by calling
					// window.fireNews(false, title, Number(id)) on the web view's thread.
					// Otherwise the text and id are kept in preferences.
					if (LordaRel.lordaRel != null) {
						LordaRel.myWebView.post(new Runnable() {
							public void run() {
						        LordaRel.myWebView.loadUrl("javascript:window.fireNews(" + false +", " + JSONObject.quote(title) + ", Number(" + JSONObject.quote(newsId) + "))");
						    }
						});
					} else {
						StorageHelper localStorage = new StorageHelper(this);
						localStorage.saveNotification(msg);
						localStorage.saveNotificationId(newsId);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Happended");
			e.printStackTrace();
		} finally {
			MyGCMBroadcastReceiver
					.completeWakefulIntent(intent);
		}
	}

	/**
	 * Returns true only for a REGISTRATION intent with a registration_id extra that
	 * ServerUtilities accepted without throwing. If that call throws, the loop keeps scanning the
	 * remaining extras and finally returns false, so the caller then treats the intent as a
	 * message.
	 */
	private boolean checkDeviceRegistration(Intent intent) {
		final String action = intent.getAction();
		Log.d(TAG, action);
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Bundle extras = intent.getExtras();

			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				Log.d(TAG, String.format("%s %s (%s)", key, value.toString(),
						value.getClass().getName()));
				if (key.equals("registration_id")) {
					try {
						ServerUtilities.getInstance().initRegId(value.toString());
						return true;
					} catch (Exception e) {
						Log.d(TAG, "failed to register with my waste server at onRegistered");
					}
				}
			}
		}

		return false;
	}
}
