/*
 * Tests the dbUpload plugin's uploadDatabase and restoreDatabase actions through Host. Upload
 * reads a file under the app's database folder and posts it to the server that the UploadServer
 * preference names. Here that server is a BackendServer on a free local port, which stores the
 * body in the temporary folder. Progress comes as GO with the file size, then DONE. Restore copies
 * a replacement file from a fixed path over the app's database.
 */
package de.vallalor.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class dbUploadTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Host host = new Host();

    /**
     * Builds the single-object argument array that uploadDatabase takes; only dbName varies, and
     * the user and server fields are fixed.
     */
    private static String options(String dbName) {
        return "[{\"dbName\":\"" + dbName + "\",\"userCustomerId\":\"7\",\"userIdent\":\"u1\",\"userFirstname\":\"Ann\","
                + "\"userLastname\":\"Lee\",\"serverAdress\":\"https://s.example\",\"appVersion\":\"3.1\"}]";
    }

    @Test
    public void uploadPostsTheDatabaseToTheServerThatThePreferenceNames() throws Exception {
        byte[] bytes = new byte[2500];
        Arrays.fill(bytes, (byte) 3);
        // Android's database path for app.db; its parent folder may not exist yet in a fresh test
        // app, hence mkdirs.
        File db = host.activity.getDatabasePath("app.db");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), bytes);
        HttpServer server = BackendServer.start(0, temp.getRoot());
        // The upload goes to this preference's server, not to the serverAdress option.
        host.config.getPreferences().set("UploadServer", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertEquals(Arrays.asList("dbUpload1 1 {\"progress\":\"GO\",\"filesize\":2500}", "dbUpload1 1 {\"progress\":\"DONE\"}"),
                    host.exec("dbUpload", "uploadDatabase", options("app.db")));
        } finally {
            // Stopped in finally, so a failing assertion does not leave the port bound.
            server.stop(0);
        }
        // The backend saved the POST body under UPLOADED_DATABASE, and it must equal the 2500
        // bytes written.
        assertArrayEquals(bytes, Files.readAllBytes(new File(temp.getRoot(), BackendServer.UPLOADED_DATABASE).toPath()));
    }

    @Test
    public void uploadFailsForNamesOutsideTheDatabaseFolderAndMissingOptions() throws Exception {
        // An absolute name and one with ../ are both refused before any progress, each as an error
        // object holding the exception text.
        assertEquals(Arrays.asList("dbUpload1 9 {\"error\":\"java.io.IOException: Invalid database name: \\/etc\\/app.db\"}"),
                host.exec("dbUpload", "uploadDatabase", options("/etc/app.db")));
        assertEquals(Arrays.asList("dbUpload2 9 {\"error\":\"java.lang.IllegalArgumentException: File ..\\/app.db contains a path separator\"}"),
                host.exec("dbUpload", "uploadDatabase", options("../app.db")));
        // Without user fields the upload still starts, reporting size 0 because app.db was never
        // written here, and then fails on the first missing field.
        assertEquals(Arrays.asList("dbUpload3 1 {\"progress\":\"GO\",\"filesize\":0}", "dbUpload3 9 {\"error\":\"org.json.JSONException: No value for userCustomerId\"}"),
                host.exec("dbUpload", "uploadDatabase", "[{\"dbName\":\"app.db\"}]"));
    }

    @Test
    public void restoreCopiesTheReplacementOverTheDatabaseOrFailsWithoutIt() throws Exception {
        // Restore reads from this fixed path on the emulated external storage.
        File replacement = new File("/storage/emulated/0/files/database/replacementDb");
        replacement.getParentFile().mkdirs();
        Files.write(replacement.toPath(), "restored".getBytes());
        try {
            assertEquals(Arrays.asList("dbUpload1 1 \"OK\""), host.exec("dbUpload", "restoreDatabase", "[]"));
        } finally {
            // Deleted in finally, so the second restore finds no replacement.
            replacement.delete();
        }
        // The restored database is the first name databaseList reports, since no other database
        // exists in this test's app.
        assertEquals("restored", new String(Files.readAllBytes(host.activity.getDatabasePath(host.activity.databaseList()[0]).toPath())));
        // With the replacement gone, restore fails with a generic message.
        assertEquals(Arrays.asList("dbUpload2 9 \"Something went wrong\""), host.exec("dbUpload", "restoreDatabase", "[]"));
    }
}
