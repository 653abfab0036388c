/*
 * Runs on the worker thread that IntentService provides. It asks InstanceID for a GCM token scoped
 * to this app's package, saves it, and then broadcasts completion whether or not that succeeded.
 */
package hk.solvalio.pass.walletapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * Gets this device's push token, keeps it as "user_token" and tells SplashActivity through the
 * local "registrationComplete" broadcast; "sentTokenToServer" says whether that worked.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken blocks on the network, which is why this call runs in an IntentService and
            // not on the main thread.
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            Log.i("WalletApp", "RegistrationIntentService - token received");
            // The token and the success flag go in one edit, so a reader never sees the flag set
            // to true without the token.
            sharedPreferences.edit().putString("user_token", token).putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.e("WalletApp", "error", e);
            // Any failure only clears the flag; a user_token saved by an earlier run stays in
            // place.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Sent after both the success and the failure branch, so the listener has to read
        // sentTokenToServer to tell the two cases apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }

}
