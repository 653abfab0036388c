/*
 * Runs on the IntentService worker thread: takes the referrer passed by InstallReferrerReceiver,
 * downloads the pass file named after it, stores it through PassAction, then registers this device
 * with the pass's web service through CallbackAction using the saved user token. Any failure is
 * logged and the intent is dropped.
 */
package hk.solvalio.pass.walletapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import hk.solvalio.pass.walletapp.action.CallbackAction;
import hk.solvalio.pass.walletapp.action.PassAction;
import hk.solvalio.pass.walletapp.model.PKPass;
import hk.solvalio.pass.walletapp.utils.MyDeviceID;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public class InstallReferrerService extends IntentService {

    public InstallReferrerService() {
        super(InstallReferrerService.class.getName());
        Log.i("WalletApp", "InstallReferrerService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.i("WalletApp", "InstallReferrerService - onHandleIntent begin");

        String referrer = workIntent.getStringExtra("referrer");

        Log.i("WalletApp", "InstallReferrerService - referrer=[" + referrer + "]");

        // Null, empty or whitespace-only referrers do nothing beyond the two log lines.
        if (StringUtils.isNotBlank(referrer)) {
            HttpURLConnection urlConnection = null;
            try {
                String POCS_REFERRER_PKPASS_URL = "https://files.example/";

                // The referrer becomes the file name: a referrer of abc gives the base URL
                // followed by abc.pkpass, appended as is without URL encoding.
                String fileUrl = POCS_REFERRER_PKPASS_URL + referrer + ".pkpass";

                URL url = new URL(fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                Log.i("WalletApp", "urlConnection.getResponseCode()=[" + urlConnection.getResponseCode() + "]");
                // Any status other than 200 skips saving and registration, leaving only the logged
                // code.
                if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                    PassAction action = new PassAction();
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    PKPass pkPass = action.savePKPassFile(this, inputStream);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // Null when the user_token preference was never stored; it is passed on as is.
                    String token = prefs.getString("user_token", null);

                    CallbackAction callbackAction = new CallbackAction();
                    callbackAction.devices(pkPass.getPass().getWebServiceURL(), MyDeviceID.getDeviceId(),
                            pkPass.getPass().getPassTypeIdentifier(), pkPass.getPass().getSerialNumber(),
                            pkPass.getPass().getAuthenticationToken(), token);
                }
            } catch (Exception e) {
                // Network, parse and registration errors all end here; nothing is retried.
                Log.e("WalletApp", "error", e);

            } finally {
                // Runs on both success and failure paths once a connection object exists.
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
        }

        Log.i("WalletApp", "InstallReferrerService - onHandleIntent end");
    }

}
