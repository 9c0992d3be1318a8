/*
 * Checks LordaRel's launch under Robolectric: the static fields, the plugins found under their
 * service names, the launch URL and the push registration request. It also checks that every id in
 * the generated R class resolves to the resource its class and field names describe.
 */
package mobi.lordarel.worldster.recyclingPerks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;

import mobi.ixbebex.worldster.pack.R;
import mobi.lordarel.plugins.LocalNotification;
import mobi.lordarel.plugins.PackageDownloader;
import mobi.lordarel.plugins.PushNotification;
import mobi.lordarel.pushNotification.GCMIntentService;
import mobi.lordarel.pushNotification.Host;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LordaRelTest {

	@Test
	public void startLoadsPluginsAndPageAndAsksForPushRegistration() throws Exception {
		ActivityController<LordaRel> controller = Host.start();
		assertSame(controller.get(), LordaRel.lordaRel);
		PluginManager plugins = Host.plugins(LordaRel.lordaRel);
		// The plugin's web view wraps the same WebView that LordaRel publishes.
		assertSame(LordaRel.myWebView, plugins.getPlugin("LocalNotification").webView.getView());
		assertTrue(plugins.getPlugin("LocalNotification") instanceof LocalNotification);
		assertTrue(plugins.getPlugin("PackageDownloader") instanceof PackageDownloader);
		assertTrue(plugins.getPlugin("PushNotification") instanceof PushNotification);
		assertEquals("https://localhost/index.html", Host.lastUrl());

		String regId = GCMRegistrar.getRegistrationId(Host.app());
		assertNotEquals("", regId);
		// The stub's REGISTRATION broadcast has passed through MyGCMBroadcastReceiver to a
		// GCMIntentService start that carries the registration id; the service is not run here.
		Intent registration = shadowOf(Host.app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertEquals(regId, registration.getStringExtra("registration_id"));

		controller.destroy();
		// onDestroy clears the static activity reference.
		assertNull(LordaRel.lordaRel);
	}

	@Test
	public void everyIdInRNamesItsCompiledResource() throws Exception {
		Resources resources = Host.app().getResources();
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// Static int fields are read with a null receiver; e.g. R.drawable.notification
				// must resolve to drawable/notification.
				int id = field.getInt(null);
				assertEquals(type.getSimpleName() + "/" + field.getName(),
						resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
			}
		}
	}
}
