/*
 * Shows the passes stored under the app's files directory as a horizontally swiped deck of cards.
 * Each time the activity resumes, or a local "registrationMainComplete" broadcast arrives,
 * ReloadDataTask scans the pass folders off the main thread, writes the passes' locations to
 * shared preferences, then puts the new list in pkPasses and attaches a fresh
 * SectionsPagerAdapter. The adapter makes one PlaceholderFragment per list position, and that
 * fragment builds its card from pkPasses at the same index. Store cards fill a richer layout with
 * header, strip, primary and info fields; every card gets logo, barcode, share and detail
 * controls.
 */
package hk.solvalio.pass.walletapp.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;

import hk.solvalio.pass.walletapp.R;
import hk.solvalio.pass.walletapp.action.PassAction;
import hk.solvalio.pass.walletapp.model.Barcode;
import hk.solvalio.pass.walletapp.model.Location;
import hk.solvalio.pass.walletapp.model.PKPass;
import hk.solvalio.pass.walletapp.model.Pass;
import hk.solvalio.pass.walletapp.model.StandardField;
import hk.solvalio.pass.walletapp.model.Style;
import hk.solvalio.pass.walletapp.service.WalletAppLocationService;
import hk.solvalio.pass.walletapp.utils.BarcodeGenerator;
import hk.solvalio.pass.walletapp.utils.ColorUtils;
import hk.solvalio.pass.walletapp.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The deck is rebuilt from disk on every onResume, so coming back from BackActivity or from the
 * share chooser reloads all passes and returns the pager to the first card.
 */
public class MainActivity extends BaseActivity {

    /**
     * Shared by every fragment and the pager adapter. ReloadDataTask fills a new list on a
     * background thread and puts it here on the main thread as it replaces the adapter. Pages
     * index into it by position, so it must not change while the pager is showing the old list.
     */
    public static List<PKPass> pkPasses;

    /**
     * Starts a reload when a "registrationMainComplete" intent is sent through
     * LocalBroadcastManager; it is registered only there, so system-wide broadcasts of that action
     * do not reach it.
     */
    private BroadcastReceiver mMainUpdateBroadcastReceiver;
    /**
     * Set by registerReceiver and cleared in onPause, so calling registerReceiver from both
     * onCreate and onResume registers the receiver only once.
     */
    private boolean isReceiverRegistered;

    /**
     * Replaced by a new instance on each reload that finds at least one pass; an empty reload
     * leaves it as it was.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Assigned only when a reload finds passes, so it stays null until the first non-empty load;
     * the empty branch of onPostExecute checks for that.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("WalletApp", "MainActivity - onCreate");
        // The pages are not restored from a saved state: they index into pkPasses, which is null
        // in a restarted process until onResume has reloaded it and built new pages.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        // onReceive runs on the main thread, so the progress bar lookup and the task start are
        // done there, and each broadcast starts its own ReloadDataTask.
        mMainUpdateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_main_progressbar);
                new ReloadDataTask(MainActivity.this, progressBar).execute();
            }
        };
        // onResume calls this again right after onCreate; the isReceiverRegistered flag makes that
        // second call do nothing.
        registerReceiver();

        Intent gsIntent = new Intent(this, WalletAppLocationService.class);
        // Runs on every onCreate; when the service is already running, Android delivers another
        // start command to it rather than creating a second instance.
        startService(gsIntent);
    }

    @Override
    protected void onStart() {
        Log.i("WalletApp", "MainActivity - onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i("WalletApp", "MainActivity - onResume");
        super.onResume();

        // Registers again after onPause has dropped the receiver, so broadcasts reach it only
        // while the activity is in the foreground.
        registerReceiver();

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_main_progressbar);
        // Each resume starts a fresh scan of the pass folders; the pager and the "no card" view
        // are only updated when the task finishes.
        new ReloadDataTask(this, progressBar).execute();
    }

    @Override
    protected void onPause() {
        Log.i("WalletApp", "MainActivity - onPause");
        // Pairs with registerReceiver; the flag is cleared so the next onResume registers again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainUpdateBroadcastReceiver);
        isReceiverRegistered = false;

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("WalletApp", "MainActivity - onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i("WalletApp", "MainActivity - onDestroy");
        super.onDestroy();
    }

    /**
     * Pages have no data of their own: each page only keeps its position, and its fragment reads
     * that index from pkPasses when it builds its view.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position travels with the fragment, so a page shows whatever pass sits at
            // that index when its view is created.
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Read on every count query; onPostExecute puts a non-empty list in pkPasses before it
            // creates the adapter.
            return pkPasses.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 93% of the pager width, so about 7% of the next card shows at the
            // edge as a hint to swipe.
            return 0.93f;
        }
    }

    public static class PlaceholderFragment extends Fragment {
        /**
         * Bundle key for the page position, written in newInstance and read back in onCreateView.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Keeps the position in the arguments Bundle rather than a field, so a fragment that the
         * FragmentManager recreates through the empty constructor still knows its index.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            Log.i("WalletApp", "MainActivity - PlaceholderFragment - newInstance");

            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.i("WalletApp", "MainActivity - PlaceholderFragment - onCreateView");

            PKPass pkPass = null;
            Pass pass = null;
            Bundle arguments = getArguments();
            if (null != arguments) {
                int sectionNumber = arguments.getInt(ARG_SECTION_NUMBER);
                // The section number must be a valid index in pkPasses, which holds as long as the
                // adapter that made this page was built on the current list.
                pkPass = pkPasses.get(sectionNumber);
                if (null != pkPass) {
                    pass = pkPass.getPass();
                }
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            View cardView = null;
            if (null != pass) {
                String backgroundColor = ColorUtils.rgb2Hex(pass.getBackgroundColor());
                String foregroundColor = ColorUtils.rgb2Hex(pass.getForegroundColor());
                String labelColor = ColorUtils.rgb2Hex(pass.getLabelColor());
                String format = null;

                // The tint goes into the drawable that the card layouts use as their background,
                // so it is set before any layout below is inflated.
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.card_background_gradient);
                GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.card_background_color);
                gradientDrawable.setColor(Color.parseColor(backgroundColor));

                // Boarding pass, coupon, event ticket and generic passes all inflate
                // card_font_main and get no field text; the first non-null style in this order
                // chooses the layout.
                if (null != pass.getBoardingPass()) {
                    // Boarding Pass
                    cardView = inflater.inflate(R.layout.card_font_main, container, false);
                } else if (null != pass.getCoupon()) {
                    // Coupon
                    cardView = inflater.inflate(R.layout.card_font_main, container, false);
                } else if (null != pass.getEventTicket()) {
                    // Event Ticket
                    cardView = inflater.inflate(R.layout.card_font_main, container, false);
                } else if (null != pass.getGeneric()) {
                    // Generic
                    if ("PKBarcodeFormatQR".equalsIgnoreCase(format)) {
                        cardView = inflater.inflate(R.layout.card_font_main, container, false);
                    } else {
                        cardView = inflater.inflate(R.layout.card_font_main, container, false);
                    }

                } else if (null != pass.getStoreCard()) {
                    // Store Card

                    cardView = inflater.inflate(R.layout.storecard_main, container, false);

                    Style style = pass.getStoreCard();

                    // Header fields fill the three slots by index; more than three are ignored.
                    // With two fields, only header1 and header2 are set and header3 keeps its
                    // layout defaults.
                    if ((null != style.getHeaderFields())
                            && style.getHeaderFields().length > 0) {
                        headerFieldHandle((TextView) cardView.findViewById(R.id.header1_label_textview), style.getHeaderFields()[0].getLabel(), (TextView) cardView.findViewById(R.id.header1_value_textview), style.getHeaderFields()[0].getValue(), Color.parseColor(labelColor), Color.parseColor(foregroundColor));
                    }
                    if ((null != style.getHeaderFields())
                            && style.getHeaderFields().length > 1) {
                        headerFieldHandle((TextView) cardView.findViewById(R.id.header2_label_textview), style.getHeaderFields()[1].getLabel(), (TextView) cardView.findViewById(R.id.header2_value_textview), style.getHeaderFields()[1].getValue(), Color.parseColor(labelColor), Color.parseColor(foregroundColor));
                    }
                    if ((null != style.getHeaderFields())
                            && style.getHeaderFields().length > 2) {
                        headerFieldHandle((TextView) cardView.findViewById(R.id.header3_label_textview), style.getHeaderFields()[2].getLabel(), (TextView) cardView.findViewById(R.id.header3_value_textview), style.getHeaderFields()[2].getValue(), Color.parseColor(labelColor), Color.parseColor(foregroundColor));
                    }

                    String strip = null;
                    // Takes the sharpest strip the screen can use that is actually present. For
                    // example, density 3.0 with no @3x file but an @2x file picks @2x, because 3.0
                    // also passes the second test; density 1.5 goes straight to the base strip.
                    if (metrics.density >= 3.0d
                            && StringUtils.isNotBlank(pkPass.getStripAt3x())) {
                        strip = pkPass.getStripAt3x();
                    } else if (metrics.density >= 2.0d
                            && StringUtils.isNotBlank(pkPass.getStripAt2x())) {
                        strip = pkPass.getStripAt2x();
                    } else if (metrics.density > 0.0d
                            && StringUtils.isNotBlank(pkPass.getStrip())) {
                        strip = pkPass.getStrip();
                    }

                    if (StringUtils.isNotBlank(strip)) {
                        // BitmapFactory.decodeFile returns null when the file cannot be decoded,
                        // and setImageBitmap(null) then leaves the image view empty.
                        Bitmap myBitmap = BitmapFactory.decodeFile(strip);
                        ImageView myImage = (ImageView) cardView.findViewById(R.id.strip_imageview);
                        myImage.setImageBitmap(myBitmap);
                    }

                    if ((null != style.getPrimaryFields())
                            && style.getPrimaryFields().length > 0) {
                        // The primary label and value are always drawn in white, whatever the pass
                        // colours, presumably over the strip image behind them.
                        primaryFieldHandle((TextView) cardView.findViewById(R.id.primary_label_textview), style.getPrimaryFields()[0].getLabel(), (TextView) cardView.findViewById(R.id.primary_value_textview), style.getPrimaryFields()[0].getValue(), Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"));
                    }

                    StandardField[] infoFields = style.getSecondaryFields();
                    // Secondary fields come first, then auxiliary ones, in one sequence.
                    // Commons-lang returns a copy of the other array when one side is null and
                    // null when both are, hence the null check below.
                    infoFields = (StandardField[]) ArrayUtils.addAll(infoFields, style.getAuxiliaryFields());

                    TableLayout tableLayout = (TableLayout) cardView.findViewById(R.id.info_layout);
                    // Labels go in one row and values in a second, so the label and the value of
                    // field i land in the same table column.
                    TableRow labelTableRow = new TableRow(getActivity());
                    labelTableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    TableRow valueTableRow = new TableRow(getActivity());
                    valueTableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                    if (null != infoFields && infoFields.length > 0) {
                        // Each field adds one column: a 12sp label over a 16sp value, both kept to
                        // a single line and cut with an ellipsis at the end.
                        for (StandardField field : infoFields) {
                            TextView labelTextView = new TextView(getActivity());
                            TextView valueTextView = new TextView(getActivity());

                            labelTextView.setText(field.getLabel());
                            valueTextView.setText(field.getValue());

                            labelTextView.setTextSize(12);
                            valueTextView.setTextSize(16);

                            labelTextView.setTextColor(Color.parseColor(labelColor));
                            valueTextView.setTextColor(Color.parseColor(foregroundColor));

                            labelTextView.setSingleLine(true);
                            valueTextView.setSingleLine(true);
                            labelTextView.setEllipsize(TextUtils.TruncateAt.END);
                            valueTextView.setEllipsize(TextUtils.TruncateAt.END);

                            // Natural alignment, a missing alignment and any unknown value all
                            // fall back to left.
                            if ("PKTextAlignmentLeft".equalsIgnoreCase(field.getTextAlignment())) {
                                labelTextView.setGravity(Gravity.LEFT);
                                valueTextView.setGravity(Gravity.LEFT);
                            } else if ("PKTextAlignmentCenter".equalsIgnoreCase(field.getTextAlignment())) {
                                labelTextView.setGravity(Gravity.CENTER);
                                valueTextView.setGravity(Gravity.CENTER);
                            } else if ("PKTextAlignmentRight".equalsIgnoreCase(field.getTextAlignment())) {
                                labelTextView.setGravity(Gravity.RIGHT);
                                valueTextView.setGravity(Gravity.RIGHT);
                            } else if ("PKTextAlignmentNatural".equalsIgnoreCase(field.getTextAlignment())) {
                                labelTextView.setGravity(Gravity.LEFT);
                                valueTextView.setGravity(Gravity.LEFT);
                            } else {
                                labelTextView.setGravity(Gravity.LEFT);
                                valueTextView.setGravity(Gravity.LEFT);
                            }

                            // Every column has weight 1, so the fields split the width equally;
                            // with three fields each gets a third of the row.
                            labelTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
                            valueTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
                            labelTableRow.addView(labelTextView);
                            valueTableRow.addView(valueTextView);
                        }
                    }

                    // Both rows are added even when there are no info fields, in which case they
                    // are empty.
                    tableLayout.addView(labelTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    tableLayout.addView(valueTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                }
                // The tint above changes the state shared by every card_background_gradient, so
                // each card takes its own copy now; otherwise all cards show the last card's colour.
                cardView.getBackground().mutate();

                // The logo uses the same density rule as the strip, e.g. density 2.0 with only a
                // base logo falls through to getLogo.
                String logo = null;
                if (metrics.density >= 3.0d
                        && StringUtils.isNotBlank(pkPass.getLogoAt3x())) {
                    logo = pkPass.getLogoAt3x();
                } else if (metrics.density >= 2.0d
                        && StringUtils.isNotBlank(pkPass.getLogoAt2x())) {
                    logo = pkPass.getLogoAt2x();
                } else if (metrics.density > 0.0d
                        && StringUtils.isNotBlank(pkPass.getLogo())) {
                    logo = pkPass.getLogo();
                }
                if (StringUtils.isNotBlank(logo)) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(logo);
                    ImageView myImage = (ImageView) cardView.findViewById(R.id.logo_imageview);
                    myImage.setImageBitmap(myBitmap);
                }

                TextView logoTextView = (TextView) cardView.findViewById(R.id.logo_textview);
                // The logo text uses the pass foreground colour on every card type.
                logoTextView.setText(pass.getLogoText());
                logoTextView.setTextColor(Color.parseColor(foregroundColor));
                // A failure while drawing the barcode is only logged; the card is still returned
                // and the share and detail buttons below are still wired.
                try {
                    if (null != pass.getBarcodes() && pass.getBarcodes().length > 0) {
                        // Only the first entry of the barcodes array is drawn.
                        Barcode barcode = pass.getBarcodes()[0];

                        if (null != barcode) {

                            if (StringUtils.isNotBlank(barcode.getMessage())
                                    && StringUtils.isNotBlank(barcode.getFormat())) {
                                // By default the code is square at 32.5% of the screen width, e.g.
                                // 351 x 351 px on a 1080 px wide screen. Code 128 is made wider
                                // and flat instead: 60% of the width and a quarter of that in
                                // height, so 648 x 162 px on the same screen.
                                int barcodeWidth = (int) (metrics.widthPixels * 0.325);
                                int barcodeHeight = barcodeWidth;
                                BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
                                format = barcode.getFormat();

                                // Any format other than Code 128, including unknown ones, is drawn
                                // as a QR code.
                                if ("PKBarcodeFormatCode128".equalsIgnoreCase(format)) {
                                    // 1D
                                    barcodeFormat = BarcodeFormat.CODE_128;
                                    barcodeWidth = (int) (metrics.widthPixels * 0.6);
                                    barcodeHeight = (int) (barcodeWidth * 0.25);
                                } else if ("PKBarcodeFormatQR".equalsIgnoreCase(format)) {
                                    // 2D
                                    barcodeFormat = BarcodeFormat.QR_CODE;
                                }

                                Bitmap bitmap = BarcodeGenerator.getBarcode(barcode.getMessage(), barcodeFormat, barcodeWidth, barcodeHeight);
                                ImageView myImage = (ImageView) cardView.findViewById(R.id.barcode_imageview);

                                myImage.setImageBitmap(bitmap);
                            }

                            // The alternative text is shown even when the message or format is
                            // blank and no barcode image was drawn.
                            if (StringUtils.isNotBlank(barcode.getAltText())) {
                                TextView altTextView = (TextView) cardView.findViewById(R.id.barcode_textview);

                                altTextView.setText(barcode.getAltText());
                            }

                        }
                    }
                } catch (Exception e) {
                    Log.e("WalletApp", "error", e);
                }
                ImageButton shareImageButton = (ImageButton) cardView.findViewById(R.id.share_button);
                // Both listeners get only the type identifier and serial number; these name the
                // folder of the pass on disk and identify it to BackActivity.
                shareImageButton.setOnClickListener(new ShareImageButtonOnClickListener(getActivity(), pass.getPassTypeIdentifier(), pass.getSerialNumber()));

                ImageButton detailImageButton = (ImageButton) cardView.findViewById(R.id.detail_button);
                detailImageButton.setOnClickListener(new DetailImageButtonOnClickListener(getActivity(), pass.getPassTypeIdentifier(), pass.getSerialNumber()));
            }
            // Null when no pass could be found for this position.
            return cardView;
        }

        /**
         * Opens BackActivity for one pass, passing its type identifier and serial number as
         * extras.
         */
        private class DetailImageButtonOnClickListener implements View.OnClickListener {

            private Activity activity;
            private String passTypeIdentifier;
            private String serialNumber;

            public DetailImageButtonOnClickListener(Activity activity, String passTypeIdentifier, String serialNumber) {
                this.activity = activity;
                this.passTypeIdentifier = passTypeIdentifier;
                this.serialNumber = serialNumber;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BackActivity.class);
                Bundle extras = new Bundle();
                // BackActivity reads the pass by these two extra keys, so they must stay in step
                // with it.
                extras.putString("Pass_Type_Identifier", this.passTypeIdentifier);
                extras.putString("Serial_Number", this.serialNumber);
                intent.putExtras(extras);
                this.activity.startActivity(intent);

                // Must follow startActivity to replace the default transition with the upward
                // slide.
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }

        /**
         * Packs the pass folder into a .pkpass file on external storage and offers it to any app
         * that accepts a send intent.
         */
        private class ShareImageButtonOnClickListener implements View.OnClickListener {

            private Activity activity;
            private String passTypeIdentifier;
            private String serialNumber;

            public ShareImageButtonOnClickListener(Activity activity, String passTypeIdentifier, String serialNumber) {
                this.activity = activity;
                this.passTypeIdentifier = passTypeIdentifier;
                this.serialNumber = serialNumber;
            }

            @Override
            public void onClick(View v) {
                try {
                    // The export folder is a "walletapp" directory at the root of external
                    // storage, created here when it is missing or is not a directory.
                    File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "walletapp");
                    boolean exists = dir.exists();
                    boolean isDirectory = dir.isDirectory();
                    if (!exists
                            || !isDirectory) {
                        dir.mkdir();
                    }
                    // Named after the serial number only, so two passes with the same serial
                    // number but different type identifiers map to the same export file name.
                    File file = new File(dir, serialNumber + ".pkpass");
                    // The source folder is filesDir/pass/<type identifier>/<serial number>, the
                    // same layout that ReloadDataTask scans.
                    ZipUtils.zipFolder(activity.getFilesDir() + File.separator + "pass" + File.separator + passTypeIdentifier + File.separator + serialNumber, file.getAbsolutePath());

                    // A file: URI is handed to the receiving app, which then reads the archive
                    // straight from external storage.
                    Uri path = Uri.fromFile(file);
                    Log.i("WalletApp", "path=[" + path + "]");

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.setType("vnd.android.cursor.dir/email");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    // Always shows a chooser with the title "Share to ...", so the user picks the
                    // target app every time.
                    startActivity(Intent.createChooser(emailIntent, "Share to ..."));
                } catch (Exception e) {
                    Log.e("WalletApp", "error", e);
                }
            }
        }

        /**
         * Sets the value in the given colour. The label is shown in its colour when it has text
         * and is set to GONE when blank, so it takes no space in the layout.
         */
        private void headerFieldHandle(TextView labelTextview, String labelText, TextView valueTextview, String valueText, int labelColor, int valueColor) {
            valueTextview.setText(valueText);
            valueTextview.setTextColor(valueColor);
            if (StringUtils.isNotBlank(labelText)) {
                labelTextview.setText(labelText);
                labelTextview.setTextColor(labelColor);
                labelTextview.setVisibility(RelativeLayout.VISIBLE);
            } else {
                labelTextview.setVisibility(RelativeLayout.GONE);
            }
        }

        /**
         * Same rule as headerFieldHandle for the primary field: value always set, blank label
         * hidden.
         */
        private void primaryFieldHandle(TextView labelTextview, String labelText, TextView valueTextview, String valueText, int labelColor, int valueColor) {
            valueTextview.setText(valueText);
            valueTextview.setTextColor(valueColor);
            if (StringUtils.isNotBlank(labelText)) {
                labelTextview.setText(labelText);
                labelTextview.setTextColor(labelColor);
                labelTextview.setVisibility(RelativeLayout.VISIBLE);
            } else {
                labelTextview.setVisibility(RelativeLayout.GONE);
            }
        }

    }

    /**
     * Loads every stored pass off the main thread, sorts them and saves their locations;
     * onPostExecute then publishes the list and rebuilds the pager on the main thread. The Boolean
     * result is not read by onPostExecute.
     */
    private class ReloadDataTask extends AsyncTask<Void, Integer, Boolean> {

        private Activity activity;
        private ProgressBar progressBar;
        /**
         * Built in doInBackground and passed on to pkPasses in onPostExecute, so the shared list
         * is never filled while pages are reading it.
         */
        private List<PKPass> loaded;

        public ReloadDataTask(Activity activity, ProgressBar progressBar) {
            this.activity = activity;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the scan; onPostExecute hides the bar again whether
            // or not the scan succeeded.
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("WalletApp", "MainActivity - ReloadDataTask - doInBackground");

            try {
                // A fresh list each run; if the pass root folder is missing it stays empty and the
                // "no card" view is shown.
                loaded = new ArrayList<PKPass>();

                // Passes are stored as filesDir/pass/<type identifier>/<serial number>/, with one
                // folder per pass.
                File passRootDir = new File(activity.getFilesDir() + File.separator + "pass");
                if ((passRootDir.exists())
                        && passRootDir.isDirectory()) {
                    File[] passTypeIdentifierDirs = passRootDir.listFiles();
                    for (File passTypeIdentifierDir : passTypeIdentifierDirs) {
                        // Plain files directly under the pass root are skipped; every entry one
                        // level deeper is treated as a pass folder.
                        if (passTypeIdentifierDir.isDirectory()) {
                            File[] serialNumberDirs = passTypeIdentifierDir.listFiles();
                            for (File serialNumberDir : serialNumberDirs) {
                                loaded.add(new PassAction().PKPassWrapper(serialNumberDir));
                            }

                            // Compares rhs to lhs, which reverses the natural order of the dates,
                            // so the most recently modified pass comes first and is the card shown
                            // after a reload.
                            Collections.sort(loaded, new Comparator<PKPass>() {
                                @Override
                                public int compare(PKPass lhs, PKPass rhs) {
                                    return rhs.getLastModifiedDate().compareTo(lhs.getLastModifiedDate());
                                }
                            });
                        }
                    }

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

                    Log.i("WalletApp", "no of passes " + loaded.size());
                    // Built from the full sorted list, after every type folder has been read.
                    Map<String, List<Location>> passLocations = new PassAction().reloadLocation(loaded);

                    if (null != passLocations
                            && passLocations.size() > 0) {
                        Gson gs = new Gson();
                        String locationStr = gs.toJson(passLocations);

                        // The map is stored as one JSON string under "user_location"; apply writes
                        // it to disk asynchronously.
                        sharedPreferences.edit().putString("user_location", locationStr).apply();
                    } else {
                        // Putting null is the same as removing the key, so no old locations stay
                        // behind when no pass has any.
                        sharedPreferences.edit().putString("user_location", null).apply();
                    }
                }

            } catch (Exception e) {
                // On any exception the scan stops; loaded keeps the passes read so far, and
                // onPostExecute still shows them.
                Log.e("WalletApp", "error", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Published on the main thread just before the adapter is replaced, which keeps the
            // pages and the list they index into in step.
            pkPasses = loaded;
            progressBar.setVisibility(ProgressBar.GONE);

            RelativeLayout noCard = (RelativeLayout) findViewById(R.id.no_card);

            if (null != pkPasses
                    && pkPasses.size() > 0) {
                Log.i("WalletApp", "no of pass(es)" + pkPasses.size());

                noCard.setVisibility(RelativeLayout.GONE);

                // A new adapter is created on every non-empty reload so the pager asks for its
                // count and pages again.
                mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
                mViewPager = (ViewPager) findViewById(R.id.pager);
                mViewPager.setAdapter(mSectionsPagerAdapter);

                // With padding not clipped, the next card can be drawn in the area that
                // getPageWidth leaves free; the margin is 12 px between pages.
                mViewPager.setClipToPadding(false);
                mViewPager.setPageMargin(12);

                // Every reload returns to the first, most recently modified card.
                mViewPager.setCurrentItem(0);

            } else {
                // The pager must not keep an adapter for the old, longer list.
                if (null != mViewPager) {
                    mViewPager.setAdapter(null);
                }
                noCard.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    }

    /**
     * Registers the receiver with LocalBroadcastManager for the "registrationMainComplete" action
     * unless it is already registered.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mMainUpdateBroadcastReceiver, new IntentFilter("registrationMainComplete"));
            isReceiverRegistered = true;
        }
    }
}
