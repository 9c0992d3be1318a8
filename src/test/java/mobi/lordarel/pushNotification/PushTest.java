/*
 * Robolectric tests of push registration and delivery. The first has the PushNotification plugin
 * send the participation data to a local server on port 3000, then checks the single post and what
 * StorageHelper keeps. The second pushes messages while the activity runs and after it is
 * destroyed, checking the notification, the page call and the wake lock.
 */
package mobi.lordarel.pushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import mobi.lordarel.worldster.recyclingPerks.LordaRel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void registrationIdAndParticipationDataReachTheServerAsOnePostAndAreKept() throws Exception {
		List<String> posts = new ArrayList<>();
		// Listens where this set-up sends the registration post; if the port is taken, create
		// throws.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
		server.createContext("/register-device", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		ActivityController<LordaRel> controller = Host.start();
		try {
			// Handles the REGISTRATION that starting the activity broadcast, so a registration id
			// exists before the page calls.
			Host.runServices();
			String regId = GCMRegistrar.getRegistrationId(Host.app());
			// Without projectId the call fails, and the post count below shows that it sent
			// nothing.
			assertEquals("ERROR: Error in PushNotification Plugin",
					Host.exec("PushNotification", "register", "[{\"districtId\":\"d1\"}]"));
			assertEquals("OK: OK", Host.exec("PushNotification", "register", "[{\"projectId\":\"p1\",\"districtId\":\"d1\","
					+ "\"zoneId\":\"z1\",\"mfsf\":\"mf\",\"reminder\":\"weekly\"}]"));

			assertEquals(1, posts.size());
			JSONObject post = new JSONObject(posts.get(0));
			// Copying just these seven keys compares them regardless of order. mfsf arrives as
			// mf_sf, device is added, and the length check shows that no other key was sent.
			assertEquals(new JSONObject().put("regId", regId).put("projectId", "p1").put("districtId", "d1")
					.put("zoneId", "z1").put("mf_sf", "mf").put("reminder", "weekly").put("device", "android").toString(),
					new JSONObject(post, new String[] { "regId", "projectId", "districtId", "zoneId", "mf_sf", "reminder",
							"device" }).toString());
			assertEquals(7, post.length());
			StorageHelper kept = new StorageHelper(Host.app());
			assertEquals(regId + " p1 d1 z1 mf", kept.retrieveRegId() + " " + kept.retrieveProjectId() + " "
					+ kept.retrieveDistrictId() + " " + kept.retrieveZoneId() + " " + kept.retrieveMfSf());
		} finally {
			controller.destroy();
			server.stop(0);
		}
	}

	private static JSONObject message(String text, String title, String id) throws Exception {
		// m is the text, n the title and i the news id.
		return new JSONObject().put("m", text).put("n", title).put("i", id);
	}

	@Test
	public void aMessageIsShownAndGoesToThePageOrIsKeptUntilTheAppRuns() throws Exception {
		ActivityController<LordaRel> controller = Host.start();
		Host.runServices();
		// A message with an empty id shows no notification.
		Host.push(message("Nothing", "Empty", ""));
		assertEquals(0, Host.notifications().size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		Host.push(message("Bins go out tonight", "Collection", "7"));
		Notification shown = Host.notifications().get(0);
		assertEquals("Collection", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Bins go out tonight", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// While LordaRel runs, the page gets the title with false; a stored message later carries
		// the text with true.
		assertEquals("javascript:window.fireNews(false, \"Collection\", Number(\"7\"))", Host.lastUrl());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		controller.destroy();
		// With LordaRel destroyed, the message is stored in StorageHelper instead.
		Host.push(message("Depot closed", "Depot", "8"));
		StorageHelper kept = new StorageHelper(Host.app());
		assertEquals("Depot closed 8", kept.retrieveNotification() + " " + kept.retrieveNotificationId());

		controller = Host.start();
		Host.pageLoaded();
		assertEquals("javascript:window.fireNews(true, \"Depot closed\", Number(\"8\"))", Host.lastUrl());
		// Both stored values are empty again once the page has them.
		assertEquals(" ", kept.retrieveNotification() + " " + kept.retrieveNotificationId());
		controller.destroy();
	}
}
