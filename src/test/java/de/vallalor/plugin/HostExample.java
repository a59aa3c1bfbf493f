package de.vallalor.plugin;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the Cordova host with the user's location permission, running the calls file that -Dcalls names, line by line:
 * "SERVICE ACTION JSON-ARRAY" calls a plugin, "location LAT LON" makes the device report a fix,
 * "preference NAME VALUE" sets a config.xml preference. Prints every PluginResult as "callbackId status message".
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        shadowOf(host.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split(" ", 3);
            if (words.length < 3)
                continue;
            System.out.println("> " + line);
            if (words[0].equals("location")) {
                host.location(Double.parseDouble(words[1]), Double.parseDouble(words[2])).forEach(System.out::println);
            } else if (words[0].equals("preference")) {
                host.config.getPreferences().set(words[1], words[2]);
            } else {
                host.exec(words[0], words[1], words[2]).forEach(System.out::println);
            }
        }
    }
}
