/*
 * Shows the back-side fields of one stored pass as a list and lets the user refresh or delete that
 * pass. onCreate reads the pass type identifier and serial number from the launching intent. It
 * loads the pass only when that pass's folder lies under the app's "pass" directory, and it fills
 * the shared field list that the adapter draws. Reload and delete run as background tasks that set
 * isLoading, so the buttons ignore taps until the task ends. A local "registrationBackComplete"
 * broadcast also starts a reload while the receiver is registered, which is from resume to pause.
 */
package hk.solvalio.pass.walletapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.solvalio.pass.walletapp.R;
import hk.solvalio.pass.walletapp.action.CallbackAction;
import hk.solvalio.pass.walletapp.action.PassAction;
import hk.solvalio.pass.walletapp.model.PKPass;
import hk.solvalio.pass.walletapp.model.Pass;
import hk.solvalio.pass.walletapp.model.StandardField;
import hk.solvalio.pass.walletapp.utils.MyDeviceID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class BackActivity extends BaseActivity {
    protected String passTypeIdentifier;
    protected String serialNumber;
	/**
	 * The single list the adapter holds; updateList clears and refills this same object instead of
	 * replacing it, so the adapter sees the new rows after notifyDataSetChanged.
	 */
	protected List<StandardField> list;
	protected PKPass pkPass;
    /**
     * Set in each task's onPreExecute and cleared in its onPostExecute, both on the main thread;
     * the button listeners check it before starting anything.
     */
    protected boolean isLoading = false;
	private BroadcastReceiver mBackUpdateBroadcastReceiver;
    /**
     * Guards against registering twice, since onCreate and onResume both call registerReceiver;
     * onPause resets it so the next resume registers again.
     */
    private boolean isReceiverRegistered;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_back_main);
		
        mBackUpdateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	new ReloadDataTask(BackActivity.this, (ProgressBar)findViewById(R.id.card_back_progressbar)).execute();
            }
		};
        
        // The onResume that follows creation calls this again, but the flag makes that second call
        // do nothing.
        registerReceiver();				
				
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
	        passTypeIdentifier = bundle.getString("Pass_Type_Identifier");
	        serialNumber = bundle.getString("Serial_Number");
		}

        // Both extras must be non-blank; if, for example, Serial_Number is missing, only the error
        // dialog is built, and its OK button finishes the activity.
        if(StringUtils.isNotBlank(passTypeIdentifier) && StringUtils.isNotBlank(serialNumber)){
	        File folder = new File(getFilesDir() + File.separator + "pass" + File.separator + passTypeIdentifier + File.separator + serialNumber);
	        // The path is built from intent extras, so it is compared by canonical path against
	        // the pass directory; a path that resolves outside it is not loaded.
	        if(folder.isDirectory() && isInPassFolder(folder)){
				pkPass = new PassAction().getPKPass(this, passTypeIdentifier, serialNumber);
				// If loading fails, no adapter is set but the buttons are still wired; a later
				// reload or delete then throws inside its try block and returns false.
				if(pkPass != null && pkPass.getPass() != null){
					updateList(pkPass.getPass());
					ListView listview = (ListView) findViewById(R.id.card_back_listview);
					BackArrayAdapter adapter = new BackArrayAdapter(this, R.layout.card_back_row,list);
					listview.setAdapter(adapter);
				}
	        }
	        
			Button deleteButton = (Button) findViewById(R.id.card_back_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
                    if(!isLoading) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackActivity.this);
                        alertDialogBuilder.setMessage(getString(R.string.card_back_delete_message_title));
                        alertDialogBuilder.setPositiveButton(getString(R.string.card_back_delete_button_title), new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deletePass();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(getString(R.string.card_back_delete_no_button_title), new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
				}
			});		
			
			Button reloadButton = (Button) findViewById(R.id.card_back_reload_button);
			reloadButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
                    if(!isLoading) {
						reloadData();
                    }
				}
			});	
	        
        }else{
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.error_title));
            alertDialogBuilder.setPositiveButton(getString(R.string.ok_title), new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }
            });
            
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
	
	@Override
    protected void onResume() {		
        Log.i("WalletApp", "BackActivity - onResume");
    	super.onResume();

        registerReceiver();
	}
	

	@Override
    protected void onPause() {	
        Log.i("WalletApp", "BackActivity - onPause");
        // While paused, broadcasts no longer start reloads.
        LocalBroadcastManager.getInstance(BackActivity.this).unregisterReceiver(mBackUpdateBroadcastReceiver);	
        isReceiverRegistered =false;
    	super.onPause();
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }
	
    private void registerReceiver() {
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(BackActivity.this).registerReceiver(mBackUpdateBroadcastReceiver, new IntentFilter("registrationBackComplete"));
            isReceiverRegistered=true;
        }
    }	
	
	/**
	 * Takes the back fields of the first non-null style, checked in the order boarding pass,
	 * coupon, event ticket, generic, store card. If the pass is null or has no style, the list is
	 * left empty.
	 */
	public void updateList(Pass pass){
		if(list != null){
			list.clear();
		}else{
			list = new ArrayList<StandardField>();
		}
		if(pass != null){
			List<StandardField> newlist = null;
			if(pass.getBoardingPass() != null){
				newlist = Arrays.asList(pass.getBoardingPass().getBackFields());
			}else if(pass.getCoupon() != null){
				newlist = Arrays.asList(pass.getCoupon().getBackFields());
			}else if(pass.getEventTicket() != null){
				newlist = Arrays.asList(pass.getEventTicket().getBackFields());
			}else if(pass.getGeneric() != null){
				newlist = Arrays.asList(pass.getGeneric().getBackFields());
			}else if(pass.getStoreCard() != null){
				newlist = Arrays.asList(pass.getStoreCard().getBackFields());
			}
			if(newlist != null){
				list.addAll(newlist);
			}
		}
	}
	
	private class BackArrayAdapter extends ArrayAdapter<StandardField> {
		private final Context context;
		private int textViewResourceId;
		private List<StandardField> objects;
		
		public BackArrayAdapter(Context context, int textViewResourceId, List<StandardField> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.textViewResourceId = textViewResourceId;
			// Keeps the caller's list reference, so rows are read from the activity's list as
			// updateList refills it.
			this.objects = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			// A recycled row is reused, and a new one is inflated only when none is offered.
			if(rowView == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(textViewResourceId, parent, false);
			}
			
		    TextView labelTextView = (TextView) rowView.findViewById(R.id.card_back_label_textview);
		    labelTextView.setText(objects.get(position).getLabel());
		    TextView valueTextView = (TextView) rowView.findViewById(R.id.card_back_value_textview);
		    // Html.fromHtml would collapse plain newlines, so they become <br> first; "Gate\nA12"
		    // shows on two lines. The movement method makes links in the value clickable.
		    valueTextView.setText(Html.fromHtml(objects.get(position).getValue().replaceAll("\n", "<br>")));
		    valueTextView.setMovementMethod(LinkMovementMethod.getInstance());

			return rowView;
		}
	}
	
	private class ReloadDataTask extends AsyncTask<Void, Integer, Boolean> {
		private Activity activity;
		private ProgressBar progressBar;
		
	    public ReloadDataTask(Activity activity, ProgressBar progressBar) {
	        this.activity = activity;
	        this.progressBar = progressBar;
	    }
		
		@Override
	    protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the flag is already set when the
			// buttons are next tapped.
			isLoading = true;
	        progressBar.setVisibility(View.VISIBLE);
	    }

	    @Override
	    protected Boolean doInBackground(Void... arg0) {
	    	try {
    			// The pass's web service details and last-modified date go to the callback; pkPass
    			// is replaced only when a non-null pass comes back, otherwise the current one
    			// stays.
    			PKPass newPKPass = new CallbackAction().passes(activity, pkPass.getPass().getWebServiceURL(), pkPass.getPass().getPassTypeIdentifier(), pkPass.getPass().getSerialNumber(), pkPass.getPass().getAuthenticationToken(), pkPass.getLastModifiedDate());
    			if(newPKPass != null){
    				pkPass = newPKPass;
    			}
		    } catch (Exception e) {
		    	return false;
		    } 
	    	return true;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) { }

	    @Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			ListView listview = (ListView) findViewById(R.id.card_back_listview);
			BackArrayAdapter adapter = (BackArrayAdapter) listview.getAdapter();
			// No adapter is set when the pass could not be loaded. The list the adapter shows is
			// refilled here, on the main thread, right before the change is announced.
			if(adapter != null){
				updateList(pkPass.getPass());
				adapter.notifyDataSetChanged();
			}
			isLoading = false;
	    }
	}
	
	private class DeletePassTask extends AsyncTask<Void, Integer, Boolean> {
		private Activity activity;
		private ProgressBar progressBar;
		
	    public DeletePassTask(Activity activity, ProgressBar progressBar) {
	        this.activity = activity;
	        this.progressBar = progressBar;
	    }
		
		@Override
	    protected void onPreExecute() {
			isLoading = true;
	        progressBar.setVisibility(View.VISIBLE);
	    }

	    @Override
	    protected Boolean doInBackground(Void... arg0) {
	    	try {
				// The devices call comes before the local delete, so if it throws, the folder is
				// kept and the task returns false.
				new CallbackAction().devices(pkPass.getPass().getWebServiceURL(), MyDeviceID.getDeviceId(), pkPass.getPass().getPassTypeIdentifier(), pkPass.getPass().getSerialNumber(), pkPass.getPass().getAuthenticationToken());
		    	File deleteFile = new File(activity.getFilesDir() + File.separator + "pass" + File.separator + passTypeIdentifier + File.separator + serialNumber);
				// The same canonical-path check is repeated right before the recursive delete, so
				// only a folder under the pass directory is removed.
				if(isInPassFolder(deleteFile)){
					FileUtils.deleteDirectory(deleteFile);
				}
		    } catch (Exception e) {
		    	return false;
		    } 
	    	return true;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) { }

	    @Override
	    protected void onPostExecute(Boolean result) {
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			// The activity closes whatever the result, even when nothing was deleted.
			activity.finish();
	    }
	}	
	
	//Button OnClick Function
    private void reloadData() {
        new ReloadDataTask(this, (ProgressBar)findViewById(R.id.card_back_progressbar)).execute();
    }
	
    private void deletePass() {
        new DeletePassTask(this, (ProgressBar)findViewById(R.id.card_back_progressbar)).execute();
    }

    /**
     * Returns true only when the canonical path starts with the canonical pass directory plus a
     * separator. With base ".../files/pass/", ".../files/pass/a/b" passes, while
     * ".../files/passes/a" and ".../files/pass" itself fail. An IOException counts as outside.
     */
    private boolean isInPassFolder(File file) {
        try {
            String base = new File(getFilesDir(), "pass").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
}
