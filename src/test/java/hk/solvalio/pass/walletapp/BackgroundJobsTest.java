/*
 * Exercises the app's background paths under Robolectric against the local PassServer, which Host
 * starts before each test and stops after it. The paths covered are push-triggered pass updates
 * with change notifications, location matches after boot, screen brightness handling, the About
 * menu, and permission answers in SplashActivity. Host.await runs the main looper and starts the
 * services the app requested until a condition holds, so each step waits for the app's
 * asynchronous work instead of sleeping for a fixed time. Notifications are read back as "title:
 * text" strings for comparison.
 */
package hk.solvalio.pass.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import hk.solvalio.pass.walletapp.activity.BackActivity;
import hk.solvalio.pass.walletapp.activity.MainActivity;
import hk.solvalio.pass.walletapp.activity.SplashActivity;
import hk.solvalio.pass.walletapp.service.MyGcmListenerService;
import hk.solvalio.pass.walletapp.service.RestartServiceReceiver;
import hk.solvalio.pass.walletapp.service.WalletAppLocationService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.PassServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private PassServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server on a copied passes folder, with HTTP proxied to it, so one
        // test's edits to the server's pass never reach the next test.
        server = Host.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> notified() {
        List<String> result = new ArrayList<>();
        // Joins each posted notification's title and text with ": ", the form the assertions
        // compare against; a missing extra appears as the text null.
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            result.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return result;
    }

    /** Delivers a push for the sample pass type, as GCM would, and waits for the app's reload broadcasts. */
    private static List<String> push() {
        final List<String> reloads = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent.getAction());
            }
        };
        // These are the reload broadcasts for the main and back screens; push returns only after
        // two of them arrive.
        IntentFilter filter = new IntentFilter("registrationMainComplete");
        filter.addAction("registrationBackComplete");
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
        // The message extra carries the pass type identifier, which tells the app which
        // registrations to refresh.
        Intent message = new Intent().putExtra("from", "1234567890").putExtra("message", Host.TYPE);
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        // The reloads list belongs to this call's receiver, so a later push counts only the
        // broadcasts it caused.
        Host.await(() -> reloads.size() == 2);
        return reloads;
    }

    @Test
    public void pushDownloadsChangedPassAndNotifiesEachChangeMessage() throws Exception {
        Host.grantAll();
        // Stored but not registered: the service answers 204, no pass of this device changed.
        FileUtils.copyDirectory(new File(Host.passes, Host.TYPE + "/" + Host.SERIAL), Host.stored(Host.SERIAL));
        push();
        assertEquals(0, notified().size());

        // Opening the pass file registers this device for the serial, so later pushes ask the
        // server about it.
        Host.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.pkpassFile())));
        // Raises the server's points from 120 to 150 and dates the file later, so the next update
        // request reports this serial as changed.
        Host.editServerPass("\"value\": 120", "\"value\": 150");

        // The back-screen reload shows that the pass was fetched again, and the single
        // notification carries the new value, 150.
        assertTrue(push().contains("registrationBackComplete"));

        assertEquals(1, notified().size());
        assertEquals("WalletApp Harbour Coffee: You now have 150 points", notified().get(0));
        // The saved lastUpdated value is keyed by pass type; the next push asks only for changes
        // after it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).contains(Host.TYPE + ".lastUpdated"));

        // Clearing first proves that the third push posts nothing: lastUpdated is saved and the
        // server copy has not changed again.
        notifications().cancelAll();
        push();
        assertEquals(0, notified().size());
    }

    /**
     * Fakes a network fix at the given point, then sends the boot broadcast to
     * RestartServiceReceiver. The single await pass idles the looper and starts whatever services
     * that broadcast asked for.
     */
    private static void bootAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        new RestartServiceReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.await(() -> true);
    }

    @Test
    public void locationMatchingASavedPassLocationAtTwoDecimalsNotifies() throws Exception {
        Host.grantAll();
        Host.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.pkpassFile())));

        // At two decimals this point is 22.28, 114.16 and the next one is 22.29, 114.16. Only the
        // second matches the saved pass location at that precision, so only it notifies.
        bootAt(22.2849, 114.1577);
        assertEquals(0, notified().size());

        bootAt(22.2912, 114.1551);
        assertEquals("WalletApp: Harbour Coffee is around the corner", notified().get(0));

        LocationManager locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        ServiceController<WalletAppLocationService> service = Robolectric.buildService(WalletAppLocationService.class);
        // Counting listeners around start and destroy checks that the service registers exactly
        // one location listener and removes it on destroy.
        int before = shadowOf(locationManager).getLocationUpdateListeners().size();
        // Two start commands on the same instance must still add a single listener, not two.
        service.create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(before + 1, shadowOf(locationManager).getLocationUpdateListeners().size());
        service.destroy();
        assertEquals(before, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    private static int brightness() throws Exception {
        return Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    private static int brightnessMode() throws Exception {
        return Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
    }

    @Test
    public void screensShowAtFullBrightnessAndGiveTheUserLevelBack() throws Exception {
        // Starts from user level 80 in automatic mode, so the test can tell whether pause restores
        // both the level and the mode.
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // While MainActivity shows, the system setting is forced to 255 in manual mode and the
        // window to full brightness, 1.0.
        assertEquals(255, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode());
        assertEquals(1f, main.get().getWindow().getAttributes().screenBrightness, 0f);

        // Pause restores level 80 and automatic mode, and sets the window to the matching
        // fraction, 80/255, about 0.314.
        main.pause();
        assertEquals(80, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightnessMode());
        assertEquals(80 / 255f, main.get().getWindow().getAttributes().screenBrightness, 0f);

        // With preferences cleared and the system level already at 255, pause writes 127 instead
        // of restoring 255.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().clear().commit();
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        main.resume().pause();
        assertEquals(127, brightness());

        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // Denying WRITE_SETTINGS makes resume open the system screen for granting it and leaves
        // the brightness at 127.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        main.resume();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
        assertEquals(127, brightness());
        main.pause();
        // A pause without the permission starts nothing further.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aboutUsShowsTheVersionOnMainAndBackButSplashHasNoMenu() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both screens that have the menu show the same version toast.
        shadowOf(main).clickMenuItem(R.id.action_aboutus);
        assertEquals("WalletApp version 1.2", ShadowToast.getTextOfLatestToast());

        // Reset so that each check sees only the toast from its own click.
        ShadowToast.reset();
        Activity back = Robolectric.buildActivity(BackActivity.class).setup().get();
        shadowOf(back).clickMenuItem(R.id.action_aboutus);
        assertEquals("WalletApp version 1.2", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // onCreateOptionsMenu returns false, so Splash has no menu and the click produces no
        // toast.
        assertFalse(splash.onCreateOptionsMenu(null));
        shadowOf(splash).clickMenuItem(R.id.action_aboutus);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Waits for SplashActivity to ask for a permission, and gives the user's answer. */
    private static void answer(SplashActivity splash, int requestCode, String permission, boolean grant) {
        // The request code tells which permission step SplashActivity is on; waiting for it keeps
        // an answer from reaching an earlier request.
        Host.await(() -> shadowOf(splash).getLastRequestedPermission() != null
                && shadowOf(splash).getLastRequestedPermission().requestCode == requestCode);
        if (grant) {
            // The shadow permission is granted too, so any later permission check agrees with the
            // answer passed in.
            shadowOf(Host.app()).grantPermissions(permission);
        }
        splash.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void permissionAnswersGoOnWhenGrantedAndExplainWhenRefused() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Request 10 is storage and request 11 is location. Refusing storage shows the storage
        // explanation toast.
        answer(splash, 10, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertEquals(splash.getString(R.string.need_grant_rw_title), ShadowToast.getTextOfLatestToast());

        // Granting storage lets the flow go on to the location request, code 11.
        answer(splash, 10, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(splash, 11, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(splash.getString(R.string.need_grant_location_title), ShadowToast.getTextOfLatestToast());

        // Empty arrays, which Android delivers when a request is interrupted, must be ignored
        // without a crash; the following location answer still gets through.
        splash.onRequestPermissionsResult(11, new String[0], new int[0]);
        answer(splash, 11, Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The permission screens were started too; wait for the wallet screen among them.
        Host.await(() -> {
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Intents that open permission screens may have no component, so the component is
            // checked before its class name is compared.
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }
}
