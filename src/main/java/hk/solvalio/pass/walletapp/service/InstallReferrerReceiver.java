/*
 * Receives the install-referrer broadcast, lets the analytics base class process it first, then
 * saves the referrer to private preferences and starts InstallReferrerService to download and
 * register the pass.
 */
package hk.solvalio.pass.walletapp.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReferrerReceiver extends CampaignTrackingReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("WalletApp", "InstallReferrerReceiver - onReceive begin");
        super.onReceive(context, intent);

        String referrer = intent.getStringExtra("referrer");

        SharedPreferences settings = context.getSharedPreferences(InstallReferrerReceiver.class.getName(),
                Context.MODE_PRIVATE);
        // apply() writes in the background, so the receiver returns without waiting on disk;
        // referrer is null when the extra is absent.
        settings.edit().putString("install_referrer", referrer).apply();
        context.startService(new Intent(context, InstallReferrerService.class).putExtra("referrer", referrer));

        Log.i("WalletApp", "InstallReferrerReceiver - install_referrer=[" + referrer + "]");

        Log.i("WalletApp", "InstallReferrerReceiver - onReceive end");
    }

}
