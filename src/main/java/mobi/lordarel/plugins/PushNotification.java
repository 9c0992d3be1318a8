/*
 * A Cordova plugin that ignores the action and passes the page's arguments to
 * ServerUtilities.initAppData, answering success; on any exception it logs the error and answers
 * with a fixed error message.
 */
package mobi.lordarel.plugins;

import android.util.Log;

import mobi.lordarel.pushNotification.ServerUtilities;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Hands the page's participation data to the push registration.
 */
public class PushNotification extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		try {
			ServerUtilities.getInstance().initAppData(data);
			callbackContext.success();
			return true;
		} catch (Exception Ex) {
			Log.e("PushNotification", "Error: " + Ex.getMessage());
			callbackContext.error("Error in PushNotification Plugin");
			return false;
		}
	}
}
