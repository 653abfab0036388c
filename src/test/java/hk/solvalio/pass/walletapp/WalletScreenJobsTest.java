/*
 * Drives the wallet and pass back screens under Robolectric against a PassServer that is started
 * before each test and stopped after it. Each test first writes pass folders into app storage with
 * store(), which copies the server's sample pass under a chosen serial and edits its pass.json.
 * The test then opens MainActivity or BackActivity and checks what the cards or the back-field
 * list show. The tests cover card order and colours, barcode sizes, saved locations, sharing,
 * restoring after process death, back-field links, reloads against a changed server pass, and
 * deletion with unregistration.
 */
package hk.solvalio.pass.walletapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import hk.solvalio.pass.walletapp.activity.BackActivity;
import hk.solvalio.pass.walletapp.activity.MainActivity;
import hk.solvalio.pass.walletapp.utils.MyDeviceID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PassServer;

@RunWith(RobolectricTestRunner.class)
public class WalletScreenJobsTest {
    /**
     * A new server per test, so registrations one test makes never reach the next.
     */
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

    /** Stores the server's sample pass under serial, with each {from, to} pair replaced in its pass.json. */
    private File store(String serial, long modified, String... edits) throws Exception {
        // The copy comes from the folder the server serves, so the stored pass and the server's
        // copy start identical apart from the serial.
        File pass = Host.stored(serial);
        FileUtils.copyDirectory(new File(Host.passes, Host.TYPE + "/" + Host.SERIAL), pass);
        File json = new File(pass, "pass.json");
        String text = FileUtils.readFileToString(json, StandardCharsets.UTF_8).replace(Host.SERIAL, serial);
        // Edits run after the serial rename, in order, each replacing every occurrence. They must
        // come in pairs, because an odd count throws ArrayIndexOutOfBoundsException at the last
        // one.
        for (int i = 0; i < edits.length; i += 2) {
            text = text.replace(edits[i], edits[i + 1]);
        }
        FileUtils.writeStringToFile(json, text, StandardCharsets.UTF_8);
        // Set after the write, since writing pass.json would otherwise leave the folder's time at
        // now. The times callers pass, e.g. 1100000000000 for NEW against 1000000000000 for OLD,
        // decide which card the tests expect first.
        pass.setLastModified(modified);
        return pass;
    }

    /**
     * Reads the fill colour of the card_background_color layer. This throws ClassCastException
     * unless the background is a LayerDrawable holding a GradientDrawable there.
     */
    private static int cardColour(View card) {
        LayerDrawable background = (LayerDrawable) card.getBackground();
        return ((GradientDrawable) background.findDrawableByLayerId(R.id.card_background_color)).getColor().getDefaultColor();
    }

    /**
     * Throws unless the ImageView holds a BitmapDrawable, so assertNotNull on the result also
     * proves an image was set.
     */
    private static Bitmap image(View card, int id) {
        return ((BitmapDrawable) ((ImageView) card.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void walletShowsEachStoredPassNewestFirstInItsColours() throws Exception {
        store("OLD", 1000000000000L);
        // NEW becomes a generic pass in rgb(0, 90, 160) with logo text Harbour Tickets and a Code
        // 128 barcode, and its NEW-4411 text becomes 12345678. OLD keeps the sample store card in
        // rgb(96, 57, 19).
        store("NEW", 1100000000000L, "\"storeCard\"", "\"generic\"", "rgb(96, 57, 19)", "rgb(0, 90, 160)",
                "\"logoText\": \"Harbour Coffee\"", "\"logoText\": \"Harbour Tickets\"",
                "PKBarcodeFormatQR", "PKBarcodeFormatCode128", "NEW-4411", "12345678");

        MainActivity main = Host.main(new Intent());

        View newest = Host.card(main, 0), oldest = Host.card(main, 1);
        assertEquals(Arrays.asList("Harbour Tickets", "NEW"), Host.texts(newest));
        assertEquals(Color.rgb(0, 90, 160), cardColour(newest));
        assertEquals(Color.rgb(96, 57, 19), cardColour(oldest));
        assertNotNull(oldest.findViewById(R.id.info_layout));
        int width = main.getResources().getDisplayMetrics().widthPixels;
        Bitmap code128 = image(newest, R.id.barcode_imageview);
        // A Code 128 image is 0.6 of the screen width wide and a quarter of that truncated width
        // high, e.g. on a 480-pixel screen 288 by 72.
        assertEquals((int) (width * 0.6), code128.getWidth());
        assertEquals((int) ((int) (width * 0.6) * 0.25), code128.getHeight());
        String locations = PreferenceManager.getDefaultSharedPreferences(main).getString("user_location", null);
        // Both passes must be named as type.serial in the saved text, so the locations of every
        // stored pass are kept, not only those of the last one loaded.
        assertTrue(locations.contains(Host.TYPE + ".OLD") && locations.contains(Host.TYPE + ".NEW"));
    }

    @Test
    public void storeCardShowsHeaderStripPrimaryInfoLogoAndQrBarcode() throws Exception {
        // Blanking the POINTS label to one space must hide the first header label entirely (GONE)
        // while its value 120 still shows.
        store(Host.SERIAL, System.currentTimeMillis(), "\"label\": \"POINTS\"", "\"label\": \" \"");

        MainActivity main = Host.main(new Intent());

        View card = Host.card(main, 0);
        // POINTS is missing from the texts because its label was blanked.
        assertEquals(Arrays.asList("Harbour Coffee", "120", "HK$ 85.00", "BALANCE", "MEMBER", "LEVEL", "Chan Tai Man", "Gold", Host.SERIAL),
                Host.texts(card));
        assertEquals(View.GONE, card.findViewById(R.id.header1_label_textview).getVisibility());
        TableRow labels = (TableRow) ((TableLayout) card.findViewById(R.id.info_layout)).getChildAt(0);
        // The info table's first row holds exactly two cells, and the first cell's text has the
        // colour rgb(255, 214, 153).
        assertEquals(2, labels.getChildCount());
        assertEquals(Color.rgb(255, 214, 153), ((TextView) labels.getChildAt(0)).getCurrentTextColor());
        assertNotNull(image(card, R.id.strip_imageview));
        assertNotNull(image(card, R.id.logo_imageview));
        // A QR code is square, with each side 0.325 of the screen width truncated, e.g. 156 pixels
        // on a 480-pixel screen.
        int side = (int) (main.getResources().getDisplayMetrics().widthPixels * 0.325);
        assertEquals(side, image(card, R.id.barcode_imageview).getWidth());
        assertEquals(side, image(card, R.id.barcode_imageview).getHeight());
    }

    @Test
    public void passesWithoutLocationsClearSavedOnesAndBroadcastReloads() throws Exception {
        // Renaming locations to places leaves pass A without locations, so opening the wallet must
        // clear the user_location value seeded as {} just below.
        store("A", 1000000000000L, "\"locations\"", "\"places\"");
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("user_location", "{}").commit();
        MainActivity main = Host.main(new Intent());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("user_location", null));

        // B keeps the sample's locations. It is stored only now, and the broadcast makes the open
        // wallet load again, after which the newer B is card 0 and user_location is saved once
        // more.
        store("B", 1100000000000L);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("registrationMainComplete"));
        // Waits for both cards and for the progress bar to go, so the checks see the finished
        // reload and not the old list.
        Host.await(() -> Host.card(main, 1) != null && main.findViewById(R.id.activity_main_progressbar).getVisibility() == View.GONE);
        assertTrue(Host.texts(Host.card(main, 0)).contains("B"));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString("user_location", null));
    }

    @Test
    public void shareZipsThePassIntoAFileThatOpensAgain() throws Exception {
        File stored = store(Host.SERIAL, System.currentTimeMillis());
        MainActivity main = Host.main(new Intent());

        Host.card(main, 0).findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing writes walletapp/<serial>.pkpass on external storage and offers that file
        // through a chooser.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "walletapp/" + Host.SERIAL + ".pkpass").getPath(), shared.getPath());
        // The stored folder is deleted before the shared file is opened, so pass.json coming back
        // proves the file alone carries the whole pass.
        FileUtils.deleteDirectory(stored);
        Host.open(new Intent(Intent.ACTION_VIEW, shared));
        assertTrue(new File(stored, "pass.json").isFile());
    }

    @Test
    public void walletRestoredInANewProcessBuildsItsCardsAfresh() throws Exception {
        store(Host.SERIAL, System.currentTimeMillis());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> Host.card(first.get(), 0) != null);
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Clearing the static list mimics a new process, where statics start empty while saved
        // state survives. The restored activity must then load its passes again instead of relying
        // on that list.
        MainActivity.pkPasses = null;

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();

        Host.await(() -> restored.findViewById(R.id.activity_main_progressbar).getVisibility() == View.GONE);
        assertTrue(Host.texts(Host.card(restored, 0)).contains(Host.SERIAL));
    }

    /**
     * Opens the back of card 0 through its detail button, and builds BackActivity from the intent
     * that click started.
     */
    private BackActivity back(MainActivity main) {
        Host.card(main, 0).findViewById(R.id.detail_button).performClick();
        return Robolectric.buildActivity(BackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Renders each row without a recycled view and turns its texts into a string such as [PHONE,
     * +852 2000 0000], so rows compare as plain strings.
     */
    private static List<String> backFields(BackActivity back) {
        ListView list = (ListView) back.findViewById(R.id.card_back_listview);
        ListAdapter adapter = list.getAdapter();
        String[] texts = new String[adapter.getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = Host.texts(adapter.getView(i, null, list)).toString();
        }
        return Arrays.asList(texts);
    }

    @Test
    public void detailOpensBackFieldsWithClickableLinks() throws Exception {
        store(Host.SERIAL, System.currentTimeMillis());
        BackActivity back = back(Host.main(new Intent()));

        // The TERMS value spans two lines, and its "See our terms." text must become a link to the
        // terms URL checked below.
        assertEquals(Arrays.asList("[TERMS, Points expire after 12 months.\nSee our terms.]", "[PHONE, +852 2000 0000]"), backFields(back));
        ListView list = (ListView) back.findViewById(R.id.card_back_listview);
        TextView value = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.card_back_value_textview);
        URLSpan[] links = ((Spanned) value.getText()).getSpans(0, value.length(), URLSpan.class);
        assertEquals("http://www.example.com/terms", links[0].getURL());
        // Without LinkMovementMethod the URLSpan would show but not respond to taps.
        assertTrue(value.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void backWithoutValidExtras() throws Exception {
        // With no extras, the error dialog's message must be the error_title string, and its
        // positive button must close the screen.
        BackActivity back = Robolectric.buildActivity(BackActivity.class, new Intent()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(back.getString(R.string.error_title), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(back::isFinishing);

        // A real folder named elsewhere is made in the files folder, and the extras reach for it
        // through a type of "..". The screen must still set no adapter at all, so such identifiers
        // are refused even when their target exists.
        new File(Host.app().getFilesDir(), "elsewhere").mkdirs();
        Intent outside = new Intent().putExtra("Pass_Type_Identifier", "..").putExtra("Serial_Number", "elsewhere");
        BackActivity outsideBack = Robolectric.buildActivity(BackActivity.class, outside).setup().get();
        assertNull(((ListView) outsideBack.findViewById(R.id.card_back_listview)).getAdapter());
    }

    /**
     * The back screen's progress bar going away marks the end of a reload, and the wait is skipped
     * if the bar is already gone.
     */
    private static void reload(BackActivity back, Runnable how) {
        how.run();
        Host.await(() -> back.findViewById(R.id.card_back_progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void reloadKeepsAnUnchangedPassAndRefreshesAChangedOne() throws Exception {
        File stored = store(Host.SERIAL, System.currentTimeMillis());
        // The folder's time tells whether the reload downloaded the pass again.
        long modified = stored.lastModified();
        BackActivity back = back(Host.main(new Intent()));
        List<String> before = backFields(back);

        TimeZone zone = TimeZone.getDefault();
        // The reload runs with Hong Kong as the default zone, and finally restores the old zone so
        // a failing click cannot leak the change into later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            reload(back, () -> back.findViewById(R.id.card_back_reload_button).performClick());
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(before, backFields(back));
        assertEquals("not downloaded again", modified, stored.lastModified());

        // The server's phone value changes and a WEB field is appended after it, so a refresh must
        // show both.
        Host.editServerPass("\"+852 2000 0000\" }", "\"+852 2999 9999\" }, { \"key\": \"web\", \"label\": \"WEB\", \"value\": \"example.com\" }");
        // The broadcast is handled synchronously. The loop then waits until AsyncTask's pool has
        // completed every task it was given, so the reload's background work is done, though its
        // result may still be queued for the main thread.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        LocalBroadcastManager.getInstance(back).sendBroadcastSync(new Intent("registrationBackComplete"));
        while (tasks.getCompletedTaskCount() < tasks.getTaskCount()) {
            Thread.sleep(10);
        }
        // A touch before the reload's result reaches the main thread lays the rows out again.
        ListView list = (ListView) back.findViewById(R.id.card_back_listview);
        // Only the two old rows are laid out at this point.
        assertEquals(2, list.getChildCount());
        list.onTouchModeChanged(true);
        // An empty trigger, because the reload already ran, and this only waits for its result to
        // land and the progress bar to go.
        reload(back, () -> { });
        // Rows 1 and 2 must hold the new phone and the added WEB field, while row 0, TERMS, is
        // left out of the check.
        assertEquals(Arrays.asList("[PHONE, +852 2999 9999]", "[WEB, example.com]"), backFields(back).subList(1, 3));
    }

    @Test
    public void deleteAsksThenUnregistersAndRemovesThePass() throws Exception {
        // Here the pass arrives by viewing the sample .pkpass file, and the test later checks that
        // the server no longer holds a registration for it.
        MainActivity main = Host.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.pkpassFile())));
        File stored = Host.stored(Host.SERIAL);
        BackActivity back = back(main);

        back.findViewById(R.id.card_back_delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.await(() -> true);
        // Cancelling must keep both the stored folder and the back screen.
        assertTrue(stored.isDirectory());
        assertFalse(back.isFinishing());

        back.findViewById(R.id.card_back_delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming must finish the screen, delete the folder and drop the server's registration
        // for this device's ID.
        Host.await(back::isFinishing);
        assertFalse(stored.exists());
        assertFalse(server.isRegistered(MyDeviceID.getDeviceId(), Host.TYPE, Host.SERIAL));

        // Back on the wallet screen, the emptied list shows the empty-state view.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Host.await(() -> main.findViewById(R.id.activity_main_progressbar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_card).getVisibility());
        // With the list emptied, asking for card 0 is expected to give null.
        assertNull(Host.card(main, 0));
    }
}
