/*
 * Drives StartActivity, the launcher screen, under Robolectric against services that StandIn
 * starts. A login sends the typed device number to the service; on success the session is stored
 * and MainActivity opens. Failure cases check the dialog text for each cause, that the login
 * button is enabled again and that no screen was started. Some tests start a second service with
 * their own data file and point services.url at it; the @Before select resets the property for the
 * next test. Barcode tests register a scanner app with the package manager.
 */
package com.selritia.speedcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Intent action of the ZXing barcode scanner app, which the barcode button starts.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void selectService() throws Exception {
        StandIn.select();
    }

    /** Starts the app from its launcher intent, as the home screen does. */
    private StartActivity launch() {
        // Fails if the launcher intent no longer names StartActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        assertNotNull(activity.findViewById(R.id.title_imei));
        assertNotNull(activity.findViewById(R.id.barcodeButton));
        return activity;
    }

    private static void logIn(StartActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.text_imei_number)).setText(number);
        ((Button) activity.findViewById(R.id.btnLogin)).performClick();
    }

    /** Logs in with the number and waits for the error dialog; returns its message. */
    private static String failedLogIn(StartActivity activity, String number) throws Exception {
        logIn(activity, number);
        // Waits for any dialog, since the error arrives after a background request.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // After a failure the button is enabled again and nothing was started, so the user can
        // retry.
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(android.app.Dialog dialog) {
        // android.R.id.message is the TextView holding an AlertDialog's message, for both dialog
        // classes used here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void registeredNumberLogsInAndOpensStatusScreen() throws Exception {
        StartActivity activity = launch();
        logIn(activity, StandIn.REGISTERED);
        // A successful login ends with the start screen finishing itself.
        StandIn.idleUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        assertEquals(StandIn.REGISTERED, session.getDeviceIMEI());
        // The key's value is not compared; only its presence is checked.
        assertFalse(session.getCredentialsKey().isEmpty());
        // Predefined messages and their indexes are stored as pipe-joined strings in matching
        // order, so the third message has index 3.
        assertEquals("Arrived at the vehicle|Installation finished|Check antenna/GPS wiring",
                session.getPredefinedMessages());
        assertEquals("1|2|3", session.getPredefinedMessagesIndexes());
    }

    @Test
    public void emptyNumberAsksForItAndSendsNothing() throws Exception {
        StartActivity activity = launch();
        logIn(activity, "");
        // The dialog is read without idling the looper, so the click raised it directly, before
        // any background work.
        assertEquals(activity.getString(R.string.MsgErr_NoLogin), message(ShadowDialog.getLatestDialog()));
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void unregisteredNumberIsRefusedAndCleared() throws Exception {
        StartActivity activity = launch();
        // This number is absent from the shipped data, so the service refuses it; the field is
        // then emptied for a new entry.
        assertEquals(activity.getString(R.string.MsgErr_NotRegisteredNumber), failedLogIn(activity, "111111111111111"));
        assertEquals("", ((EditText) activity.findViewById(R.id.text_imei_number)).getText().toString());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void unknownAppNameShowsWrongLogin() throws Exception {
        File data = File.createTempFile("mdt-data", ".txt");
        // A data file naming another app and listing no devices; the second service gets its own
        // port and folder and runs until the JVM exits.
        Files.writeString(data.toPath(), "app=AnotherApp\nversion=3\n");
        System.setProperty("services.url", StandIn.start(data, new File("target/mdt-service-other")));
        StartActivity activity = launch();
        assertEquals(activity.getString(R.string.MsgErr_WrongLogin), failedLogIn(activity, StandIn.REGISTERED));
    }

    @Test
    public void newerAppVersionOnServerStillChecksTheDevice() throws Exception {
        File data = File.createTempFile("mdt-data", ".txt");
        // The server reports version 4 and lists this device; the login still reaches
        // MainActivity.
        Files.writeString(data.toPath(), "app=SpeedCHECK\nversion=4\ndevice=" + StandIn.REGISTERED
                + "|1234-ABC|true|true|true|true|true|true|true\n");
        System.setProperty("services.url", StandIn.start(data, new File("target/mdt-service-newer")));
        StartActivity activity = launch();
        logIn(activity, StandIn.REGISTERED);
        StandIn.idleUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void failedDeviceCheckShowsErrorAndAllowsRetry() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // overrideExecutor collects each AsyncTask's work instead of running it, so the test runs
        // the tasks one by one on its own thread and can change the service between them.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        StartActivity activity = launch();
        logIn(activity, StandIn.REGISTERED);
        tasks.remove(0).run(); // credentials and settings
        shadowOf(Looper.getMainLooper()).idle();
        // The connection is lost before the device check.
        System.setProperty("services.url", StandIn.urlAt(StandIn.freePort()));
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // A connection lost at the device check shows MsgErr_Excepcion, while an unreachable
        // service at the first request shows MsgErr_IOExcepcion, as the next test checks.
        assertEquals(activity.getString(R.string.MsgErr_Excepcion), message(ShadowDialog.getLatestDialog()));
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serviceNotRunningShowsIoError() throws Exception {
        // Points at a closed port before launch, so the very first request cannot connect.
        System.setProperty("services.url", StandIn.urlAt(StandIn.freePort()));
        StartActivity activity = launch();
        assertEquals(activity.getString(R.string.MsgErr_IOExcepcion), failedLogIn(activity, StandIn.REGISTERED));
    }

    @Test
    public void barcodeScannerFillsTheNumber() {
        // With a scanner registered, the button starts it for a result, and its SCAN_RESULT extra
        // fills the number field.
        StandIn.installActivity(new Intent(SCAN), "com.google.zxing.client.android", "CaptureActivity");
        StartActivity activity = launch();

        activity.findViewById(R.id.barcodeButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SCAN, scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", StandIn.REGISTERED));
        assertEquals(StandIn.REGISTERED, ((EditText) activity.findViewById(R.id.text_imei_number)).getText().toString());
    }

    @Test
    public void withoutScannerOffersItsInstall() {
        StartActivity activity = launch();
        activity.findViewById(R.id.barcodeButton).performClick();
        // Without a scanner the button offers to install one, and Yes opens its market page.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.MsgBarcode_Install_Message), message(dialog));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The market intent is read from the application's record of started activities.
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.google.zxing.client.android", market.getDataString());
    }
}
