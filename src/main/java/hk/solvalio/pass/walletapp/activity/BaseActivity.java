package hk.solvalio.pass.walletapp.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import hk.solvalio.pass.walletapp.R;

/**
 * Raises screen brightness to the maximum while an activity is resumed, and restores the saved
 * user brightness and brightness mode when it pauses.
 */
public class BaseActivity extends Activity {
	protected ContentResolver cResolver;
	protected Window window;
	protected boolean isGrant;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.i("WalletApp", "metrics.density=[" + metrics.density + "]; metrics.densityDpi=[" + metrics.densityDpi + "]; metrics.widthPixels=[" + metrics.widthPixels + "]");
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
    protected void onResume() {
    	super.onResume();
    	// Set to true only once tuneBrightness has run.
    	isGrant = false;

		cResolver = getContentResolver();
		window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 255 is the maximum system brightness.
            tuneBrightness4Version23(255);
        } else {
            tuneBrightness(255);
        }
    }

	@Override
    protected void onPause() {
    	super.onPause();


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to 127 when no user brightness has been saved.
        int brightness = preferences.getInt("user_brightness", 127);

        // Without write-settings permission nothing was changed on resume, so there is nothing
        // to give back, and the settings screen is not opened again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            tuneBrightness(brightness);
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean returnValue = true;
		    int id = item.getItemId();
		    if (id == R.id.action_aboutus) {
		        String message = getString(R.string.aboutus_title);

		    	try {
		    		// If the lookup fails, the toast shows the title alone.
		    		String deviceVersionName = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
			    	message = message + " " + deviceVersionName;
		    	} catch (Exception e){}
    		    
		    	Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		    	toast.show( );	    
		    }else {
		        returnValue = super.onOptionsItemSelected(item);
		    }
		    return returnValue;
	}
	
	
	public void ScannerOnClick (View view) {
		Log.i("WalletApp", "BaseActivity - ScannerOnClick");
	}

	/**
     * Sets the system and window brightness, saving the user's brightness first
     * when it is below the maximum.
     */
    protected void tuneBrightness(int brightnessLevel) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int mode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Without manual mode, automatic brightness would override the maximum set on resume.
            // Below the maximum, on pause, the user's saved mode is given back.
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    brightnessLevel < 255 ? preferences.getInt("user_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            int brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
            Log.i("WalletApp", "brightness = [" + brightness + "]");

            // The 255 set by this class is never saved as the user's value. For example, a user at
            // 80 gets 80 stored, 255 applied, and 80 restored on pause.
            if (brightness < 255) {
                preferences.edit().putInt("user_brightness", brightness).putInt("user_brightness_mode", mode).apply();
            }


			Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightnessLevel);
            WindowManager.LayoutParams layoutpars = window.getAttributes();
            // Window brightness is 0 to 1. For example, 255 gives 1.0 and 127 gives about 0.498.
            layoutpars.screenBrightness = brightnessLevel / (float) 255;

            window.setAttributes(layoutpars);
			
        } catch (Settings.SettingNotFoundException e) {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }
		// Reached even when the settings lookup failed.
		isGrant = true;
    }


    /**
     * Sets the brightness on API 23 and above, asking for the permission
     * to write system settings when it is not granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void tuneBrightness4Version23(int brightnessLevel) {
        // Without write-settings permission, brightness is left unchanged and the system screen
        // for granting it is opened instead.
        boolean settingsCanWrite = Settings.System.canWrite(this);
        if (settingsCanWrite) {
            tuneBrightness(brightnessLevel);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // NEW_TASK is needed to start that settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
