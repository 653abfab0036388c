/*
 * Drives the ways a pass reaches the app (a pass file, a content URI, a web link and an install
 * referrer), plus the update check, against the local PassServer, with both permissions granted
 * before each test. Each test opens SplashActivity through Host, which follows it to the wallet
 * screen or stops at a dialog. The test then checks the stored files under the app's pass folder,
 * the server's registrations and request log, or the dialog shown.
 */
package hk.solvalio.pass.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import hk.solvalio.pass.walletapp.activity.MainActivity;
import hk.solvalio.pass.walletapp.activity.SplashActivity;
import hk.solvalio.pass.walletapp.service.InstallReferrerReceiver;
import hk.solvalio.pass.walletapp.utils.MyDeviceID;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PassServer;

@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {
    private PassServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.grantAll();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void openPassFileStoresRegistersFetchesAndShowsIt() throws Exception {
        // The file is zipped before the server copy is edited, so the stored file carries the old
        // logo text and only a fetch from the server can show the new one.
        Uri file = Uri.fromFile(Host.pkpassFile());
        Host.editServerPass("\"logoText\": \"Harbour Coffee\"", "\"logoText\": \"Harbour Coffee Bar\"");

        MainActivity main = Host.open(new Intent(Intent.ACTION_VIEW, file));

        assertTrue(new File(Host.stored(Host.SERIAL), "pass.json").isFile());
        String token = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("user_token", null);
        // The push token saved by the registration service must be the token the server received
        // for this device, type and serial.
        assertEquals(token, server.pushToken(MyDeviceID.getDeviceId(), Host.TYPE, Host.SERIAL));
        // Card 0 showing the edited text proves that the app replaced the file's copy with the
        // server's newer one.
        assertTrue(Host.texts(Host.card(main, 0)).contains("Harbour Coffee Bar"));
    }

    @Test
    public void openPassContentStoresIt() throws Exception {
        Uri content = Uri.parse("content://downloads/sample.pkpass");
        // The shadow content resolver serves the zipped pass for this URI, the way a downloads
        // provider would.
        shadowOf(Host.app().getContentResolver()).registerInputStream(content, new FileInputStream(Host.pkpassFile()));

        Host.open(new Intent(Intent.ACTION_VIEW, content));

        assertTrue(new File(Host.stored(Host.SERIAL), "pass.json").isFile());
    }

    @Test
    public void openFileThatIsNoPassStoresNothing() throws Exception {
        File file = File.createTempFile("notes", ".pkpass");
        FileUtils.writeStringToFile(file, "not a pass", StandardCharsets.UTF_8);

        MainActivity main = Host.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));

        // A file that fails to unpack leaves no pass folder at all, and the wallet shows its empty
        // state.
        assertFalse(new File(Host.app().getFilesDir(), "pass").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_card).getVisibility());
    }

    @Test
    public void openPassLinkDownloadsAndStoresIt() {
        Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pass.wallet.example/" + Host.SERIAL)));

        assertTrue(new File(Host.stored(Host.SERIAL), "pass.json").isFile());
        assertTrue(server.isRegistered(MyDeviceID.getDeviceId(), Host.TYPE, Host.SERIAL));
        // The app requests the link as an HTTPS .pkpass URL, which the proxy settings send to the
        // local server.
        assertTrue(server.requests().contains("GET https://pass.wallet.example/" + Host.SERIAL + ".pkpass"));
    }

    @Test
    public void registrationRefusedShowsErrorInsteadOfTheWallet() throws Exception {
        Uri file = Uri.fromFile(Host.pkpassFile());
        // The file was zipped before this edit, so the token it carries no longer matches the
        // server's copy, and registration is refused.
        Host.editServerPass("\"authenticationToken\": \"", "\"authenticationToken\": \"renewed");

        SplashActivity splash = Host.splash(new Intent(Intent.ACTION_VIEW, file));

        assertNull(shadowOf(splash).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Registation Error", shadowOf(dialog).getMessage().toString());
        // The positive button finishes the splash screen instead of going on to the wallet.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(splash::isFinishing);
    }

    @Test
    public void installReferrerIsDownloadedByServiceAndByNextStartThenCleared() throws Exception {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", Host.SERIAL);
        new InstallReferrerReceiver().onReceive(Host.app(), referrer);

        // The receiver starts InstallReferrerService, which stores and registers the pass.
        Host.await(() -> server.isRegistered(MyDeviceID.getDeviceId(), Host.TYPE, Host.SERIAL));
        assertTrue(new File(Host.stored(Host.SERIAL), "pass.json").isFile());
        // The referrer's pass comes from a different host than the one in the pass link test.
        assertTrue(server.requests().contains("GET https://files.example/" + Host.SERIAL + ".pkpass"));

        // Deleting the stored copy shows whether a plain start downloads the pass again from the
        // saved referrer.
        FileUtils.deleteDirectory(Host.stored(Host.SERIAL));
        Host.open(new Intent(Intent.ACTION_MAIN));
        assertTrue(new File(Host.stored(Host.SERIAL), "pass.json").isFile());
        // After that start the saved referrer is removed, so it is used only once.
        assertNull(Host.app().getSharedPreferences(InstallReferrerReceiver.class.getName(), Context.MODE_PRIVATE)
                .getString("install_referrer", null));
    }

    /**
     * Writes the server's version.json with version code 4 and the given forceUpdate flag; the
     * later assertions check its messages and download link.
     */
    private void newVersion(int forceUpdate) throws Exception {
        FileUtils.writeStringToFile(new File(Host.passes, "version.json"), "{\"versionCode\": 4, \"forceUpdate\": " + forceUpdate
                + ", \"messageEn\": \"Version 4 is out\", \"messageZh\": \"\u65b0\u7248\u672c\", \"downloadUrl\": \"http://wallet.example/get?app=1\"}", StandardCharsets.UTF_8);
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseCancelGoesOn() throws Exception {
        newVersion(0);
        SplashActivity splash = Host.splash(new Intent(Intent.ACTION_MAIN));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 4 is out", shadowOf(dialog).getMessage().toString());
        // Cancel on an update that is not forced goes on to MainActivity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateInChineseHasNoCancelAndUpgradeOpensLinkWithLang() throws Exception {
        Locale locale = Locale.getDefault();
        // Traditional Chinese selects messageZh and appends lang=zh_TW to the download link, as
        // the asserted URL shows.
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        try {
            newVersion(1);
            SplashActivity splash = Host.splash(new Intent(Intent.ACTION_MAIN));

            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("\u65b0\u7248\u672c", shadowOf(dialog).getMessage().toString());
            // A forced update hides the cancel button.
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.await(() -> true);
            assertEquals("http://wallet.example/get?app=1&lang=zh_TW", shadowOf(splash).getNextStartedActivity().getDataString());
        } finally {
            // Restores the default locale so later tests run in their usual language.
            Locale.setDefault(locale);
        }
    }
}
