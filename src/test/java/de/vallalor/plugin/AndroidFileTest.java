/*
 * Drives the AndroidFile plugin through Host, calling each action with a JSON argument array and
 * checking both the "callbackId status message" lines that come back and the files the plugin
 * leaves in the app's files_internal folder or cache. Each test gets a new Host, so callback ids
 * count up from AndroidFile1 in call order. Status 1 is Cordova's OK and 9 its ERROR. Downloads
 * fetch from a BackendServer on a free local port that serves the temporary folder and is stopped
 * after each test. Slashes in expected paths appear as \/ because the messages are JSON-encoded.
 */
package de.vallalor.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileTest {
    /**
     * Data URL whose stored bytes the tests compare against the text Hello.
     */
    private static final String HELLO = "data:text/plain;base64,SGVsbG8=";

    /**
     * A new empty folder per test; it holds the served report.pdf and the old file for migrate.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Host host = new Host();
    private HttpServer server;

    /**
     * Runs after each test; server stays null in tests that never call serve.
     */
    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Always targets the AndroidFile service; the list ends with the result that finished this
     * call, or with whatever arrived before two quiet seconds.
     */
    private List<String> exec(String action, String args) throws InterruptedException {
        return host.exec("AndroidFile", action, args);
    }

    private static String last(List<String> results) {
        return results.get(results.size() - 1);
    }

    /**
     * Resolves a path inside the app's private files_internal folder, which getDir creates if
     * absent; file("") is that folder itself.
     */
    private File file(String path) {
        return new File(host.activity.getDir("files_internal", Context.MODE_PRIVATE), path);
    }

    /**
     * Writes the bytes as report.pdf and starts the backend on port 0, so the system picks a free
     * port; returns the base URL that download paths are appended to. Only one call per test
     * works, since newFile fails when report.pdf already exists.
     */
    private String serve(byte[] bytes) throws Exception {
        Files.write(temp.newFile("report.pdf").toPath(), bytes);
        server = BackendServer.start(0, temp.getRoot());
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void registeredPluginAnswersThroughPluginManager() throws Exception {
        // getFilePath answers with the files_internal folder path as a JSON string, hence the
        // quotes and escaped slashes; an unknown action gets an error result naming it.
        assertEquals(Arrays.asList("AndroidFile1 1 \"" + file("").getPath().replace("/", "\\/") + "\""), exec("getFilePath", "[]"));
        assertEquals(Arrays.asList("AndroidFile2 9 \"Unexpected action found: rename\""), exec("rename", "[]"));
    }

    @Test
    public void saveStoresDecodedBytesUnderTheFilenameOrPhoto() throws Exception {
        // Three arguments: folder, data URL and file name; the answer is the stored path.
        assertTrue(last(exec("save", "[\"doc\",\"" + HELLO + "\",\"hello.txt\"]")).endsWith("doc\\/hello.txt\""));
        assertEquals("Hello", new String(Files.readAllBytes(file("doc/hello.txt").toPath())));
        // With only two arguments and a bare base64 payload, the file lands as pic/photo.
        exec("save", "[\"pic\",\"SGk=\"]");
        assertEquals("Hi", new String(Files.readAllBytes(file("pic/photo").toPath())));
        // Calls are numbered per Host, so this third call answers as AndroidFile3.
        assertEquals(Arrays.asList("AndroidFile3 9 \"Missing Parameter\""), exec("save", "[\"doc\"]"));
    }

    @Test
    public void downloadReportsProgressAndStoresTheBytes() throws Exception {
        // 3000 bytes of value 7: the results must include a progress event with Loaded and Total
        // both 3000, and the final result is OK.
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        String url = serve(bytes);
        List<String> results = exec("download", "[\"doc\",\"" + url + "report.pdf\",\"report.pdf\",\"token\"]");
        assertTrue(results.contains("AndroidFile1 1 {\"Type\":1,\"Loaded\":3000,\"Total\":3000}"));
        assertEquals("AndroidFile1 1 \"OK\"", last(results));
        assertArrayEquals(bytes, Files.readAllBytes(file("doc/report.pdf").toPath()));
        // The server answers 404 for a path it lacks, which the plugin reports as an error
        // carrying a FileNotFoundException.
        assertTrue(last(exec("download", "[\"doc\",\"" + url + "missing.pdf\",\"missing.pdf\",\"token\"]"))
                .startsWith("AndroidFile2 9 \"Error downloading file: java.io.FileNotFoundException"));
    }

    @Test
    public void abortStopsTheRunningDownloadAndDeletesTheFolder() throws Exception {
        String url = serve(new byte[300000]);
        // Started with its own callback id and not awaited, so the download is under way when
        // abortDownload is called; abortDownload thus answers as AndroidFile1, and the download's
        // results mix into that call's list.
        host.pluginManager.exec("AndroidFile", "download", "download", "[\"doc\",\"" + url + "report.pdf\",\"report.pdf\",\"token\"]");
        // The last line collected belongs to the download callback, with the error payload
        // expected after an abort.
        assertEquals("download 9 {\"code\":4}", last(exec("abortDownload", "[\"doc\"]")));
        assertFalse(file("doc").exists());
    }

    @Test
    public void openShowsTheFileThroughTheFileProviderOrFailsWithoutViewer() throws Exception {
        exec("save", "[\"doc\",\"" + HELLO + "\",\"hello.pdf\"]");
        assertEquals("AndroidFile2 1 \"OK\"", last(exec("open", "[\"doc\"]")));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // Authority of the first content provider in the app's package info, which the plugin's
        // view URI must use.
        String authority = host.activity.getPackageManager().getPackageInfo(host.activity.getPackageName(), PackageManager.GET_PROVIDERS).providers[0].authority;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URI points at cache/doc/hello.pdf under that provider.
        assertEquals("content://" + authority + "/cache/doc/hello.pdf", intent.getData().toString());
        assertEquals("application/pdf", intent.getType());
        // From here on, Robolectric only starts activities that resolve, so with no viewer
        // installed the next open fails with error payload 1.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals("AndroidFile3 9 1", last(exec("open", "[\"doc\"]")));
        assertEquals("AndroidFile4 9 \"File does not exists\"", last(exec("open", "[\"none\"]")));
    }

    @Test
    public void deleteRemovesWhatExistsFinds() throws Exception {
        exec("save", "[\"doc\",\"" + HELLO + "\",\"hello.txt\"]");
        // exists answers 1 or 0 with status OK; callbacks run 2 to 4 because save took 1.
        assertEquals(Arrays.asList("AndroidFile2 1 1"), exec("exists", "[\"doc\"]"));
        assertEquals(Arrays.asList("AndroidFile3 1 \"OK\""), exec("delete", "[\"doc\"]"));
        assertEquals(Arrays.asList("AndroidFile4 1 0"), exec("exists", "[\"doc\"]"));
    }

    @Test
    public void migrateMovesTheOldFileOrAnswersTwoWithoutIt() throws Exception {
        File old = temp.newFile("old.txt");
        Files.write(old.toPath(), "Hello".getBytes());
        assertEquals("AndroidFile1 1 \"OK\"", last(exec("migrate", "[\"doc\",\"" + old + "\",\"moved.txt\"]")));
        assertFalse(old.exists());
        assertEquals("Hello", new String(Files.readAllBytes(file("doc/moved.txt").toPath())));
        // Once the source file is gone, migrate still reports OK but with payload 2.
        assertEquals("AndroidFile2 1 2", last(exec("migrate", "[\"doc\",\"" + old + "\",\"moved.txt\"]")));
    }

    @Test
    public void base64RenamesSpacesAndUmlautsFirst() throws Exception {
        exec("save", "[\"doc\",\"" + HELLO + "\",\"Grüße Datei.txt\"]");
        // The answer is a data URL with the given MIME type and a newline after the payload.
        assertEquals("AndroidFile2 1 \"data:text\\/plain;base64,SGVsbG8=\\n\"", last(exec("base64", "[\"doc\",\"text/plain\"]")));
        // The folder then holds only the renamed file: ü became ue, ß became ss and the space an
        // underscore.
        assertArrayEquals(new String[] {"Gruesse_Datei.txt"}, file("doc").list());
        // A missing folder makes the read fail with NoSuchFileException in the message.
        assertTrue(last(exec("base64", "[\"none\",\"text/plain\"]")).startsWith("AndroidFile3 9 \"Error getting file: java.nio.file.NoSuchFileException"));
    }

    @Test
    public void cacheWritesIntoTheCacheDirThatWipeCacheEmpties() throws Exception {
        File cached = new File(host.activity.getCacheDir(), "note.txt");
        // cache takes a file name and a data URL, writes the decoded bytes straight into the cache
        // folder and answers with that path.
        assertEquals("AndroidFile1 1 \"" + cached.getPath().replace("/", "\\/") + "\"", last(exec("cache", "[\"note.txt\",\"" + HELLO + "\"]")));
        assertEquals("Hello", new String(Files.readAllBytes(cached.toPath())));
        // Saving and opening a file as well makes wipeCache the fourth call, and it must still
        // leave the cache folder empty.
        exec("save", "[\"doc\",\"" + HELLO + "\",\"hello.pdf\"]");
        exec("open", "[\"doc\"]");
        assertEquals("AndroidFile4 1 \"OK\"", last(exec("wipeCache", "[]")));
        assertArrayEquals(new String[0], host.activity.getCacheDir().list());
    }

    @Test
    public void base64AvatarReadsTheAvatarThatSaveStored() throws Exception {
        // Folder and file are both named avatar_u1; base64Avatar is given only u1 and answers with
        // a PNG data URL.
        exec("save", "[\"avatar_u1\",\"SGk=\",\"avatar_u1\"]");
        assertEquals("AndroidFile2 1 \"data:image\\/png;base64,SGk=\\n\"", last(exec("base64Avatar", "[\"u1\"]")));
    }
}
