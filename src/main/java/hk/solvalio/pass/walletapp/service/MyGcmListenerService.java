/*
 * Handles each downstream GCM message: the text goes to PassAction.gcmPushNotificationHandle,
 * every returned title/message pair becomes a system notification, and two local broadcasts then
 * tell listening screens to refresh. Notifications open MainActivity and are keyed by the hash of
 * their text, so a repeated text replaces its earlier notification instead of stacking.
 */
package hk.solvalio.pass.walletapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import hk.solvalio.pass.walletapp.R;
import hk.solvalio.pass.walletapp.action.PassAction;
import hk.solvalio.pass.walletapp.activity.MainActivity;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The message extra may be absent, in which case null is logged and passed on to
        // PassAction.
        String message = data.getString("message");
        Log.d("WalletApp", "From: " + from);
        Log.d("WalletApp", "message: " + message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        PassAction passAction = new PassAction();
        List<Map<String, String>> returnMessages = passAction.gcmPushNotificationHandle(this, message);
        // A null or empty result shows nothing but still falls through to the broadcasts below.
        if (returnMessages != null && returnMessages.size() > 0) {
            for (Map<String, String> returnMessage : returnMessages) {
                // A returned title of Updated shows as the app name, a space, then Updated.
                String title = getString(R.string.app_name) + " " + returnMessage.get("title");
                String changeMessage = returnMessage.get("message");

                sendNotification(title, changeMessage);
            }
        }

        // Both broadcasts go out for every message, whether or not a notification was shown; only
        // receivers registered with LocalBroadcastManager in this process see them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationMainComplete"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationBackComplete"));
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    protected void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the text's hash (0 for null), and FLAG_ONE_SHOT lets the
        // PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(message) /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The pattern waits 0 ms then vibrates 1000 ms; setAutoCancel(false) keeps the
        // notification after it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setVibrate(new long[] { 0, 1000 })
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(Objects.hashCode(message) /* ID of notification, one per message */, notificationBuilder.build());
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(message) /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setVibrate(new long[] { 0, 1000 })
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Two different texts with equal hash codes share an id, so the later replaces the
        // earlier.
        notificationManager.notify(Objects.hashCode(message) /* ID of notification, one per message */, notificationBuilder.build());
    }

}
