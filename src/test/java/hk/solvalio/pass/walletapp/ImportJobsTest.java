package hk.solvalio.pass.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import hk.solvalio.pass.walletapp.activity.MainActivity;
import hk.solvalio.pass.walletapp.utils.MyDeviceID;

import java.io.File;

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
    public void tearDown() {
        server.stop();
    }

    private File stored() {
        return new File(Host.app().getFilesDir(), "pass/" + Host.TYPE + "/" + Host.SERIAL);
    }

    @Test
    public void openPassFileStoresRegistersFetchesAndShowsIt() throws Exception {
        Uri file = Uri.fromFile(Host.pkpassFile());
        Host.editServerPass("\"logoText\": \"Harbour Coffee\"", "\"logoText\": \"Harbour Coffee Bar\"");

        MainActivity main = Host.open(new Intent(Intent.ACTION_VIEW, file));

        assertTrue(new File(stored(), "pass.json").isFile());
        String token = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("user_token", null);
        assertEquals(token, server.pushToken(MyDeviceID.getDeviceId(), Host.TYPE, Host.SERIAL));
        assertTrue(Host.texts(Host.card(main, 0)).contains("Harbour Coffee Bar"));
    }
}
