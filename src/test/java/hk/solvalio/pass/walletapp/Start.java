/*
 * Runs the app once as a user would start it, either from the launcher or by viewing a pass file
 * or link, and reports the first screen reached. A dialog on the splash screen ends the run with
 * its message. Otherwise the wallet is started from the splash screen's next intent and its card
 * count is printed, along with either the empty-state texts or the texts of the first card.
 */
package hk.solvalio.pass.walletapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import hk.solvalio.pass.walletapp.activity.MainActivity;
import hk.solvalio.pass.walletapp.activity.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, its host here, as a user opening it:
 * mvn -q test -Dtest=Start [-Dpass=FILE.pkpass|http://pass.wallet.example/SERIAL] [-Dport=8080]
 * with the stand-in server (stubs/server) listening on that port. Prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dport the port is 8080, which must be the port the server listens on.
        Host.proxyTo(Integer.parseInt(System.getProperty("port", "8080")));
        Host.grantAll();
        String pass = System.getProperty("pass");
        Intent intent = new Intent(pass == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (pass != null) {
            intent.setData(pass.startsWith("http") ? Uri.parse(pass) : Uri.fromFile(new File(pass).getAbsoluteFile()));
        }
        SplashActivity splash = Host.splash(intent);
        // A dialog raised during the splash stops the run here, and the wallet is never started.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Screen: SplashActivity, dialog: " + shadowOf(dialog).getMessage());
            return;
        }
        // The wallet is built from the intent the splash screen started, as the system would
        // launch it.
        MainActivity main = Host.main(shadowOf(splash).getNextStartedActivity());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // A pager without an adapter counts as zero cards, and then the no_card view's texts are
        // printed instead of a card.
        int cards = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        System.out.println("Screen: MainActivity, " + cards + " card(s)");
        System.out.println(cards == 0 ? Host.texts(main.findViewById(R.id.no_card)) : "First card: " + Host.texts(Host.card(main, 0)));
    }
}
