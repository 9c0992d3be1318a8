/*
 * Starts GCM registration for a given context. registerGCM_Server first verifies device support
 * and manifest setup. It then registers mHandleMessageReceiver for DISPLAY_MESSAGE_ACTION. Finally
 * it either asks GCMRegistrar for a new registration id, which arrives later as a REGISTRATION
 * intent, or passes an already stored id straight to ServerUtilities.
 */
package mobi.lordarel.pushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMManager {
	private Context appContext; 
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	public GCMManager(Context context){
		this.appContext = context;
	}
	
	/**
	 * Returns false instead of throwing when GCMRegistrar rejects the device or the manifest; the
	 * device check runs first.
	 */
	private boolean gcmRequirementsIsAvailable(){
	        try {
	        	GCMRegistrar.checkDevice(appContext);
	        } catch (UnsupportedOperationException e) {
				Log.d(CommonUtilities.TAG, "the device does not support GCM");
				return false;
	        }
	        
	        try {
	            GCMRegistrar.checkManifest(appContext);
	        } catch (IllegalStateException e) {
				Log.d(CommonUtilities.TAG, "Manifest is not set properly");
				return false;
	        }
			return true;
	}
	
	/**
	 * On each display-message broadcast it acquires and releases the wake lock through WakeLocker;
	 * any exception is logged, not rethrown.
	 */
	public final BroadcastReceiver mHandleMessageReceiver =
        new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
        	 try {
	            WakeLocker.acquire(appContext);
	            // Releasing wake lock
	            WakeLocker.release();
        	 } catch (Exception e) {
				Log.d(CommonUtilities.TAG, "Error in onReceive : " + e.getMessage());
        	 }
        }
    };
	
	public void registerGCM_Server(){
		if(!gcmRequirementsIsAvailable()) return;
		
		try {
            // Register custom Broadcast receiver to show messages on activity
            appContext.registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));

            final String regId = GCMRegistrar.getRegistrationId(appContext);
            // GCMRegistrar returns an empty string when no id has been stored yet.
            if (regId.equals("")) {
				Log.d(CommonUtilities.TAG, "regID was empty...  Continue with GCMRegistrar.register");
            	GCMRegistrar.register(appContext, CommonUtilities.SENDER_ID);
            	
            } else {
            	ServerUtilities.getInstance().initRegId(regId);
            }
            
		} catch (Exception e) {
			// A failure here is only logged; the caller is not told that registration stopped.
			Log.d(CommonUtilities.TAG, "Registration process failed");
		}
        
	}
}
