/*
 * Shows a splash screen that waits for device registration and then imports a wallet pass before
 * opening MainActivity. onCreate and onResume register a receiver for the local
 * "registrationComplete" broadcast, and onResume starts RegistrationIntentService when Play
 * services are usable. When the broadcast reports the token was sent, installPkPass checks
 * permissions, saves the launching intent's URI in the shared data field and starts
 * VersionCheckingTask. That task either shows an upgrade dialog or runs LoadingFileTask.
 * LoadingFileTask imports a pass, registers it with the pass's web service and switches to
 * MainActivity.
 */
package hk.solvalio.pass.walletapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import hk.solvalio.pass.walletapp.R;
import hk.solvalio.pass.walletapp.action.CallbackAction;
import hk.solvalio.pass.walletapp.action.PassAction;
import hk.solvalio.pass.walletapp.action.VersionAction;
import hk.solvalio.pass.walletapp.model.PKPass;
import hk.solvalio.pass.walletapp.model.Version;
import hk.solvalio.pass.walletapp.service.RegistrationIntentService;
import hk.solvalio.pass.walletapp.utils.MyDeviceID;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SplashActivity extends BaseActivity {

	/**
	 * URI from the launching intent, copied in installPkPass before the version check and read
	 * later by LoadingFileTask; it is null when the activity was started without data.
	 */
	private Uri data;

	private ProgressBar mRegistrationProgressBar;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Both onCreate and onResume call registerReceiver, so this flag stops a double registration;
	 * onPause clears it after unregistering.
	 */
	private boolean isReceiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("WalletApp", "SplashActivity - onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_main);
		mRegistrationProgressBar = (ProgressBar) findViewById(R.id.splash_progressbar);
		mRegistrationProgressBar.setVisibility(ProgressBar.VISIBLE);
		// Handles the local broadcast with action registrationComplete. The sentTokenToServer flag
		// in default preferences, defaulting to false, decides the path: true continues to
		// installPkPass, false shows an error dialog whose button closes the activity.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
				if (sentToken) {
					Log.i("WalletApp", "SplashActivity - onCreate sentToken=[true]");
					installPkPass();
				} else {
					Log.i("WalletApp", "SplashActivity - onCreate sentToken=[false]");
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
					alertDialogBuilder.setMessage(getString(R.string.error_title));
					alertDialogBuilder.setPositiveButton(getString(R.string.ok_title),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							finish();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		};
		registerReceiver();
	}
	
	@Override
	protected void onResume() {
		Log.i("WalletApp", "SplashActivity - onResume");
		super.onResume();
		// Re-registers after onPause removed the receiver; right after onCreate the flag makes
		// this call do nothing.
		registerReceiver();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored user token is only logged here as set or null; LoadingFileTask reads it again
		// when registering a pass.
		String userToken = sharedPreferences.getString("user_token", null);
		Log.i("WalletApp", "SplashActivity - user_token=[" + (userToken != null ? "set" : "null") + "]");

		if (checkPlayServices()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	@Override
	protected void onPause() {
		// While paused the receiver is unregistered, so a registrationComplete broadcast sent in
		// that time is not handled here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		isReceiverRegistered = false;
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Codes 10 and 11 match the storage and location requests in checkPermissions. On a grant,
		// onResume runs again and restarts the registration service, giving checkPermissions
		// another chance to run and request the next permission. A denial only shows a toast.
		switch(requestCode){
			case 10 :
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					onResume();
				} else {
					Toast.makeText(this, getString(R.string.need_grant_rw_title), Toast.LENGTH_LONG).show();
				}
				break;

			case 11 :
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					onResume();
				} else {
					Toast.makeText(this, getString(R.string.need_grant_location_title), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	private void registerReceiver() {
		if (!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
			isReceiverRegistered = true;
		}
	}
	
	/**
	 * Returns true only for ConnectionResult.SUCCESS. A problem the user can resolve shows the
	 * Play services error dialog with request code 9000 and keeps the activity open. Any other
	 * problem finishes the activity. In both cases false is returned, so onResume does not start
	 * the service.
	 */
	private boolean checkPlayServices() {
		boolean result = true;
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, 9000).show();
			} else {
				Log.i("WalletApp", "This device is not supported.");
				finish();
			}
			result = false;
		}
		return result;
	}
	
	private void installPkPass() {
		// Proceeds only when the inherited isGrant flag is true and checkPermissions reports both
		// permissions held; otherwise nothing is started here.
		if (isGrant) {
			boolean hasPermission = checkPermissions();
			if (hasPermission) {
				Intent intent = getIntent();
				// Captured before either task runs; LoadingFileTask later clears the intent's data
				// so the same URI is not imported twice.
				data = intent.getData();
				
				new VersionCheckingTask(this, (ProgressBar) findViewById(R.id.splash_progressbar)).execute();
			}
		}
	}

	/**
	 * Requests one permission at a time: storage first with code 10, and location with code 11
	 * only after storage is granted. A fresh install therefore needs two separate grants. Returns
	 * false while a request is pending. Below Android M (API 23) it returns true without checking.
	 */
	private boolean checkPermissions(){
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int rwPermission;
			rwPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rwPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10);
			} else {
				int locationPermission;
				locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
				if (locationPermission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 11);
				} else {
					result = true;
				}
			}
		} else {
			result = true;
		}
		return result;
	}

	@SuppressWarnings("unused")
	private class VersionCheckingTask extends AsyncTask<Void, Integer, Boolean> {

		private ProgressBar progressBar;
		/**
		 * Assigned in doInBackground and read in onPostExecute on the main thread. It stays null
		 * when no update exists or an exception happens before the assignment, and both cases lead
		 * straight to LoadingFileTask.
		 */
		private Version version;
		
		public VersionCheckingTask(Activity activity, ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		protected void onPreExecute() {
			Log.i("WalletApp", "VersionCheckingTask - onPreExecute");
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.i("WalletApp", "VersionCheckingTask - doInBackground");
			try {
				int deviceVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		
				Log.i("WalletApp", "deviceVersionCode=[" + deviceVersionCode + "]; Locale.getDefault().getLanguage()=[" + Locale.getDefault().getLanguage() + "]");

				VersionAction action = new VersionAction();
				version = action.getLatestVersion(deviceVersionCode);
				if (version != null) {
					int forceUpdate = version.getForceUpdate();
					int versionCode = version.getVersionCode();
					Log.i("WalletApp", "versionCode=[" + versionCode + "]; forceUpdate=[" + forceUpdate + "]");
				} else {
					Log.i("WalletApp", "no update");
				}
			} catch (Exception e) {
				// The false result is not used: onPostExecute decides only from version.
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			Log.i("WalletApp", "VersionCheckingTask - onPostExecute");
			if (version != null) {
				String message = version.getMessageEn();
				String urlTemp = version.getDownloadUrl();
				// Appends the device language and country as a lang parameter. Example: ".../app"
				// becomes ".../app?lang=en_US" and ".../app?v=2" becomes ".../app?v=2&lang=en_US".
				// A "?" only counts when it is not the first character.
				if (StringUtils.isNotBlank(urlTemp)) {
					final String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
					if (urlTemp.indexOf("?") > 0) {
						urlTemp += "&lang=" + language;
					} else {
						urlTemp += "?lang=" + language;
					}
				}
				final String url = urlTemp;
				Log.i("WalletApp", "url=[" + url + "]");
				// Any zh locale gets the Chinese message, whatever the country; all other
				// languages keep the English one.
				if ("zh".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
					message = version.getMessageZh();
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
				alertDialogBuilder.setMessage(message);
				// Choosing upgrade opens the URL in a browser and does not start LoadingFileTask,
				// so the splash stays where it is.
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.upgrade_title), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				});
				// With forceUpdate equal to 1 there is no cancel button, so the user cannot skip
				// the upgrade and reach pass loading. Any other value lets cancel continue to
				// LoadingFileTask.
				if (version.getForceUpdate() != 1) {
					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.upgrade_cancel_title), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							new LoadingFileTask(SplashActivity.this, (ProgressBar) findViewById(R.id.splash_progressbar)).execute();
						}
					});
				}
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				new LoadingFileTask(SplashActivity.this, (ProgressBar) findViewById(R.id.splash_progressbar)).execute();
			}
		}

	}
	
	@SuppressWarnings("unused")
	private class LoadingFileTask extends AsyncTask<Void, Integer, Boolean> {

		private Activity activity;
		private ProgressBar progressBar;
		/**
		 * Outcome of CallbackAction.devices; it stays false when no pass was imported.
		 */
		private boolean result;
		/**
		 * Set on the background thread and read in onPostExecute, which shows the error dialog
		 * there.
		 */
		private boolean registrationFailed;
		
		public LoadingFileTask(Activity activity, ProgressBar progressBar) {
			this.activity = activity;
			this.progressBar = progressBar;
			result = false;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				PKPass pkPass = null;

				// An install referrer, read from a private preferences file, takes priority over
				// the intent's data. It is fetched as "<referrer>.pkpass" from the fixed pass
				// server.
				SharedPreferences sharedPreferences = getSharedPreferences("hk.solvalio.pass.walletapp.service.InstallReferrerReceiver", Context.MODE_PRIVATE);
				String referrer = sharedPreferences.getString("install_referrer", null);
				if (StringUtils.isNotBlank(referrer)) {
					Log.i("WalletApp", "1 SplashActivity - LoadingFileTask - doInBackground referrer=[" + referrer + "]");
					HttpURLConnection urlConnection = null;
					try {
						String urlString = "https://pass.wallet.example/" + referrer + ".pkpass";
						URL url = new URL(urlString);
						urlConnection = (HttpURLConnection) url.openConnection();
						Log.i("WalletApp", "[" + urlString + "]; urlConnection.getResponseCode()=[" + urlConnection.getResponseCode() + "]");
						if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
							final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
							pkPass = new PassAction().savePKPassFile(activity, in);
						}
					} catch (Exception e) {
						Log.e("WalletApp", "error", e);
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
					// Cleared after every attempt, whether or not the download worked, so a
					// referrer is used at most once.
					sharedPreferences.edit().putString("install_referrer", null).apply();
				} else if (data != null) {
					Log.i("WalletApp", "2 SplashActivity - LoadingFileTask - doInBackground scheme=[" + data.getScheme() + "]; path=[" + data.getPath() + "]");
					final String scheme = data.getScheme();
					// Content and file URIs are read locally. For http, only the last path segment
					// is used, as a serial number fetched over HTTPS from the fixed pass server
					// rather than from the linked host. Example: path /p/ABC123 gives ABC123. A
					// path of just "/" splits into an empty array, so the index throws and the
					// outer catch returns false. Other schemes, including https, leave pkPass
					// null.
					if ("content".equals(scheme)) {
						final InputStream in = getContentResolver().openInputStream(data);
						pkPass = new PassAction().savePKPassFile(activity, in);
					} else if ("file".equals(scheme)) {
						final InputStream in = new FileInputStream(new File(data.getPath()));
						pkPass = new PassAction().savePKPassFile(activity, in);
					} else if ("http".equals(scheme)) {
						String path = data.getPath();
						String[] paths = path.split("/");
						String serialNumber = paths[paths.length-1];
						if (StringUtils.isNotBlank(serialNumber)) {
							Log.i("WalletApp", "1 SplashActivity - LoadingFileTask - doInBackground serialNumber=[" + serialNumber + "]");
							HttpURLConnection urlConnection = null;
							try {
								String urlString = "https://pass.wallet.example/" + serialNumber + ".pkpass";
								URL url = new URL(urlString);
								urlConnection = (HttpURLConnection) url.openConnection();
								Log.i("WalletApp", "[" + urlString + "]; urlConnection.getResponseCode()=[" + urlConnection.getResponseCode() + "]");
								if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
									final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
									pkPass = new PassAction().savePKPassFile(activity, in);
								}
							} catch (Exception e) {
								Log.e("WalletApp", "error", e);
							} finally {
								if (urlConnection != null) {
									urlConnection.disconnect();
								}
							}
						}
					}
				} else {
					Log.i("WalletApp", "3 SplashActivity - LoadingFileTask - doInBackground referrer=[null]; scheme=[null]");
				}
				// The pass is registered with its web service using the device ID, pass type,
				// serial number, authentication token and stored user token. Only after that
				// succeeds does CallbackAction.passes run.
				if (pkPass != null) {
					SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
					String token = defaultSharedPreferences.getString("user_token", null);

					result = new CallbackAction().devices(pkPass.getPass().getWebServiceURL(), MyDeviceID.getDeviceId(), pkPass.getPass().getPassTypeIdentifier(), pkPass.getPass().getSerialNumber(), pkPass.getPass().getAuthenticationToken(), token);
					if (result) {
						new CallbackAction().passes(activity, pkPass.getPass().getWebServiceURL(), pkPass.getPass().getPassTypeIdentifier(), pkPass.getPass().getSerialNumber(), pkPass.getPass().getAuthenticationToken(), null);
					} else {
						// A dialog can only be shown on the main thread: onPostExecute shows it.
						registrationFailed = true;
					}
				}
				// 取出一次 intent 後就要清除掉資料，避免重複取出
				SplashActivity.this.getIntent().setData(null);
			} catch (Exception e) {
				// Any exception returns false, but onPostExecute ignores this value and still
				// opens MainActivity unless registrationFailed was set.
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			Log.i("WalletApp", "SplashActivity - onPostExecute");
			progressBar.setVisibility(ProgressBar.GONE);
			// A failed registration stops here: the dialog's button finishes the activity, and
			// MainActivity is never started.
			if (registrationFailed) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
				alertDialogBuilder.setMessage("Registation Error");
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						finish();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				return;
			}
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and removes any
			// activities stacked above it.
			Intent intent = new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			// finish splash activity, so hitting the back button will NOT
			// return to this activity
			activity.finish();
			// Replaces the default transition with a fade between the splash screen and
			// MainActivity.
			SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	}

}
