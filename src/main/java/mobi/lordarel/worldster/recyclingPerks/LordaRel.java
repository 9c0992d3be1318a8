/*
 * The Cordova activity. It loads the launch page, publishes itself and its WebView in static
 * fields for other code, starts push registration, and hands the page any news stored while no
 * activity existed.
 */
package mobi.lordarel.worldster.recyclingPerks;

import android.os.Bundle;
import android.webkit.WebView;

import mobi.lordarel.pushNotification.GCMManager;
import mobi.lordarel.pushNotification.StorageHelper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class LordaRel extends CordovaActivity {
	public static LordaRel lordaRel = null;
	public static WebView myWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CordovaActivity.loadUrl builds appView when it is missing, so the WebView is read only
		// after this call.
		loadUrl(launchUrl);
		lordaRel = this;
		myWebView = (WebView) appView.getView();
		new GCMManager(this).registerGCM_Server();
	}

	@Override
	public Object onMessage(String id, Object data) {
		if ("onPageFinished".equals(id)) {
			// hand on the news that came while the app was not running
			StorageHelper localStorage = new StorageHelper(this);
			String msg = localStorage.retrieveNotification();
			String newsId = localStorage.retrieveNotificationId();
			if (newsId.length() != 0) {
				// The stored news is cleared before it is fired, so a later page load cannot fire
				// it again.
				localStorage.saveNotification("");
				localStorage.saveNotificationId("");
				myWebView.loadUrl("javascript:window.fireNews(" + true + ", " + JSONObject.quote(msg) + ", Number(" + JSONObject.quote(newsId) + "))");
			}
		}
		return super.onMessage(id, data);
	}

	@Override
	public void onDestroy() {
		// Null marks that no activity is running; PushTest shows that pushes are then stored for
		// the next page load.
		lordaRel = null;
		super.onDestroy();
	}
}
