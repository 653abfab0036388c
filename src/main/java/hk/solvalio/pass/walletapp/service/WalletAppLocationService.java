/*
 * Watches the device location and shows a notification when it matches a location saved for a
 * pass. onCreate and every onStartCommand call startLocation, which registers one listener with
 * the network and/or GPS provider and checks the last known fix at once; later fixes reach the
 * same handleLocationPush through MyLocationListener. handleLocationPush reads the user_location
 * preference as JSON and compares rounded coordinates. onDestroy removes the listener, which with
 * the LocationManager field is the only state kept between calls.
 */
package hk.solvalio.pass.walletapp.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.solvalio.pass.walletapp.R;
import hk.solvalio.pass.walletapp.activity.MainActivity;
import hk.solvalio.pass.walletapp.utils.BigDecimalUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class WalletAppLocationService extends IntentService {
    //The minimum distance to change Updates in meters
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1000;//m 1km

    // The minimum time between updates in milliseconds
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000 * 60 * 5;//millisecond 5 minutes

    /**
     * Assigned in startLocation; null until then, which is why onDestroy checks it before removing
     * updates.
     */
    protected LocationManager locationManager;

    // One listener for every start: registering it again replaces its request instead of adding one.
    private final LocationListener locationListener = new MyLocationListener();

    public WalletAppLocationService() {
        super(WalletAppLocationService.class.getName());
        Log.i("WalletApp", "WalletAppLocationService");
        super.setIntentRedelivery(true);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("WalletApp", "GPS Service created ...");

        // The first start also runs onStartCommand, so startLocation runs twice then; the second
        // registration of the same listener replaces the first.
        startLocation();
    }

    /**
     * Does not call super.onStartCommand, so IntentService never queues the intent and
     * onHandleIntent is never reached; START_STICKY asks the system to recreate the service after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("WalletApp", "onStartCommand called ...");
        startLocation();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Unregisters the listener from every provider, so no callback reaches
            // handleLocationPush after the service is gone.
            locationManager.removeUpdates(locationListener);
        }
        Log.i("WalletApp", "GPS Service destroyed ...");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("WalletApp", "onTaskRemoved ...");
        super.onTaskRemoved(rootIntent);
    }

    public void startLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = getLocation();
        // Null (no provider enabled, no cached fix, or an exception) only skips the immediate
        // check; registered updates can still arrive later.
        if (location != null) {
            String message = String.format("Current Location \n Longitude: %1$s \n Latitude: %2$s", location.getLongitude(), location.getLatitude());
            Log.i("WalletApp", message);

            handleLocationPush(this, location.getLatitude(), location.getLongitude());
        }
    }

    public Location getLocation() {
        Location location = null;
        try {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Network is tried first; GPS is registered only when network is disabled or had no
            // cached fix, so with a network fix present the listener gets no GPS updates.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                // First get location from Network Provider
                if (isNetworkEnabled) {

                    // Registered from onCreate or onStartCommand, so callbacks run on the main
                    // thread's looper.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);

                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        // Returns a cached fix without waiting, and may return null.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled && location == null) {

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);

                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing location permission, is printed and whatever location
            // was found before it is returned, usually null.
            e.printStackTrace();
        }
        return location;
    }

    private void handleLocationPush(WalletAppLocationService service, double currentLatitude, double currentLongitude) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        String locationStr = prefs.getString("user_location", null);
        Log.i("WalletApp", "locationStr=" + locationStr);
        // A missing or blank user_location preference means nothing is compared.
        if (StringUtils.isNotBlank(locationStr)) {
            // Expects a JSON object whose keys map to arrays of Location; the TypeToken keeps the
            // generic types for Gson.
            Map<String, List<hk.solvalio.pass.walletapp.model.Location>> savedLocations = new Gson().fromJson(locationStr, new TypeToken<Map<String, List<hk.solvalio.pass.walletapp.model.Location>>>(){}.getType());
            if (savedLocations != null && savedLocations.size() > 0) {//Location found
                // Both coordinates go through BigDecimalUtils.round with 2 as the scale argument,
                // and a match needs exact equality of the rounded values, so two nearby points on
                // opposite sides of a rounding boundary never match.
                double currentLatitudeRoundUp = BigDecimalUtils.round(currentLatitude, 2);
                double currentLongitudeRoundUp = BigDecimalUtils.round(currentLongitude, 2);
                for (String passTypeIdentifierAndSerialNumber : savedLocations.keySet()) {
                    for (hk.solvalio.pass.walletapp.model.Location location : savedLocations.get(passTypeIdentifierAndSerialNumber)) {
                        double passLatitudeRoundUp = BigDecimalUtils.round(location.getLatitude(), 2);
                        double passLongitudeRoundUp = BigDecimalUtils.round(location.getLongitude(), 2);
                        Log.i("WalletApp", "currentLatitudeRoundUp=[" + currentLatitudeRoundUp + "];passLatitudeRoundUp=[" + passLatitudeRoundUp + "];currentLongitudeRoundUp=[" + currentLongitudeRoundUp + "];passLongitudeRoundUp=[" + passLongitudeRoundUp + "]");
                        if (currentLatitudeRoundUp == passLatitudeRoundUp && currentLongitudeRoundUp == passLongitudeRoundUp) {

                            // Each matching location notifies separately; locations sharing a
                            // relevantText share a notification id, so only one stays visible.
                            sendNotification(location.getRelevantText());
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the push notifications in MyGcmListenerService, this one has no vibration and is
     * dismissed when tapped.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(message) /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(Objects.hashCode(message) /* ID of notification, one per message */, notificationBuilder.build());
    }

    /**
     * Only onLocationChanged acts; a provider enabled later is not registered for until the next
     * start, since getLocation checks providers only when called.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            String message = String.format("New Location \n Longitude: %1$s \n Latitude: %2$s", location.getLongitude(), location.getLatitude());
            Log.i("WalletApp", message);

            handleLocationPush(WalletAppLocationService.this, location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
