package com.selritia.speedcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void selectService() throws Exception {
        StandIn.select();
    }

    private StartActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    @Test
    public void registeredNumberLogsInAndOpensStatusScreen() throws Exception {
        StartActivity activity = launch();
        ((EditText) activity.findViewById(R.id.text_imei_number)).setText(StandIn.REGISTERED);
        ((Button) activity.findViewById(R.id.btnLogin)).performClick();
        StandIn.idleUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        assertEquals(StandIn.REGISTERED, session.getDeviceIMEI());
        assertFalse(session.getCredentialsKey().isEmpty());
        assertEquals("Arrived at the vehicle|Installation finished|Check antenna/GPS wiring",
                session.getPredefinedMessages());
        assertEquals("1|2|3", session.getPredefinedMessagesIndexes());
    }
}
