/*
 * Robolectric tests that call the LocalNotification plugin through Host.exec on a freshly started
 * LordaRel, as the page would. They check the alarms in the shadow AlarmManager, the rows
 * ReminderModel finds and the notification a fired alarm shows. Every reminder gets the same
 * timestamp, so their trigger times differ only by time zone.
 */
package mobi.lordarel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import mobi.lordarel.pushNotification.Host;
import mobi.lordarel.worldster.recyclingPerks.LordaRel;
import mobi.lordarel.worldster.recyclingPerks.data.ReminderModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	/**
	 * Epoch milliseconds, given as every reminder's timestamp.
	 */
	private static final long JULY_1_2024_NOON = 1719835200000L;
	private static final long HOUR = 3600000L;
	/**
	 * How Host.exec renders the plugin's error answer.
	 */
	private static final String ERROR = "ERROR: Error in LocalNotification Plugin";

	private ActivityController<LordaRel> controller;

	@Before
	public void start() {
		controller = Host.start();
	}

	@After
	public void stop() {
		controller.destroy();
	}

	/**
	 * One reminder as JSON; its message names its id, e.g. paper1 gives Put out the paper1.
	 */
	private static String reminder(String id, String timezone) {
		return "{\"id\":\"" + id + "\",\"timestamp\":\"" + JULY_1_2024_NOON + "\",\"timezone_nm\":\"" + timezone
				+ "\",\"message\":\"Put out the " + id + "\"}";
	}

	/**
	 * The addAll argument: one object holding the cancel_all flag and the given types.
	 */
	private static String addAll(boolean cancelAll, String items) throws Exception {
		return Host.exec("LocalNotification", "addAll", "[{\"cancel_all\":" + cancelAll + ",\"items\":[" + items + "]}]");
	}

	/** Each alarm's reminder id and trigger time. */
	private static Map<String, Long> alarms() {
		// Keyed by the reminder_id extra of each alarm's saved intent and sorted, so toString is
		// stable; two alarms with one reminder_id would show as a single entry.
		Map<String, Long> alarms = new TreeMap<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				(AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			alarms.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminder_id"), alarm.triggerAtTime);
		}
		return alarms;
	}

	/**
	 * Three reminders under two types, in UTC, Tokyo and Berlin.
	 */
	private static final String PAPER_AND_GLASS = "{\"type\":\"paper\",\"reminders\":[" + reminder("paper1", "UTC") + ","
			+ reminder("paper2", "Asia/Tokyo") + "]},{\"type\":\"glass\",\"reminders\":[" + reminder("glass1", "Europe/Berlin") + "]}";

	@Test
	public void addAllSetsAnAlarmPerReminderAndCancelAllDropsEarlierOnes() throws Exception {
		assertEquals("OK: ", addAll(true, PAPER_AND_GLASS));
		Map<String, Long> expected = new TreeMap<>();
		expected.put("paper1", JULY_1_2024_NOON);
		// The timestamp is read as wall-clock time in the reminder's zone. Tokyo is nine hours
		// ahead of UTC, so its alarm is the timestamp minus 9 × 3600000 ms. Berlin is two hours
		// ahead at that instant.
		expected.put("paper2", JULY_1_2024_NOON - 9 * HOUR);
		expected.put("glass1", JULY_1_2024_NOON - 2 * HOUR);
		assertEquals(expected, alarms());

		// With cancel_all true, the three earlier alarms and their rows are removed before metal1
		// is added.
		assertEquals("OK: ", addAll(true, "{\"type\":\"metal\",\"reminders\":[" + reminder("metal1", "UTC") + "]}"));
		assertEquals("{metal1=" + JULY_1_2024_NOON + "}", alarms().toString());
		ReminderModel model = new ReminderModel(Host.app(), "addAll");
		assertThrows(IllegalArgumentException.class, () -> model.get_id("paper1"));
		model.close();
	}

	@Test
	public void cancelDropsOneReminderCancelByTypeItsTypeAndCancelAllEvery() throws Exception {
		addAll(true, PAPER_AND_GLASS);

		assertEquals("OK: ", Host.exec("LocalNotification", "cancel", "[\"paper1\"]"));
		assertEquals("[glass1, paper2]", alarms().keySet().toString());

		// cancelByType matches by prefix, so paper removes paper2 and keeps glass1's alarm and
		// row.
		assertEquals("OK: ", Host.exec("LocalNotification", "cancelByType", "[\"paper\"]"));
		assertEquals("[glass1]", alarms().keySet().toString());
		ReminderModel model = new ReminderModel(Host.app(), "cancelByType");
		assertThrows(IllegalArgumentException.class, () -> model.get_id("paper2"));
		model.get_id("glass1");
		model.close();

		assertEquals("OK: ", Host.exec("LocalNotification", "cancelAll", "[]"));
		assertEquals("{}", alarms().toString());
	}

	@Test
	public void aFiredAlarmShowsItsReminder() throws Exception {
		addAll(false, "{\"type\":\"paper\",\"reminders\":[" + reminder("paper1", "UTC") + "]}");
		Host.fireAlarms();

		Notification shown = Host.notifications().get(0);
		// The title is the app_name string and the text is the reminder's message.
		assertEquals("Recycling Perks", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Put out the paper1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void addAllWithoutCancelAllAndUnknownActionsAnswerTheError() throws Exception {
		// An addAll argument without cancel_all and an action the plugin does not know both answer
		// the error.
		assertEquals(ERROR, Host.exec("LocalNotification", "addAll", "[{\"items\":[]}]"));
		assertEquals(ERROR, Host.exec("LocalNotification", "add", "[]"));
	}
}
