/*
 * Wraps the app's private SharedPreferences file LordaRelStorage with typed save and retrieve
 * pairs. Each save opens a fresh editor and commits one key synchronously. Each retrieve returns
 * an empty string or 0 when the key was never written. ServerUtilities and GCMIntentService use it
 * to keep the registration id, the participation fields and the pending news notification across
 * process restarts.
 */
package mobi.lordarel.pushNotification;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageHelper {
	
	public static final String PREFS_NAME = "LordaRelStorage";
	public static final int MAX_REG_SKIP = 10;

	private Context context;

	public StorageHelper(Context context) {
		this.context = context;
	}

	// Internal method to get the Shared Preferences editor
	private SharedPreferences.Editor getEditor() {
		return getSettings().edit();
	}

	/**
	 * Looked up on every call, so a StorageHelper holds only its Context and no cached state.
	 */
	private SharedPreferences getSettings() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void saveRegId(String regId) {
		getEditor().putString("regId", regId).commit();
	}

	public String retrieveRegId() {
		return getSettings().getString("regId", "");
	}

	public void saveProjectId(String projectId) {
		getEditor().putString("projectId", projectId).commit();
	}

	public String retrieveProjectId() {
		return getSettings().getString("projectId", "");
	}

	/**
	 * Stored under the key district, not districtId.
	 */
	public void saveDistrictId(String district) {
		getEditor().putString("district", district).commit();
	}

	public String retrieveDistrictId() {
		return getSettings().getString("district", "");
	}

	public void saveZoneId(String zoneId) {
		getEditor().putString("zoneId", zoneId).commit();
	}

	public String retrieveZoneId() {
		return getSettings().getString("zoneId", "");
	}

	public void saveMfSf(String mfsf) {
		getEditor().putString("mfsf", mfsf).commit();
	}

	public String retrieveMfSf() {
		return getSettings().getString("mfsf", "");
	}

	/**
	 * Makes five separate commits, one per field; reminder is not persisted.
	 */
	public void saveDeviceData(DeviceData deviceData) {
		saveRegId(deviceData.regId);
		saveProjectId(deviceData.projectId);
		saveDistrictId(deviceData.districtId);
		saveZoneId(deviceData.zoneId);
		saveMfSf(deviceData.mfsf);
	}
	
	/**
	 * Example: a stored 3 becomes 4, and an absent counter reads as 0 and becomes 1.
	 */
	public void increaseRegSkip() {
		int regSkip = getRegSkips();
		getEditor().putInt("regSkip", regSkip + 1).commit();
	}
	
	public int getRegSkips() {
		return getSettings().getInt("regSkip", 0);
	}
	
	public void resetRegSkip() {
		getEditor().putInt("regSkip", 0).commit();
	}
	
	/**
	 * Holds only the latest message; a new one overwrites the previous.
	 */
	public void saveNotification(String msg) {
		getEditor().putString("notificationMsg", msg).commit();
	}
	
	public String retrieveNotification() {
		return getSettings().getString("notificationMsg", "");
	}
	
	public void saveNotificationId(String mesgId) {
		getEditor().putString("notificationId", mesgId).commit();
	}
	
	public String retrieveNotificationId() {
		return getSettings().getString("notificationId", "");
	}
	
	public void saveReminderId(String mesgId) {
		getEditor().putString("reminderId", mesgId).commit();
	}
	
	public String retrieveReminderId() {
		return getSettings().getString("reminderId", "");
	}
	
	public void saveRateIndex(int index) {
		getEditor().putInt("rateIndex", index).commit();
	}
	
	public int retrieveRateIndex() {
		return getSettings().getInt("rateIndex", 0);
	}
	
	/**
	 * Stored as an opaque string; no parsing happens here.
	 */
	public void saveCommSettings(String commSettings) {
		getEditor().putString("commSettings", commSettings).commit();
	}
	
	public String retrieveCommSettings() {
		return getSettings().getString("commSettings", "");
	}
}
