/*
 * Asks the app's update service for the latest version available for the given version code. It
 * returns the parsed Version on status 200 and null for any other status or error, which is logged
 * rather than thrown despite the throws clause.
 */
package hk.solvalio.pass.walletapp.action;

import android.util.Log;

import hk.solvalio.pass.walletapp.model.Version;
import hk.solvalio.pass.walletapp.utils.MyGson;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class VersionAction {
	
	public Version getLatestVersion(int deviceVersionCode) throws Exception {
		Version result = null;
		HttpURLConnection urlConnection = null;
		try {				
			StringBuffer urlStr = new StringBuffer();
			// The version code becomes the last path segment, e.g. 42 appends /app/android/42.
			urlStr.append("http://wallet.example").append("/app/android/" + deviceVersionCode);
			
			URL url = new URL(urlStr.toString());
			
			// No request method is set, so getResponseCode sends a GET.
			urlConnection = (HttpURLConnection) url.openConnection();
			
			//do somehting with response
			if(HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()){
				String json = IOUtils.toString(new BufferedInputStream(urlConnection.getInputStream()), "UTF-8");
		        Log.i("WalletApp", json);
		        result = MyGson.getInstance().fromJson(json, Version.class);
			}
			
		} catch (Exception e) {
			Log.e("WalletApp", "error", e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		return result;
	}

}
