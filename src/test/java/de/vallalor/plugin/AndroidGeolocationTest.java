/*
 * Checks the AndroidGeolocation plugin through Host: fixes from the simulated GPS reach an open
 * watch callback, the last fix answers getCurrentPosition, and clearWatch or a missing location
 * permission stops delivery. Host.location advances the main looper, simulates a GPS fix and
 * collects whatever results arrive, so an empty list means no callback got the fix.
 */
package de.vallalor.plugin;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidGeolocationTest {
    private final Host host = new Host();

    private List<String> exec(String action) throws InterruptedException {
        return host.exec("AndroidGeolocation", action, "[]");
    }

    /**
     * Robolectric grants both location permissions to the application, so the plugin may ask for
     * updates.
     */
    private void grantLocation() {
        shadowOf(host.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @Test
    public void watchKeepsReportingFixesThatGetCurrentPositionGives() throws Exception {
        grantLocation();
        assertEquals(Arrays.asList("AndroidGeolocation1 9 \"No Location found\""), exec("getCurrentPosition"));
        // watchPosition sends nothing until a fix comes, so Host waits out its two quiet seconds
        // and returns an empty list.
        assertEquals(Collections.emptyList(), exec("watchPosition"));
        List<String> first = host.location(52.5, 13.4);
        assertEquals(1, first.size());
        // Each fix goes to the open watch callback AndroidGeolocation2 with status OK, and its
        // JSON ends with the coordinates, null altitude accuracy and heading, and speed 0.
        assertTrue(first.get(0), first.get(0).startsWith("AndroidGeolocation2 1 {\"timestamp\":")
                && first.get(0).endsWith("\"altitudeAccuracy\":null,\"heading\":null,\"latitude\":52.5,\"longitude\":13.4,\"speed\":0}}"));
        assertTrue(host.location(48.1, 11.6).get(0).contains("\"latitude\":48.1,\"longitude\":11.6"));
        // getCurrentPosition now answers with the second fix, the last one the watch saw.
        assertTrue(exec("getCurrentPosition").get(0).contains("\"latitude\":48.1,\"longitude\":11.6"));
    }

    @Test
    public void clearWatchStopsUpdatesAndForgetsTheLastFix() throws Exception {
        grantLocation();
        exec("watchPosition");
        host.location(52.5, 13.4);
        exec("clearWatch");
        // After clearWatch no callback gets the fix, and the stored fix is dropped as well.
        assertEquals(Collections.emptyList(), host.location(48.1, 11.6));
        assertEquals(Arrays.asList("AndroidGeolocation3 9 \"No Location found\""), exec("getCurrentPosition"));
    }

    @Test
    public void withoutPermissionNoUpdatesAreRequested() throws Exception {
        // Without granted permissions the watch is requested, but no fix reaches it.
        exec("watchPosition");
        assertEquals(Collections.emptyList(), host.location(52.5, 13.4));
    }
}
