/*
 * Login screen that takes a device identifier, typed in or scanned from a barcode, asks the server
 * for credentials and app settings, then checks the device before opening the main screen. The
 * start button's handler runs checkInstallation, whose background task fetches the key and
 * settings; on success it stores the predefined messages in the session, compares the server's app
 * version with the installed versionCode, and either offers the update through updateApp or goes
 * on to CheckDeviceId. CheckDeviceId creates the login session and starts MainActivity only when
 * the server returns a non-empty vehicle id. The fields deviceIMEI and key are written by earlier
 * steps and read by later ones, so credentials must be fetched before the device check. The
 * failure paths of both tasks show a dialog from CreateDialog and re-enable the start button.
 */
package com.selritia.speedcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selritia.services.AppSettings;
import com.selritia.services.Call;
import com.selritia.services.CheckDeviceIdResponse;
import com.selritia.services.GetCredentialsResponse;
import com.selritia.services.MessageType;
import com.selritia.services.ResponseStatusCode;
import com.selritia.services.ResponseSummary;
import com.selritia.services.SyncAppSettingsResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class StartActivity extends Activity {
		public Context cx = this;
		public String TAG = "StartActivity";
		
		final String  URI_App_Update_SpeedCHECK = "http://203.0.113.10/msp/Android/speedcheck.apk";
		
		public String TAG_BARCODE = "Barcode";
	
		/*
		 * Check for the ZXing app, and prompt to download if it isn't found.
		 */
		private static final String BS_PACKAGE = "com.google.zxing.client.android";
		/**
		 * Passed to startActivityForResult in initBarcode and matched in onActivityResult to pick
		 * out the scanner's result from other results.
		 */
		public static final int REQUEST_CODE_BARCODE = 49374;

		TextView imeiTextView;
		EditText imeiEditText;
		Button startButton;
		/**
		 * Set from the text field when start is pressed or from a scan result; both background
		 * tasks read it.
		 */
		String deviceIMEI;
		ImageButton barcodeButton;
		SessionManager session;
		/**
		 * App key written on the background thread of checkInstallation, passed to getAppSettings
		 * and later saved by createLoginSession.
		 */
		String key;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		session = new SessionManager(getApplicationContext());
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Humanist.ttf");
		
		imeiTextView = findViewById(R.id.title_imei);
		imeiTextView.setTypeface(tf);

		imeiEditText = findViewById(R.id.text_imei_number);
		imeiEditText.setTypeface(tf);
		
		barcodeButton = findViewById(R.id.barcodeButton);
		barcodeButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				initBarcode();
				
			}
		});
		
		startButton = findViewById(R.id.btnLogin);
		startButton.setTypeface(tf);
		startButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// An empty field only shows an error; no request is made and the button state is
				// unchanged.
				if(imeiEditText.getText().toString().isEmpty()){
					CreateDialog(cx,
							getString(R.string.MsgErr_Title),
							getString(R.string.MsgErr_NoLogin)).show();		
				}else{
					// Copied into the field before the task starts because doInBackground reads
					// deviceIMEI, not the view.
					deviceIMEI = imeiEditText.getText().toString();
					checkInstallation();
				}
			}
		});
	}
	
	private void checkInstallation() {
		new AsyncTask<Void, String, ResponseSummary>() {
	
			// Stays null unless getAppSettings succeeds, which onPostExecute checks before saving
			// messages.
			MessageType[] predefMsgs;
			// Stays 0.0 when settings are not received, so the comparison with a positive
			// installed versionCode never triggers an update.
			private double updatedVersionCode = 0.0;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
				// Disabled so a second request cannot start while one runs; it is enabled again
				// only on the failure paths, since success leaves this screen.
				startButton.setEnabled(false);
			}
	
			@Override
			protected ResponseSummary doInBackground(Void... params) {
				ResponseSummary rs;
				GetCredentialsResponse ret;
				try {
					// Credentials are requested by the device identifier; settings are fetched
					// only when this call reports "Success".
					ret = Call.getCredentials("EMPTY", "EMPTY", deviceIMEI);
					Log.i(TAG, "GET CREDENTIALS");
					rs = ret.getResponseSummary();					
							
					// A failed getAppSettings does not change rs, so the login still proceeds as a
					// success with no messages and a version of 0.0.
					if(rs.getStatusCode().getValue().equals("Success"))
					{
						key = ret.getAppKey();
						Log.i("", "KEY received");
						SyncAppSettingsResponse syncres = Call.getAppSettings("", "", deviceIMEI, key);
						if(syncres.getResponseSummary().getStatusCode().getValue().equals("Success")){
							Log.i("getAppSettings","Success on getAppSettings");
							AppSettings as = syncres.getAppSettings();
							updatedVersionCode = as.getAppVersion();		
							predefMsgs = as.getPredefinedMessages();
						}else{
							Log.i("getAppSettings","NOT Success on getAppSettings");							
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Each exception type becomes a ServerError summary with its own message,
					// which onPostExecute shows as the fault reason.
					rs = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_IOExcepcion));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					rs = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_Parser));
				} catch (Exception e) {
					e.printStackTrace();
					rs = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_Excepcion));
				}
				return rs;
			}
	
			@Override
			protected void onPostExecute(ResponseSummary result) {
				setProgressBarIndeterminateVisibility(false);
				// AuthenticationError gets the fixed wrong-login message; any other non-success
				// status shows the summary's fault reason.
				if (result.getStatusCode().getValue().equals("Success") == false) {
					if (result.getStatusCode().getValue()
							.equals("AuthenticationError")) {
						CreateDialog(cx,
								getString(R.string.MsgErr_Title),
								getString(R.string.MsgErr_WrongLogin)).show();
					} else {
						CreateDialog(cx,
								getString(R.string.MsgErr_Title), result.getFaultReason()).show();
					}
					startButton.setEnabled(true);								
				} else {	
					// Texts and types are saved as two '|'-joined strings built in the same order,
					// so entry i of one matches entry i of the other.
					if(predefMsgs != null){
						String messages = extractMessageTypesList(predefMsgs);
						session.setPredefinedMessages(messages);
						
						String messageIndexes = extractMessageTypesIndexesList(predefMsgs);
						session.setPredefinedMessagesIndexes(messageIndexes);
					}									
								
					// Compare updatedVersionCode with current ones
					int vc = getAppVersionCode();
					// getAppVersionCode returns 0 when the package info cannot be read, and then
					// the version check is skipped. Example: server 5.0 against installed 4 leads
					// to updateApp; 4.0 against 4 leads to CheckDeviceId.
					if(vc > 0){
						if( updatedVersionCode > vc ){
							updateApp();
						}else{
							CheckDeviceId();
						}
					}else{
						CheckDeviceId();
					}					
				}
			}
		}.execute();
	}
	
	private void CheckDeviceId() {
		new AsyncTask<Void, String, CheckDeviceIdResponse>() {
		
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}
	
			@Override
			protected CheckDeviceIdResponse doInBackground(Void... params) {
	
				CheckDeviceIdResponse response;
	
				try {
					// Any exception becomes a ServerError response with an empty vehicle id, so
					// onPostExecute takes the failure branch.
					response = Call.checkDeviceId(deviceIMEI);
				} catch (Exception e) {
					e.printStackTrace();
					ResponseSummary rs = new ResponseSummary(
							ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_Excepcion));
					response = new CheckDeviceIdResponse(rs, "");
				}
				return response;
			}
	
			@Override
			protected void onPostExecute(CheckDeviceIdResponse result) {
				setProgressBarIndeterminateVisibility(false);
				if (result.getResponseSummary().getStatusCode().getValue()
						.equals("Success")) {
					// A successful reply with an empty vehicle id means the number is not
					// registered; the field is cleared for a new entry.
					if(!result.getVehicleId().isEmpty()){
						// Saves the key from checkInstallation; finish removes this screen so back
						// does not return to it.
						session.createLoginSession(key, deviceIMEI);						
						Intent i = new Intent(getApplicationContext(),
								MainActivity.class);
						startActivity(i);
						finish();
					}else{
						CreateDialog(cx,
								getString(R.string.MsgErr_Title),
								getString(R.string.MsgErr_NotRegisteredNumber)).show();
						imeiEditText.setText("");
						startButton.setEnabled(true);
					}					
				}else{
					CreateDialog(cx,
							getString(R.string.MsgErr_Title),
							result.getResponseSummary().getFaultReason()).show();
					startButton.setEnabled(true);
				}
			}
		}.execute();
	}	
	
	private int getAppVersionCode() {
		int vc = 0;
		try {
			PackageManager pm = cx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(cx.getPackageName(), 0);
			// An integer, compared in checkInstallation with the double version sent by the
			// server.
			vc = pi.versionCode; // Returns the int value
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return vc;
	}
	
	private void updateApp() {
		// Only the speedCheck client is offered its update; the others go on to the device check.
		if( BuildConfig.CLIENTE.equals("speedCheck")){
			// Alert to update
			AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			builder.setTitle(cx.getString(R.string.tcond_act_actualizacion));
			// Not cancelable, so the user must choose: the update button opens the download
			// address in a viewer and finishes, ending the login; the other button continues to
			// the device check.
			builder.setMessage(cx.getString(R.string.tcond_actualizar))
					.setIcon(R.drawable.ic_action_warning)
					.setCancelable(false)
					.setPositiveButton(cx.getString(R.string.tcond_act_actualizar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_App_Update_SpeedCHECK));
									    startActivity(intent);
									    finish();
								}
							})
					.setNegativeButton(cx.getString(R.string.tcond_act_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Go to main activity through the device check, which starts the session
									CheckDeviceId();
								}
							});
	
			AlertDialog alert = builder.create();
			alert.show();
		}else{
			CheckDeviceId();
		}
	}
	
	/**
	 * Joins the message texts with '|', first replacing any '|' inside a text by '/', so splitting
	 * the result on '|' gives one entry per message. Example: texts "A|B" and "C" give "A/B|C". An
	 * empty array gives "".
	 */
	private String extractMessageTypesList(MessageType[] predefMsgs){
		String messageTypesList = "";
		String s = "";
		for(int i=0; i < predefMsgs.length; i++){
			s = predefMsgs[i].getText();
			s = s.replace("|", "/");
			messageTypesList += s + "|";
		}
		
		if(messageTypesList.endsWith("|")){
			messageTypesList = messageTypesList.substring(0,messageTypesList.length() - 1);
		}	
		
		return messageTypesList;
	}
	
	/**
	 * Joins the types in array order to line up with extractMessageTypesList; the trailing
	 * separator is cut off, and an empty array gives "".
	 */
	private String extractMessageTypesIndexesList(MessageType[] predefMsgs){
		String messageTypesIndexesList = "";
		for(int i=0; i < predefMsgs.length; i++){
			messageTypesIndexesList += predefMsgs[i].getType() + "|";
		}
		
		if(messageTypesIndexesList.endsWith("|")){
			messageTypesIndexesList = messageTypesIndexesList.substring(0,messageTypesIndexesList.length() - 1);
		}	
		
		return messageTypesIndexesList;
	}
	
	
	/*
	 * on Activity Result.
	 * @param requestCode int The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode int The integer result code returned by the child
	 *            activity through its setResult().
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		if (requestCode == REQUEST_CODE_BARCODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The scanner puts the decoded text in the SCAN_RESULT extra; it only fills the
				// field, so the user still presses start. A cancelled scan leaves the field
				// unchanged.
				deviceIMEI = data.getStringExtra("SCAN_RESULT");
				
				//Asignacion al text field.
				
				imeiEditText = findViewById(R.id.text_imei_number);
				imeiEditText.setText(deviceIMEI);	
			
			}
		}
	}
	
	/*
	 * Iniciar barcode reader
	 */
	public void initBarcode() {
		Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
		// Restricts the scanner to one-dimensional barcodes.
		intentScan.putExtra("SCAN_MODE", "1D_CODE_MODE");
		intentScan
				.putExtra("PROMPT_MESSAGE", "enfoquebarcodereader");
		// Null when no installed app handling the scan action has a matching package, which leads
		// to the install prompt instead of the scan.
		String targetAppPackage = findTargetAppPackage(intentScan);
		if (targetAppPackage == null) {
			// Alert para instalar barcode reader
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(cx);
			builder.setTitle(getString(R.string.MsgBarcode_Install_Title));
			builder.setMessage(getString(R.string.MsgBarcode_Install_Message));
			builder.setPositiveButton(
					getString(R.string.MsgBarcode_Install_Accept),
					new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int id) {
	
							Uri uri = Uri
									.parse("market://details?id=com.google.zxing.client.android");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// Needed because the store intent is started from the application
							// context rather than this activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								getApplicationContext()
										.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.MsgBarcode_Install_Googleplay_No_Instalada),
										Toast.LENGTH_LONG).show();
							}
						}
					});
			builder.setNegativeButton(
					getString(R.string.MsgBarcode_Install_Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});
			android.support.v7.app.AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			startActivityForResult(intentScan,
					REQUEST_CODE_BARCODE);
		}
	}
	
	/*
	 * Method findTargetAppPackage
	 * @param intent Intent has the files
	 * @return string can be app package or null
	 */
	private String findTargetAppPackage(Intent intent) {
		
		PackageManager pm = getPackageManager();
		List<ResolveInfo> availableApps = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
	
		if (availableApps != null) {
			for (ResolveInfo availableApp : availableApps) {
				String packageName = availableApp.activityInfo.packageName;
				// A resolved package is accepted when its name is contained in BS_PACKAGE; the
				// first match in the query order is returned.
				if (BS_PACKAGE.contains(packageName)) {
					return packageName;
				}
			}
		}
	
		return null;
	}
	
	/**
	 * Builds but does not show the warning dialog; callers call show(). Its single button only
	 * dismisses it.
	 */
	private static Dialog CreateDialog(Context cx, String title, String msg) {
		return new android.support.v7.app.AlertDialog.Builder(cx).setIcon(R.drawable.ic_action_warning)
				.setTitle(title).setMessage(msg)
				.setPositiveButton(cx.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}
}
