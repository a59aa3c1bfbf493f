package de.vallalor.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileTest {
    private final Host host = new Host();

    @Test
    public void registeredPluginAnswersThroughPluginManager() throws Exception {
        String dir = host.activity.getDir("files_internal", Context.MODE_PRIVATE).getPath().replace("/", "\\/");
        assertEquals(Arrays.asList("AndroidFile1 1 \"" + dir + "\""), host.exec("AndroidFile", "getFilePath", "[]"));
        assertEquals(Arrays.asList("AndroidFile2 9 \"Unexpected action found: rename\""), host.exec("AndroidFile", "rename", "[]"));
    }
}
