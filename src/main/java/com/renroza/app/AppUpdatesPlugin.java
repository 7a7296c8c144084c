/*
 * Checks for, downloads, verifies and launches app updates from a fixed server origin for the web
 * layer. check fetches a small JSON manifest and stores it as published. download accepts only a
 * versionCode and sha256 that match that manifest, streams the APK into the cache, and records it
 * as verified only after its hash, size, package name and version code all match. install verifies
 * that file again and then opens the system installer or the unknown-sources settings page. Work
 * runs on one background thread, and a shared cancelled flag plus the active connection let
 * cancelDownload stop a download from another thread.
 */
package com.renroza.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdates")
public class AppUpdatesPlugin extends Plugin {
  /**
   * Carries a user-facing message and a result code, which fail passes to reject unchanged.
   */
  private static final class UpdateFailure extends Exception {
    private final String code;
    UpdateFailure(String code, String message) { super(message); this.code = code; }
  }

  /**
   * One worker thread with a queue of four, so one task runs and up to four wait; any further task
   * is rejected and reported as UPDATE_BUSY.
   */
  private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));
  /**
   * Claimed by download before queuing and released in its finally, so a second download is
   * refused even while the queue has room.
   */
  private final AtomicBoolean downloading = new AtomicBoolean(false);
  /**
   * Set by cancelActiveDownload and polled between chunks by the download loop and digest;
   * download and install reset it when they start.
   */
  private volatile boolean cancelled;
  /**
   * Lets a cancel on another thread disconnect the socket, which unblocks a read that is waiting.
   */
  private volatile HttpURLConnection activeDownload;
  /**
   * Last manifest parsed by check; download refuses to run until one exists.
   */
  private volatile AppUpdateManifest published;
  private volatile JSONArray publishedNotes = new JSONArray();
  /**
   * verified and verifiedFile are set together only after a download succeeds, and install reads
   * only these.
   */
  private volatile AppUpdateManifest verified;
  private volatile File verifiedFile;
  /**
   * Toggled by the activity lifecycle; install will not start an activity while the app is
   * stopped.
   */
  private volatile boolean appActive = true;

  @Override protected void handleOnStart() { appActive = true; }
  @Override protected void handleOnStop() { appActive = false; }
  /**
   * shutdownNow interrupts the worker, and the read loops check isInterrupted, so a running
   * download or hash stops.
   */
  @Override protected void handleOnDestroy() { cancelActiveDownload(); executor.shutdownNow(); }

  private void submit(PluginCall call, Runnable work) {
    try { executor.execute(work); }
    catch (RejectedExecutionException e) { call.reject("An update operation is already running. Please wait.", "UPDATE_BUSY"); }
  }

  /**
   * UpdateFailure messages pass through unchanged. IllegalArgumentException and JSONException
   * (unreadable update information) become a generic UPDATE_INVALID. All other errors are
   * classified.
   */
  private void fail(PluginCall call, Exception error) {
    // classify runs for every error, but its result is used only in the last branch.
    NativeRequestError safe = NativeRequestError.classify(error);
    if (error instanceof UpdateFailure) call.reject(error.getMessage(), ((UpdateFailure) error).code);
    else if (error instanceof IllegalArgumentException || error instanceof JSONException) call.reject("The update could not be verified. Check for updates again before retrying.", "UPDATE_INVALID");
    else call.reject(safe.getMessage(), safe.code);
  }

  private HttpURLConnection connection(String path) throws Exception {
    URI origin = AppUpdateManifest.origin("https://api.cardroom.example");
    // Only the two manifest paths or a path accepted by validApkPath may be fetched; anything else
    // is reported as UPDATE_INVALID.
    if (!AppUpdateManifest.MANIFEST_PATH.equals(path) && !AppUpdateManifest.STAGED_MANIFEST_PATH.equals(path) && !AppUpdateManifest.validApkPath(path)) throw new IllegalArgumentException();
    HttpURLConnection connection = (HttpURLConnection) origin.resolve(path).toURL().openConnection();
    // Redirects are not followed, so a 3xx reaches requireSuccess and fails as UPDATE_REDIRECT
    // instead of being fetched from the new location.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setUseCaches(false);
    // Asking for an uncompressed body keeps Content-Length in raw bytes, which download compares
    // with the manifest size.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    connection.setRequestProperty("User-Agent", "RenroZa Android " + BuildConfig.VERSION_NAME);
    connection.setRequestProperty("Cookie", "");
    return connection;
  }

  /**
   * Only exactly 200 passes. For example, 302 gives UPDATE_REDIRECT, 404 gives UPDATE_UNPUBLISHED,
   * and 204 or 500 gives UPDATE_UNAVAILABLE.
   */
  private void requireSuccess(HttpURLConnection connection) throws Exception {
    int status = connection.getResponseCode();
    if (status >= 300 && status < 400) throw new UpdateFailure("UPDATE_REDIRECT", "The update server returned an unexpected redirect. Nothing was installed.");
    if (status == 404) throw new UpdateFailure("UPDATE_UNPUBLISHED", "The current update is not published yet. Please check again later.");
    if (status != 200) throw new UpdateFailure("UPDATE_UNAVAILABLE", "The update server is temporarily unavailable. Please try again.");
  }

  /**
   * Accepts only JSON numbers that are finite, integral and between 0 and 2.1e9. For example, 49
   * or 49.0 returns 49, while 49.5, -1 or the string "49" are rejected. A missing key throws
   * JSONException, and both cases end as UPDATE_INVALID.
   */
  private long wholeNumber(JSONObject json, String key) throws Exception {
    Object value = json.get(key);
    if (!(value instanceof Number)) throw new IllegalArgumentException();
    double number = ((Number) value).doubleValue();
    if (!Double.isFinite(number) || number != Math.floor(number) || number < 0 || number > 2.1E9) throw new IllegalArgumentException();
    return ((Number) value).longValue();
  }

  private JSObject manifestJson(AppUpdateManifest manifest) {
    JSObject object = new JSObject();
    object.put("versionCode", manifest.versionCode);
    object.put("version", manifest.versionName);
    object.put("apkPath", manifest.apkPath);
    object.put("sha256", manifest.sha256);
    object.put("sizeBytes", manifest.size);
    // The comparison is by identity, so notes are attached only to the manifest object from the
    // latest check, not to an older verified one.
    if (manifest == published) object.put("notes", publishedNotes);
    return object;
  }

  @PluginMethod public void info(PluginCall call) {
    JSObject result = new JSObject();
    result.put("installedVersionCode", BuildConfig.VERSION_CODE);
    result.put("installedVersionName", BuildConfig.VERSION_NAME);
    call.resolve(result);
  }

  @PluginMethod public void check(PluginCall call) {
    submit(call, () -> {
      HttpURLConnection connection = null;
      try {
        // Reads the staged manifest only when the caller passes staged true; otherwise it uses the
        // normal path.
        connection = connection(Boolean.TRUE.equals(call.getBoolean("staged", false)) ? AppUpdateManifest.STAGED_MANIFEST_PATH : AppUpdateManifest.MANIFEST_PATH);
        connection.setRequestProperty("Accept", "application/json");
        requireSuccess(connection);
        String type = connection.getContentType();
        // The type is compared in lower case by prefix, so "application/json; charset=utf-8"
        // passes and a missing header is rejected.
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new IllegalArgumentException();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Caps the whole body read at 30 seconds, while the 15-second read timeout applies to each
        // single read.
        long deadline = SystemClock.elapsedRealtime() + 30_000;
        // The manifest body is capped in size and read time.
        try (InputStream stream = connection.getInputStream()) {
          while ((read = stream.read(buffer)) != -1) {
            // The size check comes before the write. For example, with 16,000 bytes held, a
            // further 4,096-byte read makes 20,096, which exceeds 16,384 and rejects the manifest.
            if ((long) body.size() + read > 16_384 || SystemClock.elapsedRealtime() > deadline) throw new IllegalArgumentException();
            body.write(buffer, 0, read);
          }
        }
        JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        AppUpdateManifest manifest = new AppUpdateManifest(wholeNumber(json, "versionCode"), json.getString("version"), json.getString("apkPath"), json.getString("sha256"), wholeNumber(json, "sizeBytes"));
        JSONArray notes = new JSONArray();
        JSONArray input = json.optJSONArray("notes");
        // Skips notes that are not strings or are longer than 600 characters, and stops once 12
        // are kept. A missing or non-array notes field leaves the list empty.
        if (input != null) for (int i = 0; i < input.length() && notes.length() < 12; i++) {
          Object note = input.opt(i);
          if (note instanceof String && ((String) note).length() <= 600) notes.put(note);
        }
        // Notes are written before the manifest, so a thread that sees the new published manifest
        // also sees its notes.
        publishedNotes = notes;
        published = manifest;
        JSObject result = new JSObject();
        result.put("installedVersionCode", BuildConfig.VERSION_CODE);
        result.put("installedVersionName", BuildConfig.VERSION_NAME);
        result.put("origin", AppUpdateManifest.origin("https://api.cardroom.example").toString());
        result.put("manifest", manifestJson(manifest));
        call.resolve(result);
      } catch (Exception error) { fail(call, error); }
      finally { if (connection != null) connection.disconnect(); }
    });
  }

  private File updateDirectory() throws Exception {
    File directory = new File(getContext().getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new UpdateFailure("UPDATE_STORAGE", "The update could not be saved. Make space on your phone and retry.");
    // Reject the directory if it resolves anywhere other than the cache's own "updates" folder.
    if (!directory.getCanonicalPath().equals(new File(getContext().getCacheDir().getCanonicalFile(), "updates").getPath())) throw new IllegalArgumentException();
    return directory;
  }

  /**
   * Compares the length with the expected size before hashing, so a truncated or grown file fails
   * at once. Cancellation is checked after each 64 KiB chunk.
   */
  private String digest(File file, long size) throws Exception {
    if (!file.isFile() || file.length() != size) throw new IllegalArgumentException();
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream stream = new FileInputStream(file)) {
      byte[] buffer = new byte[65_536];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new UpdateFailure("UPDATE_CANCELLED", "Update download cancelled.");
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder hex = new StringBuilder();
    // Masking turns a signed byte such as -1 into 255, giving "ff". Each byte becomes two
    // lower-case hex digits, 64 characters in all.
    for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return hex.toString();
  }

  private void verifyArchive(File file, AppUpdateManifest manifest) throws Exception {
    // The hash must match the manifest text exactly, including letter case. The size check happens
    // inside digest.
    if (!manifest.sha256.equals(digest(file, manifest.size))) throw new UpdateFailure("UPDATE_HASH", "The downloaded update did not match the published file. Check for updates and download again.");
    PackageInfo archiveInfo = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
    // Uses the long version code on API 28 and above, and the int field on older releases. An
    // unreadable archive gives -1 and is rejected.
    long archiveVersion = archiveInfo == null ? -1L : (Build.VERSION.SDK_INT >= 28 ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode);
    if (archiveInfo == null || !getContext().getPackageName().equals(archiveInfo.packageName) || archiveVersion != manifest.versionCode) throw new UpdateFailure("UPDATE_PACKAGE", "This download is not an update for this RenroZa app. Nothing was installed.");
  }

  @PluginMethod public void download(PluginCall call) {
    // The flag is claimed before the task is queued. The rejection catch below releases it,
    // because the task's finally never runs in that case.
    if (!downloading.compareAndSet(false, true)) { call.reject("An update download is already running.", "UPDATE_BUSY"); return; }
    // Resetting here, on the calling thread, means a cancel that arrives before the task starts is
    // still caught by the first check inside the task.
    cancelled = false;
    try { executor.execute(() -> {
      HttpURLConnection connection = null;
      File partial = null;
      try {
        if (cancelled) throw new UpdateFailure("UPDATE_CANCELLED", "Update download cancelled.");
        AppUpdateManifest manifest = published;
        // The caller must echo the published versionCode and sha256, and the update must be newer
        // than the installed build. For example, with 48 installed, a published 49 passes and 48
        // is rejected.
        if (manifest == null || manifest.versionCode <= BuildConfig.VERSION_CODE || call.getInt("versionCode", -1) != manifest.versionCode || !manifest.sha256.equals(call.getString("sha256", ""))) throw new IllegalArgumentException();
        File directory = updateDirectory();
        // For example, versionCode 49 gives "RenroZa-49-" followed by the first 12 characters of
        // the hash, then ".apk".
        File apk = new File(directory, "RenroZa-" + manifest.versionCode + "-" + manifest.sha256.substring(0, 12) + ".apk");
        File[] previousFiles = directory.listFiles();
        if (previousFiles == null) previousFiles = new File[0];
        // Deletes every other file in the directory, including older APKs and any leftover partial
        // download. Subdirectories are left alone, and failed deletes are ignored.
        for (File old : previousFiles) if (!old.equals(apk) && old.isFile()) old.delete();
        // Cleared before any file work, so a failed or cancelled download leaves install with
        // nothing to use.
        verified = null;
        verifiedFile = null;
        // A cached copy is reused only if it still verifies; otherwise it is replaced.
        if (apk.exists()) {
          try { verifyArchive(apk, manifest); }
          catch (Exception cacheError) {
            // A cancel during cache verification is reported as a cancel and does not delete the
            // cached copy.
            if (cancelled) throw cacheError;
            if (!apk.delete()) throw new UpdateFailure("UPDATE_STORAGE", "The old download could not be replaced. Restart RenroZa and retry.");
          }
        }
        if (!apk.exists()) {
          // A fixed name is enough because only one download runs at a time, and the finally
          // removes it.
          partial = new File(directory, "download.part.apk");
          connection = connection(manifest.apkPath);
          // Published so cancelActiveDownload can disconnect it from another thread.
          activeDownload = connection;
          requireSuccess(connection);
          long length = connection.getContentLengthLong();
          // An unknown length (-1) is allowed, and the loop below then enforces the size. Any
          // known length must equal the manifest size exactly.
          if (length >= 0 && length != manifest.size) throw new IllegalArgumentException();
          long received = 0;
          long nextProgress = 0;
          long deadline = SystemClock.elapsedRealtime() + 300_000;
          try (InputStream stream = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = stream.read(buffer)) != -1) {
              if (cancelled || Thread.currentThread().isInterrupted()) throw new UpdateFailure("UPDATE_CANCELLED", "Update download cancelled.");
              received += read;
              // Stops before writing once more bytes arrive than the manifest states, or once five
              // minutes have passed since the body started.
              if (received > manifest.size || SystemClock.elapsedRealtime() > deadline) throw new UpdateFailure("UPDATE_SIZE", "The download could not be completed safely. Check for updates and retry.");
              output.write(buffer, 0, read);
              // The first chunk is always reported because nextProgress starts at 0. For example,
              // after a 65,536-byte chunk the next event waits until 589,824 bytes, so the final
              // total may never be sent.
              if (received >= nextProgress) {
                JSObject progress = new JSObject();
                progress.put("received", received);
                progress.put("total", manifest.size);
                notifyListeners("downloadProgress", progress);
                nextProgress = received + 512 * 1024;
              }
            }
            // Forces the bytes to storage before the file is hashed and renamed.
            output.getFD().sync();
          }
          // The partial file is verified before the rename, so the final name only receives a file
          // that passed verification.
          verifyArchive(partial, manifest);
          if (cancelled) throw new UpdateFailure("UPDATE_CANCELLED", "Update download cancelled.");
          if (!partial.renameTo(apk)) throw new UpdateFailure("UPDATE_STORAGE", "The verified update could not be saved. Please retry.");
        }
        if (cancelled) throw new UpdateFailure("UPDATE_CANCELLED", "Update download cancelled.");
        verified = manifest;
        verifiedFile = apk;
        call.resolve(manifestJson(manifest));
      } catch (Exception error) {
        // After a cancel, any error, including the IOException caused by disconnecting, is
        // reported as UPDATE_CANCELLED.
        if (cancelled) call.reject("Update download cancelled.", "UPDATE_CANCELLED");
        else fail(call, error);
      } finally {
        if (connection != null) connection.disconnect();
        activeDownload = null;
        // Runs on every outcome; after a successful rename the partial file no longer exists, so
        // nothing is deleted.
        if (partial != null && partial.exists()) partial.delete();
        downloading.set(false);
      }
    }); } catch (RejectedExecutionException e) { downloading.set(false); call.reject("An update operation is already running. Please wait.", "UPDATE_BUSY"); }
  }

  private void cancelActiveDownload() {
    cancelled = true;
    HttpURLConnection active = activeDownload;
    // Disconnecting makes a blocked read in the download loop fail, and the worker then sees
    // cancelled.
    if (active != null) active.disconnect();
  }

  @PluginMethod public void cancelDownload(PluginCall call) {
    cancelActiveDownload();
    // Resolves at once; the download call itself reports UPDATE_CANCELLED.
    call.resolve();
  }

  @PluginMethod public void install(PluginCall call) {
    submit(call, () -> {
      try {
        AppUpdateManifest manifest = verified;
        File file = verifiedFile;
        // Applies the same echo check as download, but against the verified manifest.
        if (manifest == null || file == null || manifest.versionCode <= BuildConfig.VERSION_CODE || call.getInt("versionCode", -1) != manifest.versionCode || !manifest.sha256.equals(call.getString("sha256", ""))) throw new IllegalArgumentException();
        // Cleared so that an earlier cancel does not abort the re-hash in digest.
        cancelled = false;
        // Hashes the cached file again because it may have changed since it was downloaded.
        verifyArchive(file, manifest);
        getActivity().runOnUiThread(() -> {
          try {
            // Any exception here, including this one, is reported as UPDATE_INSTALLER.
            if (!appActive || getActivity().isFinishing() || getActivity().isDestroyed()) throw new IllegalStateException();
            JSObject result = new JSObject();
            // On API 26 and above without the install permission, opens this app's unknown-sources
            // settings and reports permission_required, so install must be called again after the
            // user allows it.
            if (Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager().canRequestPackageInstalls()) {
              getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())));
              result.put("status", "permission_required");
            } else {
              // The authority is the package name plus ".updates". The read-grant flag together
              // with ClipData lets the installer open the content URI.
              Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".updates", file);
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setDataAndType(uri, "application/vnd.android.package-archive");
              intent.setClipData(ClipData.newRawUri("RenroZa update", uri));
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              getActivity().startActivity(intent);
              result.put("status", "installer_opened");
            }
            call.resolve(result);
          } catch (Exception error) { call.reject("Android could not open the installer. Keep the downloaded update and try Install again.", "UPDATE_INSTALLER"); }
        });
      } catch (Exception error) { fail(call, error); }
    });
  }
}
