/*
 * Talks to a pass's web service over HTTP to register this device for push updates, list the
 * serial numbers that changed for a pass type, download a newer copy of one pass, and unregister
 * the device. Each method builds its URL by appending path segments to webServiceURL and opens a
 * fresh HttpURLConnection. Errors are logged and turned into a false or null result rather than
 * thrown, and the connection is disconnected in finally. The downloaded pass body is handed to
 * PassAction.savePKPassFile, which unpacks and stores it.
 */
package hk.solvalio.pass.walletapp.action;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import hk.solvalio.pass.walletapp.model.CallbackSerialNumbers;
import hk.solvalio.pass.walletapp.model.PKPass;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public class CallbackAction {
	
	/**
	 * Registers this device for one pass by POSTing the push token with the pass's authentication
	 * token, and returns true only for status 200 or 201. The throws clause never fires because
	 * every exception is caught and logged, so callers see false instead.
	 */
	public boolean devices(String webServiceURL, String deviceLibraryIdentifier
			, String passTypeIdentifier, String serialNumber, String authenticationToken, String token) throws Exception {
		boolean result = false;
		HttpURLConnection urlConnection = null;
		OutputStream os = null;
		try {				
			Map<String, String> jsonObj = new HashMap<String, String>();
			jsonObj.put("pushToken", token);
			// With token "abc" the body is {"pushToken":"abc"}.
			String content = new Gson().toJson(jsonObj);
			
			StringBuffer urlStr = new StringBuffer();
			urlStr.append(webServiceURL).append("/v1/devices/").append(deviceLibraryIdentifier)
				.append("/registrations/").append(passTypeIdentifier).append("/").append(serialNumber);
			
			URL url = new URL(urlStr.toString());
			
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			// The fixed length must equal the number of bytes written below, so both use the same
			// content.getBytes() call.
			urlConnection.setFixedLengthStreamingMode(content.getBytes().length);

			//make some HTTP header nicety
			urlConnection.setRequestProperty("Authorization", "AndroidPass " + authenticationToken);
			urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

			//open
			urlConnection.connect();

			//setup send
			os = new BufferedOutputStream(urlConnection.getOutputStream());
			os.write(content.getBytes());
			//clean up
			os.flush();
			
			//do somehting with response
			if(HttpURLConnection.HTTP_OK == urlConnection.getResponseCode() || HttpURLConnection.HTTP_CREATED == urlConnection.getResponseCode()){
				result = true;
			}
			
		} catch (Exception e) {
			Log.e("WalletApp", "error", e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
			// closeQuietly also accepts a null stream, which is the case when the request failed
			// before the output stream was opened.
			IOUtils.closeQuietly(os);
		}
		
		return result;
	}
	
	/**
	 * Asks which serial numbers of this pass type changed for this device, using a plain request
	 * with no Authorization header. The body is parsed only on status 200; any other status or any
	 * error returns null.
	 */
	public CallbackSerialNumbers devices(String webServiceURL, String deviceLibraryIdentifier
			, String passTypeIdentifier) {
		CallbackSerialNumbers result = null;
		HttpURLConnection urlConnection = null;
		try {				
			StringBuffer urlStr = new StringBuffer();
			urlStr.append(webServiceURL).append("/v1/devices/").append(deviceLibraryIdentifier)
				.append("/registrations/").append(passTypeIdentifier);
			
			URL url = new URL(urlStr.toString());
			
			// No request method is set, so the request goes out as a GET when getResponseCode
			// runs.
			urlConnection = (HttpURLConnection) url.openConnection();
			
			//do somehting with response
			if(HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()){
				String json = IOUtils.toString(new BufferedInputStream(urlConnection.getInputStream()), "UTF-8");
		        Log.i("WalletApp", json);
		        // Gson fills CallbackSerialNumbers by matching JSON keys to its field names.
		        result = new Gson().fromJson(json, CallbackSerialNumbers.class);
			}
			
		} catch (Exception e) {
			Log.e("WalletApp", "error", e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		return result;
	}
	
	/**
	 * Downloads the current version of one pass and stores it through PassAction. When
	 * lastModifiedDate is given it is sent as an If-Modified-Since header, so an unchanged pass
	 * gets a status other than 200 and the result is null.
	 */
	public PKPass passes(Context context, String webServiceURL, String passTypeIdentifier
			, String serialNumber, String authenticationToken, Date lastModifiedDate) {
		PKPass result = null;
		HttpURLConnection urlConnection = null;
		try {				
			StringBuffer urlStr = new StringBuffer();
			urlStr.append(webServiceURL).append("/v1/passes/").append(passTypeIdentifier)
				.append("/").append(serialNumber);
			
			URL url = new URL(urlStr.toString());
			
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Authorization", "AndroidPass " + authenticationToken);
			if(null != lastModifiedDate){
				// Locale.US keeps day and month names in English whatever the device language is.
				// HTTP dates are always written in GMT, whatever the device's zone is.
				SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
				String dateHeader = fmt.format(lastModifiedDate);
				urlConnection.setRequestProperty("if-modified-since", dateHeader);
			}
			
			// This first getResponseCode call sends the request, and every header must already be
			// set by this point; the check below reuses the same code.
			Log.i("WalletApp", "urlConnection.getResponseCode()=[" + urlConnection.getResponseCode() + "]");
			//do somehting with response
			if(HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()){
				PassAction passAction = new PassAction();
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
				// savePKPassFile unpacks the archive, overwrites the stored copy of this pass, and
				// returns what it read back.
				result = passAction.savePKPassFile(context, inputStream);
			}
			
		} catch (Exception e) {
			Log.e("WalletApp", "error", e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
			
		}
		
		return result;
	}
	
	/**
	 * Unregisters this device from one pass with a DELETE request. Only status 200 counts as
	 * success here, while registration also accepts 201.
	 */
	public boolean devices(String webServiceURL, String deviceLibraryIdentifier
			, String passTypeIdentifier, String serialNumber, String authenticationToken) {
		boolean result = false;
		HttpURLConnection urlConnection = null;
		try {				
			StringBuffer urlStr = new StringBuffer();
			urlStr.append(webServiceURL).append("/v1/devices/").append(deviceLibraryIdentifier)
				.append("/registrations/").append(passTypeIdentifier).append("/").append(serialNumber);
			
			Log.i("WalletApp", urlStr.toString());
			URL url = new URL(urlStr.toString());
			
			urlConnection = (HttpURLConnection) url.openConnection();
			// The method and header must be set before getResponseCode, which connects.
			urlConnection.setRequestMethod("DELETE");
			urlConnection.setRequestProperty("Authorization", "AndroidPass " + authenticationToken);
			
			
			Log.i("WalletApp", "urlConnection.getResponseCode()=[" + urlConnection.getResponseCode() + "]");
			//do somehting with response
			if(HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()){
				result = true;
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
