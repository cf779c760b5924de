/*
 * Drives MainActivity under Robolectric against the service StandIn starts, after seeding a login
 * session, and checks one behaviour of the status screen per test: checklist icons, the service
 * fault dialog, swipe refresh, photo capture, logout and back. Server answers arrive from
 * background threads, so tests wait with StandIn.idleUntil, which idles the main looper until a
 * screen condition holds. The session lives in the SessionManager the activity reads when it
 * starts, so loggedIn must run before open.
 */
package com.selritia.speedcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.services.Call;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used as the context for every SessionManager these tests build.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void selectService() throws Exception {
        // Runs before each test so services.url names the shared service.
        StandIn.select();
    }

    /** Stores the session that a log-in of this device number leaves, with a key the service issued. */
    private void loggedIn(String deviceId) throws Exception {
        // The EMPTY name and key are the credentials this call is made with; the key it returns is
        // the one the activity later presents.
        String key = Call.getCredentials("EMPTY", "EMPTY", deviceId).getAppKey();
        new SessionManager(app).createLoginSession(key, deviceId);
    }

    /** Opens the status screen and waits until the first checklist answer is shown. */
    private MainActivity open() throws Exception {
        // setup runs create, start and resume; the first check is under way once this returns, and
        // the tests wait for its answer below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A drawable on the photo row means the answer arrived; a dialog ends the wait for a
        // failed check instead of letting it run to the 30-second timeout.
        StandIn.idleUntil(() -> image(activity, R.id.image_item_photo) != 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    /** The drawable resource that an ImageView shows, 0 for none. */
    private static int image(MainActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        // getCreatedFromResId comes from Robolectric's drawable shadow and gives the resource the
        // drawable was loaded from, so tests can compare against R.drawable ids.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusScreenShowsDeviceAndChecklist() throws Exception {
        loggedIn(StandIn.REGISTERED);
        MainActivity activity = open();

        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(StandIn.REGISTERED, ((TextView) activity.findViewById(R.id.text_view_deviceid)).getText().toString());
        // For REGISTERED the expected answer is communication and ignition on, position and
        // tachograph checked, CAN bus and photo not checked.
        assertEquals(R.drawable.ic_communication_on, image(activity, R.id.image_item_communication));
        assertEquals(R.drawable.ic_ignition_on, image(activity, R.id.image_item_ignition));
        assertEquals(R.drawable.ic_checked, image(activity, R.id.image_item_position));
        assertEquals(R.drawable.ic_checked, image(activity, R.id.image_item_tachograph));
        assertEquals(R.drawable.ic_checked_off, image(activity, R.id.image_item_can_bus));
        assertEquals(R.drawable.ic_checked_off, image(activity, R.id.image_item_photo));
    }

    @Test
    public void deviceWithoutTachographOrCanBusShowsThemAsNotPresent() throws Exception {
        // For this device the answer says tachograph and CAN bus are absent, which the screen
        // shows with ic_does_not_exist and greyed labels rather than as unchecked.
        loggedIn(StandIn.WITHOUT_TACHO_OR_CANBUS);
        MainActivity activity = open();

        assertEquals(R.drawable.ic_communication_on, image(activity, R.id.image_item_communication));
        assertEquals(R.drawable.ic_ignition_off, image(activity, R.id.image_item_ignition));
        assertEquals(R.drawable.ic_checked_off, image(activity, R.id.image_item_position));
        assertEquals(R.drawable.ic_does_not_exist, image(activity, R.id.image_item_tachograph));
        assertEquals(R.drawable.ic_does_not_exist, image(activity, R.id.image_item_can_bus));
        // Greyed labels use RGB 222,222,222, the colour compared for both absent rows.
        int grey = Color.rgb(222, 222, 222);
        assertEquals(grey, ((TextView) activity.findViewById(R.id.text_view_tachograph)).getCurrentTextColor());
        assertEquals(grey, ((TextView) activity.findViewById(R.id.text_view_can_bus)).getCurrentTextColor());
    }

    @Test
    public void failedCheckShowsTheServiceFaultReason() throws Exception {
        // A key the service never issued makes the check fail with a SOAP fault, and the fault's
        // reason text, with nothing added, becomes the dialog message.
        new SessionManager(app).createLoginSession("a-key-never-issued", StandIn.REGISTERED);
        MainActivity activity = open();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.MsgErr_Title), shadowOf(dialog).getTitle().toString());
        assertEquals("The key was not issued for device " + StandIn.REGISTERED, shadowOf(dialog).getMessage().toString());
        // Zero means no checklist icon was drawn after the failure.
        assertEquals(0, image(activity, R.id.image_item_communication));
    }

    @Test
    public void swipeShowsToastAndChecksAgain() throws Exception {
        loggedIn(StandIn.REGISTERED);
        MainActivity activity = open();
        ImageView communication = activity.findViewById(R.id.image_item_communication);
        // Clearing the icon lets the final assertion prove the refresh drew it again, rather than
        // finding the first check's result still in place.
        communication.setImageDrawable(null);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_messages);
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, in place of the user's pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The toast and the spinner appear at once, before any answer.
        assertEquals(activity.getString(R.string.toast_verifying_components), ShadowToast.getTextOfLatestToast());
        assertTrue(swipe.isRefreshing());

        // Advances the paused main looper's clock two seconds so work the refresh posts with a
        // delay up to that long can run, then waits for the spinner to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.idleUntil(() -> !swipe.isRefreshing());
        assertEquals(R.drawable.ic_communication_on, image(activity, R.id.image_item_communication));
    }

    @Test
    public void photoIsScaledSentAndMarkedChecked() throws Exception {
        loggedIn(StandIn.REGISTERED);
        // Registers a camera app so ACTION_IMAGE_CAPTURE resolves to an activity.
        StandIn.installActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "Capture");
        // Registered under MediaStore.AUTHORITY so calls about the output file reach
        // DeviceMediaStore.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        MainActivity activity = open();
        // The photo the service saves for this device; deleting any copy from an earlier run makes
        // the size check read this run's upload.
        File saved = new File(StandIn.files, "photo-" + StandIn.REGISTERED + ".jpg");
        saved.delete();

        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result is written to the file path that the EXTRA_OUTPUT Uri names.
        File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(output)) {
            // Writes what the camera would: a 2560x1920 JPEG at quality 90.
            Bitmap.createBitmap(2560, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        shadowOf(activity).receiveResult(capture, MainActivity.RESULT_OK, null);
        // The photo row turns to ic_checked once the upload's answer arrives.
        StandIn.idleUntil(() -> image(activity, R.id.image_item_photo) == R.drawable.ic_checked);
        BitmapFactory.Options sent = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels.
        sent.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), sent);
        // The upload is halved on each side, 2560 to 1280 and 1920 to 960, keeping the 4:3 shape.
        assertEquals(1280, sent.outWidth);
        assertEquals(960, sent.outHeight);
        // The full-size capture file is gone once the photo is sent.
        assertFalse(output.exists());
    }

    @Test
    public void finishAsksAndYesLogsOut() throws Exception {
        loggedIn(StandIn.REGISTERED);
        MainActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.action_finish);
        // No leaves the session, the activity and the started-activity list as they were.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button handling runs through the main looper, so it is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new SessionManager(app).isLoggedIn());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.action_finish);
        // Yes clears the session, leaving an empty key, starts StartActivity and finishes this
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals("", new SessionManager(app).getCredentialsKey());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSessionRedirectsToStart() {
        // Robolectric gives each test a fresh application, so no session is stored and the
        // activity sends the user to StartActivity straight away.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheApp() throws Exception {
        loggedIn(StandIn.REGISTERED);
        MainActivity activity = open();
        // Back finishes the status screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The device's media provider, which Android asks to scan the file:// output Uri that an app
     * targeting SDK 23 hands the camera; Robolectric has none. It hands the file's Uri back.
     */
    public static class DeviceMediaStore extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return result;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The other operations keep nothing and answer null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
