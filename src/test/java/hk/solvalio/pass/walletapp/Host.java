package hk.solvalio.pass.walletapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.solvalio.pass.walletapp.activity.MainActivity;
import hk.solvalio.pass.walletapp.activity.SplashActivity;
import hk.solvalio.pass.walletapp.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PassServer;

/**
 * Plays the host's part around the app under Robolectric: the user's grants, building the
 * services the app starts, letting its tasks run, and following the activities it starts.
 */
public class Host {
    public static final String TYPE = "pass.example.coffee";
    public static final String SERIAL = "C0FFEE01";
    public static File passes;

    /**
     * Starts the stand-in server on a copy of stubs/passes whose pass names this server as its
     * web service, and sends the app's fixed hosts to it.
     */
    public static PassServer startServer() throws Exception {
        // Each test is a new app process: forget the receivers of earlier tests' activities.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        passes = Files.createTempDirectory("passes").toFile();
        FileUtils.copyDirectory(new File("stubs/passes"), passes);
        PassServer server = new PassServer(passes);
        int port = server.start(0);
        long modified = serverPassJson().lastModified();
        rewriteServerPass("localhost:8080", "localhost:" + port);
        serverPassJson().setLastModified(modified);
        proxyTo(port);
        return server;
    }

    public static void proxyTo(int port) throws Exception {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(port));
        HttpsURLConnection.setDefaultSSLSocketFactory(PassServer.sslContext().getSocketFactory());
    }

    private static File serverPassJson() {
        return new File(passes, TYPE + "/" + SERIAL + "/pass.json");
    }

    private static void rewriteServerPass(String from, String to) throws IOException {
        File json = serverPassJson();
        FileUtils.writeStringToFile(json, FileUtils.readFileToString(json, StandardCharsets.UTF_8).replace(from, to), StandardCharsets.UTF_8);
    }

    /** Changes the server's copy of the sample pass, and dates it later than any stored copy. */
    public static void editServerPass(String from, String to) throws IOException {
        rewriteServerPass(from, to);
        serverPassJson().setLastModified(System.currentTimeMillis() + 5000);
    }

    /** The server's sample pass zipped into a .pkpass file. */
    public static File pkpassFile() throws IOException {
        File file = File.createTempFile("sample", ".pkpass");
        ZipUtils.zipFolder(new File(passes, TYPE + "/" + SERIAL).getPath(), file.getPath());
        return file;
    }

    /** Where the app keeps a stored pass of the sample type. */
    public static File stored(String serial) {
        return new File(app().getFilesDir(), "pass/" + TYPE + "/" + serial);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper and starts the services the app asked for, until done holds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens SplashActivity with the intent and waits until it starts another screen or shows a dialog. */
    public static SplashActivity splash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return splash;
    }

    /** Follows the app from SplashActivity to the wallet screen it opens, once that has loaded. */
    public static MainActivity open(Intent intent) {
        return main(shadowOf(splash(intent)).getNextStartedActivity());
    }

    public static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> main.findViewById(R.id.activity_main_progressbar).getVisibility() == View.GONE);
        return main;
    }

    /** The texts a person sees below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return result;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            result.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return result;
    }

    public static View card(Activity main, int position) {
        return ((ViewGroup) main.findViewById(R.id.pager)).getChildAt(position);
    }
}
