/*
 * Cordova plugin that downloads a zip from the URL in the first argument and unpacks it as the
 * current content package on external storage. execute streams the response into package.zip under
 * a fixed directory and removes the previous curr-package tree with deleteDir. It then extracts
 * the archive there with Decompress and deletes the zip. The action name is never inspected, so
 * every call runs this sequence, and any failure reaches the callback as a plain ERROR.
 */
package mobi.lordarel.plugins;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import mobi.lordarel.helpers.Decompress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PackageDownloader extends CordovaPlugin {
	
    public static final String ACTION_ADD = "add";
    public static final String ACTION_ADD_ALL = "addAll";
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_CANCEL_ALL = "cancelAll";
    public static final String ACTION_CANCEL_BY_TYPE = "cancelByType";

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		
		Log.v("DIM","Downloading Content...");
		
        PluginResult result;
		try {    
			String srcUrl = data.getString(0);
			
			Log.e("DIM", "URL: "+srcUrl);
			try {				
                URL url = new URL(srcUrl);
                // An HTTP error status makes getInputStream below throw IOException, which ends
                // the call as ERROR.
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();
                
                
                String outFileDir = Environment.getExternalStorageDirectory()+"/Android/data/mobi.my-waste.main.pack/";
                File theDir = new File(outFileDir);
                
                // if the directory does not exist, create it
                if (!theDir.exists()) {
                  theDir.mkdirs();
                }
                
                // A failed mkdirs is only logged here; the FileOutputStream below then fails with
                // FileNotFoundException, an IOException.
                if (theDir.exists()) {
                    Log.e("DIM", "Package Dir Exists");
                }else{
                    Log.e("DIM", "ERROR: Package Dir Doesnt Exists");
                }
                
                
                outFileDir = outFileDir + "package.zip";
                File outFile_file = new File(outFileDir);
                // Any zip left from an earlier run is removed first so the stream always writes a
                // fresh file.
                if (outFile_file.exists()) {
                  outFile_file.delete();
                }
			    
			    
                FileOutputStream fos = new FileOutputStream(outFile_file);
                InputStream is = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;
                try {
                    while ((len = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                    is.close();
                    c.disconnect();
                }
                
                String outDir = Environment.getExternalStorageDirectory()+"/Android/data/mobi.my-waste.main.pack/";
                String destDir = outDir+"/curr-package/";

                
                File currPackDir = new File(destDir);
                // The previous package is deleted before extraction so files absent from the new
                // archive do not linger.
                if (currPackDir.exists()) {
                  deleteDir(currPackDir);
                }
                
                
                
                Decompress d = new Decompress(outFileDir, destDir);
                d.unzip();
                
                outFile_file.delete();

				result = new PluginResult(PluginResult.Status.OK);
			} catch (MalformedURLException e2) {
				Log.e("DIM", "Error URL");
				result = new PluginResult(PluginResult.Status.ERROR);
			} catch (IOException e) {
				Log.e("DIM", "Error: "+e.getMessage());
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		} catch (Exception Ex) {
			Log.e("DIM", "Error: "+Ex.getMessage());
			result = new PluginResult(PluginResult.Status.ERROR);
		}
        
		
		final boolean isStatusOK = result.getStatus() == PluginResult.Status.OK.ordinal();
        if (isStatusOK) { 
            callbackContext.success(result.getStrMessage());
        } else {
            callbackContext.error("Error in PackageDownloader Plugin");
        }

		return isStatusOK;
	}
	
	
	
	/**
	 * Deletes depth first, removing children before their parent; the first child that cannot be
	 * deleted stops the walk and returns false, leaving the rest in place. A plain file is deleted
	 * directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
}
