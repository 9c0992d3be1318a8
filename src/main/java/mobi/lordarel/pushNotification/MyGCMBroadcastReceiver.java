/*
 * Redirects each broadcast it receives to GCMIntentService in this app's package, keeping the
 * original action and extras. startWakefulService holds a wake lock until completeWakefulIntent is
 * called with that intent.
 */
package mobi.lordarel.pushNotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Hands the push service's intents (REGISTRATION and RECEIVE) to GCMIntentService.
 */
public class MyGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
	}
}
