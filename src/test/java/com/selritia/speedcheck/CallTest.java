/*
 * Checks, against the service process StandIn starts, that sendMessage answers Success for a key
 * the service issued and keeps the message in the service's messages.txt. It also checks that a
 * key the service never issued gets AuthenticationError.
 */
package com.selritia.speedcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selritia.services.Call;
import com.selritia.services.ResponseStatusCode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    @Test
    public void sendMessageIsKeptAndNeedsAnIssuedKey() throws Exception {
        StandIn.select();
        String key = Call.getCredentials("EMPTY", "EMPTY", StandIn.REGISTERED).getAppKey();
        // The nanoTime suffix makes the text unique, so the contains check cannot be met by a line
        // another test or run left in messages.txt.
        String text = "Antenna fitted " + System.nanoTime();

        assertEquals(ResponseStatusCode.Success,
                Call.sendMessage("1234-ABC", "D-7", StandIn.REGISTERED, key, text).getStatusCode());
        String kept = Files.readString(new File(StandIn.files, "messages.txt").toPath());
        // A kept line holds the device number, a space, then the text.
        assertTrue(kept, kept.contains(StandIn.REGISTERED + " " + text));

        assertEquals(ResponseStatusCode.AuthenticationError,
                Call.sendMessage("1234-ABC", "D-7", StandIn.REGISTERED, "a-key-never-issued", text).getStatusCode());
    }
}
