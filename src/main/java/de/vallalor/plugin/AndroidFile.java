/*
 * Exposes file operations to the Cordova web layer, storing each stored file in its own subfolder
 * named by an ident inside the app's private "files_internal" directory. Most actions first send a
 * kept-open NO_RESULT, then do their work on Cordova's thread pool and finish with one success or
 * error. Downloads stream to disk with progress events and can be cancelled: AbortDownload adds
 * the ident to the static abortSet, and the download loop checks that set after every chunk.
 * Reading and opening go through GetFileByIdent, which may rename the stored file first. Error
 * messages carry the full stack trace text.
 */
package de.vallalor.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidFile extends CordovaPlugin {
    /**
     * Idents flagged for cancellation. The set is static and concurrent, so the JS thread can add
     * to it while pool threads read and remove entries without locking, and every instance of the
     * plugin shares it.
     */
    private static final Set<String> abortSet = ConcurrentHashMap.newKeySet();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every known action returns true even if the work fails later, because failures go
        // through the callback. Parameters that are missing or out of range reach the methods as
        // null, since GetParameter catches the JSON error.
        switch (action) {
            case "save":
                this.Save(GetParameter(args, 0), GetParameter(args, 1), GetParameter(args, 2), callbackContext);
                return true;
            case "download":
                this.Download(GetParameter(args, 0), GetParameter(args, 1), GetParameter(args, 2), GetParameter(args, 3), callbackContext);
                return true;
            case "abortDownload":
                this.AbortDownload(GetParameter(args, 0));
                return true;
            case "open":
                this.Open(GetParameter(args, 0), callbackContext);
                return true;
            case "delete":
                this.Delete(GetParameter(args, 0), callbackContext);
                return true;
            case "exists":
                this.Exists(GetParameter(args, 0), callbackContext);
                return true;
            case "migrate":
                this.Migrate(GetParameter(args, 0), GetParameter(args, 1), GetParameter(args, 2), callbackContext);
                return true;
            case "getFilePath":
                this.GetFilePath(callbackContext);
                return true;
            case "base64":
                this.Base64(GetParameter(args, 0), GetParameter(args, 1), callbackContext);
                return true;
            case "cache":
                this.Cache(GetParameter(args, 0), GetParameter(args, 1), callbackContext);
                return true;
            case "wipeCache":
                this.WipeCache(callbackContext);
                return true;
            case "base64Avatar":
                this.Base64Avatar(GetParameter(args, 0), callbackContext);
                return true;
            default:
                callbackContext.error("Unexpected action found: " + action);
        }
        return false;
    }

    /**
     * Keeps only the text after the last comma. For example, "data:image/png;base64,AAAA" gives
     * "AAAA", while a bare base64 string with no comma splits into one element and is returned
     * whole.
     */
    private String StripPrefix(String base64) {
        String[] splits = base64.split(",");
        return splits[splits.length - 1];
    }

    /**
     * Writes decoded base64 into ident/filename and replies with the absolute path. Only ident and
     * base64 are checked for null, and filename falls back to "photo" when it is null or the
     * literal text "null".
     */
    private void Save(String ident, String base64, String filename, CallbackContext callbackContext) {
        if (ident == null || base64 == null) {
            callbackContext.error("Missing Parameter");
            return;
        }

        // Keeping the callback open lets the worker thread deliver its later success or error to
        // the same JS call.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        // init stores the arguments and returns this, so the Runnable can be built and handed over
        // in one expression; filename is captured directly from the enclosing parameter.
        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;
            String ident;
            String base64;

            public Runnable init(String _ident, String _base64, CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;
                this.ident = _ident;
                this.base64 = _base64;

                return this;
            }

            public void run() {
                // GetFile creates the folder and an empty file when they are absent. The
                // FileOutputStream then truncates the file, so saving again under the same ident
                // and name overwrites it.
                File file = GetFile(ident, filename == null || "null".equals(filename) ? "photo" : filename);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(android.util.Base64.decode(StripPrefix(base64), android.util.Base64.DEFAULT));
                    fos.flush();

                    callbackContext.success(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("Error saving: " + stacktraceAsString(e));
                }
            }
        }.init(ident, base64, callbackContext));
    }

    /**
     * Same flow as Save, but the file goes straight into the app cache directory under the given
     * name, with no ident folder and no null checks.
     */
    private void Cache(String filename, String base64, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;
            String filename;
            String base64;

            public Runnable init(String _filename, String _base64, CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;
                this.filename = _filename;
                this.base64 = _base64;

                return this;
            }

            public void run() {
                File cacheDir = cordova.getContext().getCacheDir();

                File file = new File(cacheDir, filename);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(android.util.Base64.decode(StripPrefix(base64), android.util.Base64.DEFAULT));
                    fos.flush();

                    callbackContext.success(file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("Error caching: " + stacktraceAsString(e));
                }
            }
        }.init(filename, base64, callbackContext));
    }

    /**
     * deleteQuietly removes each top-level cache entry, directories included, and swallows
     * failures, so success is sent whatever was deleted. This also clears the per-ident copies
     * that Open places in the cache.
     */
    private void WipeCache(CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;

            public Runnable init(CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;

                return this;
            }

            public void run() {
                File cacheDir = cordova.getContext().getCacheDir();
                
                File[] files = cacheDir.listFiles();
                for (File file : files) {
                    FileUtils.deleteQuietly(file);
                }

                callbackContext.success();
            }
        }.init(callbackContext));
    }

    /**
     * Reads avatar_<ident>/avatar_<ident> through GetFile. If that file is missing, GetFile
     * creates it empty, and the reply is just "data:image/png;base64," with no payload.
     */
    private void Base64Avatar(String ident, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;
            String ident;

            public Runnable init(String _ident, CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;
                this.ident = _ident;

                return this;
            }

            public void run() {
                try {
                    File file = GetFile("avatar_" + ident, "avatar_" + ident);
                    // Android's DEFAULT flag wraps the encoded output with line breaks.
                    String base64 = android.util.Base64.encodeToString(FileUtils.readFileToByteArray(file), android.util.Base64.DEFAULT);
                    callbackContext.success("data:image/png;base64," + base64);
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("Error getting avatar: " + stacktraceAsString(e));
                }
            }
        }.init(ident, callbackContext));
    }

    /**
     * Builds a data URL from the ident's stored file and the caller's mimeType, which is captured
     * from the enclosing parameter. GetFileByIdent may rename the file before it is read.
     */
    private void Base64(String ident, String mimeType, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;
            String ident;

            public Runnable init(String _ident, CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;
                this.ident = _ident;

                return this;
            }

            public void run() {
                try {
                    File file = GetFileByIdent(ident);
                    String base64 = android.util.Base64.encodeToString(FileUtils.readFileToByteArray(file), android.util.Base64.DEFAULT);
                    callbackContext.success("data:" + mimeType + ";base64," + base64);
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("Error getting file: " + stacktraceAsString(e));
                }
            }
        }.init(ident, callbackContext));
    }

    private void GetFilePath(CallbackContext callbackContext) {
        callbackContext.success(GetDirectory().toString());
    }

    /**
     * The stale abort flag is cleared before the worker is queued. An earlier abort therefore
     * cannot cancel this download, but an abort sent after this point is still seen by the loop.
     */
    private void Download(String ident, String url, String originalName, String authToken, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        abortSet.remove(ident);

        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;
            String ident;
            String url;
            String originalName;
            String authToken;

            public Runnable init(String _ident, String _url, String _originalName, String _authToken, CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;
                this.ident = _ident;
                this.url = _url;
                this.originalName = _originalName;
                this.authToken = _authToken;
                return this;
            }

            public void run() {
                try {
                    URL newUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) newUrl.openConnection();
                    // The token is sent as the Authorization header exactly as the caller passed
                    // it.
                    conn.setRequestProperty("Authorization", authToken);

                    try (InputStream inputStream = conn.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(GetFile(ident, originalName))) {
                        // getContentLength gives -1 when the server sends no length; then no
                        // progress events are sent, only the final result.
                        int totalSize = conn.getContentLength();

                        int downloadedSize = 0;
                        byte[] bytes = new byte[1024];
                        int readedSize;
                        int lastPercent = 0;

                        // read returns -1 at end of stream, and the loop also stops on a 0-byte
                        // read.
                        while ((readedSize = inputStream.read(bytes)) > 0) {
                            // The flag is checked after each read of up to 1024 bytes. On abort
                            // the whole ident folder is deleted, the flag is cleared and the
                            // caller gets the abort JSON as an error.
                            if (abortSet.contains(ident)) {
                                Delete(ident, null);
                                abortSet.remove(ident);

                                outputStream.flush();
                                outputStream.close();

                                callbackContext.error(GetAbortResult());
                                return;
                            }

                            outputStream.write(bytes, 0, readedSize);
                            downloadedSize += readedSize;

                            if (totalSize > 0) {
                                // Progress is sent only when the rounded percent rises. For
                                // example, with totalSize 10000, the first 1024 bytes give 10 and
                                // the next 1024 give 20, so each produces one event; at most 100
                                // events are sent.
                                int progress = (int) Math.round((double) downloadedSize / totalSize * 100.0);

                                if (lastPercent < progress) {
                                    PluginResult pResult = new PluginResult(PluginResult.Status.OK, GetProgress(downloadedSize, totalSize));
                                    pResult.setKeepCallback(true);
                                    callbackContext.sendPluginResult(pResult);
                                    lastPercent = progress;
                                }
                            }
                        }

                        outputStream.flush();
                        outputStream.close();

                        // Clears an abort that came in after the last chunk, so it cannot carry
                        // over to a later download with the same ident.
                        abortSet.remove(ident);

                        callbackContext.success();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("Error downloading file: " + stacktraceAsString(e));
                }
            }
        }.init(ident, url, originalName, authToken, callbackContext));
    }

    /**
     * Error payload for a cancelled download; a JSON put failure is only printed.
     */
    private JSONObject GetAbortResult() {
        JSONObject progress = new JSONObject();
        try {
            progress.put("code", 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * The fallback of 1 for a negative length is never reached from Download, the only caller,
     * because it calls this only when totalSize > 0.
     */
    private JSONObject GetProgress(int downloadSize, int fileLength) {
        JSONObject progress = new JSONObject();
        try {
            progress.put("Type", 1);
            progress.put("Loaded", fileLength < 0 ? 1 : downloadSize);
            progress.put("Total", fileLength < 0 ? 1 : fileLength);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * Deletes the ident folder recursively; a folder that is not there counts as success. A null
     * callback lets the abort path delete without replying.
     */
    private void Delete(String ident, CallbackContext callbackContext) {
        File folder = new File(GetDirectory().getAbsolutePath() + "/" + ident);
        if (folder.exists()) {
            try {
                FileUtils.deleteDirectory(folder);
            } catch (IOException e) {
                e.printStackTrace();
                if (callbackContext != null)
                    callbackContext.error("Error deleting file: " + stacktraceAsString(e));
                return;
            }
        }

        if (callbackContext != null)
            callbackContext.success();
    }

    /**
     * Uses the first name that list() returns for the folder; list order is not defined, so with
     * several files the pick is arbitrary. A name with characters outside letters, digits, '_',
     * '.' and '-' is replaced by a cleaned copy.
     */
    private File GetFileByIdent(String ident) {
        File folder = new File(GetDirectory().getAbsolutePath() + "/" + ident);
        // without a file in the folder, one that does not exist, for the callers' existence checks
        String filename = Exists(ident) ? folder.list()[0] : ident;
        File file = new File(folder.getAbsolutePath() + "/" + filename);

        if (file.getName().matches(".*[^A-Za-z0-9_.-]+.*") || file.getName().contains(" ")) {
            if (file.exists()) {
                // German umlauts and ß become two-letter spellings before the catch-all turns any
                // other character into '_'. For example, "Über Plan+1.pdf" becomes
                // "Ueber_Plan_1.pdf".
                String newName = file.getName()
                        .replace(" ", "_")
                        .replace("ö", "oe")
                        .replace("Ö", "Oe")
                        .replace("ü", "ue")
                        .replace("Ü", "Ue")
                        .replace("ä", "ae")
                        .replace("Ä", "Ae")
                        .replace("ß", "ss")
                        .replaceAll("[^A-Za-z0-9_.-]", "_");

                // Copies and then deletes the original. If the copy fails, the partial new file is
                // removed and the original path is returned.
                File newFile = GetFile(ident, newName);
                try {
                    CopyFile(file, newFile);
                    file.delete();
                    file = newFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    newFile.delete();
                }
            }
        }

        return file;
    }

    /**
     * Copies the file to cache/<ident>/<name> and opens it with an ACTION_VIEW intent. The content
     * URI is built for that cache copy, not for the file in the private directory.
     */
    private void Open(String ident, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;
            String ident;

            public Runnable init(String _ident, CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;
                this.ident = _ident;
                return this;
            }

            public void run() {
                File file = GetFileByIdent(ident);
                // An empty or missing ident folder makes GetFileByIdent return a path that does
                // not exist, and it is caught here.
                if (!file.exists()) {
                    callbackContext.error("File does not exists");
                    return;
                }

                Context context = getContext();
                File internalCacheDir = context.getCacheDir();
                File destinationFile = new File(internalCacheDir, ident + "/" + file.getName());
                try {
                    CopyFile(file, destinationFile);

                    Uri uri = FileProvider.getUriForFile(context, "de.123erfasst.v3.fileprovider", destinationFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The type is null when the extension is unknown. setDataAndTypeAndNormalize
                    // lowercases the MIME type and the URI scheme.
                    intent.setDataAndTypeAndNormalize(uri, GetMimeType(file.getAbsolutePath()));
                    // The read grant lets the receiving app read the content URI, and NEW_TASK
                    // starts the viewer in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    cordova.getActivity().startActivity(intent);
                    callbackContext.success();
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("Error opening file: " + stacktraceAsString(e));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // When no app can handle the intent, the caller gets the numeric error 1
                    // instead of a stack trace.
                    callbackContext.error(1);
                }
            }
        }.init(ident, callbackContext));
    }

    /**
     * Commons-io contentEquals is true when both files are missing or both have the same bytes. In
     * that case nothing is copied, so reopening reuses an unchanged cache copy.
     */
    private static void CopyFile(File sourceFile, File destinationFile) throws IOException {
        if (FileUtils.contentEquals(sourceFile, destinationFile))
            return;

        // The destination folder, such as cache/<ident> for Open, may not exist yet.
        destinationFile.getParentFile().mkdirs();

        try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
    }

    /**
     * The extension comes from a URL-style parse of the path and is lowercased before the lookup.
     * The result is null when no MIME type is known.
     */
    private static String GetMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        System.out.println("Mime type: " + type);
        return type;
    }

    /**
     * This only sets the flag. A running download loop does the deletion and sends the error. If
     * no download is running, the flag stays until the next Download for that ident clears it.
     */
    private void AbortDownload(String fileIdent) {
        abortSet.add(fileIdent);
    }

    /**
     * Replies 1 or 0 rather than a boolean.
     */
    private void Exists(String ident, CallbackContext callbackContext) {
        callbackContext.success(this.Exists(ident) ? 1 : 0);
    }

    /**
     * Moves the file at oldPath to ident/name. A missing source gets success with the value 2, and
     * too little free space gets error 2. The source is deleted only after a full copy.
     */
    private void Migrate(String ident, String oldPathString, String name, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        cordova.getThreadPool().execute(new Runnable() {
            CallbackContext callbackContext;
            String ident;
            String oldPath;
            String newFileName;

            public Runnable init(String _ident, String _oldPath, String _newFileName, CallbackContext _callbackContext) {
                this.callbackContext = _callbackContext;
                this.ident = _ident;
                this.oldPath = _oldPath;
                this.newFileName = _newFileName;

                return this;
            }

            public void run() {
                try {
                    File oldPathObject = new File(oldPath);

                    if (!oldPathObject.exists()) {
                        callbackContext.success(2);
                        return;
                    }

                    // GetFile creates the target and its folder before the copy starts.
                    File newPathObject = GetFile(this.ident, this.newFileName);

                    try (FileChannel dest = new FileOutputStream(newPathObject).getChannel();
                         FileChannel src = new FileInputStream(oldPathObject).getChannel()) {
                        // getFreeSpace reports the free bytes on the partition that holds the new
                        // file, compared here with the source size.
                        if (newPathObject.getFreeSpace() < src.size()) {
                            callbackContext.error(2);
                            return;
                        }

                        long transferred = 0;
                        // transferTo may move fewer bytes than asked, so the loop runs until the
                        // running total reaches the source size.
                        while (transferred < src.size())
                            transferred += src.transferTo(transferred, src.size() - transferred, dest);
                    }

                    // Runs only after try-with-resources has closed both channels without an
                    // exception; if an IOException occurs, the source stays in place.
                    oldPathObject.delete();

                    callbackContext.success();
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("MigrateError: " + stacktraceAsString(e));
                }
            }
        }.init(ident, oldPathString, name, callbackContext));
    }

    /**
     * list() returns null when the folder is missing or not a directory. The ident counts as
     * existing only if its folder has at least one entry.
     */
    private boolean Exists(String ident) {
        File folder = new File(GetDirectory().getAbsolutePath() + "/" + ident);
        return folder.list() != null && Objects.requireNonNull(folder.list()).length > 0;
    }

    /**
     * Has the side effect of creating the parent folders and an empty file. A failure to create
     * them is only printed, so the returned path may not exist.
     */
    private File GetFile(String ident, String name) {
        File file = new File(GetDirectory().getAbsolutePath() + "/" + ident + "/" + name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * getDir creates the private directory when it is missing; every ident folder lives under it.
     */
    private File GetDirectory() {
        return this.getContext().getDir("files_internal", Context.MODE_PRIVATE);
    }

    /**
     * Returns null instead of throwing when the index is out of range or the value cannot be read
     * as a string.
     */
    private String GetParameter(JSONArray json, int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Context getContext() {
		return this.cordova.getActivity();
	}

    /**
     * Gives the full trace as text so it can go into the error strings sent to JS.
     */
    private static String stacktraceAsString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
