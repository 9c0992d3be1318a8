/*
 * Collects the GCM registration id and the participation fields into one shared DeviceData and
 * posts them to the registration server. The id and the app data can arrive in either order:
 * initRegId and initAppData each store their part and start doServerRegister once both the id and
 * the project id are present. The upload runs on an AsyncTask and retries with a doubling backoff;
 * afterwards the data is persisted through StorageHelper and the shared record is cleared.
 * getInstance must be called before any other member, because it also creates the static
 * DeviceData.
 */
package mobi.lordarel.pushNotification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import mobi.lordarel.worldster.recyclingPerks.LordaRel;

import org.json.JSONArray;

public final class ServerUtilities {
	/**
	 * Initial retry delay. register adds up to 999 ms of jitter and doubles the delay after each
	 * failed attempt.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final int MAX_ATTEMPTS = 5;
	private static final Random random = new Random();
	private static ServerUtilities singletone = null;
	private static DeviceData deviceData  = null;
	
	AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Lazily creates the single instance and the shared DeviceData together.
	 */
	public static ServerUtilities getInstance() {
		if (singletone == null) {
			singletone = new ServerUtilities();
			deviceData = new DeviceData();
		}
		return singletone;
	}

	/**
	 * Registration goes ahead only if initAppData has already filled projectId; otherwise the id
	 * waits for it.
	 */
	public void initRegId(String regId) {
		deviceData.regId = regId;
		if (deviceData.projectId.length() != 0)
			doServerRegister();
	}

	/**
	 * Reads only the first element of the array; a missing key throws from getString and is
	 * rethrown before anything is posted. If no id has arrived yet, the one previously saved in
	 * preferences is used.
	 */
	public void initAppData(JSONArray participationData) throws Exception {
		try {
			deviceData.projectId = participationData.getJSONObject(0).getString("projectId");
			deviceData.districtId = participationData.getJSONObject(0).getString("districtId");
			deviceData.zoneId = participationData.getJSONObject(0).getString("zoneId");
			deviceData.mfsf = participationData.getJSONObject(0).getString("mfsf");
			deviceData.reminder = participationData.getJSONObject(0).getString("reminder");
		} catch (Exception e) {
			throw e;
		}
		
		try {
			StorageHelper sh = new StorageHelper(LordaRel.lordaRel);
			
			if (deviceData.regId.length() == 0) {
				deviceData.regId = sh.retrieveRegId();
			}
			
			if (deviceData.regId.length() != 0) {
				doServerRegister();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The server call runs off the main thread. onPostExecute then saves the fields and clears
	 * them, so a later initRegId or initAppData starts from empty values.
	 */
	private void doServerRegister() {
		final Context context = LordaRel.lordaRel;
		mRegisterTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Log.d(CommonUtilities.TAG, "Call ServerUtilities to register the phone");

				try {
					ServerUtilities.register(context);
				} catch (Exception e) {
					Log.d(CommonUtilities.TAG, "My waste server registration failed");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mRegisterTask = null;
				StorageHelper sh = new StorageHelper(context);
				sh.saveDeviceData(deviceData);
				deviceData.clear();
			}
		};
		mRegisterTask.execute(null, null, null);
	}

	/**
	 * Builds the request from the non-empty DeviceData fields plus device=android. Example: a
	 * first delay of 2500 ms gives sleeps of 2500, 5000, 10000 and 20000 ms between the five
	 * attempts, with no sleep after the last one.
	 */
	public static void register(Context context) {
		String serverUrl = CommonUtilities.SERVER_URL;
		Map<String, String> params = new HashMap<String, String>();
		if (deviceData.regId.length() != 0)
			params.put("regId", deviceData.regId);
		if (deviceData.projectId.length() != 0)
			params.put("projectId", deviceData.projectId);
		if (deviceData.districtId.length() != 0)
			params.put("districtId", deviceData.districtId);
		if (deviceData.zoneId.length() != 0)
			params.put("zoneId", deviceData.zoneId);
		if (deviceData.mfsf.length() != 0)
			params.put("mf_sf", deviceData.mfsf);
		if (deviceData.reminder.length() != 0)
			params.put("reminder", deviceData.reminder.replace("\"", "^"));
		
		params.put("device", "android");

		StorageHelper localStorage = new StorageHelper(context);
		// The saved id is read before onPostExecute overwrites it, so a changed id is sent as
		// oldRegId alongside the new one.
		String oldregId = localStorage.retrieveRegId();
		if (!oldregId.equals(deviceData.regId) && !oldregId.equals(""))
			params.put("oldRegId", oldregId);

		long backoff = ServerUtilities.BACKOFF_MILLI_SECONDS
				+ random.nextInt(1000);
		for (int i = 1; i <= ServerUtilities.MAX_ATTEMPTS; i++) {
			Log.d(CommonUtilities.TAG, "Attempt #" + i + " to register");
			try {
				post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);

				return;
			} catch (IOException e) {
				Log.e(CommonUtilities.TAG, "Failed to register on attempt " + i
						+ ":" + e);
				if (i == ServerUtilities.MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(CommonUtilities.TAG, "Sleeping for " + backoff
							+ " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d(CommonUtilities.TAG,
							"Thread interrupted: abort remaining retries!");
					Thread.currentThread().interrupt();
					return;
				}
				backoff *= 2;
			}
		}
	}

	static void unregister(final Context context, final String regId) {
		Log.i(CommonUtilities.TAG, "unregistering device (regId = "
				+ regId + ")");
		String serverUrl = CommonUtilities.SERVER_URL + "/unregister";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		try {
			post(serverUrl, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
		}
	}

	/**
	 * Serializes params as a flat JSON object of string pairs in map iteration order, e.g.
	 * {"regId":"abc","device":"android"}. Any status other than 200 becomes an IOException; a
	 * malformed URL becomes an IllegalArgumentException, which register does not catch.
	 */
	private static void post(String endpoint, Map<String, String> params)
			throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		bodyBuilder.append("{");
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append("\"").append(param.getKey()).append("\"")
					.append(':').append("\"").append(param.getValue()).append("\"");
			if (iterator.hasNext()) {
				bodyBuilder.append(',');
			}
		}
		bodyBuilder.append("}");
		String body = bodyBuilder.toString();
		Log.v(CommonUtilities.TAG, "Posting '" + body + "' to " + url);
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			Log.e("URL", "> " + url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The fixed length matches the byte array, so the body streams without buffering.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
