/*
 * Acts as the page and as Android for LordaRel under Robolectric: start launches the activity,
 * exec calls a plugin as cordova.exec would, push sends a push broadcast, runServices runs the
 * services that broadcasts started, and fireAlarms fires scheduled alarms. The main looper is
 * paused, so each step ends with idle. exec and pageLoaded need a started LordaRel, since they
 * reach it through its static fields.
 */
package mobi.lordarel.pushNotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import mobi.lordarel.worldster.recyclingPerks.LordaRel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the page and Android around the app, for the tests and LordaRelStart.
 */
public final class Host {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches LordaRel; AsyncTasks then run on the thread that starts them. */
	public static ActivityController<LordaRel> start() {
		// This also makes any work handed to an AsyncTask finish before exec reads the plugin's
		// answer.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<LordaRel> controller = Robolectric.buildActivity(LordaRel.class).setup();
		idle();
		return controller;
	}

	public static PluginManager plugins(LordaRel activity) throws Exception {
		// appView is a protected field of CordovaActivity and cannot be reached from this package,
		// so it is read by reflection.
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		return ((CordovaWebView) appView.get(activity)).getPluginManager();
	}

	/** The page's cordova.exec(service, action, args) as the bridge hands it on; the answer as STATUS: message. */
	public static String exec(String service, String action, String args) throws Exception {
		final PluginResult[] answer = new PluginResult[1];
		// Only the last result sent is kept.
		CallbackContext callback = new CallbackContext("page", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				answer[0] = result;
			}
		};
		plugins(LordaRel.lordaRel).getPlugin(service).execute(action, args, callback);
		idle();
		// The status number indexes the enum, e.g. success() with no message gives OK: OK.
		return PluginResult.Status.values()[answer[0].getStatus()] + ": " + answer[0].getStrMessage();
	}

	/** A message from the push service, as its RECEIVE broadcast. */
	public static void push(JSONObject message) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
		for (Iterator<String> keys = message.keys(); keys.hasNext();) {
			String key = keys.next();
			// Every value becomes a string extra, e.g. {"m":"x","i":"7"} gives the extras m and i.
			intent.putExtra(key, message.getString(key));
		}
		app().sendBroadcast(intent);
		runServices();
	}

	/** Runs the services that were started, as Android would. */
	public static void runServices() {
		idle();
		Intent intent;
		// Robolectric only records started services, so each one is created here and its
		// onHandleIntent is called directly. The loop also picks up services started meanwhile,
		// until none remain.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
			idle();
		}
	}

	public static void fireAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		idle();
	}

	/** The web view tells Cordova that the launch page has loaded. */
	public static void pageLoaded() {
		WebView view = LordaRel.myWebView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, lastUrl(), null);
		// onPageStarted comes first, as in a real load; Cordova then posts onPageFinished as a
		// message that reaches LordaRel.onMessage.
		client.onPageFinished(view, lastUrl());
		idle();
	}

	public static String lastUrl() {
		// This also records javascript: URLs, so it shows the page's latest fireNews call.
		return shadowOf(LordaRel.myWebView).getLastLoadedUrl();
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	public static void idle() {
		// Runs every task queued on the main looper that is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
