/*
 * Provides two Cordova actions: one uploads an app database file to a backend over HTTP, and the
 * other overwrites a fixed database with a file from external storage. For an upload, execute
 * hands the arguments to a thread-pool task. That task resolves the database name, reports the
 * file size with a GO message, gathers user and device fields, and streams the file as a POST
 * through SendFile, which ends with DONE or an error. All upload results go through one callback
 * that is kept open, so several results can reach the JavaScript side. The restore runs on the
 * calling thread and sends a single plain OK.
 */
package de.vallalor.plugin;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dbUpload extends CordovaPlugin {


  /**
   * Keeping the callback means later results on the same context are still delivered.
   */
  private void sendDone(CallbackContext callbackContext) throws JSONException {

    PluginResult progressResult = new PluginResult(
      PluginResult.Status.OK,
      new JSONObject().put("progress", "DONE")
    );

    progressResult.setKeepCallback(true);
    callbackContext.sendPluginResult(progressResult);

  }

  /**
   * Sent before the upload starts so the caller learns the byte count, e.g. {progress: "GO",
   * filesize: 4096}.
   */
  private void sendGo(CallbackContext callbackContext, long filesize) throws JSONException {

    PluginResult progressResult = new PluginResult(
      PluginResult.Status.OK,
      new JSONObject().put("progress", "GO").put("filesize", filesize)
    );

    progressResult.setKeepCallback(true);
    callbackContext.sendPluginResult(progressResult);

  }

  /**
   * data is either the caught exception or the HTTP status code passed from SendFile.
   */
  private void sendError(CallbackContext callbackContext, Object data) throws JSONException {

    PluginResult progressResult = new PluginResult(
      PluginResult.Status.ERROR,
      new JSONObject().put("error", data)
    );

    progressResult.setKeepCallback(true);
    callbackContext.sendPluginResult(progressResult);

  }

  /**
   * Holds the query parameters for one upload, filled in run from the options object plus build
   * fields.
   */
  private class UserData {
    String customerId;
    String userIdent;
    String userFirstname;
    String userLastname;
    String serverAdress;
    String appVersion;
    int apiLevel;
    String deviceName;
  }

  @Override
  public boolean execute(final String action, final JSONArray data, final  CallbackContext callbackContext) {
    // Only these two action names are handled; any other name returns false, so Cordova treats the
    // action as not handled.
    if (action.equals("uploadDatabase")) {

      // Returns at once; results arrive later from the thread-pool task.
      uploadDatabase(data, callbackContext);

      return true;

    } else if (action.equals("restoreDatabase")) {

      try {
        restoreDatabase(data, callbackContext);
      } catch(JSONException e) {
        callbackContext.error("Something went wrong");
      } catch(IOException e) {
        e.printStackTrace();
        callbackContext.error("Something went wrong");
      }


      return (true);
    }
    return (false);
  }

  private void uploadDatabase(final JSONArray data, final CallbackContext callbackContext) {

    // Network and file I/O run on Cordova's thread pool, off the WebView thread.
    cordova.getThreadPool().execute(new Runnable() {
      CallbackContext callbackContext;
      JSONArray args;

      // Stores the arguments in the task's own fields and returns the task, so it can be built and
      // passed to execute in one expression.
      public Runnable init(JSONArray opts, CallbackContext callback) {
        callbackContext = callback;
        args = opts;
        return (this);
      }

      @Override
      public void run() {

        try {

          // Expects one options object at index 0; a missing key throws JSONException, which is
          // reported through sendError.
          JSONObject options = args.getJSONObject(0);
          String dbName = options.getString("dbName");
          // Throws IOException before GO is sent if the name does not resolve inside the database
          // directory.
          File db = resolveDatabaseFile(dbName);
          long filesize = db.length();

          sendGo(callbackContext, filesize);

          UserData userData = new UserData();
          userData.customerId = options.getString("userCustomerId");
          userData.userIdent = options.getString("userIdent");
          userData.userFirstname = options.getString("userFirstname");
          userData.userLastname = options.getString("userLastname");
          userData.serverAdress = options.getString("serverAdress");
          userData.appVersion = options.getString("appVersion");
          userData.apiLevel = Build.VERSION.SDK_INT;
          userData.deviceName = Build.MODEL;

          SendFile(db, callbackContext, userData);

        } catch (JSONException|IOException|IllegalArgumentException e) {
          try {
            e.printStackTrace();
            sendError(callbackContext, e);
          } catch (JSONException e2) {
            e2.printStackTrace();
          }
        }
      }

    }.init(data,callbackContext));

  }

  private void restoreDatabase(JSONArray data, CallbackContext callbackContext) throws JSONException, IOException {

    PluginResult result = new PluginResult(PluginResult.Status.OK);
    // The source path is fixed, and the data argument is not read.
    File replacementDb = new File("/storage/emulated/0/files/database/replacementDb");
    replaceDbFile(replacementDb);

    callbackContext.sendPluginResult(result);
  }

  private void replaceDbFile(File replacementDb) throws IOException {
    // The target is always the database named 123erfasst, overwritten by the copy.
    File db = getActivity().getDatabasePath("123erfasst");
    FileUtils.copyFile(replacementDb, db);

  }


  private Activity getActivity() {
    return cordova.getActivity();
  }

  /**
   * Accepts the name only if the resolved file's canonical parent equals the canonical database
   * directory, which is found as the parent of the path built from the file's last name component;
   * a name that lands elsewhere, for example through a symbolic link, fails with IOException.
   */
  private File resolveDatabaseFile(String dbName) throws IOException {
    File db = getActivity().getDatabasePath(dbName);
    File dbDir = getActivity().getDatabasePath(db.getName()).getParentFile();
    File parent = db.getCanonicalFile().getParentFile();
    if (dbDir == null || parent == null || !parent.equals(dbDir.getCanonicalFile())) {
      throw new IOException("Invalid database name: " + dbName);
    }
    return db;
  }

  private void SendFile(File db, CallbackContext callbackContext, UserData userData) throws IOException, JSONException {

    // Only the scheme and authority of the UploadServer preference are kept; the path is rebuilt
    // below.
    Uri server = Uri.parse(preferences.getString("UploadServer", "https://backend.example"));
    // Names and the server address are Base64 encoded with the URL-safe alphabet in the platform
    // default charset; the other values are passed as given and escaped by the builder.
    Uri uri = new Uri.Builder()
      .scheme(server.getScheme())
      .encodedAuthority(server.getEncodedAuthority())
      .appendPath("api")
      .appendPath("v2")
      .appendPath("applicationdatabase")
      .appendPath("upload")
      .appendQueryParameter("customerId", userData.customerId)
      .appendQueryParameter("serverAddress", Base64.encodeToString(userData.serverAdress.getBytes(), Base64.URL_SAFE))
      .appendQueryParameter("firstName", Base64.encodeToString(userData.userFirstname.getBytes(), Base64.URL_SAFE))
      .appendQueryParameter("lastName", Base64.encodeToString(userData.userLastname.getBytes(), Base64.URL_SAFE))
      .appendQueryParameter("ident", userData.userIdent)
      .appendQueryParameter("appVersion", userData.appVersion)
      .appendQueryParameter("apiLevel", userData.apiLevel+"")
      .appendQueryParameter("deviceName", userData.deviceName)
      .build();

    URL url = new URL(uri.toString());

    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

    conn.setDoOutput(true);

    conn.setRequestProperty("Content-Type", "application/octet-stream");
    conn.setRequestProperty("Content-Length", "" + db.length());
    // Chunked streaming sends the body in pieces instead of buffering the whole file in memory
    // first.
    conn.setChunkedStreamingMode(1024);

    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);

    conn.setRequestMethod("POST");

    int streamSize;
    int maxBufferSize = 1024;
    try (OutputStream dos = conn.getOutputStream(); FileInputStream fis = new FileInputStream(db)) {
      // Each read takes at most 1024 bytes, or fewer if available() reports less; for example, a
      // 2500-byte file goes out as 1024, 1024 and 452 bytes.
      streamSize = Math.min(fis.available(), maxBufferSize);


      byte[] buffer = new byte[streamSize];
      int bytesRead = fis.read(buffer, 0, streamSize);

      // read file and write it into the request body

      while (bytesRead > 0) {
        dos.write(buffer, 0, bytesRead);
        streamSize = Math.min(fis.available(), maxBufferSize);
        bytesRead = fis.read(buffer, 0, streamSize);
      }


      dos.flush();
      // Reading the response code completes the request; only 200 counts as success, and any other
      // status, such as 500, is sent as the error data.
      int status = conn.getResponseCode();
      if(status == HttpURLConnection.HTTP_OK) {
        sendDone(callbackContext);
      } else {
        sendError(callbackContext, status);
      }
    }

  }
}
