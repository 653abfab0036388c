/*
 * Keeps passes on disk under filesDir/pass/<passTypeIdentifier>/<serialNumber>, loads those
 * directories into PKPass objects, and turns server-side updates into notification messages.
 * savePKPassFile unzips a download into a temporary directory, reads it with PKPassWrapper, copies
 * it to its final directory, and merges the pass's locations into the "user_location" preference.
 * gcmPushNotificationHandle uses CallbackAction to ask which serial numbers changed, downloads
 * each one that is stored locally, and diffs old and new fields with getChangeMessages. Each path
 * built from pass identifiers is checked with isWithin before it is read or written.
 */
package hk.solvalio.pass.walletapp.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.solvalio.pass.walletapp.model.CallbackSerialNumbers;
import hk.solvalio.pass.walletapp.model.Location;
import hk.solvalio.pass.walletapp.model.PKPass;
import hk.solvalio.pass.walletapp.model.Pass;
import hk.solvalio.pass.walletapp.model.StandardField;
import hk.solvalio.pass.walletapp.model.Style;
import hk.solvalio.pass.walletapp.utils.MyDeviceID;
import hk.solvalio.pass.walletapp.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PassAction {
	
	/**
	 * True only when the target's canonical path lies strictly below the base. Canonical paths
	 * resolve "..", so a serial number of "../b" points outside and gives false. Adding the
	 * separator rejects the base itself and siblings that share a prefix, e.g. base /x/pass does
	 * not contain /x/passes/a. An I/O error counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			Log.e("WalletApp", "error", e);
			return false;
		}
	}
	
	/**
	 * Builds a PKPass from an unpacked pass directory by parsing pass.json and recording the
	 * absolute paths of known image files, whose names are matched case-insensitively. Returns
	 * null for a null, missing or non-directory argument. A directory without pass.json gives a
	 * PKPass whose pass is null. If an exception happens partway, it is logged and the partly
	 * filled PKPass is still returned.
	 */
	public PKPass PKPassWrapper(File passDirectory){
		PKPass result = null;
		if(null != passDirectory){
			try {
				if(passDirectory.exists() && passDirectory.isDirectory()){
					result = new PKPass();
					// The directory timestamp later drives the newest-first sort and the
					// If-Modified-Since header.
					result.setLastModifiedDate(new Date(passDirectory.lastModified()));
					// listFiles is not recursive, so only files directly inside the directory are
					// looked at.
					for (final File fileEntry : passDirectory.listFiles()) {
						if ("pass.json".equalsIgnoreCase(fileEntry.getName())){
							Pass pass = new Gson().fromJson(FileUtils.readFileToString(fileEntry)
									, new TypeToken<Pass>() {}.getType());
							// Blank or missing colours default to a white background with black
							// foreground and label text.
							if(StringUtils.isBlank(pass.getBackgroundColor()))
								pass.setBackgroundColor("rgb(255, 255, 255)");
							if(StringUtils.isBlank(pass.getForegroundColor()))
								pass.setForegroundColor("rgb(0, 0, 0)");
							if(StringUtils.isBlank(pass.getLabelColor()))
								pass.setLabelColor("rgb(0, 0, 0)");
							result.setPass(pass);
						}else if ("icon.png".equalsIgnoreCase(fileEntry.getName())){
							result.setIcon(fileEntry.getAbsolutePath());
						}else if ("icon@2x.png".equalsIgnoreCase(fileEntry.getName())){
							result.setIconAt2x(fileEntry.getAbsolutePath());
						}else if ("icon@3x.png".equalsIgnoreCase(fileEntry.getName())){
							result.setIconAt3x(fileEntry.getAbsolutePath());
						}else if ("logo.png".equalsIgnoreCase(fileEntry.getName())){
							result.setLogo(fileEntry.getAbsolutePath());
						}else if ("logo@2x.png".equalsIgnoreCase(fileEntry.getName())){
							result.setLogoAt2x(fileEntry.getAbsolutePath());
						}else if ("logo@3x.png".equalsIgnoreCase(fileEntry.getName())){
							result.setLogoAt3x(fileEntry.getAbsolutePath());
						}else if ("strip.png".equalsIgnoreCase(fileEntry.getName())){
							result.setStrip(fileEntry.getAbsolutePath());
						}else if ("strip@2x.png".equalsIgnoreCase(fileEntry.getName())){
							result.setStripAt2x(fileEntry.getAbsolutePath());
						}else if ("strip@3x.png".equalsIgnoreCase(fileEntry.getName())){
							result.setStripAt3x(fileEntry.getAbsolutePath());
						}
					}
				}
			} catch (Exception e) {
				Log.e("WalletApp", "error", e);
			}
		}
		return result;
	}
	
	/**
	 * Unzips a pass archive and, if pass.json holds both a non-blank type identifier and a
	 * non-blank serial number, stores it and records its locations. Otherwise nothing is stored,
	 * and the PKPass read from the temporary directory (or null) is returned. Null arguments or
	 * any exception give null or the last value read.
	 */
	public PKPass savePKPassFile(Context context, InputStream inputStream){
		PKPass result = null;
		try {
			if(null != context && null != inputStream){
				// The temporary directory is named "t" followed by the current time in
				// milliseconds.
				File tempDirectory = new File(context.getFilesDir().getPath() + File.separator + "t" + new Date().getTime());
				Log.i("WalletApp", "unzip tempDirectory=[" + tempDirectory.getAbsolutePath() + "]");
				tempDirectory.mkdir();
				ZipUtils.unzip(inputStream, tempDirectory.getAbsolutePath());
				Log.i("WalletApp", "unzip success");
				result = PKPassWrapper(tempDirectory);
				if(null != result && null != result.getPass()){
					Log.i("WalletApp", "passTypeIdentifier=[" + result.getPass().getPassTypeIdentifier()
							+ "]; serialNumber=[" + result.getPass().getSerialNumber() + "]");
				}
				if(null != result && null != result.getPass()
						&& StringUtils.isNotBlank(result.getPass().getPassTypeIdentifier())
						&& StringUtils.isNotBlank(result.getPass().getSerialNumber())){
					
					File passBaseDirectory = new File(context.getFilesDir() + File.separator + "pass");
					File passTypeDirectory = new File(passBaseDirectory, result.getPass().getPassTypeIdentifier());
					File passDirectory = new File(passTypeDirectory, result.getPass().getSerialNumber());
					// The identifiers come from the downloaded pass.json, so each level must
					// resolve inside its parent. If either check fails, the temporary files are
					// deleted and null is returned before anything is copied.
					if(!isWithin(passBaseDirectory, passTypeDirectory) || !isWithin(passTypeDirectory, passDirectory)){
						Log.e("WalletApp", "invalid pass location");
						FileUtils.deleteDirectory(tempDirectory);
						return null;
					}
					if(!passDirectory.exists()){
						passDirectory.mkdirs();
					}
					// copyDirectory merges into an existing directory and overwrites files with
					// the same name. Files from an older version that are absent from the new
					// archive stay in place.
					FileUtils.copyDirectory(tempDirectory, passDirectory);
					// Read back from passDirectory, so the image paths stay valid once
					// tempDirectory is deleted below.
					result = PKPassWrapper(passDirectory);
					// Null when the pass has no locations, and then the preference is left
					// untouched.
					Map<String, List<Location>> newLocations = reloadLocation(result);
					if(null != newLocations && newLocations.size() > 0){
						SharedPreferences sharedPref = PreferenceManager
								.getDefaultSharedPreferences(context);
						String value = sharedPref.getString("user_location", null);
						if(StringUtils.isNotBlank(value)){
							Map<String, List<Location>> resultJson = new Gson().fromJson(value
									, new TypeToken<Map<String, List<Location>>>() {}.getType());
							// putAll replaces the entry under the same "<type>.<serial>" key, so
							// saving a pass again replaces its locations rather than appending to
							// them.
							resultJson.putAll(newLocations);
							sharedPref.edit().putString("user_location", new Gson().toJson(resultJson)).apply();
						}else{
							sharedPref.edit().putString("user_location", new Gson().toJson(newLocations)).apply();
							
						}
					}
				}
				// The temporary copy is removed whether or not the pass was stored.
				FileUtils.deleteDirectory(tempDirectory);
			}
		} catch (Exception e) {
			Log.e("WalletApp", "error", e);
		}
		
		return result;
	}

	/**
	 * Collects the fields of the first style that is set, checked in the order boarding pass,
	 * coupon, event ticket, generic, store card. Fields are added in the order header, primary,
	 * secondary, back. If no style is set, or a field list is null, the exception is logged and
	 * the list gathered so far is returned, possibly empty.
	 */
	public List<StandardField> getAllField(Pass pkPass){
		List<StandardField> result = null;
		try {
			result = new ArrayList<StandardField>();
			Style style = null;
			if(null != pkPass.getBoardingPass()){
				style = pkPass.getBoardingPass();
			}else if(null != pkPass.getCoupon()){
				style = pkPass.getCoupon();
			}else if(null != pkPass.getEventTicket()){
				style = pkPass.getEventTicket();
			}else if(null != pkPass.getGeneric()){
				style = pkPass.getGeneric();
			}else if(null != pkPass.getStoreCard()){
				style = pkPass.getStoreCard();
			}
			for(StandardField field : style.getHeaderFields())
				result.add(field);
			for(StandardField field : style.getPrimaryFields())
				result.add(field);
			for(StandardField field : style.getSecondaryFields())
				result.add(field);
			for(StandardField field : style.getBackFields())
				result.add(field);
		} catch(Exception e){
			Log.e("WalletApp", "error", e);
		}
		return result;
	}
	
	/**
	 * Indexes the fields by key, so with duplicate keys the later field wins, e.g. a back field
	 * replaces a header field with the same key. Returns null when there are no fields.
	 */
	public Map<String, StandardField> getAllFieldtoMap(Pass pkPass){
		Map<String, StandardField> result = null;
		try {
			List<StandardField> standardFields = getAllField(pkPass);
			if(null != standardFields && standardFields.size() > 0){
				result = new HashMap<String, StandardField>();
				for(StandardField standardField : standardFields)
					result.put(standardField.getKey(), standardField);
			}
		} catch(Exception e){
			Log.e("WalletApp", "error", e);
		}
		return result;
	}
	
	/**
	 * Gives one message per field that has a change message in the new pass, exists under the same
	 * key in the old pass, and has a different value. Fields that are new in the new pass produce
	 * no message. Returns null when nothing qualifies, or the messages gathered so far if an
	 * exception occurs.
	 */
	public List<String> getChangeMessages(Pass oldPkPass, Pass newPkPass){
		List<String> result = null;
		try {
			Map<String, StandardField> newChangeMessageFields = new HashMap<String, StandardField>();
			Map<String, StandardField> newAllFieldPassMap = getAllFieldtoMap(newPkPass);
			for(String key : newAllFieldPassMap.keySet()){
				StandardField newStandardField = newAllFieldPassMap.get(key);
				if(null != newStandardField && StringUtils.isNotBlank(newStandardField.getChangeMessage())){
					newChangeMessageFields.put(key, newStandardField);
				}
			}
			if(null != newChangeMessageFields && newChangeMessageFields.size() > 0){
				Map<String, StandardField> oldAllFieldPassMap = getAllFieldtoMap(oldPkPass);
				for(String key : newChangeMessageFields.keySet()){
					StandardField oldStandardField = oldAllFieldPassMap.get(key);
					if(null != oldStandardField){
						String oldValue = oldStandardField.getValue();
						String newValue = newChangeMessageFields.get(key).getValue();
						// For example, change message "Gate changed to %@" with old value "A1" and
						// new value "B2" yields "Gate changed to B2".
						String changeMessage = newChangeMessageFields.get(key).getChangeMessage().replace("%@", newValue);
						if(!oldValue.equals(newValue)){
							if(null == result)
								result = new ArrayList<String>();
							result.add(changeMessage);
						}
					}
				}
			}
		} catch(Exception e){
			Log.e("WalletApp", "error", e);
		}
		
		return result;
	}
	
	/**
	 * Loads every entry in the type's directory and returns the one whose directory was modified
	 * most recently. Returns null when the context is null, the identifier is blank, the path
	 * falls outside the pass directory, or there are no entries.
	 */
	public PKPass getLatestPKPassByPassTypeIdentifier(Context context, String passTypeIdentifier){
		PKPass result = null;
		if(null != context && StringUtils.isNotBlank(passTypeIdentifier)){
			List<PKPass> pkPasses =  new ArrayList<PKPass>();
			File passBaseDirectory = new File(context.getFilesDir() + File.separator + "pass");
			File passTypeIdentifierDirectory = new File(passBaseDirectory, passTypeIdentifier);
			if(null != passTypeIdentifierDirectory && isWithin(passBaseDirectory, passTypeIdentifierDirectory)){
				if(passTypeIdentifierDirectory.exists() && passTypeIdentifierDirectory.isDirectory()){
					for (final File fileEntry : passTypeIdentifierDirectory.listFiles()) {
						pkPasses.add(PKPassWrapper(fileEntry));
					}
				}
			}
			if(null != pkPasses && pkPasses.size() > 1){
				// newest first
				Collections.sort(pkPasses, new Comparator<PKPass>() {
			        @Override
			        public int compare(final PKPass object1, final PKPass object2) {
			            // The arguments are swapped compared with the natural order, so the dates
			            // sort in descending order.
			            return object2.getLastModifiedDate().compareTo(object1.getLastModifiedDate());
			        }
			    });
			}
			if(null != pkPasses && pkPasses.size() > 0){
				result = pkPasses.get(0);
			}
		}
		return result;
	}
	
	/**
	 * Reads only, and never creates directories. Returns null when an identifier is blank, the
	 * path falls outside its parent, or the pass directory does not exist.
	 */
	public PKPass getPKPass(Context context, String passTypeIdentifier, String serialNumber){
		PKPass result = null;
		if(null != context && StringUtils.isNotBlank(passTypeIdentifier) && StringUtils.isNotBlank(serialNumber)){
			File passBaseDirectory = new File(context.getFilesDir() + File.separator + "pass");
			File passTypeDirectory = new File(passBaseDirectory, passTypeIdentifier);
			File passDirectory = new File(passTypeDirectory, serialNumber);
			if(isWithin(passBaseDirectory, passTypeDirectory) && isWithin(passTypeDirectory, passDirectory)
					&& passDirectory.exists() && passDirectory.isDirectory()){
				result = PKPassWrapper(passDirectory);
			}
		}
		return result;
	}
	
	/**
	 * Uses the newest stored pass of this type for the service URL, fetches the changed serial
	 * numbers, and saves lastUpdated under "<type>.lastUpdated". Each changed serial stored
	 * locally is downloaded again and compared with the local copy. Returns maps with "title"
	 * (organisation name) and "message", or null when there are none.
	 */
	public List<Map<String, String>> gcmPushNotificationHandle(Context context, String passTypeIdentifier){
		List<Map<String, String>> result = null;
		PKPass localPkPass = getLatestPKPassByPassTypeIdentifier(context, passTypeIdentifier);
		if(null != localPkPass && null != localPkPass.getPass()){
			CallbackAction callbackAction = new CallbackAction();
			CallbackSerialNumbers callbackSerialNumbers = callbackAction.devices(localPkPass.getPass().getWebServiceURL(), MyDeviceID.getDeviceId(), passTypeIdentifier);
			// Null when no pass changed (204) or the service failed: nothing to compare.
			if(null == callbackSerialNumbers){
				return result;
			}
			Log.i("WalletApp", callbackSerialNumbers.toString());
			if(StringUtils.isNotBlank(callbackSerialNumbers.getLastUpdated())){
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(context);
				sharedPref.edit().putString(passTypeIdentifier + ".lastUpdated", callbackSerialNumbers.getLastUpdated()).apply();
			}
			for(String serialNumber : callbackSerialNumbers.getSerialNumbers()){
				// The local copy must be loaded before passes() runs, because passes() overwrites
				// it on disk through savePKPassFile.
				PKPass dbPkPass = getPKPass(context, passTypeIdentifier, serialNumber);
				if(null != dbPkPass && null != dbPkPass.getPass()){
					PKPass remotePkPass = callbackAction.passes(context, dbPkPass.getPass().getWebServiceURL()
							, passTypeIdentifier, serialNumber, dbPkPass.getPass().getAuthenticationToken(), dbPkPass.getLastModifiedDate());
					if(null != remotePkPass && null != remotePkPass.getPass()){
						List<String> changeMessages = getChangeMessages(dbPkPass.getPass(), remotePkPass.getPass());
						String title = remotePkPass.getPass().getOrganizationName();
						if(null != changeMessages && changeMessages.size() > 0){
							if(null == result)
								result = new ArrayList<Map<String, String>>();
							for(String changeMessage : changeMessages){
								Map<String, String> message = new HashMap<String, String>();
								message.put("title", title);
								message.put("message", changeMessage);
								result.add(message);
							}
						}
					}
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Keys the pass's locations by "<passTypeIdentifier>.<serialNumber>", the same key format
	 * stored in "user_location". Returns null when the pass has no locations.
	 */
	public Map<String, List<Location>> reloadLocation(PKPass pkPass){
		Map<String, List<Location>> result = null;
		if(null != pkPass && null != pkPass.getPass()){
			Pass pass = pkPass.getPass();
			if(null != pass.getLocations() && pass.getLocations().length > 0){
				result = new HashMap<String, List<Location>>();
				result.put(pass.getPassTypeIdentifier() + "." + pass.getSerialNumber(), Arrays.asList(pass.getLocations()));
			}
		}
		return result;
	}
	
	/**
	 * Returns null only for a null or empty list. If none of the passes has locations, an empty
	 * map is returned, and a later pass with the same key replaces an earlier one.
	 */
	public Map<String, List<Location>> reloadLocation(List<PKPass> pkPasses){
		Map<String, List<Location>> result = null;
		if(null != pkPasses && pkPasses.size() > 0){
			result = new HashMap<String, List<Location>>();
			for(PKPass pkPass : pkPasses){
				Map<String, List<Location>> passLocations = reloadLocation(pkPass);
				if(null != passLocations && passLocations.size() > 0){
					result.putAll(passLocations);
				}
			}
		}
		return result;
	}

}
