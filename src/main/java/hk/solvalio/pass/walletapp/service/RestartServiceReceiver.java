/*
 * Starts WalletAppLocationService for any broadcast this receiver gets, without checking the
 * action.
 */
package hk.solvalio.pass.walletapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("WalletApp", "RestartServiceReceiver - onReceive begin");

        // The application context keeps the start independent of the receiver's short-lived
        // context.
        context.startService(new Intent(context.getApplicationContext(), WalletAppLocationService.class));

        Log.e("WalletApp", "RestartServiceReceiver - onReceive end");
    }

}
