/*
 * Stand-in for Google Analytics' CampaignTrackingReceiver (part of Play services): a plain
 * receiver for the install referrer broadcast that records nothing itself.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
