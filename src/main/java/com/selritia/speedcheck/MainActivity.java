package com.selritia.speedcheck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selritia.services.Call;
import com.selritia.services.CheckDeviceInstallationResponse;
import com.selritia.services.InstallationChecklist;
import com.selritia.services.ResponseStatusCode;
import com.selritia.services.ResponseSummary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This activity is used to show the MDT installation status
 *
 */
public class MainActivity extends AppCompatActivity {

	// SwipeRefreshLayout
	private SwipeRefreshLayout swipeRefreshLayout;

	// Session Manager Class
	SessionManager session;

	/**
	 * The activity itself is kept as the Context for preferences, strings, dialogs and intents, so
	 * dialogs built with it belong to this window.
	 */
	public Context cx = this;

	// Device ID
	TextView textViewDeviceID;

	// Status images
	ImageView imageCommunication;
	ImageView imageIgnition;
	ImageView imagePosition;
	ImageView imageTacograph;
	ImageView imageCanbus;
	ImageView imagePhoto;

	// Labels
	TextView textViewTachograph;
	TextView textViewCanbus;

	// Has Tachograph
	private boolean HasTacho;

	// Components status
	private boolean ConnectionChecked;
	private boolean GPSChecked;
	private boolean IgnitionOn;
	private boolean TachoChecked;
	private boolean HasCanbus;
	private boolean CanbusChecked;

	// Request code for the camera result
	public static final int REQUEST_CODE_CAMERA = 1;

	public String TAG_CAMERA = "Camera";

	// File for photo
	private File photoFile = null;

	String mCurrentPhotoPath;

	private boolean hasPhoto = false;

	/**
	 * The views and the refresh listener are set up only when a session exists. Every other method
	 * assumes that path ran, because the fields stay null otherwise.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Get a reference to the Session Manager
		session = new SessionManager(cx);

		// Get the status for loggedIn
		if (session.isLoggedIn()) {
			// Set the support bar background
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0d3c55")));

			// Set the icon
			getSupportActionBar().setLogo(R.drawable.ic_launcher);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			// Get a reference to the status items
			textViewDeviceID = findViewById(R.id.text_view_deviceid);
			textViewDeviceID.setText(session.getDeviceIMEI());
			imageCommunication = findViewById(R.id.image_item_communication);
			imageIgnition = findViewById(R.id.image_item_ignition);
			imagePosition = findViewById(R.id.image_item_position);
			imageTacograph = findViewById(R.id.image_item_tachograph);
			imageCanbus = findViewById(R.id.image_item_can_bus);
			imagePhoto = findViewById(R.id.image_item_photo);

			textViewTachograph = findViewById(R.id.text_view_tachograph);
			textViewCanbus = findViewById(R.id.text_view_can_bus);

			// Initializing swipeRefreshLayout
			swipeRefreshLayout = findViewById(R.id.swipe_messages);

			/**
			 * On swipe, show the refresh animation and check the components
			 * again after a short delay
			 */
			 swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                @Override
                                public void onRefresh() {
                                    // The 2000 ms delay keeps the spinner visible before the
                                    // status request starts. The spinner is hidden only in the
                                    // status task's onPostExecute, whether the request succeeds or
                                    // fails.
                                    swipeRefreshLayout.setRefreshing(true);
                                    Toast.makeText(MainActivity.this, cx.getString(R.string.toast_verifying_components), Toast.LENGTH_SHORT).show();
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            checkDeviceInstallation();
                                        }
                                    }, 2000);
                                }

                            });

			// Get the initial status of components
			checkDeviceInstallation();
		} else {
			// If the user is not logged in redirect to the StartActivity
			Intent i = new Intent(cx, StartActivity.class);
			// Starting StartActivity
			cx.startActivity(i);
			// Finishing here keeps Back in StartActivity from returning to an activity that has no
			// views set up.
			finish();
		}
	}

	// Back press handler
	@Override
	public void onBackPressed() {
		// Close the activity
		finishAffinity();
	}

	// Initialize the contents of the Activity's standard options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// Event Handling for Individual menu item selected
	// Identify single menu item by it's id
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_take_photo:
			// Call the initCamera method
			initCamera();
			return true;

		case R.id.action_finish:
			// The dialog is not cancelable, so only Yes (log out) or No closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			builder.setTitle(cx.getString(R.string.dialog_finish_title));
			builder.setMessage(cx.getString(R.string.dialog_finish_text));
			builder.setIcon(R.drawable.ic_action_warning);
			builder.setCancelable(false);
			builder.setPositiveButton(cx.getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							logout();
						}
					});

			builder.setNegativeButton(cx.getString(R.string.dialog_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// Save the instance status when a configuration change occurs
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// The camera app can cause this activity to be recreated while it is in front. The photo
		// flag and path are saved so onActivityResult and the status icons still have them
		// afterwards.
		super.onSaveInstanceState(bundle);
		// Save the status
		bundle.putBoolean("hasPhoto", hasPhoto);
		bundle.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	// Restore the instance status when a configuration change occurs
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Restore the status
		hasPhoto = bundle.getBoolean("hasPhoto");
		mCurrentPhotoPath = bundle.getString("mCurrentPhotoPath");
	}

	/**
	 * Open the camera in order to take the photo of the installation
	 */
	private void initCamera() {
		// Create an intent to launch the camera
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Check if the camera exists and can take the picture
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the file that will hold the image
			photoFile = new File(getExternalFilesDir(null), "photoMDT.jpg");
			if (photoFile != null) {
				// The path is kept in a field because the captured image is read back from this
				// file in onActivityResult, not from the returned Intent.
				mCurrentPhotoPath = photoFile.getAbsolutePath();
				// Save the image into the photo file
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				// Start the activity for result passing the takePictureIntent
				startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request ok?
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {

			// The File is rebuilt from the saved path because the photoFile field does not survive
			// recreation of the activity.
			photoFile = new File(mCurrentPhotoPath);

			// Image file exists?
			if (photoFile != null) {
				try {
					// Prepare a bitmap with the photo and reduce the size to
					// 1280x960
					Bitmap bitmapOrg = decodeSampledBitmapFromFile(
							photoFile.getAbsolutePath(), 1280, 960);

					// Create a byte array with the compressed photo and encode
					// to base 64
					ByteArrayOutputStream photoBytes = new ByteArrayOutputStream();
					// JPEG quality is 75. NO_WRAP gives one Base64 line with no line breaks for
					// the request body.
					bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 75,
							photoBytes);
					String encodedPhoto = Base64.encodeToString(
							photoBytes.toByteArray(), Base64.NO_WRAP);

					Log.d("PHOTO", "Base64 size: " + encodedPhoto.length());

					// Send the image to the server
					setVehicleInstallationPhoto(encodedPhoto);

					System.out.print(encodedPhoto);

					// Delete the image file
					photoFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG_CAMERA, "Error " + e.getMessage());
					MainActivity.CreateDialog(cx, getString(R.string.MsgErr_Title),
							getString(R.string.MsgErr_Excepcion)).show();
				}
				// Cleared whether or not the upload started, so a later capture always begins from
				// mCurrentPhotoPath.
				photoFile = null;
			} else {
				Log.d("PHOTO", "Photo = null");
			}
		}
	}

	/**
	 * Method to resize the bitmap image
	 */
	private static Bitmap decodeSampledBitmapFromFile(String path,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which a camera photo does
		// not need.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// The height is reduced first. The width is checked against the height-based factor and
		// replaces it if still too wide. For example, 3264x2448 gives round(2448/960)=3, then
		// 3264/3=1088 ≤ 1280, so the factor is 3 and the result is about 1088x816. Rounding means
		// the bounds are approximate, and the factor stays 1 when the image already fits.
		if (height > reqHeight) {
			inSampleSize = Math.round((float) height / (float) reqHeight);
		}
		int expectedWidth = width / inSampleSize;
		if (expectedWidth > reqWidth) {
			inSampleSize = Math.round((float) width / (float) reqWidth);
		}
		options.inSampleSize = inSampleSize;

		// Decode the bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Send the photo to the server
	 *
	 * @param photo Base64 of the image
	 */
	private void setVehicleInstallationPhoto(final String photo) {
		// The upload runs off the UI thread. onPreExecute and onPostExecute run on the UI thread,
		// so they may touch views and fields.
		AsyncTask<String, String, ResponseSummary> setVehicleInstallationPhotoTask = new AsyncTask<String, String, ResponseSummary>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(String... params) {
				ResponseSummary result;
				// Every failure is turned into a ServerError summary with a localized message, so
				// onPostExecute shows a dialog instead of the task failing.
				try {
					result = Call.setVehicleInstallationPhoto(
							session.getCredentialsKey(),
							session.getDeviceIMEI(), photo);
				} catch (IOException e) {
					e.printStackTrace();
					result = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_IOExcepcion));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					result = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_Parser));
				} catch (Exception e) {
					e.printStackTrace();
					result = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_Excepcion));
				}
				return result;
			}

			@Override
			protected void onPostExecute(ResponseSummary result) {
				setProgressBarIndeterminateVisibility(false);
				// Success is detected only by the status value equal to the string "Success". Any
				// other value shows the fault reason.
				if (!result.getStatusCode().getValue()
						.equals("Success")) {
					MainActivity.CreateDialog(cx, getString(R.string.MsgErr_Title),
							result.getFaultReason()).show();
					Log.d("PHOTO", "ERROR: Image was not sent");
				} else {
					Log.d("PHOTO", "Image WAS sent");
					// After sending the image update the status
					checkDeviceInstallation();
					// This is set after the status request starts, but that task's onPostExecute
					// cannot run until this method returns on the UI thread. The photo icon
					// therefore already sees true.
					hasPhoto = true;
					// Invalidate the action bar
					invalidateOptionsMenu();
				}
			}
		};
		setVehicleInstallationPhotoTask.execute(photo);
	}

	/**
	 * Get the current components status
	 */
	private void checkDeviceInstallation() {
		AsyncTask<Void, String, ResponseSummary> asyncCheckDeviceInstallationTask = new AsyncTask<Void, String, ResponseSummary>() {
			CheckDeviceInstallationResponse ret;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(Void... params) {
				ResponseSummary result;
				try {
					// The status fields are written here on the worker thread and read in
					// onPostExecute. If the call fails they keep their previous values, and they
					// are not displayed because the result is not Success.
					ret = Call.checkDeviceInstallation(session.getCredentialsKey(), session.getDeviceIMEI());
					result = ret.getResponseSummary();
                    InstallationChecklist installationChecklist = ret.getInstallationChecklist();

                    // Set the components status
                    ConnectionChecked = installationChecklist.isConnectionChecked();
                    GPSChecked = installationChecklist.isGPSChecked();
                    IgnitionOn = installationChecklist.isIgnitionOn();
                    HasTacho = installationChecklist.isHasTacho();
                    TachoChecked = installationChecklist.isTachoChecked();
                    HasCanbus = installationChecklist.isHasCanbus();
                    CanbusChecked = installationChecklist.isCanbusChecked();
				} catch (IOException e) {
					e.printStackTrace();
					result = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_IOExcepcion));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					result = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_Parser));
				} catch (Exception e) {
					e.printStackTrace();
					result = new ResponseSummary(ResponseStatusCode.ServerError,
							cx.getString(R.string.MsgErr_Excepcion));
				}
				return result;
			}

			@Override
			protected void onPostExecute(
					ResponseSummary result) {
				// The refresh animation is also cleared on the first load and on errors, where it
				// was never started or must not keep spinning.
				setProgressBarIndeterminateVisibility(false);
				// Dismiss the refresh animation
				swipeRefreshLayout.setRefreshing(false);

				// Check for an error
				if (!result.getStatusCode().getValue()
						.equals("Success")) {
					MainActivity.CreateDialog(cx, getString(R.string.MsgErr_Title), result.getFaultReason()).show();
				} else {
					// Update status images
					// Check for the connection status
					if (ConnectionChecked) {
						imageCommunication.setImageResource(R.drawable.ic_communication_on);
					} else
						imageCommunication.setImageResource(R.drawable.ic_communication_off);

					// Check for the ignition status
					if (IgnitionOn)
						imageIgnition.setImageResource(R.drawable.ic_ignition_on);
					else
						imageIgnition.setImageResource(R.drawable.ic_ignition_off);

					// Check for the gps status
					if (GPSChecked)
						imagePosition.setImageResource(R.drawable.ic_checked);
					else
						imagePosition.setImageResource(R.drawable.ic_checked_off);

					// Check if the tacho exists
					if (HasTacho) {
						if (TachoChecked)
							imageTacograph.setImageResource(R.drawable.ic_checked);
						else
							imageTacograph.setImageResource(R.drawable.ic_checked_off);
					} else {
						// If the tacho does not exist set the image as gray
						textViewTachograph.setTextColor(Color.rgb(222, 222, 222));
						imageTacograph.setImageResource(R.drawable.ic_does_not_exist);
						// mutate() gives this view its own drawable state, so alpha 70 of 255 does
						// not dim other uses of the same resource.
						imageTacograph.getDrawable().mutate().setAlpha(70);
						imageTacograph.invalidate();
					}

					// Check if the canbus exists
					if (HasCanbus) {
						if (CanbusChecked)
							imageCanbus.setImageResource(R.drawable.ic_checked);
						else
							imageCanbus.setImageResource(R.drawable.ic_checked_off);
					} else {
						// If the canbus does not exist set the image as gray
						textViewCanbus.setTextColor(Color.rgb(222, 222, 222));
						imageCanbus.setImageResource(R.drawable.ic_does_not_exist);
						imageCanbus.getDrawable().mutate().setAlpha(70);
						imageCanbus.invalidate();
					}

					// hasPhoto is never read from the server response. It comes only from a
					// successful upload in this activity or from the saved instance state.
					if (hasPhoto) {
						imagePhoto.setImageResource(R.drawable.ic_checked);
					} else {
						imagePhoto.setImageResource(R.drawable.ic_checked_off);
					}
				}
			}
		};
		asyncCheckDeviceInstallationTask.execute();
	}

	/**
	 * Logout the session and redirect to the start activity
	 */
	private void logout() {
		// This clears the whole preferences file, including the predefined message data, and not
		// just the login keys.
		session.logoutSession();
		Intent i = new Intent(cx, StartActivity.class);
		// Starting new activity
		cx.startActivity(i);
		finish();
	}

	/**
	 * Dialog for error messages
	 */
	private static Dialog CreateDialog(Context context, String title,
                                       String message) {
		// Static so it uses only the passed Context; the single button just dismisses.
		return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.Msg_Aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
	}
}
