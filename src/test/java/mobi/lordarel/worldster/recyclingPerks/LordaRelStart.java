/*
 * Steps run in a fixed order: registration, the plugin call, the push, then the alarms. An addAll
 * given through -Dservice therefore has its alarms fired before the notifications are printed. The
 * activity is never destroyed.
 */
package mobi.lordarel.worldster.recyclingPerks;

import android.app.Notification;

import mobi.lordarel.pushNotification.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as Android: launches LordaRel, hands it the page's call
 * (-Dservice, -Daction, -Dargs) and a push message (-Dpush), then prints what they showed.
 */
@RunWith(RobolectricTestRunner.class)
public class LordaRelStart {

	@Test
	public void start() throws Exception {
		Host.start();
		Host.runServices();
		System.out.println("Started; page: " + Host.lastUrl());
		String service = System.getProperty("service");
		if (service != null) {
			// action defaults to empty and args to an empty array.
			String action = System.getProperty("action", "");
			System.out.println(service + "." + action + ": "
					+ Host.exec(service, action, System.getProperty("args", "[]")));
		}
		String push = System.getProperty("push");
		if (push != null) {
			Host.push(new JSONObject(push));
		}
		// Fires the alarms that the plugin call set; the runServices after it handles any services
		// they started.
		Host.fireAlarms();
		Host.runServices();
		for (Notification n : Host.notifications()) {
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		System.out.println("Last URL of the page: " + Host.lastUrl());
	}
}
