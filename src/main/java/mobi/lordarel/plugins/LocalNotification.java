/*
 * Cordova plugin that turns JavaScript calls into reminder records in a ReminderModel and alarms
 * in AlarmManager. execute opens a model for the action, dispatches on the action name, and closes
 * the model in its finally block. For addAll it clears old reminders, hands the new list to the
 * model, reads back a numeric id per reminder and passes it to setReminder. setReminder builds a
 * broadcast PendingIntent for AlarmReceiver and arms it. Each call reports its outcome once
 * through the callback context.
 */
package mobi.lordarel.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.TimeZone;
import java.util.TreeMap;

import mobi.lordarel.worldster.recyclingPerks.AlarmReceiver;
import mobi.lordarel.worldster.recyclingPerks.data.ReminderModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotification extends CordovaPlugin implements EventListener {
	
	private AlarmManager manager;
	private Context context;
	
    public static final String ACTION_ADD = "add";
    public static final String ACTION_ADD_ALL = "addAll";
    
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_CANCEL_ALL = "cancelAll";
    public static final String ACTION_CANCEL_BY_TYPE = "cancelByType";

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		
		manager = (AlarmManager) cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
		
		context = cordova.getActivity();
		
        PluginResult result;
        String rmsg = "";
		// Created before the dispatch so the finally block can close it for every action,
		// including unknown ones.
		ReminderModel mod = new ReminderModel(context, action);
		try {            
			if (ACTION_ADD_ALL.equals(action)) {
				try {
					// Expected argument shape: {cancel_all, items:[{type, reminders:[{id,
					// timestamp, timezone_nm, message}]}]}; any missing key throws and the whole
					// call reports ERROR.
					JSONObject res = data.getJSONObject(0);
					boolean cancel_all = res.getBoolean("cancel_all");
					JSONArray reminders = res.getJSONArray("items");
					if(cancel_all){
						mod.cancel_all();
					}
					for (int i = 0; i < reminders.length(); i++) {
						JSONObject reminder_cfg = reminders.getJSONObject(i);
						
						
						String reminder_type = reminder_cfg.getString("type");
						JSONArray reminder_list = reminder_cfg.getJSONArray("reminders");
						
						// Each type's stored reminders are dropped before its new list is added,
						// so a type listed in items ends up holding only the reminders sent in
						// this call.
						mod.cancel_by_type(reminder_type);
						
						ArrayList new_reminder_list = new ArrayList();
						for(int j=0; j<reminder_list.length(); j++) {
							JSONObject reminderData = reminder_list.getJSONObject(j);
				    	
							String reminder_id =reminderData.getString("id");
							String timestamp = reminderData.getString("timestamp");
							String timezone_nm = reminderData.getString("timezone_nm");
							String message = reminderData.getString("message");
							
							TreeMap reminder = new TreeMap();
							reminder.put("reminder_id", reminder_id);
							reminder.put("timestamp", timestamp);
							reminder.put("timezone_nm", timezone_nm);
							reminder.put("message", message);
							
							new_reminder_list.add(reminder);
						}
						
						// The model stores the list before get_id below looks up each id. If a
						// lookup throws, reminders already armed in this call stay armed, the
						// exception is rethrown and the call ends as ERROR.
						mod.add_all(new_reminder_list);
						for(int j=0; j<new_reminder_list.size(); j++) {
							
							TreeMap reminder = (TreeMap) new_reminder_list.get(j);
							String reminder_id = (String) reminder.get("reminder_id");
							try {
								reminder.put("_id", mod.get_id(reminder_id));
								setReminder(context, reminder);
							}catch(Exception e) {
								Log.e("Error", "schedule_id has not been found."+reminder_id);
								throw e;
							}
						}
					}
					
					
					result = new PluginResult(PluginResult.Status.OK, rmsg);
				} catch (Exception Ex) {
					Log.e("ERR", "CODE1: "+Ex.getMessage());
					result = new PluginResult(PluginResult.Status.ERROR, "something");
				}
			} else if (ACTION_CANCEL.equals(action)) {
				try {
					String reminder_id = data.getString(0);
					
					mod.cancel(reminder_id);
					result = new PluginResult(PluginResult.Status.OK, rmsg);
				} catch (Exception e) {
					result = new PluginResult(PluginResult.Status.ERROR);
				}
			} else if (ACTION_CANCEL_ALL.equals(action)) {
				try {
					mod.cancel_all();
					result = new PluginResult(PluginResult.Status.OK, rmsg);
				} catch (Exception e) {
					result = new PluginResult(PluginResult.Status.ERROR);
				}
			} else if (ACTION_CANCEL_BY_TYPE.equals(action)) {
				try {
					String reminder_type = data.getString(0);
					mod.cancel_by_type(reminder_type);
					result = new PluginResult(PluginResult.Status.OK, rmsg);
				} catch (Exception e) {
					result = new PluginResult(PluginResult.Status.ERROR);
				}
			} else {
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}catch (Exception e) {
			result = new PluginResult(PluginResult.Status.ERROR);
		}finally {
			mod.close();
		}
		
		// getStatus returns an int, so it is compared with the ordinal of OK; the same boolean is
		// also execute's return value.
		final boolean isStatusOK = result.getStatus() == PluginResult.Status.OK.ordinal();
        if (isStatusOK) { 
            callbackContext.success(result.getStrMessage());
        } else {
            callbackContext.error("Error in LocalNotification Plugin");
        }

		
		return isStatusOK;
	}
	
	public boolean isSynch(String action) {
        return false;
	}
	
	
	/**
	 * Formats epoch milliseconds in UTC whatever the device zone, e.g. 0 gives 1970-01-01
	 * 00:00:00.000.
	 */
	public static String getFormattedDate(long timestamp) {
	    Date date = new Date(timestamp);
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
	    return sdf.format(date);
	}
	
	
	/**
	 * Expects _id as an Integer and timestamp as a decimal string of milliseconds; a wrong type
	 * throws ClassCastException and a non-numeric timestamp throws NumberFormatException.
	 */
	public static void setReminder(Context context, TreeMap reminder) {
		
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		int schedule_id = (Integer) reminder.get("_id");
		String reminder_id = (String) reminder.get("reminder_id");
		String timezone_nm = (String) reminder.get("timezone_nm");
		String timestamp = (String) (reminder.get("timestamp"));
		String message = (String) (reminder.get("message"));
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("alarm_message", message);
		intent.putExtra("reminder_id", reminder_id);
		// schedule_id is the request code, so reusing an id with FLAG_UPDATE_CURRENT updates the
		// existing PendingIntent's extras, and setting it again replaces the earlier alarm rather
		// than adding another.
		final PendingIntent sender = PendingIntent.getBroadcast(context, schedule_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(new Long(timestamp));

		int dtsOffset = 0;
        TimeZone tz = TimeZone.getTimeZone(timezone_nm);
        // Daylight time is tested at the instant the raw timestamp denotes, not at the shifted
        // time computed below.
        if (tz.inDaylightTime(cal.getTime())) {
        	dtsOffset = tz.getDSTSavings();
        }
        int offset = tz.getRawOffset();
        // The timestamp is treated as wall-clock time in timezone_nm and moved to UTC. For
        // example, with a raw offset of 3,600,000 ms and DST adding 3,600,000, the alarm fires
        // 7,200,000 ms earlier than the given value. An unrecognised zone name yields GMT, so
        // there is no shift.
        long t = new Long(timestamp)-offset-dtsOffset;
		
		//Now we set our pendingIntent to the AlarmManager.
		//We are telling the AlarmManager that we want the pendingIntent sent at based on the time that was given.
		//The AlarmManager will hold onto the pendingInent until then and then it will be "sent" to our BroadcastReceiver.
		manager.set(AlarmManager.RTC_WAKEUP, t, sender);
	}
		
}
